/*
 * Spring Data repository for ArtifactVariant that finds the single variant for a notation and
 * commit, or null if there is none, or lists every variant of a commit.
 */
package net.elrotro.cibot.repo;

import java.util.List;

import net.elrotro.cibot.entity.ArtifactVariant;

import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.Nullable;

public interface ArtifactVariantRepo extends CrudRepository<ArtifactVariant, Long> {

    @Nullable
    ArtifactVariant findByNotationAndCommit(String notation, String commit);

    List<ArtifactVariant> findAllByCommit(String commit);

}
