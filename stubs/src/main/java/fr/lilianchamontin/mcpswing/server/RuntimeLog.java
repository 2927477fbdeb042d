/*
 * Small stand-in for the agent library fr.lilianchamontin.mcpswing, written for this project
 * because that library is not available from any registry. It writes the agent server's log
 * lines, each stamped with the current instant, to standard error or, once configured, appended
 * to a file. A line that cannot be written to the file goes to standard error instead.
 */
package fr.lilianchamontin.mcpswing.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * Static log shared by the agent server classes.
 */
public final class RuntimeLog {

    private static Path file;

    private RuntimeLog() {
    }

    /**
     * Sends later log lines to the end of the given file, created if absent; null or a blank path
     * keeps standard error.
     */
    public static synchronized void configureFile(String path) {
        file = path == null || path.isBlank() ? null : Path.of(path).toAbsolutePath();
    }

    /**
     * Writes one line.
     */
    static synchronized void log(String message) {
        String line = Instant.now() + " " + message;
        if (file != null) {
            try {
                Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return;
            } catch (IOException failure) {
                System.err.println("Agent log file " + file + " not writable: " + failure);
            }
        }
        System.err.println(line);
    }
}
