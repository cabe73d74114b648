/*
 * Stand-in for the DiffPatch library's ArchiveReader, which is not fetched here: only the members
 * this project calls. The whole archive is read through commons-compress when it is opened.
 */
package io.codechicken.diffpatch.util.archiver;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;

public class ArchiveReader implements Closeable {

    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    ArchiveReader(ArchiveInputStream<?> is) throws IOException {
        try (is) {
            ArchiveEntry entry;
            while ((entry = is.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), is.readAllBytes());
                }
            }
        }
    }

    /**
     * The file entries, in archive order.
     */
    public Set<String> getEntries() {
        return entries.keySet();
    }

    public byte[] getBytes(String entry) {
        return entries.get(entry);
    }

    @Override
    public void close() throws IOException {
    }
}
