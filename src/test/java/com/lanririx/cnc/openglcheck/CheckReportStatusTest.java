/*
 * Checks what a report says when the check does not pass: a graphics process that fails in its
 * second step (here a shell script speaking the worker protocol) gives a FAILED report whose
 * interrupted step carries the status and whose later steps are NOT_RUN, with the worker's message
 * cleaned into the detail; and a timed-out run whose process survived is flagged in the text.
 */
package com.lanririx.cnc.openglcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class CheckReportStatusTest {

    private static String line(String name, String value) {
        Base64.Encoder encoder = Base64.getEncoder();
        return "MBGL1\\t" + encoder.encodeToString(name.getBytes(StandardCharsets.UTF_8)) + "\\t"
            + encoder.encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "\\n";
    }

    @Test
    void workerFailingInSecondStepGivesFailedReport() {
        String script = "printf '" + line("START", "NATIVES") + line("PASS", "NATIVES")
            + line("START", "CONTEXT") + line("FAIL", "GLException: no\tGL2\n") + "'; echo plain output; exit 1";

        CheckReport report = new CheckSupervisor().run(List.of("sh", "-c", script),
            Duration.ofSeconds(20), new AtomicBoolean(), label -> { });

        assertEquals(CheckReport.Status.FAILED, report.status());
        assertEquals(List.of("PASSED", "FAILED", "NOT_RUN", "NOT_RUN", "NOT_RUN", "NOT_RUN"),
            report.steps().stream().map(CheckReport.StepResult::status).toList());
        assertEquals("The graphics process exited with code 1. GLException: no GL2", report.detail());
        String text = report.text();
        assertTrue(text.startsWith("Mekabits OpenGL Check report\nResult:   FAILED\n"
            + "Detail:   The graphics process exited with code 1. GLException: no GL2\n"), text);
        assertTrue(text.contains("\nNext steps\n  Update the graphics driver"), text);
        assertTrue(text.endsWith("\nWorker output: 1 line (included in the saved ZIP as worker-output.txt)\n"), text);
    }

    @Test
    void timedOutRunWithSurvivingProcessSaysSo() {
        CheckReport report = new CheckReport("id", "2025-01-01T00:00:00Z", CheckReport.Status.TIMED_OUT,
            30_000L, List.of(), Map.of(), Map.of(), "No completed result\twithin 30000 ms.", "", false);

        String text = report.text();

        assertTrue(text.contains("Result:   TIMED OUT\nDetail:   No completed result within 30000 ms.\n"), text);
        assertTrue(text.contains("Process:  STILL RUNNING; close it before retrying\n"), text);
        assertTrue(text.contains("\nNext steps\n  Close other 3D applications"), text);
        assertTrue(text.endsWith("\nWorker output: 0 lines\n"), text);
    }
}
