/*
 * JPA entity in the variants table, limited to one row per notation and commit pair by a unique
 * constraint. Each row links to the version files it contains through a many-to-many association.
 * It also keeps a map from string keys to TestCaseState values as an element collection. The
 * entity is filled by its constructor and read through getters.
 */
package net.elrotro.cibot.entity;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.List;
import java.util.Map;

import net.elrotro.cibot.util.TestCaseState;

/**
 * Represents an artifact variant, identified by a notation and a specific commit.
 */
@Entity(name = "variants")
@Table(uniqueConstraints = {
        @UniqueConstraint(columnNames = {
                "notation",
                "commit"
        }),
})
public class ArtifactVariant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    private String notation;

    @Column(nullable = false)
    private String commit;

    // Many-to-many, so the same VersionFile row can be shared by several variants, for example by
    // two commits whose file contents match.
    @ManyToMany
    private List<VersionFile> files;

    @ElementCollection
    private Map<String, TestCaseState> cases;

    public ArtifactVariant() { }

    public ArtifactVariant(String notation, String commit, List<VersionFile> files, Map<String, TestCaseState> cases) {
        this.notation = notation;
        this.commit = commit;
        this.files = files;
        this.cases = cases;
    }

    public int getId() {
        return id;
    }

    public String getNotation() {
        return notation;
    }

    public String getCommit() {
        return commit;
    }

    public List<VersionFile> getFiles() {
        return files;
    }

    public Map<String, TestCaseState> getCases() {
        return cases;
    }
}
