/*
 * Runs AdaptiveSimulationHarness.main mode by mode: the analytic oracle, and freeze, run and
 * verify-windows on a generated project, so the frozen and material files are read back as the
 * modes write them.
 */
package com.lanririx.cnc.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptiveSimulationHarnessTest {
    @TempDir
    Path dir;

    @Test
    void oraclesModeWritesAPassingReport() throws Exception {
        // The oracles mode takes only the report path and needs no project.
        harness("oracles", "oracles.json");
        JsonNode report = json("oracles.json");
        assertTrue(report.get("passed").asBoolean());
        // A passing report also counts no mismatches outside the shell.
        assertEquals(0, report.get("mismatchesOutsideShell").asLong());
    }

    @Test
    void frozenProjectRunsOnBothEnginesAndPassesTheWindowOracle() throws Exception {
        // The project points at the cube STL it writes, so freeze can load the model.
        Path project = TinyProject.write(dir, "tiny.cncproj", "cube.stl");
        // The settings folder is moved into the temporary folder only while freeze runs, and the
        // earlier value is put back even if freeze throws; the meta then reports the settings hash
        // as absent.
        String previous = System.getProperty("cnc.settings.directory");
        System.setProperty("cnc.settings.directory", dir.resolve("settings").toString());
        try {
            harness("freeze", project.toString(), "tiny.gz");
        } finally {
            if (previous == null) System.clearProperty("cnc.settings.directory");
            else System.setProperty("cnc.settings.directory", previous);
        }
        JsonNode meta = json("tiny.gz.meta.json");
        // The tiny project has one enabled slot, so one toolpath is frozen.
        assertEquals(1, meta.get("toolpaths").asInt());
        assertEquals("absent", meta.get("settingsSha256").asText());

        // The arguments after run are the frozen file, the report, the engine and a budget in
        // seconds, here 120, inside the allowed 1 to 900.
        harness("run", "tiny.gz", "adaptive.json", "adaptive", "120");
        harness("run", "tiny.gz", "uniform.json", "uniform", "120");
        for (String report : new String[] {"adaptive.json", "uniform.json"}) {
            assertTrue(json(report).get("completed").asBoolean(), report);
            // Each report carries the same frozen hash as the meta, which shows that both engines
            // ran on the file freeze wrote.
            assertEquals(meta.get("frozenSha256").asText(), json(report).get("frozenSha256").asText());
        }
        // The adaptive run writes its material beside its report as adaptive.json.material.gz, and
        // verify-windows reads it back with the frozen file.
        harness("verify-windows", "tiny.gz", "adaptive.json.material.gz", "windows.json");
        assertTrue(json("windows.json").get("passed").asBoolean());
    }

    @Test
    void wrongArgumentsAreRefused() {
        // This call goes straight to main without the helper, which is enough because oracle,
        // missing its final s, is no mode and fails on the usage message before any file is
        // touched.
        IllegalArgumentException usage = assertThrows(IllegalArgumentException.class,
                () -> AdaptiveSimulationHarness.main(new String[] {"oracle", "x.json"}));
        assertTrue(usage.getMessage().startsWith("freeze <project> <frozen.gz> | run"));
        // The run fails on the engine name and not on the missing none.gz.
        assertEquals("Unknown engine", assertThrows(IllegalArgumentException.class,
                () -> harness("run", "none.gz", "r.json", "voxel")).getMessage());
        // A budget of 901 is one past the top of the allowed range.
        assertEquals("Budget must be 1..900 seconds", assertThrows(IllegalArgumentException.class,
                () -> harness("run", "none.gz", "r.json", "uniform", "901")).getMessage());
    }

    /** Runs one mode with file names taken inside the temporary folder; its JSON print is dropped. */
    private void harness(String... args) throws Exception {
        // Index 0 is the mode and is never resolved; any later argument containing a dot is taken
        // as a file name, so tiny.gz becomes a path in the folder while adaptive and 120 stay as
        // given.
        String[] resolved = args.clone();
        for (int i = 1; i < resolved.length; i++) {
            if (resolved[i].contains(".")) resolved[i] = dir.resolve(resolved[i]).toString();
        }
        PrintStream out = System.out;
        // Standard output is swallowed and restored in finally, so a throwing mode still leaves
        // later tests printing normally.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            AdaptiveSimulationHarness.main(resolved);
        } finally {
            System.setOut(out);
        }
    }

    private JsonNode json(String name) throws Exception {
        // Reads a report or meta file the harness wrote into the temporary folder.
        return new ObjectMapper().readTree(dir.resolve(name).toFile());
    }
}
