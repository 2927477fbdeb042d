/*
 * The two debug programs: the Toolpath Debugger's pipeline on the recent project and on the cube,
 * which writes its height-map image, and the Heightmap Debug Inspector reading world coordinates
 * from an image's sidecar (this one needs a display; CI provides Xvfb); and the emitter the
 * debugger runs, cutting a rest-material run to its end.
 */
package com.lanririx.cnc.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.lanririx.cnc.geom.HeightMap;
import com.lanririx.cnc.testing.TinyProject;
import com.lanririx.cnc.toolpaths.DefaultOpEmitterV2;
import com.lanririx.cnc.toolpaths.EmitResultV2;
import com.lanririx.cnc.toolpaths.ExecContextV2;
import com.lanririx.cnc.toolpaths.HeightMapDebugFileCodec;
import com.lanririx.cnc.toolpaths.OpTypeV2;
import com.lanririx.cnc.toolpaths.OpV2;
import com.lanririx.cnc.toolpaths.PlanningContextV2;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SimulationSettings;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own temporary settings directory through the cnc.settings.directory system
 * property, so settings files, debug images and window preferences written by the tools stay out
 * of the user's real settings.
 */
class DebugToolsTest {
    /**
     * JUnit creates a fresh temporary directory for each test; the project, the settings folder
     * and the debug images all go under it.
     */
    @TempDir
    Path dir;
    /**
     * Holds the property's value from before the test, or null when it was unset, so
     * restoreSettings can put back exactly what was there.
     */
    private String previous;

    /**
     * Runs before every test, so the pipeline and the inspector both resolve their settings, and
     * the settings/debug folder, inside dir.
     */
    @BeforeEach
    void useTemporarySettings() {
        previous = System.getProperty("cnc.settings.directory");
        System.setProperty("cnc.settings.directory", dir.resolve("settings").toString());
    }

    @AfterEach
    void restoreSettings() {
        // System.setProperty throws on a null value, so an unset property has to be cleared rather
        // than set back.
        if (previous == null) System.clearProperty("cnc.settings.directory");
        else System.setProperty("cnc.settings.directory", previous);
    }

    @Test
    void debuggerRunsOnTheRecentProjectAndWritesTheHeightMapImage() throws Exception {
        // The project file refers to cube.stl; both are written into dir.
        Path project = TinyProject.write(dir, "tiny.cncproj", "cube.stl");
        // Files.writeString does not create parent folders, so the settings folder must exist
        // before settings.txt is written.
        Files.createDirectories(dir.resolve("settings"));
        // A recentProject entry is what the RECENT test variant loads, so the debugger picks up
        // the tiny project instead of any real one.
        Files.writeString(dir.resolve("settings/settings.txt"), "recentProject=" + project + "\n");

        // buildToolpaths returns the loaded model and the emitted tool positions, in order.
        DebugPipeline.DebugRunResult recent = new DebugPipeline()
                .buildToolpaths(DebugPipeline.DebugTest.EMITTER_RECENT_STL_SAFETY_REST_2ANGLES);
        assertNotNull(recent.stlModel);
        // The run starts 5 mm above the project's 6 mm stock, not above the 20 mm default.
        assertEquals(11.0, recent.positions.get(0).z);
        // At least one emitted position must be a cutting move, not only travel.
        assertTrue(recent.positions.stream().anyMatch(p -> p.isCutting));

        // The result of the cube run is discarded; the test checks only the height-map image it
        // writes as a side effect.
        new DebugPipeline().buildToolpaths(DebugPipeline.DebugTest.EMITTER_CUBE_SAFETY_REST_2ANGLES);
        Path image = dir.resolve("settings/debug/DEBUG-heightmap-pass8-angle0.png");
        assertTrue(Files.isRegularFile(image));
        // The sidecar data must give the same width and height as the PNG, so each pixel maps to
        // one height-map cell.
        HeightMapDebugFileCodec.DebugData data = HeightMapDebugFileCodec.read(image);
        BufferedImage png = ImageIO.read(image.toFile());
        assertEquals(png.getWidth(), data.width());
        assertEquals(png.getHeight(), data.height());
    }

