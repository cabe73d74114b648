/*
 * Stand-in for the DiffPatch library's DiffOperation, which is not fetched here: the summary this
 * project reads and the one archive diff it asks for, handing the work to java-diff-utils.
 */
package io.codechicken.diffpatch.cli;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;

import io.codechicken.diffpatch.util.archiver.ArchiveReader;
import io.codechicken.diffpatch.util.archiver.ArchiveWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class DiffOperation {

    private DiffOperation() {
    }

    /**
     * Writes one unified diff, "entry.patch", per entry that was added, removed or changed
     * between the two archives, and counts the rest as unchanged.
     */
    public static DiffSummary diffArchives(ArchiveReader base, ArchiveReader modified, ArchiveWriter patches) throws IOException {
        DiffSummary summary = new DiffSummary();
        Set<String> names = new TreeSet<>(base.getEntries());
        names.addAll(modified.getEntries());
        for (String name : names) {
            boolean inBase = base.getEntries().contains(name);
            boolean inModified = modified.getEntries().contains(name);
            List<String> baseLines = inBase ? lines(base.getBytes(name)) : List.of();
            List<String> modifiedLines = inModified ? lines(modified.getBytes(name)) : List.of();
            Patch<String> patch = DiffUtils.diff(baseLines, modifiedLines);
            if (!inBase) {
                summary.addedFiles++;
            } else if (!inModified) {
                summary.removedFiles++;
            } else if (patch.getDeltas().isEmpty()) {
                summary.unchangedFiles++;
                continue;
            } else {
                summary.changedFiles++;
            }
            for (AbstractDelta<String> delta : patch.getDeltas()) {
                summary.removedLines += delta.getSource().size();
                summary.addedLines += delta.getTarget().size();
            }
            List<String> diff = UnifiedDiffUtils.generateUnifiedDiff(
                    inBase ? "a/" + name : "/dev/null",
                    inModified ? "b/" + name : "/dev/null",
                    baseLines, patch, 3
            );
            if (!diff.isEmpty()) {
                patches.writeEntry(name + ".patch", (String.join("\n", diff) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return summary;
    }

    private static List<String> lines(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).lines().toList();
    }

    public static class DiffSummary {

        public int unchangedFiles;
        public int addedFiles;
        public int changedFiles;
        public int removedFiles;
        public long addedLines;
        public long removedLines;
    }
}
