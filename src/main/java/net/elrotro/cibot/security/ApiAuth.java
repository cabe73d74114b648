/*
 * Represents a request authenticated by an API key: the same key serves as both principal and
 * credentials, and the object always reports itself as authenticated. It grants no authorities, so
 * access checks go through requirePermission instead.
 */
package net.elrotro.cibot.security;

import java.util.Collection;
import java.util.List;

import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.entity.User;
import net.elrotro.cibot.util.Permission;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public record ApiAuth(ApiKey apiKey) implements Authentication {

    /**
     * Passes only when the key's user exists, is enabled and holds the permission.
     */
    public void requirePermission(Permission permission) {
        User user = apiKey.getUser();
        if (user == null || !user.isEnabled() || !user.getPermissions().contains(permission)) {
            throw new InsufficientPermissionsException(permission);
        }
    }

    @Override
    public ApiKey getCredentials() {
        return apiKey;
    }

    @Override
    public ApiKey getPrincipal() {
        return apiKey;
    }

    @Override
    public String getName() {
        return "Api Key: " + apiKey.getSecret();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // With no authorities, role-based rules never match; only authenticated() and
        // requirePermission decide access.
        return List.of();
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    }
}
