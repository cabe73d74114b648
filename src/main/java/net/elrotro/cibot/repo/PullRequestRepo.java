/*
 * Spring Data repository adding a primitive-id finder that returns the PullRequest or null, unlike
 * the Optional-returning CrudRepository.findById.
 */
package net.elrotro.cibot.repo;

import net.elrotro.cibot.entity.PullRequest;

import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.Nullable;

public interface PullRequestRepo extends CrudRepository<PullRequest, Long> {

    @Nullable
    PullRequest findById(long id);
}
