package net.elrotro.cibot.security;

import java.time.Instant;

import net.elrotro.cibot.repo.ApiKeyRepo;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
public class WebSecurityConfig {

    private final ApiKeyRepo apiKeyRepo;

    public WebSecurityConfig(ApiKeyRepo apiKeyRepo) {
        this.apiKeyRepo = apiKeyRepo;
    }

    @Bean
    public SecurityFilterChain auth(HttpSecurity security) throws Throwable {
        security.headers(AbstractHttpConfigurer::disable)
                .addFilter(createFilter())
                .csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(e -> e.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .securityMatcher("/api/**")
                .authorizeHttpRequests(e -> e
                        .requestMatchers("/api/v1/**").permitAll()
                        .requestMatchers("/api/v2/auth/gen_key").permitAll()
                        .anyRequest().authenticated()
                );
        return security.build();
    }

    @NotNull
    private ApiKeyAuthFilter createFilter() {
        var filter = new ApiKeyAuthFilter();
        filter.setAuthenticationManager(authentication -> {
            // The principal is the header string returned by ApiKeyAuthFilter.
            String principal = (String) authentication.getPrincipal();
            var apiKey = apiKeyRepo.findBySecret(principal);
            if (apiKey == null) {
                throw new BadCredentialsException("Invalid API Key.");
            }
            var expiry = apiKey.getExpiry();
            // A null expiry never expires. isAfter is strict, so a key used at exactly its expiry
            // instant still passes.
            if (expiry != null && Instant.now().isAfter(expiry)) {
                throw new BadCredentialsException("ApiKey has expired.");
            }
            return new ApiAuth(apiKey);
        });
        return filter;
    }
}
