/*
 * JPA entity in the version_files table pairing a required path string with a FileObject.
 * Identical content at different paths therefore gets separate rows while sharing one FileObject.
 * A unique constraint on path and file_id keeps each pair to one row.
 */
package net.elrotro.cibot.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * Represents a file, at a given path.
 */
@Entity(name = "version_files")
@Table(uniqueConstraints = {
        @UniqueConstraint(columnNames = {
                "path",
                "file_id"
        })
})
public class VersionFile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(nullable = false)
    private String path;

    // Many-to-one, stored in the file_id column that the unique constraint names.
    @ManyToOne
    private FileObject file;

    public VersionFile() { }

    public VersionFile(String path, FileObject file) {
        this.path = path;
        this.file = file;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public FileObject getFile() {
        return file;
    }
}
