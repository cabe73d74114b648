/*
 * JPA entity for an API key in the api_keys table, holding a required secret string, an optional
 * expiry instant, a single-use flag and an optional owning user. Instances are built by one of two
 * constructors and have no setters, so code outside persistence only reads them through getters.
 */
package net.elrotro.cibot.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

import org.jetbrains.annotations.Nullable;

@Entity(name = "api_keys")
public class ApiKey {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(nullable = false)
    private String secret;

    @Nullable
    private Instant expiry;

    private boolean singleUse;

    // Null for a key that belongs to no user, such as a setup or temporary key.
    @Nullable
    @ManyToOne
    private User user;

    public ApiKey() { }

    /**
     * Builds a key owned by a user, with no expiry and singleUse false, by chaining to the
     * three-argument constructor and then assigning the user.
     */
    public ApiKey(String secret, User user) {
        this(secret, null, false);
        this.user = user;
    }

    public ApiKey(String secret, @Nullable Instant expiry, boolean singleUse) {
        this.secret = secret;
        this.expiry = expiry;
        this.singleUse = singleUse;
    }

    public long getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    @Nullable
    public Instant getExpiry() {
        return expiry;
    }

    public boolean isSingleUse() {
        return singleUse;
    }

    @Nullable
    public User getUser() {
        return user;
    }
}
