/*
 * JPA entity in the files table that identifies file content by a 64-character hash together with
 * its length. A unique constraint keeps each hash and length pair to a single row, and the entity
 * is built by its constructor and read through getters.
 */
package net.elrotro.cibot.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

@Entity(name = "files")
@Table(uniqueConstraints = {
        @UniqueConstraint(columnNames = {
                "hash",
                "len"
        })
})
public class FileObject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    // SHA256 hash
    @Column(nullable = false, columnDefinition = "CHAR(64)")
    private String hash;

    // File length
    @Column(nullable = false)
    private int len;

    public FileObject() { }

    // The hash is expected to be a 64-character SHA-256 hex string so that it fits the CHAR(64)
    // column.
    public FileObject(String hash, int len) {
        this.hash = hash;
        this.len = len;
    }

    public int getId() {
        return id;
    }

    public String getHash() {
        return hash;
    }

    public int getLen() {
        return len;
    }
}
