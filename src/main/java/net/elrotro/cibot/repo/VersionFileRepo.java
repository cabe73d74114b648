/*
 * Spring Data repository that finds the VersionFile for a path and FileObject pair, the same pair
 * its unique constraint covers, or returns null.
 */
package net.elrotro.cibot.repo;

import net.elrotro.cibot.entity.FileObject;
import net.elrotro.cibot.entity.VersionFile;

import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.Nullable;

public interface VersionFileRepo extends CrudRepository<VersionFile, Long> {

    @Nullable
    VersionFile findByPathAndFile(String path, FileObject file);

}
