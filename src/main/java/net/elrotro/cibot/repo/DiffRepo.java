/*
 * Spring Data repository fetching the Diff for an ordered left and right hash pair, or null if
 * none is stored.
 */
package net.elrotro.cibot.repo;

import net.elrotro.cibot.entity.Diff;

import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.Nullable;

public interface DiffRepo extends CrudRepository<Diff, Long> {

    @Nullable
    Diff findByLeftHashAndRightHash(String leftHash, String rightHash);
}
