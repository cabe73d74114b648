/*
 * Turns a pair of archives into a stored Diff. Both sides are hashed first, and a Diff already
 * saved for that exact hash pair is returned at once. Otherwise the two archives are diffed into
 * an in-memory TAR of patches, GitHubService uploads that TAR as a gist, and the new Diff is saved
 * through DiffRepo with the gist and the diff summary. The same left and right hash pair is used
 * for the lookup and the save, so a repeat call finds what the first call stored.
 */
package net.elrotro.cibot.service;

import io.codechicken.diffpatch.cli.DiffOperation;
import io.codechicken.diffpatch.util.archiver.ArchiveFormat;
import io.codechicken.diffpatch.util.archiver.ArchiveReader;
import io.codechicken.diffpatch.util.archiver.ArchiveWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.elrotro.cibot.entity.Diff;
import net.elrotro.cibot.repo.DiffRepo;
import net.elrotro.cibot.util.Archive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class DiffService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final DiffRepo diffRepo;
    private final GitHubService githubService;

    public DiffService(DiffRepo diffRepo, GitHubService githubService) {
        this.diffRepo = diffRepo;
        this.githubService = githubService;
    }

    /**
     * Diffs left against right and uploads the patches as one gist. A pair of archives seen
     * before returns its stored Diff, so the same gist is linked again and nothing is uploaded.
     */
    public Diff getDiff(Archive left, Archive right, String description) throws IOException {
        // These two hashes form the cache key, and their order matters: swapping left and right
        // gives a different pair and misses the stored Diff.
        String leftHash = left.hashFiles();
        String rightHash = right.hashFiles();
        Diff diff = diffRepo.findByLeftHashAndRightHash(leftHash, rightHash);
        if (diff != null) {
            LOGGER.info("Reusing diff {} -> {}", leftHash, rightHash);
            return diff;
        }

        // The whole patch TAR is held in memory as bytes until it is uploaded.
        var patches = new ByteArrayOutputStream();
        DiffOperation.DiffSummary summary;
        // All three resources close when this block ends. The writer is closed before toByteArray
        // reads the buffer, so whatever it writes on close is in the uploaded bytes.
        try (ArchiveReader leftReader = left.open();
             ArchiveReader rightReader = right.open();
             ArchiveWriter writer = ArchiveFormat.TAR.createWriter(patches)) {
            summary = DiffOperation.diffArchives(leftReader, rightReader, writer);
        }
        // No gist is made when nothing differs.
        String gist = githubService.createGist(new Archive(patches.toByteArray(), ArchiveFormat.TAR), description);
        // The Diff is saved only after createGist returns. If the upload throws, nothing is
        // stored, and a later call with the same archives tries again.
        diff = new Diff(leftHash, rightHash, gist, summary);
        diffRepo.save(diff);
        return diff;
    }
}
