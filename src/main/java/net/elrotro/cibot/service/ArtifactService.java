/*
 * Stores build artifacts by content. Each zip entry is hashed with SHA-256, its bytes are written
 * once under the objects directory keyed by that hash, a FileObject records the content, and a
 * VersionFile pairs an entry path with a FileObject. An ArtifactVariant ties a notation and commit
 * to its VersionFiles and test-case states. importVersion either creates a variant or checks that
 * a re-upload matches the stored one exactly, and exportVariant rebuilds an archive from the
 * stored objects via getPathFor.
 */
package net.elrotro.cibot.service;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.covers1624.quack.collection.FastStream;
import net.covers1624.quack.io.IOUtils;
import net.elrotro.cibot.CIBotProperties;
import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.data.VariantImportError;
import net.elrotro.cibot.entity.ArtifactVariant;
import net.elrotro.cibot.entity.FileObject;
import net.elrotro.cibot.entity.VersionFile;
import net.elrotro.cibot.repo.ArtifactVariantRepo;
import net.elrotro.cibot.repo.FileObjectRepo;
import net.elrotro.cibot.repo.VersionFileRepo;
import net.elrotro.cibot.util.Archive;
import net.elrotro.cibot.util.TestCaseDef;
import net.elrotro.cibot.util.TestCaseState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class ArtifactService {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The hex digest is both the identity of a FileObject and the basis of its storage path.
     */
    private static final HashFunction SHA256 = Hashing.sha256();

    private final FileObjectRepo fileRepo;
    private final ArtifactVariantRepo variantRepo;
    private final VersionFileRepo vFileRepo;
    private final CIBotProperties props;

    public ArtifactService(FileObjectRepo fileRepo, ArtifactVariantRepo variantRepo, VersionFileRepo vFileRepo, CIBotProperties props) {
        this.fileRepo = fileRepo;
        this.variantRepo = variantRepo;
        this.vFileRepo = vFileRepo;
        this.props = props;
    }

    /**
     * An existing variant is never altered. A matching re-upload returns ok, and a mismatch
     * returns bad request listing every difference.
     */
    public ResponseEntity<ApiResponse> importVersion(String notation, String headCommit, byte[] zipFile, TestCaseDef stats) throws IOException {
        LOGGER.info("Importing {} for commit {}.", notation, headCommit);
        ArtifactVariant variant = variantRepo.findByNotationAndCommit(notation, headCommit);
        if (variant == null) {
            List<VersionFile> files = importVariant(zipFile);
            var cases = FastStream.of(stats.cases.entrySet())
                    .toMap(Map.Entry::getKey, e -> e.getValue().broken != null ? TestCaseState.BROKEN : e.getValue().target);
            variant = new ArtifactVariant(notation, headCommit, files, cases);
            variantRepo.save(variant);
        } else {
            LOGGER.info("Version already exists. Validating..");
            List<String> errors = validateVariant(variant, zipFile);
            if (!errors.isEmpty()) {
                return ResponseEntity.badRequest().body(new VariantImportError(errors));
            }
        }
        return ApiResponse.ok();
    }

    /**
     * Returns one VersionFile per entry, in entry order, reusing stored rows where the same path
     * and content already exist.
     */
    private List<VersionFile> importVariant(byte[] zipFile) throws IOException {
        Map<String, FileObject> newFileObjects = new HashMap<>();
        List<VersionFile> newVFiles = new LinkedList<>();
        List<VersionFile> files = new LinkedList<>();
        try (var ar = ArchiveFormat.ZIP.createReader(new ByteArrayInputStream(zipFile))) {
            for (String entry : ar.getEntries()) {
                byte[] bytes = ar.getBytes(entry);
                String hash = SHA256.hashBytes(bytes).toString();
                FileObject file = fileRepo.findByHash(hash);
                // Only content already persisted can have a stored VersionFile, so this flag
                // decides whether that lookup is worth doing.
                boolean fileInRepo = file != null;
                if (file == null) {
                    // Catches identical content appearing under two entries of the same zip, so
                    // that hash gets one FileObject and one disk write.
                    file = newFileObjects.get(hash);
                    if (file != null) {
                        LOGGER.info("Using existing new FileObject {} for {}.", hash, entry);
                    }
                }
                if (file == null) {
                    file = new FileObject(hash, bytes.length);
                    newFileObjects.put(hash, file);
                    // Written at most once per new hash in this upload, before any rows are saved.
                    Files.write(IOUtils.makeParents(getPathFor(hash)), bytes);
                } else if (file.getLen() != bytes.length) {
                    throw new IOException("CALL GHOST BUSTERS!, WE HAVE A SHA256 COLLISION!!! " + hash + " " + file.getLen() + " " + bytes.length);
                }

                // Two entries with equal content but different paths get separate VersionFiles
                // that share one FileObject.
                VersionFile vFile = fileInRepo ? vFileRepo.findByPathAndFile(entry, file) : null;
                if (vFile == null) {
                    vFile = new VersionFile(entry, file);
                    newVFiles.add(vFile);
                }
                files.add(vFile);
            }
        }
        fileRepo.saveAll(newFileObjects.values()); // Flush new file objects before vFiles.
        vFileRepo.saveAll(newVFiles);
        return files;
    }

    /**
     * Collects every mismatch between the zip and the stored variant instead of stopping at the
     * first; only a hash and length conflict throws.
     */
    private List<String> validateVariant(ArtifactVariant variant, byte[] zipFile) throws IOException {
        List<String> errors = new LinkedList<>();
        // Each matched VersionFile is removed from this copy. If the zip repeats the same path and
        // content, the second removal fails and is reported as not belonging.
        var files = new HashSet<>(variant.getFiles());
        try (var ar = ArchiveFormat.ZIP.createReader(new ByteArrayInputStream(zipFile))) {
            for (String entry : ar.getEntries()) {
                byte[] bytes = ar.getBytes(entry);
                String hash = SHA256.hashBytes(bytes).toString();
                FileObject file = fileRepo.findByHash(hash);
                if (file == null) {
                    errors.add("Missing file object %s.".formatted(hash));
                    continue;
                }
                if (file.getLen() != bytes.length) {
                    throw new IOException("CALL GHOST BUSTERS!, WE HAVE A SHA256 COLLISION!!! " + hash + " " + file.getLen() + " " + bytes.length);
                }

                VersionFile vFile = vFileRepo.findByPathAndFile(entry, file);
                if (vFile == null) {
                    errors.add("File '%s' with hash %s does not exist.".formatted(entry, hash));
                    continue;
                }
                if (!files.remove(vFile)) {
                    errors.add("File '%s' with hash %s does not belong in this variant.".formatted(entry, hash));
                }
            }
            // Whatever is left was stored for the variant but absent from the zip.
            for (VersionFile file : files) {
                errors.add("File '%s' with hash %s is required for this variant.".formatted(file.getPath(), file.getFile().getHash()));
            }
        }
        return errors;
    }

    /**
     * A null filter keeps every file; otherwise the filter is tested on each entry path. Entries
     * follow getFiles order, and the whole archive is built in memory.
     */
    public Archive exportVariant(ArtifactVariant variant, ArchiveFormat format, @Nullable Predicate<String> filter) throws IOException {
        LOGGER.info("Exporting variant {} of {}", variant.getCommit(), variant.getNotation());
        var bos = new ByteArrayOutputStream();
        try (var aw = format.createWriter(bos)) {
            for (VersionFile file : variant.getFiles()) {
                if (filter != null && !filter.test(file.getPath())) continue;
                aw.writeEntry(file.getPath(), Files.readAllBytes(getPathFor(file.getFile().getHash())));
            }
        }
        return new Archive(bos.toByteArray(), format);
    }

    /**
     * Fans objects out over two directory levels. For example, hash "ab12ef…" resolves to
     * objectsDir/ab/12/ab12ef…. The hash needs at least four characters.
     */
    public Path getPathFor(String hash) {
        String prefix = hash.substring(0, 2);
        String suffix = hash.substring(2, 4);
        return props.getObjectsDir().resolve(prefix).resolve(suffix).resolve(hash);
    }
}
