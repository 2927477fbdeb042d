/*
 * Checks that CheckReport.save writes a new ZIP holding the report text and the worker output,
 * and that it refuses a path that already exists without changing that file.
 */
package com.lanririx.cnc.openglcheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckReportTest {

    @Test
    void saveWritesNewZipAndRefusesExistingPath(@TempDir Path dir) throws Exception {
        // One PASSED result for every Step value, so the report covers all steps.
        List<CheckReport.StepResult> steps = Arrays.stream(CheckReport.Step.values())
            .map(step -> new CheckReport.StepResult(step, "PASSED", 5L)).toList();
        CheckReport report = new CheckReport("0123456789abcdef", "2025-01-01T00:00:00Z",
            CheckReport.Status.PASSED, 42L, steps, Map.of("os.name", "Linux"),
            Map.of("renderer", "Test GL"), "All six checks passed.", "worker line\n", true);
        Path zip = dir.resolve("report.zip");

        // The first save writes to a path that does not exist yet.
        report.save(zip);
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // The report.txt entry must hold exactly what text() returns.
            assertEquals(report.text(), new String(file.getInputStream(file.getEntry("report.txt"))
                .readAllBytes(), StandardCharsets.UTF_8));
            // The worker output is stored unchanged as its own entry.
            assertEquals("worker line\n", new String(file.getInputStream(
                file.getEntry("worker-output.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }

        // These bytes are captured so the refused second save can be shown to leave the file
        // untouched.
        byte[] saved = Files.readAllBytes(zip);
        assertThrows(FileAlreadyExistsException.class, () -> report.save(zip));
        // The existing ZIP must not be truncated or rewritten by the failed save.
        assertArrayEquals(saved, Files.readAllBytes(zip));
    }
}