    @Test
    void emitterCutsAMaterialRunThatEndsMidRowToItsLastSample() {
        // Material only at x -2..-1 below z 0; with samples every 3 mm the segment -3..0 meets it,
        // so the cut has to run on to x = 0.
        SparseVoxelGrid grid = new SparseVoxelGrid(0.5, 20, 10, 10);
        // For every y index, this fills the x indices from toIndexX(-1.75) to toIndexX(-1.25)
        // inclusive and every z index below toIndexZ(0.0).
        for (int ix = grid.toIndexX(-1.75); ix <= grid.toIndexX(-1.25); ix++)
            for (int iy = 0; iy < grid.getNy(); iy++)
                for (int iz = 0; iz < grid.toIndexZ(0.0); iz++) grid.setVoxel(ix, iy, iz, true);
        // Only the flat bit, the rest-machining state wrapping the grid and the final 20.0 are
        // supplied; every other argument is null.
        PlanningContextV2 ctx = new PlanningContextV2(null, new BitSetting("flat", SimulationSettings.ToolType.FLAT_END,
                1.0, 0, 20), null, new RestMachiningState(grid), null, null, null, null, null, null, null, 20.0);
        // The tool starts at the raster's xMin and at travelZ, on the row y = 5.
        ToolPosition start = new ToolPosition();
        start.x = -6; start.y = 5; start.z = 20;
        // With xMin -6, xMax 6 and a pitch of 3, the row is sampled at x = -6, -3, 0, 3 and 6.
        Iterator<EmitResultV2> results = new DefaultOpEmitterV2().emit(new OpV2(OpTypeV2.RASTER_XZ_AT_Y, Map.of(
                "angle", 0.0, "y", 5.0, "xMin", -6.0, "xMax", 6.0, "targetZ", -1.0, "samplePitchX", 3.0,
                "zigZag", false, "travelZ", 20.0, "microLift", 0.5)), new ExecContextV2(ctx, start));
        // This starts at negative infinity so that the first cutting position raises it; if
        // nothing cuts, it stays there and the assertion fails.
        double lastCutX = Double.NEGATIVE_INFINITY;
        while (results.hasNext()) {
            EmitResultV2 result = results.next();
            // Taking the maximum x over all cutting positions makes the check independent of the
            // order in which moves are emitted.
            if (result.hasPos() && result.getPos().isCutting) lastCutX = Math.max(lastCutX, result.getPos().x);
        }
        // The cut must reach the sample at 0 but not the sample at 3: the run ends at the first
        // sample past the material.
        assertEquals(0.0, lastCutX);
    }

    @Test
    void inspectorShowsWorldCoordinatesUnderTheMouse() throws Exception {
        // The test is skipped rather than failed on a headless JVM.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // From the expected values below, cell (x, y) is centred at world X = -1 + (x + 0.5) * 0.5
        // and Y = 2 + (y + 0.5) * 0.5 on a 4 by 3 grid.
        HeightMap map = new HeightMap(-1.0, 2.0, 0.5, 4, 3);
        // The blank image only has to match the grid size; the coordinates shown come from the
        // sidecar, not from the pixel values.
        BufferedImage png = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
        // Height x + 10y makes every cell distinct, for example cell (2,1) holds 12.
        for (int x = 0; x < 4; x++) for (int y = 0; y < 3; y++) map.update(x, y, x + 10.0 * y);
        // The debug directory lies under the temporary settings folder; the window, opened with no
        // arguments, is expected to show map.png from there.
        Path image = HeightMapDebugFileCodec.getDebugDirectoryPath().resolve("map.png");
        ImageIO.write(png, "png", image.toFile());
        HeightMapDebugFileCodec.write(image, map, 0.0);

        // The window reads its bounds from the user preferences, which creates the package node;
        // a node that this test brought into being is removed again.
        String created = null;
        // Checked from the deepest node up to /com, so the last missing node found is the highest
        // one; removing that node also removes the nodes under it.
        for (String node : new String[] {"/com/lanririx/cnc/debug", "/com/lanririx/cnc", "/com/lanririx", "/com"}) {
            if (!Preferences.userRoot().nodeExists(node)) created = node;
        }
        // A one-element array lets the lambda hand the label text out, because captured locals
        // must be effectively final.
        String[] status = new String[1];
        try {
            // The window is built, driven and disposed on the Swing event thread, and
            // invokeAndWait blocks until that work ends.
            SwingUtilities.invokeAndWait(() -> {
                HeightMapDebugWindow window = new HeightMapDebugWindow();
                try {
                    // The status label sits in the SOUTH slot, and the image panel is the left
                    // side of the split pane in the CENTER slot.
                    BorderLayout layout = (BorderLayout) window.getContentPane().getLayout();
                    JLabel label = (JLabel) layout.getLayoutComponent(BorderLayout.SOUTH);
                    Component panel = ((JSplitPane) layout.getLayoutComponent(BorderLayout.CENTER)).getLeftComponent();
                    // dispatchEvent delivers the synthetic move to the panel's listeners at once,
                    // so the label can be read on the next line.
                    panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0L, 0,
                            panel.getWidth() / 2, panel.getHeight() / 2, 0, false));
                    status[0] = label.getText();
                } finally {
                    // Disposing in finally releases the window even when a cast or lookup fails.
                    window.dispose();
                }
            });
        } finally {
            if (created != null) {
                Preferences.userRoot().node(created).removeNode();
                // flush writes the removal through to the preferences store.
                Preferences.userRoot().flush();
            }
        }
        // Single-digit pixel indices are enough because the map is 4 by 3.
        Matcher m = Pattern.compile("map\\.png \\| px\\((\\d),(\\d)\\) \\| world X=(.+) Y=(.+) Z=(.+)").matcher(status[0]);
        assertTrue(m.matches(), status[0]);
        int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2));
        // For example, px(2,1) gives X = -1 + 2.5 * 0.5 = 0.25, Y = 2 + 1.5 * 0.5 = 2.75 and Z =
        // 12, that is "0.25 2.75 12.00"; Locale.ROOT keeps the decimal point a dot.
        assertEquals(String.format(Locale.ROOT, "%.2f %.2f %.2f", -1.0 + (x + 0.5) * 0.5, 2.0 + (y + 0.5) * 0.5,
                x + 10.0 * y), m.group(3) + " " + m.group(4) + " " + m.group(5));
    }
}
