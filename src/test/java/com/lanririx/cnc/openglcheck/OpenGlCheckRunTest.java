/*
 * Runs the OpenGL check as `OpenGlCheck --run` does: CheckSupervisor relaunches this JVM's class
 * path with --worker, and GraphicsWorker renders its test scene through JoglSceneRenderer. Needs an
 * X display with OpenGL (DISPLAY set; CI runs the tests under Xvfb with Mesa).
 */
package com.lanririx.cnc.openglcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class OpenGlCheckRunTest {

    @Test
    void supervisedWorkerPassesAllSixChecks() {
        List<String> progress = new CopyOnWriteArrayList<>();

        CheckReport report = new CheckSupervisor().run(new AtomicBoolean(), progress::add);

        assertEquals(CheckReport.Status.PASSED, report.status(), report::text);
        assertEquals(Arrays.stream(CheckReport.Step.values()).map(CheckReport.Step::label).toList(), progress);
        assertTrue(report.steps().stream().allMatch(step -> step.status().equals("PASSED")), report::text);
        assertEquals("2", report.info().get("geometryUploads"));
        assertEquals("0", report.info().get("liveBuffers"));
        assertTrue(report.workerStopped());
    }
}
