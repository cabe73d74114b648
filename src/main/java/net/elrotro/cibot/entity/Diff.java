/*
 * JPA entity in the diffs table recording the result of comparing two sides identified by leftHash
 * and rightHash. A unique constraint allows at most one row per ordered pair. It holds an optional
 * gist string plus file and line counts copied from a diffpatch DiffOperation.DiffSummary at
 * construction. Setters allow every field except the id to be changed afterwards.
 */
package net.elrotro.cibot.entity;

import io.codechicken.diffpatch.cli.DiffOperation;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import org.jetbrains.annotations.Nullable;

@Entity(name = "diffs")
@Table(uniqueConstraints = {
        @UniqueConstraint(columnNames = {
                "leftHash",
                "rightHash"
        })
})
public class Diff {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    // The pair is the lookup key for DiffRepo.findByLeftHashAndRightHash, and swapping the two
    // values addresses a different row.
    private String leftHash;
    private String rightHash;

    @Nullable
    private String gist;

    private int unchangedFiles;
    private int addedFiles;
    private int changedFiles;
    private int removedFiles;
    private long addedLines;
    private long removedLines;

    // No-argument constructor that JPA needs to create instances when loading rows; it is
    // protected so that other code goes through the public constructor.
    protected Diff() { }

    // Copies the six counters out of the summary by value, so later changes to that summary object
    // do not reach this entity; gist may be null.
    public Diff(String leftHash, String rightHash, @Nullable String gist, DiffOperation.DiffSummary summary) {
        this.gist = gist;
        this.leftHash = leftHash;
        this.rightHash = rightHash;

        this.unchangedFiles = summary.unchangedFiles;
        this.addedFiles = summary.addedFiles;
        this.changedFiles = summary.changedFiles;
        this.removedFiles = summary.removedFiles;
        this.addedLines = summary.addedLines;
        this.removedLines = summary.removedLines;
    }

    public long getId() {
        return id;
    }

    // Null until a gist string is supplied through the constructor or setGist.
    @Nullable
    public String getGist() {
        return gist;
    }

    public String getLeftHash() {
        return leftHash;
    }

    public String getRightHash() {
        return rightHash;
    }

    public int getUnchangedFiles() {
        return unchangedFiles;
    }

    public int getAddedFiles() {
        return addedFiles;
    }

    public int getChangedFiles() {
        return changedFiles;
    }

    public int getRemovedFiles() {
        return removedFiles;
    }

    public long getAddedLines() {
        return addedLines;
    }

    public long getRemovedLines() {
        return removedLines;
    }

    public void setGist(String gist) {
        this.gist = gist;
    }

    public void setLeftHash(String leftHash) {
        this.leftHash = leftHash;
    }

    public void setRightHash(String rightHash) {
        this.rightHash = rightHash;
    }

    public void setUnchangedFiles(int unchangedFiles) {
        this.unchangedFiles = unchangedFiles;
    }

    public void setAddedFiles(int addedFiles) {
        this.addedFiles = addedFiles;
    }

    public void setChangedFiles(int changedFiles) {
        this.changedFiles = changedFiles;
    }

    public void setRemovedFiles(int removedFiles) {
        this.removedFiles = removedFiles;
    }

    public void setAddedLines(long addedLines) {
        this.addedLines = addedLines;
    }

    public void setRemovedLines(long removedLines) {
        this.removedLines = removedLines;
    }
}
