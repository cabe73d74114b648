/*
 * Takes the raw API key from the X-API-Key header as the pre-authenticated principal, which the
 * authentication manager set in WebSecurityConfig then looks up. The credentials are a fixed
 * string that is never read.
 */
package net.elrotro.cibot.security;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

public class ApiKeyAuthFilter extends AbstractPreAuthenticatedProcessingFilter {

    private static final String HEADER = "X-API-Key";

    @Override
    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        // Null when the header is absent, in which case the parent filter skips authentication.
        return request.getHeader(HEADER);
    }

    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        return "No";
    }
}
