/*
 * Reads the license, safety and third-party texts from classpath resources in a fixed META-INF
 * folder as UTF-8 strings, throwing IllegalStateException when a base text is missing or
 * unreadable. thirdParty then appends dependency notices found inside the application's own jar,
 * each under a header line naming its entry. The export reminder is a fixed string kept alongside
 * these texts.
 */
package com.lanririx.cnc.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

/**
 * Loads and assembles immutable legal text accompanying the packaged application.
 */
final class ApplicationNotices {

    static final String EXPORT_REMINDER = "Verify this G-code before running it on a CNC machine. A successful simulation does not guarantee safe machining.";

    private ApplicationNotices() {
    }

    static String license() {
        return resource("LICENSE.txt");
    }

    static String safety() {
        return resource("SAFETY.txt");
    }

    /**
     * Combines repository notices with any dependency notices bundled into the
     * application jar, and visibly reports notices that cannot be read.
     */
    static String thirdParty() {
        // The base file is read before the try, so its absence throws IllegalStateException rather
        // than being reported inline in the text.
        StringBuilder text = new StringBuilder(resource("THIRD-PARTY.txt"));
        try {
            // Finds where this class was loaded from. A packaged jar is a regular file and gets
            // scanned; a classes directory fails isRegularFile, so only the base text is returned.
            URL location = ApplicationNotices.class.getProtectionDomain().getCodeSource().getLocation();
            Path path = Path.of(location.toURI());
            if (Files.isRegularFile(path)) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    // Keeps non-directory entries under the dependencies folder whose last path
                    // segment contains LICENSE, NOTICE or COPYING in any case, since [^/]*$ allows
                    // no slash after the match. For example, dependencies/foo/license.md is kept
                    // but dependencies/LICENSE/readme.txt is not. Sorting by name makes the output
                    // order independent of jar entry order.
                    List<JarEntry> entries = jar.stream()
                            .filter(entry -> !entry.isDirectory()
                                    && entry.getName().startsWith("META-INF/mekabits/dependencies/")
                                    && entry.getName().matches(".*(?i:LICENSE|NOTICE|COPYING)[^/]*$"))
                            .sorted(Comparator.comparing(ZipEntry::getName))
                            .toList();
                    for (var entry : entries) {
                        try (InputStream stream = jar.getInputStream(entry)) {
                            // Example: an entry a/NOTICE.txt adds a blank line, the header "---
                            // a/NOTICE.txt ---", another blank line, and then the file decoded as
                            // UTF-8.
                            text.append("\n\n--- ").append(entry.getName()).append(" ---\n\n")
                                    .append(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException error) {
            // Read failures do not abort: notices appended before the failure are kept, the error
            // message is added for the reader, and the exception is logged at WARNING.
            text.append("\n\nUnable to read additional bundled notices: ")
                    .append(error.getMessage());
            Logger.getLogger(ApplicationNotices.class.getName())
                    .log(Level.WARNING, "Cannot read bundled dependency notices", error);
        }
        return text.toString();
    }

    private static String resource(String name) {
        // The name is joined to a fixed prefix, so callers pass only the file name.
        String path = "/META-INF/mekabits/" + name;
        try (InputStream input = ApplicationNotices.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("Missing application notice: " + name);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read application notice: " + name, error);
        }
    }
}
