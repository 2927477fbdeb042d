/*
 * The Process job without a window, as the headless runners start it: a project saved through the
 * project model, a small stepped and grooved cylinder, and settings of their own (the
 * cnc.settings.directory property). Every strategy kind must plan a toolpath that passes its final
 * check; a parallel roughing behind another roughing cuts only the rest, and a repeat finds nothing;
 * NonRegressionTestService, which NonRegressionRunner runs, passes a good project and reports a
 * missing one.
 */
package com.lanririx.cnc.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.stl.StlLoader;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.AppSettings;
import com.lanririx.cnc.ui.FinishingVersion;
import com.lanririx.cnc.ui.FixtureDefinition;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.MainWindowState;
import com.lanririx.cnc.ui.ProjectPersistenceService;
import com.lanririx.cnc.ui.SettingsStore;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StockFitting;
import com.lanririx.cnc.ui.StrategyPresets;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ToolpathData;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolpathPlanningJobTest {
    /**
     * The property is saved before each test and restored after it, so the settings these tests
     * load and write stay in the temporary folder.
     */
    private static final String SETTINGS_PROPERTY = "cnc.settings.directory";
    private static final String FLAT = "Flat End Mill 3.175 mm";
    private static final String BALL = "Ball Nose Mill 3.175 mm";
    private static final String V_BIT = "Snapmaker Carving V-bit 30°";

    @TempDir Path dir;
    /**
     * Stays null when the property was unset, and then restoreSettings clears the property instead
     * of setting it.
     */
    private String previousSettings;
    private Path stl;

    @BeforeEach
    void isolateSettingsAndWriteModel() throws IOException {
        previousSettings = System.getProperty(SETTINGS_PROPERTY);
        System.setProperty(SETTINGS_PROPERTY, dir.resolve("settings").toString());
        // Every test builds its projects on this one model, written fresh into each temporary
        // folder.
        stl = dir.resolve("stepped.stl");
        // Radius 4, a step down to 3 with a 1 mm groove of radius 2, then 3 again: 12 mm along Y.
        writeRevolvedStl(stl, new double[][]{{0, 4}, {5, 4}, {5, 3}, {7, 3}, {7, 2}, {8, 2}, {8, 3}, {12, 3}}, 32);
    }

    @AfterEach
    void restoreSettings() {
        // Clears rather than sets the property when it had no value, so no empty setting remains
        // for later tests.
        if (previousSettings == null) System.clearProperty(SETTINGS_PROPERTY);
        else System.setProperty(SETTINGS_PROPERTY, previousSettings);
    }

    @Test
    void everyStrategyKindPlansAToolpathThatPassesItsFinalCheck() throws Exception {
        // Nine slots cover eight strategy types: adaptive scallop finishing appears twice, once
        // for each finishing version, and each slot's tweaks follow its preset.
        Path project = project("all.cncproj", true,
                slot(StrategyType.INDEXED_ROUGHING, FLAT, s -> { }),
                slot(StrategyType.PARALLEL_ROUGHING, FLAT, s -> { }),
                slot(StrategyType.LONGITUDINAL_ROUGHING, FLAT, s -> s.setStepoverMm(1.0)),
                slot(StrategyType.INDEXED_FINISHING, V_BIT, s -> { s.setIndexStepDeg(90); s.setStepoverMm(1.0); }),
                slot(StrategyType.PARALLEL_FINISHING, V_BIT, s -> s.setStepoverMm(0.5)),
                slot(StrategyType.LONGITUDINAL_FINISHING, BALL, s -> { s.setStepoverMm(2.0); s.setLongitudinalToleranceMm(0.1); }),
                slot(StrategyType.ADAPTIVE_SCALLOP_FINISHING, BALL, s -> { s.setFinishingVersion(FinishingVersion.CURRENT); s.setScallopHeightMm(0.3); }),
                slot(StrategyType.RIDGE_VALLEY_FINISHING, V_BIT, s -> s.setStepoverMm(0.5)),
                slot(StrategyType.ADAPTIVE_SCALLOP_FINISHING, BALL, s -> { s.setFinishingVersion(FinishingVersion.SURFACE_GUIDED); s.setScallopHeightMm(0.3); }));

        HeadlessProcessingRunner.ProcessingResult result = new HeadlessProcessingRunner().process(project);

        // One toolpath per slot, since all nine slots are enabled.
        assertEquals(9, result.getToolpaths().size());
        for (ToolpathData path : result.getToolpaths()) {
            // Each toolpath must hold at least one cutting pose, not just rapids.
            assertTrue(path.getPositions().stream().anyMatch(p -> p.isCutting), path.getLabel() + " cuts");
            assertNotNull(path.getFinalCheck(), path.getLabel() + " has a final check");
            // The final check is run again here on the returned poses, and a failing check throws
            // and fails the test.
            path.getFinalCheck().verify(path.getPositions(), null);
        }
    }

    @Test
    void parallelRoughingBehindARoughingCutsOnlyTheRestAndARepeatFindsNothing() throws Exception {
        // The preset roughing leaves 0.5 mm; the next one goes down to 0.3 mm, so whole turns of its
        // upper passes meet only air.
        Consumer<StrategySlotConfig> leaveLess = s -> s.setApproachAllowanceMm(0.3);
        // The baseline: the same roughing, leaving 0.3 mm, on untouched stock.
        Path alone = project("alone.cncproj", false, slot(StrategyType.PARALLEL_ROUGHING, FLAT, leaveLess));
        // The first slot uses the preset allowance; the second and third are identical and leave
        // less.
        Path behind = project("behind.cncproj", false, slot(StrategyType.PARALLEL_ROUGHING, FLAT, s -> { }),
                slot(StrategyType.PARALLEL_ROUGHING, FLAT, leaveLess), slot(StrategyType.PARALLEL_ROUGHING, FLAT, leaveLess));

        double aloneLength = cutLength(new HeadlessProcessingRunner().process(alone).getToolpaths().get(0));
        List<ToolpathData> paths = new HeadlessProcessingRunner().process(behind).getToolpaths();

        // The second toolpath removes only the layer between the first roughing's allowance and
        // its own.
        double restLength = cutLength(paths.get(1));
        assertTrue(restLength > 0, "the rest is cut");
        // The rest must stay under 70 percent of the baseline: with 1000 mm cut alone, it must be
        // below 700 mm.
        assertTrue(restLength < 0.7 * aloneLength, "the air the first roughing left is not cut again: "
                + restLength + " mm against " + aloneLength + " mm alone");
        // The third slot repeats the second on stock already cut to 0.3 mm, so it plans an empty
        // toolpath.
        assertTrue(paths.get(2).isEmpty(), "nothing is left for the same roughing again");
    }

    @Test
    void nonRegressionRunPassesAGoodProjectAndReportsAMissingOne() throws Exception {
        // Only good.cncproj is written; missing.cncproj is listed in the config but never created.
        project("good.cncproj", true, slot(StrategyType.PARALLEL_ROUGHING, FLAT, s -> { }),
                slot(StrategyType.PARALLEL_FINISHING, V_BIT, s -> s.setStepoverMm(0.5)));
        Path config = dir.resolve("projects.txt");
        // The comment line is skipped, and both names resolve in the config's folder.
        Files.writeString(config, "# projects\ngood.cncproj\nmissing.cncproj\n");

        TestRunResult run = new NonRegressionTestService().run(config);
        String report = new NonRegressionReportFormatter().format(run);

        // The run as a whole fails because of one error, even though no project failed its rules.
        assertEquals(TestRunResult.Status.FAILED, run.getStatus(), report);
        assertEquals(ProjectResult.Status.PASSED, run.getProjectResults().get(0).getStatus(), report);
        // A project that passes carries three rule checks.
        assertEquals(3, run.getProjectResults().get(0).getRuleChecks().size(), report);
        assertEquals(ProjectResult.Status.ERROR, run.getProjectResults().get(1).getStatus(), report);
        assertTrue(report.contains("Passed: 1 | Failed: 0 | Errors: 1"), report);
    }

    /**
     * Holds the strategy type, the bit label and the changes applied last, after the presets.
     */
    private record Slot(StrategyType type, String bit, Consumer<StrategySlotConfig> settings) {}

    private static Slot slot(StrategyType type, String bit, Consumer<StrategySlotConfig> settings) {
        return new Slot(type, bit, settings);
    }

    /**
     * Builds the project as the program does: the model placed by StockFitting, slots added as the
     * Strategies list adds them and given their type through the presets, then saved by
     * ProjectPersistenceService. With a chuck reserve both supports touch the model, as the project
     * wizard and its attachment step set them up, so every toolpath also carries the fixture
     * clearance check and the part stays held at both ends.
     */
    private Path project(String name, boolean chuckReserve, Slot... slots) throws Exception {
        // Loads settings from the isolated folder that the before-each step set.
        AppSettings settings = new SettingsStore().load();
        MainWindowState state = new MainWindowState();
        StlModel model = new StlLoader().load(stl.toFile());
        // Gives the state both the file name and the full path of the model.
        state.setStlModel(model, stl.getFileName().toString(), stl.toString());
        FixtureSettings fixtures = state.getFixtureSettings();
        // Both supports get radius 5 in both projects, with or without the chuck reserve.
        fixtures.getHead().setRadiusMm(5);
        fixtures.getTail().setRadiusMm(5);
        // Without the reserve, the supports keep only their radius and touch nothing.
        if (chuckReserve) {
            fixtures.setChuckReserveMm(6);
            fixtures.getHead().setLengthMm(6);
            for (FixtureDefinition f : List.of(fixtures.getHead(), fixtures.getTail())) f.getConnection().setDerivedCone(true);
            fixtures.useIndividualActivation();
            for (FixtureDefinition f : List.of(fixtures.getHead(), fixtures.getTail())) {
                f.getConnection().setTouchModel(true);
                f.getConnection().setEndRadiusMm(1.5);
            }
        }
        // The fit returns both the model transform and the stock; both are stored in the state
        // before saving.
        StockFitting.Result fit = StockFitting.fit(model, state.getStlTransformSettings(), fixtures,
                state.getStockFitSettings(), 1.0);
        // The fitted transform must be stored, or the saved project would place the model unfitted
        // against the fitted stock.
        state.setStlTransformSettings(fit.transform());
        StockDefinition stock = fit.stock();
        // Set after the fit, so the 1 mm voxel size overrides whatever size the fit chose.
        stock.setVoxelSizeMm(1.0);
        state.setStockDefinition(stock);
        // Iterates over a copy, because removing slots changes the list being looped; this clears
        // any slots the new state starts with.
        for (StrategySlotConfig previous : new ArrayList<>(state.getStrategySlots())) state.removeStrategySlot(previous);
        for (Slot spec : slots) {
            // Each slot is added as indexed roughing and then receives machining defaults, the
            // preset for its type, the bit label and the test's tweaks, in that order, so the
            // tweaks override the preset.
            StrategySlotConfig slot = state.addStrategySlot(StrategyType.INDEXED_ROUGHING);
            slot.applyMachiningDefaults(settings);
            StrategyPresets.apply(slot, spec.type(), settings.getBits());
            slot.setBitLabel(spec.bit());
            spec.settings().accept(slot);
        }
        Path file = dir.resolve(name);
        ProjectPersistenceService persistence = new ProjectPersistenceService();
        // The project data is built from the state, then written to the file the runners read.
        persistence.saveProject(file, persistence.buildProjectData(state));
        return file;
    }

    /** Cutting length along the surface: Y, Z and the arc that B turns at the pose radius. */
    private static double cutLength(ToolpathData path) {
        // Only segments ending in a cutting pose count, so a move into a cut counts and a move
        // away does not.
        double length = 0;
        List<ToolPosition> positions = path.getPositions();
        for (int i = 1; i < positions.size(); i++) {
            ToolPosition a = positions.get(i - 1), b = positions.get(i);
            if (!b.isCutting) continue;
            // The turn is measured as an arc at the mean pose Z, used as the radius: B from 0 to 9
            // degrees at Z 8 gives about 0.157 times 8, roughly 1.26 mm.
            double arc = Math.toRadians(b.axisRot - a.axisRot) * (a.z + b.z) / 2;
            length += Math.sqrt((b.y - a.y) * (b.y - a.y) + (b.z - a.z) * (b.z - a.z) + arc * arc);
        }
        return length;
    }

    /** A binary STL of the profile {y, radius} turned about the Y axis, with both ends closed. */
    private static void writeRevolvedStl(Path file, double[][] profile, int sides) throws IOException {
        // Each entry holds one triangle's three vertices as nine numbers.
        List<double[]> triangles = new ArrayList<>();
        // Each pair of neighbouring profile points and each side make a quad split into two
        // triangles: 7 profile pairs times 32 sides times 2 is 448 wall triangles, and the 64 cap
        // triangles bring the total to 512.
        for (int k = 0; k + 1 < profile.length; k++) {
            for (int s = 0; s < sides; s++) {
                double[] p00 = ring(profile[k], s, sides), p01 = ring(profile[k], s + 1, sides);
                double[] p10 = ring(profile[k + 1], s, sides), p11 = ring(profile[k + 1], s + 1, sides);
                triangles.add(join(p00, p10, p11));
                triangles.add(join(p00, p11, p01));
            }
        }
        // Each end is closed by a fan of triangles from a point on the Y axis at that end's Y.
        double[] first = profile[0], last = profile[profile.length - 1];
        for (int s = 0; s < sides; s++) {
            // The two caps list their ring points in opposite order.
            triangles.add(join(new double[]{0, first[0], 0}, ring(first, s + 1, sides), ring(first, s, sides)));
            triangles.add(join(new double[]{0, last[0], 0}, ring(last, s, sides), ring(last, s + 1, sides)));
        }
        // 84 bytes for the header and count, then 50 bytes per triangle.
        ByteBuffer out = ByteBuffer.allocate(84 + 50 * triangles.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[80]).putInt(triangles.size());
        for (double[] t : triangles) {
            double ux = t[3] - t[0], uy = t[4] - t[1], uz = t[5] - t[2];
            double vx = t[6] - t[0], vy = t[7] - t[1], vz = t[8] - t[2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // The floor of 1e-12 keeps the division finite for a triangle whose cross product is
            // zero.
            double n = Math.max(1e-12, Math.sqrt(nx * nx + ny * ny + nz * nz));
            out.putFloat((float) (nx / n)).putFloat((float) (ny / n)).putFloat((float) (nz / n));
            for (double v : t) out.putFloat((float) v);
            // The attribute count is always written as zero.
            out.putShort((short) 0);
        }
        Files.write(file, out.array());
    }

    private static double[] ring(double[] yr, int step, int sides) {
        // Step runs from 0 to sides, and step equal to sides lands at a full turn, at the same
        // angle as step 0, closing the ring.
        double a = 2 * Math.PI * step / sides;
        // The profile radius sets X and Z, and the profile Y is kept, so the shape turns about the
        // Y axis.
        return new double[]{yr[1] * Math.cos(a), yr[0], yr[1] * Math.sin(a)};
    }

    private static double[] join(double[] a, double[] b, double[] c) {
        return new double[]{a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]};
    }
}
