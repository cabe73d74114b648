package net.elrotro.cibot.entity;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.ArrayList;
import java.util.List;

import net.elrotro.cibot.util.Permission;

/**
 * A user owns API keys and holds the permissions those keys grant.
 */
@Entity(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * Usernames are unique, so a lookup by name finds at most one user.
     */
    @Column(nullable = false, unique = true)
    private String username;

    // Loaded with the user, because a key's user is read after the key's lookup has finished.
    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    private List<Permission> permissions;

    /**
     * New users start enabled.
     */
    private boolean enabled = true;

    private boolean builtin;

    /**
     * Needed by JPA to build loaded rows; permissions stay null until loaded.
     */
    protected User() { }

    public User(String username) {
        this.username = username;
        this.permissions = new ArrayList<>();
    }

    /**
     * Returns the stored list itself, so changes made through it change this user.
     */
    public List<Permission> getPermissions() {
        return permissions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    // Copied, because callers pass immutable lists that Hibernate cannot merge into.
    public void setPermissions(List<Permission> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }
}
