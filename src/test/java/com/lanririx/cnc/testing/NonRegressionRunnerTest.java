/*
 * Runs NonRegressionRunner as its own process (it ends with System.exit) on generated projects,
 * and checks the cross-strategy rule its reports rest on.
 */
package com.lanririx.cnc.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.ToolpathData;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NonRegressionRunnerTest {
    @TempDir
    Path dir;
    /**
     * Holds the combined output of the last process run, shown as the message of each failing
     * assertion.
     */
    private String output = "";

    @Test
    void exitCodeAndReportFollowTheProjects() throws Exception {
        TinyProject.write(dir, "good.cncproj", "cube.stl");
        // TinyProject always writes cube.stl, but this project points at gone.stl, which never
        // exists.
        TinyProject.write(dir, "lost.cncproj", "gone.stl");
        // Relative lines resolve against the config's folder (the process runs elsewhere), comment
        // lines are skipped and ./good.cncproj is the same project as good.cncproj.
        Files.writeString(dir.resolve("good.cfg"), "# one project\ngood.cncproj\n");
        // Good appears twice, once as ./good.cncproj, yet the report counts two projects, so the
        // runner merges paths that name the same file.
        Files.writeString(dir.resolve("both.cfg"), "good.cncproj\n// STL missing\nlost.cncproj\n./good.cncproj\n");
        // Only a comment and a blank line, so the file lists no project at all.
        Files.writeString(dir.resolve("empty.cfg"), "# nothing\n\n");

        // Exit code 0 means every project passed.
        assertEquals(0, run("good.cfg", "--output", "good.txt"), output);
        String good = Files.readString(dir.resolve("good.txt"));
        assertTrue(good.contains("Status: COMPLETED") && good.contains("Passed: 1 | Failed: 0 | Errors: 0"), good);
        // Each of the three connectivity rules must appear with PASS in the report.
        for (String rule : List.of("withinStrategyConnectivity", "crossStrategyConnectivity", "voxelConnectivity")) {
            assertTrue(good.contains("- " + rule + ": PASS"), good);
        }

        // Exit code 2 when a project ends in error, kept apart from 1, which the usage and
        // empty-config cases return.
        assertEquals(2, run("both.cfg", "--output", "both.txt"), output);
        String both = Files.readString(dir.resolve("both.txt"));
        assertTrue(both.contains("Total Projects: 2") && both.contains("Passed: 1 | Failed: 0 | Errors: 1"), both);
        // The missing STL is reported by its absolute path in the temporary folder.
        assertTrue(both.contains("- STL file not found: " + dir.resolve("gone.stl")), both);

        // Without arguments the runner prints its usage and exits with 1.
        assertEquals(1, run(), output);
        assertTrue(output.contains("Usage: NonRegressionRunner <config-path>"), output);
        assertEquals(1, run("empty.cfg"), output);
        assertTrue(output.contains("No project files listed"), output);
    }

    @Test
    void crossStrategyCheckNamesTheFirstBrokenJoin() {
        // Path a ends at x 1, where b starts, so a to b is joined; b ends at x 2 but c starts at x
        // 5, so b to c is broken.
        ToolpathData a = path(0, 1), b = path(1, 2), c = path(5, 6);
        CrossStrategyConnectivityCheck check = new CrossStrategyConnectivityCheck();
        assertTrue(check.evaluate(result(a, b)).isPassed());
        // Toolpaths are numbered from 1, so b and c are toolpaths 2 and 3.
        assertEquals("Toolpath 2 end does not match toolpath 3 start", check.evaluate(result(a, b, c)).getDetails());
        // With an empty second path, the first join, 1 to 2, is already reported, and c is never
        // reached.
        assertEquals("Toolpath 1 or 2 has no positions", check.evaluate(result(a, new ToolpathData(), c)).getDetails());
    }

    /**
     * Only x is set; every other pose field keeps its default, so the joins differ only in x.
     */
    private static ToolpathData path(double fromX, double toX) {
        ToolpathData data = new ToolpathData();
        List<ToolPosition> positions = new ArrayList<>();
        for (double x : new double[] {fromX, toX}) {
            ToolPosition p = new ToolPosition();
            p.x = x;
            positions.add(p);
        }
        data.addAll(positions);
        return data;
    }

    private static HeadlessProcessingRunner.ProcessingResult result(ToolpathData... paths) {
        // Only the toolpath list is filled; the check runs with every other result field null.
        return new HeadlessProcessingRunner.ProcessingResult(null, null, null, null, null, null, null, List.of(paths));
    }

    /** The JVM class path, plus what a launcher's own class loader added (the console launcher). */
    private static String classPath() throws Exception {
        // The LinkedHashSet keeps the class path order and drops entries that the loaders add
        // again.
        Set<String> entries = new LinkedHashSet<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        // Walks from the context loader up through its parents; toURI turns escaped URLs, such as
        // ones with spaces, back into plain paths.
        for (ClassLoader l = Thread.currentThread().getContextClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader loader) {
                for (URL url : loader.getURLs()) entries.add(Path.of(url.toURI()).toString());
            }
        }
        return String.join(File.pathSeparator, entries);
    }

    private int run(String... args) throws Exception {
        // The child works in a separate cwd folder, so relative config lines can only resolve
        // against the config's own folder.
        Path cwd = Files.createDirectories(dir.resolve("cwd"));
        // The child uses the test JVM's own java binary, with its settings kept inside the
        // temporary folder.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcnc.settings.directory=" + dir.resolve("settings"), "-cp", classPath(),
                NonRegressionRunner.class.getName()));
        // Options starting with -- pass unchanged; every other argument is resolved in the
        // temporary folder, so good.txt is written there.
        for (String arg : args) command.add(arg.startsWith("--") ? arg : dir.resolve(arg).toString());
        // Standard error is merged into standard output, so one stream holds every message.
        Process process = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Returns the child's exit code for the exit-code assertions.
        return process.waitFor();
    }
}
