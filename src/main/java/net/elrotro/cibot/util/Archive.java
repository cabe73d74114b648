/*
 * Keeps an archive's raw bytes with its format, opening fresh readers over them in memory and
 * reducing the entries' contents to one SHA-256 hex digest.
 */
package net.elrotro.cibot.util;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;
import io.codechicken.diffpatch.util.archiver.ArchiveReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public record Archive(byte[] bytes, ArchiveFormat format) {

    public ArchiveReader open() throws IOException {
        return format.createReader(new ByteArrayInputStream(bytes));
    }

    public String hashFiles() {
        Hasher hasher = Hashing.sha256().newHasher();
        try (ArchiveReader reader = open()) {
            for (String entry : reader.getEntries()) {
                byte[] bytes = reader.getBytes(entry);
                // The length prefix keeps entry boundaries in the digest, so the same bytes split
                // differently across entries hash differently; entry names are not hashed.
                hasher.putInt(bytes.length);
                hasher.putBytes(bytes);
            }
            return hasher.hash().toString();
        } catch (IOException ex) {
            throw new IllegalStateException("Unable to read archive.", ex);
        }
    }
}
