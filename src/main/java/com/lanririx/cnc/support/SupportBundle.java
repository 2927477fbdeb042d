/*
 * Builds a support archive in memory: a text report of chosen system properties, listed session
 * values and the user's three descriptions, a README, an optional redacted log tail, user-selected
 * attachments, and a manifest of SHA-256 hashes. prepare checks every count and size limit before
 * returning a bundle with its own copies of the bytes. entryNames and preview let a UI show the
 * contents, and save writes them out as a ZIP. Entries keep their insertion order, so the manifest
 * is written last.
 */
package com.lanririx.cnc.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanririx.cnc.release.ReleaseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a reviewable ZIP container. Nothing here performs automatic
 * transmission; the user attaches the saved archive manually.
 */
public final class SupportBundle {
    public static final String EMAIL = "support@examplesoft.example";
    public static final int MAX_ATTACHMENTS = 8;
    public static final int MAX_FILE_BYTES = 10 * 1024 * 1024;
    public static final int MAX_TOTAL_BYTES = 25 * 1024 * 1024;
    public static final int MAX_FIELD_CHARS = 20000;

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Only these property names are ever read, both by environment and by prepare's report.
     */
    private static final List<String> SYSTEM_KEYS = List.of("os.name", "os.version",
            "os.arch", "java.version", "java.runtime.version", "java.vendor", "java.vm.name");
    /**
     * Session values are reported for exactly these keys in this order; a missing key prints as
     * "unavailable".
     */
    private static final List<String> SESSION_KEYS = List.of("processors",
            "maxHeapBytes", "rendering.requested", "rendering.effective",
            "rendering.status", "rendering.detail", "theme.requested", "theme.effective",
            "theme.fallback", "theme.detail", "simulation.nextEngine",
            "simulation.nextAlgorithm", "simulation.state",
            "simulation.lastCompletedEngine", "simulation.lastCompletedAlgorithm");

