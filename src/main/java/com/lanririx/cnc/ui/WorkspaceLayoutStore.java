/*
 * Keeps one saved docking layout per perspective as a file in the settings folder, named from the
 * perspective, for example layout-analysis.xml for "Analysis". The bytes are whatever the docking
 * desktop wrote; this class only stores, returns and deletes them. Writes go through a temporary
 * file in the same folder and a move, so a crash never leaves half a layout behind.
 */
package com.lanririx.cnc.ui;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;

/** Saved workspace layouts in the settings folder. */
final class WorkspaceLayoutStore {
    private final Path directory;

    WorkspaceLayoutStore(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
    }

    /**
     * Returns null when no layout was saved for the perspective.
     */
    byte[] read(String perspective) throws IOException {
        try {
            return Files.readAllBytes(path(perspective));
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    /**
     * Replaces the perspective's layout; the folder is created when missing.
     */
    void write(String perspective, byte[] layout) throws IOException {
        Files.createDirectories(directory);
        Path pending = Files.createTempFile(directory, "layout-", ".tmp");
        try {
            Files.write(pending, layout);
            Files.move(pending, path(perspective),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(pending);
        }
    }

    /**
     * A perspective without a saved layout is left alone.
     */
    void delete(String perspective) throws IOException {
        Files.deleteIfExists(path(perspective));
    }

    /**
     * Deletes every saved layout in the folder, whatever perspective it belongs to.
     */
    void deleteAll() throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (DirectoryStream<Path> layouts = Files.newDirectoryStream(directory, "layout-*.xml")) {
            for (Path layout : layouts) {
                Files.deleteIfExists(layout);
            }
        }
    }

    /**
     * Perspective names are fixed in code, so lower-casing them is enough to make a file name.
     */
    private Path path(String perspective) {
        return directory.resolve("layout-" + perspective.toLowerCase(Locale.ROOT) + ".xml");
    }
}
