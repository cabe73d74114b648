/*
 * Stand-in for the DiffPatch library's ArchiveFormat, which is not fetched here: only the members
 * this project calls, handing the work to commons-compress.
 */
package io.codechicken.diffpatch.util.archiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public enum ArchiveFormat {
    ZIP {
        @Override
        public ArchiveReader createReader(InputStream is) throws IOException {
            return new ArchiveReader(new ZipArchiveInputStream(is));
        }

        @Override
        public ArchiveWriter createWriter(OutputStream os) {
            return ArchiveWriter.of(new ZipArchiveOutputStream(os), (name, size) -> {
                ZipArchiveEntry entry = new ZipArchiveEntry(name);
                entry.setSize(size);
                return entry;
            });
        }
    },
    TAR {
        @Override
        public ArchiveReader createReader(InputStream is) throws IOException {
            return new ArchiveReader(new TarArchiveInputStream(is));
        }

        @Override
        public ArchiveWriter createWriter(OutputStream os) {
            TarArchiveOutputStream tar = new TarArchiveOutputStream(os);
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            return ArchiveWriter.of(tar, (name, size) -> {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(size);
                return entry;
            });
        }
    };

    public abstract ArchiveReader createReader(InputStream is) throws IOException;

    public abstract ArchiveWriter createWriter(OutputStream os);
}
