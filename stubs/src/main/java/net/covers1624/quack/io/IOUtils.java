/*
 * Stand-in for the Quack library's IOUtils, which is not fetched here: only the member this project
 * calls.
 */
package net.covers1624.quack.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Creates the folders above the path and returns the path.
     */
    public static Path makeParents(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        return path;
    }
}
