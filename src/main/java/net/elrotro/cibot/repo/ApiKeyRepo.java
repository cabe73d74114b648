/*
 * Spring Data repository for ApiKey whose finders are derived from their method names: lookup by
 * secret, all keys that have an expiry, and all keys owned by a given user.
 */
package net.elrotro.cibot.repo;

import java.util.List;

import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.entity.User;

import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.Nullable;

public interface ApiKeyRepo extends CrudRepository<ApiKey, Long> {

    @Nullable
    ApiKey findBySecret(String secret);

    List<ApiKey> findAllByExpiryNotNull();

    List<ApiKey> findAllByUser(User user);
}
