/*
 * Checks and writes generated G-code files. existingFiles reports which planned outputs already
 * exist. encode joins lines into UTF-8 bytes, ending every line with the platform separator. write
 * stages those bytes in a temporary file in the target's directory, then moves it into place.
 */
package com.lanririx.cnc.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Collision checks and atomic writes for a complete generated G-code set. */
final class GCodeExportFiles {
    private GCodeExportFiles() {}

    /**
     * NOFOLLOW_LINKS makes a symbolic link at a destination count as existing but not regular, so
     * this throws instead of writing through it.
     */
    static List<Path> existingFiles(List<Path> outputs) throws IOException {
        List<Path> existing = new ArrayList<>();
        for (Path output : outputs) {
            if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
                if (!Files.isRegularFile(output, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Destination is not a regular file: " + output);
                }
                existing.add(output);
            }
        }
        return List.copyOf(existing);
    }

    static byte[] encode(List<String> lines) {
        StringBuilder text = new StringBuilder();
        String separator = System.lineSeparator();
        for (String line : lines) text.append(line).append(separator);
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void write(Path output, List<String> lines, boolean replaceConfirmed) throws IOException {
        // The result is ignored; the call is only there to throw when the destination exists as a
        // non-regular file.
        existingFiles(List.of(output));
        Path temporary = Files.createTempFile(output.toAbsolutePath().getParent(), ".mekabits-gcode-", ".tmp");
        try {
            Files.write(temporary, encode(lines));
            if (replaceConfirmed) {
                Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } else {
                // Without confirmation the move fails if the output already exists.
                Files.move(temporary, output);
            }
        } finally {
            // After a successful move nothing is left at the temporary path, so this only cleans
            // up after a failed write or move.
            Files.deleteIfExists(temporary);
        }
    }
}
