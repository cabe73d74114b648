/*
 * Spring Data repository that finds a FileObject by its hash alone, returning null when no row
 * matches.
 */
package net.elrotro.cibot.repo;

import net.elrotro.cibot.entity.FileObject;

import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.Nullable;

public interface FileObjectRepo extends CrudRepository<FileObject, Long> {

    @Nullable
    FileObject findByHash(String hash);

}
