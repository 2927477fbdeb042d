/*
 * Machining > Export G-code... and Machining > Processing report with its CSV, on a project
 * processed the way MainWindow processes it: a small stepped cylinder, one roughing and one
 * finishing strategy on two bits, and a disabled strategy between them.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.stl.StlLoader;
import com.lanririx.cnc.toolpaths.ToolpathProgressListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessedProjectOutputTest {
    @TempDir static Path dir;
    static final AppSettings settings = new AppSettings();
    static final MainWindowState state = new MainWindowState();
    final GCodeExportService export = new GCodeExportService();

    @BeforeAll
    static void processProject() throws Exception {
        Path stl = dir.resolve("part.stl");
        Files.write(stl, steppedCylinder());
        settings.setBits(List.of(
                new BitSetting("Flat 3.175 mm", SimulationSettings.ToolType.FLAT_END, 3.175, 0, 17),
                new BitSetting("Ball 3.175 mm", SimulationSettings.ToolType.BALL_NOSE, 3.175, 0, 17)));
        // The quotes in the project file name let the tests check that export file names drop them
        // and that the CSV doubles them.
        state.setProjectFile(dir.resolve("My \"part\".cncproj"));
        state.setStlModel(new StlLoader().load(stl.toFile()), "part.stl", stl.toString());
        state.getStlTransformSettings().setTranslateY(4);
        state.setStockDefinition(new StockDefinition(5, 20, 0.5));
        // The slot list is copied first because removeStrategySlot changes the list being
        // iterated.
        for (StrategySlotConfig slot : List.copyOf(state.getStrategySlots())) state.removeStrategySlot(slot);
        StrategySlotConfig roughing = state.addStrategySlot(StrategyType.LONGITUDINAL_ROUGHING);
        // Defaults are applied before the overrides below, so the explicit bit, stepover and depth
        // win over them.
        roughing.applyMachiningDefaults(settings);
        roughing.setBitLabel("Flat 3.175 mm");
        roughing.setStepoverMm(1.5);
        roughing.setDepthOfCutMm(1.5);
        // The disabled slot sits at position 2, so the enabled slots are 1 and 3, which are the
        // ids the report test expects.
        state.addStrategySlot(StrategyType.INDEXED_ROUGHING).setEnabled(false);
        StrategySlotConfig finishing = state.addStrategySlot(StrategyType.INDEXED_FINISHING);
        finishing.applyMachiningDefaults(settings);
        finishing.setBitLabel("Ball 3.175 mm");
        finishing.setStepoverMm(1.5);
        finishing.setIndexStepDeg(180);
        ProcessingInputs inputs = ProcessingInputs.capture(state, settings);
        // The listener ignores every progress call, and the second argument discards the paths it
        // is given.
        ProcessingInputs.Result result = inputs.calculate(new ToolpathProgressListener() {
            public void onStageChanged(String stage) { }
            public void onPlanBuilt(int ops) { }
            public void onOpProcessed(int done, int total) { }
            public void onSegmentsEmitted(int done, int total) { }
        }, paths -> { });
        // Paths and processed slot indices are stored together, and export later checks the
        // indices against the current slot order.
        state.setToolpaths(result.paths());
        state.setProcessedSlotIndices(result.slots());
    }

    @Test
    void exportWritesOneProgramPerBitAndAsksBeforeReplacing() throws Exception {
        // There is one group per bit, which gives two here. The disabled slot adds none.
        List<ExportGroup> groups = export.buildExportGroups(state, settings);
        assertEquals(2, groups.size());
        List<Path> outputs = new ArrayList<>();
        for (ExportGroup group : groups) {
            // From the project name My "part", the quotes are dropped to give My_part, followed by
            // T1 or T2 and the bit label with spaces turned into underscores.
            Path output = dir.resolve(export.buildExportFileName(state.getProjectName(), group));
            // The false argument refuses to replace an existing file, as the check below with
            // FileAlreadyExistsException shows.
            GCodeExportFiles.write(output, export.buildGcodeLines(state.getProjectName(),
                    state.getStockDefinition(), state.getStlFileName(), state.getAxisPermutation(), group), false);
            outputs.add(output);
        }
        assertEquals(List.of(dir.resolve("My_part_T1_Flat_3.175_mm.cnc"), dir.resolve("My_part_T2_Ball_3.175_mm.cnc")),
                outputs);
        List<String> program = Files.readAllLines(outputs.get(1));
        assertEquals(";Header Start", program.get(0));
        assertTrue(program.contains(";header_type: cnc"));
        assertTrue(program.contains("; Bit: Ball 3.175 mm"));
        assertTrue(program.indexOf("G90") < program.indexOf("G21"));
        assertTrue(program.stream().anyMatch(line -> line.startsWith("M3 P100")));
        assertTrue(program.stream().anyMatch(line -> line.startsWith("G1 X")));
        assertTrue(program.indexOf("M5") > program.indexOf("; Begin planned toolpaths"));

        // Both outputs now exist, so existingFiles returns them all, in the order given.
        assertEquals(outputs, GCodeExportFiles.existingFiles(outputs));
        // Without permission to replace, an existing file raises FileAlreadyExistsException. With
        // true, its content is replaced, as the next two lines show.
        assertThrows(FileAlreadyExistsException.class, () -> GCodeExportFiles.write(outputs.get(0), List.of("G90"), false));
        GCodeExportFiles.write(outputs.get(0), List.of("G90"), true);
        assertEquals(List.of("G90"), Files.readAllLines(outputs.get(0)));
        // A directory passed as an output path is reported as an IOException and not as an
        // existing file.
        assertThrows(java.io.IOException.class, () -> GCodeExportFiles.existingFiles(List.of(dir)));
        // No file ending in .tmp remains after the writes, including the refused one.
        try (var files = Files.list(dir)) {
            assertTrue(files.noneMatch(file -> file.getFileName().toString().endsWith(".tmp")));
        }
    }

    @Test
    void reportHasARowPerEnabledStrategyAndItsCsvQuotesFields() throws Exception {
        ProcessingReport report = new ProcessingReportCalculator().buildReport(state, settings);
        // Strategy ids are slot positions counted from 1. Disabled slot 2 has no row.
        assertEquals(List.of("1", "3"), report.getEntries().stream().map(ProcessingReportEntry::getStrategyId).toList());
        assertTrue(report.getTotalDuration() > 0);
        Path csv = Files.writeString(dir.resolve("machining-report.csv"), ProcessingReportCsv.format(report));
        List<String> rows = Files.readAllLines(csv);
        // The CSV quotes every field and doubles inner quotes, so My "part" is written as "My
        // ""part""".
        assertTrue(rows.contains("\"project\",\"My \"\"part\"\"\""));
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("\"1\",\"1: Longitudinal Roughing")));
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("\"3\",\"3: Indexed Finishing")));
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("\"total_nominal_seconds\",\"")));
        // A state with nothing processed gives a null report, not an empty one.
        assertNull(new ProcessingReportCalculator().buildReport(new MainWindowState(), settings));
    }

    @Test
    void reorderedStrategiesMakeTheResultsUnusableForExport() {
        MainWindowState moved = new MainWindowState();
        for (StrategySlotConfig slot : List.copyOf(moved.getStrategySlots())) moved.removeStrategySlot(slot);
        moved.addStrategySlot(StrategyType.LONGITUDINAL_ROUGHING);
        moved.addStrategySlot(StrategyType.INDEXED_FINISHING);
        moved.setToolpaths(state.getToolpaths());
        // The processed indices were recorded for the slot order before the move. After the first
        // slot moves down they no longer match, and building export groups throws
        // IllegalArgumentException.
        moved.setProcessedSlotIndices(List.of(1, 2));
        moved.moveStrategySlotDown(0);
        assertThrows(IllegalArgumentException.class, () -> export.buildExportGroups(moved, settings));
    }

    /** A binary STL of a 12 mm long cylinder along Y, radius 4 then 3, closed at both ends. */
    private static byte[] steppedCylinder() {
        // Each pair is (y, radius). The profile goes from the axis at y 0 out to radius 4, steps
        // down to radius 3 at y 6, and returns to the axis at y 12, which closes both ends.
        double[][] profile = {{0, 0}, {0, 4}, {6, 4}, {6, 3}, {12, 3}, {12, 0}};
        // 24 sides give 15 degrees between neighbouring vertices on a ring.
        int sides = 24;
        List<double[][]> triangles = new ArrayList<>();
        for (int i = 0; i + 1 < profile.length; i++) {
            for (int k = 0; k < sides; k++) {
                double a0 = 2 * Math.PI * k / sides, a1 = 2 * Math.PI * (k + 1) / sides;
                double[] p00 = point(profile[i], a0), p01 = point(profile[i], a1);
                double[] p10 = point(profile[i + 1], a0), p11 = point(profile[i + 1], a1);
                // When a profile point lies on the axis, its two ring vertices coincide, and the
                // triangle that would use both is skipped as degenerate. The five bands therefore
                // give 24 + 48 + 48 + 48 + 24 = 192 triangles.
                if (profile[i + 1][1] > 0) triangles.add(new double[][] {p00, p10, p11});
                if (profile[i][1] > 0) triangles.add(new double[][] {p00, p11, p01});
            }
        }
        // Binary STL is little-endian: an 80-byte header, a 4-byte triangle count, then 50 bytes
        // per triangle (12 four-byte floats plus a 2-byte attribute). For 192 triangles that is 84
        // + 9600 = 9684 bytes.
        ByteBuffer stl = ByteBuffer.allocate(84 + 50 * triangles.size()).order(ByteOrder.LITTLE_ENDIAN);
        // The 80-byte header is left as zeros.
        stl.position(80);
        stl.putInt(triangles.size());
        for (double[][] triangle : triangles) {
            // Each normal is written as three zeros before the vertices.
            stl.putFloat(0).putFloat(0).putFloat(0);
            for (double[] vertex : triangle) for (double c : vertex) stl.putFloat((float) c);
            stl.putShort((short) 0);
        }
        return stl.array();
    }

    private static double[] point(double[] yr, double angle) {
        // Maps (y, r) at an angle to (r·cos, y, r·sin), putting the axis along Y. For example, (6,
        // 4) at angle 0 becomes (4, 6, 0).
        return new double[] {yr[1] * Math.cos(angle), yr[0], yr[1] * Math.sin(angle)};
    }
}
