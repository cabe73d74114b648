/*
 * Stand-in for the DiffPatch library's ArchiveWriter, which is not fetched here: only the members
 * this project calls, handing the work to commons-compress.
 */
package io.codechicken.diffpatch.util.archiver;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.BiFunction;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;

public interface ArchiveWriter extends Closeable {

    void writeEntry(String name, byte[] bytes) throws IOException;

    static <E extends ArchiveEntry> ArchiveWriter of(ArchiveOutputStream<E> os, BiFunction<String, Integer, E> newEntry) {
        return new ArchiveWriter() {
            @Override
            public void writeEntry(String name, byte[] bytes) throws IOException {
                os.putArchiveEntry(newEntry.apply(name, bytes.length));
                os.write(bytes);
                os.closeArchiveEntry();
            }

            @Override
            public void close() throws IOException {
                os.close();
            }
        };
    }
}
