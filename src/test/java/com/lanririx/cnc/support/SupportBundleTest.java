/*
 * Help > Export support bundle as SupportBundleDialog runs it: prepare builds the report, README,
 * session log, attachment and manifest, and save writes them to a ZIP whose manifest hashes match
 * and never replaces an existing file. Then the rules prepare rests on: links and a ninth
 * attachment are refused, and secrets and paths in the session log are masked.
 */
package com.lanririx.cnc.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanririx.cnc.release.ReleaseInfo;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportBundleTest {
    @TempDir Path dir;

    /**
     * The report fields and the one-entry system map are fixed, while the release and environment
     * come from the running JVM, so each test varies only the attachments and the session log.
     */
    private static SupportBundle prepare(List<Path> attachments, String log) throws IOException {
        return SupportBundle.prepare(new SupportBundle.Input("1. Open Preferences", "Saved", "Lost", true, attachments),
                ReleaseInfo.current(), SupportBundle.environment(System.getProperties()),
                Map.of("processors", "4"), log);
    }

    @Test
    void savedZipHoldsEveryEntryWithMatchingHashesAndNeverOverwrites() throws Exception {
        // The space in the name shows how attachment entries are named: numbered from 1 and
        // written with an underscore, as attachments/1-machine_notes.txt.
        Path notes = Files.writeString(dir.resolve("machine notes.txt"), "stalled at B=42\n");
        Path zip = dir.resolve("bundle.zip");
        prepare(List.of(notes), "session started\n").save(zip);

        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.put(entry.getName(), in.readAllBytes());
        }
        // Entry order is fixed, with the manifest written last so that it can describe every entry
        // before it.
        assertEquals(List.of("report.txt", "README.txt", "session-log.txt", "attachments/1-machine_notes.txt",
                "manifest.json"), List.copyOf(entries.keySet()));
        assertTrue(new String(entries.get("report.txt")).contains("STEPS TO REPRODUCE\n1. Open Preferences"));
        JsonNode manifest = new ObjectMapper().readTree(entries.get("manifest.json")).get("entries");
        // The manifest lists four entries, which is every entry but itself.
        assertEquals(4, manifest.size());
        for (JsonNode entry : manifest) {
            byte[] data = entries.get(entry.get("name").asText());
            // Each hash is the lower-case hex SHA-256 of the entry's stored bytes, read back from
            // the ZIP.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)),
                    entry.get("sha256").asText());
        }

        byte[] saved = Files.readAllBytes(zip);
        // A second save to the same path must fail, leave the first ZIP byte for byte as it was,
        // and leave no .tmp file in the folder.
        assertThrows(IOException.class, () -> prepare(List.of(), "").save(zip));
        assertArrayEquals(saved, Files.readAllBytes(zip));
        // Files.list holds the directory open, so it is closed by try-with-resources.
        try (var files = Files.list(dir)) {
            assertFalse(files.anyMatch(f -> f.getFileName().toString().endsWith(".tmp")));
        }
    }

    @Test
    void refusesLinksAndANinthAttachmentAndMasksTheLog() throws Exception {
        Path file = Files.writeString(dir.resolve("a.txt"), "a");
        Path link = Files.createSymbolicLink(dir.resolve("link.txt"), file);
        // The link is refused even though its target is an ordinary file that prepare would
        // accept.
        assertThrows(IOException.class, () -> prepare(List.of(link), ""));
        // Nine copies of one file are refused, so the limit of eight counts every listed
        // attachment.
        assertThrows(IOException.class, () -> prepare(Collections.nCopies(9, file), ""));

        // The log holds a token value, an absolute path and a mail address on a second line.
        String log = prepare(List.of(), "token=abc123\nopened /home/jo/part.stl for jo@mail.example\n")
                .preview("session-log.txt");
        // The token value becomes [redacted], and the path becomes [path] together with the rest
        // of its line, mail address included; carriage returns are stripped so the check holds for
        // either line separator.
        assertEquals("token=[redacted]\nopened [path]\n", log.replace("\r", ""));
    }
}