    /**
     * Maps an archive path to the exact bytes stored under it.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    public record Input(String steps, String expected, String actual, boolean includeLog,
                        List<Path> attachments) {
        /**
         * The list is copied so that later changes to the caller's list cannot alter the input.
         */
        public Input { attachments = List.copyOf(attachments); }
    }

    private SupportBundle(Map<String, byte[]> entries) {
        // Each array is cloned, so the bundle shares no byte arrays with the map passed in.
        entries.forEach((name, bytes) -> this.entries.put(name, bytes.clone()));
    }

    /** Only a fixed set of ordinary system properties is exposed. */
    public static Map<String, String> environment(Properties properties) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : SYSTEM_KEYS) {
            values.put(key, redact(bounded(properties.getProperty(key, "unavailable"))));
        }
        return Map.copyOf(values);
    }

    public static String redact(String text) {
        // Masks are applied in sequence: credential-like key/value pairs keep the key and lose the
        // rest of the line (for example "token=abc123" becomes "token=[redacted]"), followed by
        // URLs, email-like text, drive-letter or UNC paths, and finally text running from a lone
        // slash to the end of the line. URLs are replaced before the slash rule, so they become
        // [url] rather than a partial path.
        return text
                .replaceAll("(?im)\\b(password|passwd|token|secret|api[-_ ]?key|"
                        + "authorization|cookie)\\b[\"']?\\s*[:=]\\s*[^\\r\\n]*",
                        "$1=[redacted]")
                .replaceAll("(?i)\\b(?:https?|ftp|file)://[^\\s]+", "[url]")
                .replaceAll("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]{1,64}@"
                        + "[A-Za-z0-9.-]{1,253}\\.[A-Za-z]{2,63}", "[email]")
                .replaceAll("(?m)(?:[A-Za-z]:[\\\\/]|\\\\\\\\)[^\\r\\n]*", "[path]")
                .replaceAll("(?m)(?<![\\p{Alnum}:])/(?!/)[^\\r\\n]*", "[path]");
    }

    public static SupportBundle prepare(Input input, ReleaseInfo release,
                                        Map<String, String> environment,
                                        Map<String, String> session,
                                        String log) throws IOException {
        // Description and count limits are checked before any file is read, so these failures cost
        // no I/O.
        for (String field : List.of(input.steps(), input.expected(), input.actual())) {
            if (field.length() > MAX_FIELD_CHARS) throw new IOException(
                    "Each description is limited to 20,000 characters.");
        }
        if (input.attachments().size() > MAX_ATTACHMENTS) {
            throw new IOException("Select at most eight attachments.");
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Instant.now() prints in ISO-8601 with a trailing Z, which matches the UTC label.
        StringBuilder report = new StringBuilder(release.supportText())
                .append("\nCreated (UTC): ").append(Instant.now()).append("\n\nENVIRONMENT\n");
        for (String key : SYSTEM_KEYS) {
            // Each value is cut to 4096 characters before redaction, so the masks run on bounded
            // text.
            report.append(key).append(": ")
                    .append(redact(bounded(environment.getOrDefault(key, "unavailable"))))
                    .append('\n');
        }
        report.append("\nSESSION\n");
        for (String key : SESSION_KEYS) {
            report.append(key).append(": ")
                    .append(redact(bounded(session.getOrDefault(key, "unavailable"))))
                    .append('\n');
        }
        report.append("\nSTEPS TO REPRODUCE\n").append(provided(input.steps()))
                .append("\n\nEXPECTED RESULT\n").append(provided(input.expected()))
                .append("\n\nACTUAL RESULT\n").append(provided(input.actual())).append('\n');
        put(entries, "report.txt", report.toString());
        put(entries, "README.txt",
                "Examplesoft support bundle\n\nReview the contents before sharing, then attach this ZIP to an email to "
                        + EMAIL + ".\nNothing is sent automatically. Descriptions are included as written.\n"
                        + "The environment is limited to OS/Java and explicitly listed session diagnostics.\n"
                        + "No settings, environment variables, command line, project, STL, screenshot or G-code is collected automatically.\n"
                        + "Only files deliberately selected under Attachments are copied; their contents are not anonymized.\n"
                        + "Common path, email and credential patterns are masked in technical diagnostics, but review is still required.\n"
                        + "The optional log contains only the bounded tail of this Java session, not older sessions or a full native crash dump.\n"
                        + "manifest.json lists payload SHA-256 hashes; it does not hash itself.\n");
        // The log is trimmed to its last CAPACITY characters before redaction, and a notice marks
        // the cut.
        if (input.includeLog()) put(entries, "session-log.txt", redact(log.length() > SessionLog.CAPACITY
                ? "[Earlier log text omitted.]\n" + log.substring(log.length() - SessionLog.CAPACITY)
                : log));
        // total starts at the size of the text entries, so the payload limit covers them as well
        // as the attachments.
        int total = entries.values().stream().mapToInt(bytes -> bytes.length).sum();
        for (int index = 0; index < input.attachments().size(); index++) {
            // Checked before each attachment, so a cancelled preparation stops before reading
            // another file.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Preview preparation cancelled.");
            }
            Path path = input.attachments().get(index);
            // With NOFOLLOW_LINKS, a symbolic link fails this check even when it points to a
            // regular file.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Attachments must be regular files, not folders or symbolic links.");
            }
            if (Files.size(path) > MAX_FILE_BYTES) {
                throw new IOException("Each attachment must be at most 10 MiB.");
            }
            if (Files.size(path) > MAX_TOTAL_BYTES - total) {
                throw new IOException("The bundle payload must be at most 25 MiB.");
            }
            byte[] data;
            try (InputStream stream = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                // Reading at most one byte past the limit still catches a file that grew after its
                // size was checked.
                data = stream.readNBytes(MAX_FILE_BYTES + 1);
            }
            if (data.length > MAX_FILE_BYTES) throw new IOException("Each attachment must be at most 10 MiB.");
            total += data.length;
            if (total > MAX_TOTAL_BYTES) throw new IOException("The bundle payload must be at most 25 MiB.");
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, and long names keep their last 100 characters. The 1-based index keeps
            // names unique; for example, "my part (v2).stl" at index 0 becomes
            // attachments/1-my_part__v2_.stl.
            String name = path.getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.length() > 100) name = name.substring(name.length() - 100);
            entries.put("attachments/" + (index + 1) + "-" + name, data);
        }
        List<Map<String, Object>> manifest = new ArrayList<>();
        // The manifest is built before its own entry is added, so it hashes every other entry but
        // not itself.
        entries.forEach((name, bytes) -> manifest.add(
                Map.of("name", name, "bytes", bytes.length, "sha256", sha256(bytes))));
        put(entries, "manifest.json", JSON.writerWithDefaultPrettyPrinter()
                .writeValueAsString(Map.of("schema", 1, "entries", manifest)) + "\n");
        // Rechecked after the manifest is added, because the manifest's own bytes count toward the
        // limit.
        if (entries.values().stream().mapToInt(value -> value.length).sum()
                > MAX_TOTAL_BYTES) {
            throw new IOException("The bundle payload must be at most 25 MiB.");
        }
        return new SupportBundle(entries);
    }

    private static String provided(String value) { return value.isBlank() ? "(not provided)" : value; }
    private static String bounded(String value) {
        // Longer values keep their first 4096 characters plus a marker.
        return value.length() <= 4096 ? value : value.substring(0, 4096) + " [truncated]";
    }
    private static void put(Map<String, byte[]> entries, String name, String value) {
        entries.put(name, value.getBytes(StandardCharsets.UTF_8));
    }
    public List<String> entryNames() { return List.copyOf(entries.keySet()); }
    public int size() { return entries.values().stream().mapToInt(value -> value.length).sum(); }
    public String preview(String entry) {
        byte[] bytes = entries.get(entry);
        if (bytes == null) throw new IllegalArgumentException("Unknown bundle entry");
        // Attachments are previewed only by name, size and hash, never as decoded text.
        return entry.startsWith("attachments/")
                ? "Selected attachment\nArchive name: " + entry + "\nBytes: "
                + bytes.length + "\nSHA-256: " + sha256(bytes)
                + "\n\nAttachment contents are copied as selected and are not anonymized.\n"
                + "Examine the original file before sharing."
                : new String(bytes, StandardCharsets.UTF_8);
    }

    public void save(Path destination) throws IOException {
        Path absolute = destination.toAbsolutePath().normalize();
        // An existing file at the destination is never overwritten.
        if (Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A file already exists at this destination. Choose another name.");
        }
        // The temporary file is created beside the destination, so the final move stays within one
        // directory.
        Path temporary = Files.createTempFile(absolute.getParent(), ".examplesoft-support-", ".tmp");
        try {
            try (var zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
            }
            // Without REPLACE_EXISTING, this move fails if a file appeared at the destination
            // after the check above.
            Files.move(temporary, absolute);
        } finally {
            // After a successful move the temporary path no longer exists, so this removes only
            // what a failed write or move left behind.
            Files.deleteIfExists(temporary);
        }
    }

    private static String sha256(byte[] data) {
        try {
            // SHA-256 support is required of every Java platform, so the checked exception is
            // wrapped rather than declared.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
