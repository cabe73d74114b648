/*
 * Spring Data repository for User entities keyed by Long ids.
 */
package net.elrotro.cibot.repo;

import net.elrotro.cibot.entity.User;

import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.Nullable;

public interface UserRepo extends CrudRepository<User, Long> {

    /**
     * Query derived from the method name; yields null when no user matches.
     */
    @Nullable
    User findByUsername(String username);
}
