/*
 * Hands the Rendering workspace the render data of a small simulated cut, as SimulationWorkspace
 * does when a simulation completes, and checks that the panel's OpenGL viewport then draws the
 * prepared surface parts, and that a null source clears them. Needs an X display with OpenGL
 * (DISPLAY set; CI runs the tests under Xvfb with Mesa).
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.rendering.JoglRuntime;
import com.lanririx.cnc.ui.rendering.RenderingEngine;
import com.lanririx.cnc.ui.rendering.RenderingSession;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.ui.simulation.SimulationBackendRequest;
import com.lanririx.cnc.ui.simulation.SimulationSnapshot;
import com.lanririx.cnc.ui.simulation.SimulationToolpathSpec;
import com.lanririx.cnc.ui.simulation.VoxelSimulationBackend;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HighQualityPanelTest {

    @Test
    void simulatedCutShowsAsSurfacePartsAndNullClearsThem(@TempDir Path settings) throws Exception {
        // A 2 mm deep flat-end slot along the whole length of a 20 mm x 30 mm stock.
        List<ToolPosition> slot = List.of(position(0), position(30));
        // The request holds one toolpath spec that pairs the two-point slot with a 3.175 mm
        // flat-end bit.
        SimulationBackendRequest request = new SimulationBackendRequest(20, 30, 1, List.of(
                new SimulationToolpathSpec("slot", slot, new BitGeometry(BitGeometry.Type.FLAT_END, 3.175, 0, 20, 20))),
                null, 0L);
        // The simulation and the surface build both run on the test thread before any panel
        // exists. Each gets a supplier that always returns false.
        SimulationSnapshot result = new VoxelSimulationBackend().simulate(request, null, () -> false).snapshot();
        VoxelRenderData data = result.newSurfaceBuilder().build(result, () -> false);

        HighQualityPanel panel = onEdt(() -> {
            // If the session cannot use JOGL, this assertion fails with rendering.detail() as its
            // message. That is how a missing OpenGL display shows up.
            RenderingSession rendering = RenderingSession.resolve(RenderingEngine.JOGL, JoglRuntime::probe);
            assertEquals(RenderingEngine.JOGL, rendering.effective(), rendering.detail());
            // The context pairs a store on the temporary folder with fresh AppSettings, so the
            // user's own settings are never read or written.
            HighQualityPanel created = new HighQualityPanel(
                    new ApplicationContext(new SettingsStore(settings), new AppSettings(), rendering));
            created.setSource(data);
            return created;
        });
        try {
            JLabel status = (JLabel) find(panel.controls, "high-quality.status");
            JoglViewportPanel viewport = (JoglViewportPanel) find(panel, "high-quality.viewport");
            // The surface is prepared off the Event Dispatch Thread; the status reports its end.
            long deadline = System.nanoTime() + 120_000_000_000L;
            // Every read of the label goes through onEdt, because Swing components may only be
            // read on the Event Dispatch Thread.
            while (!onEdt(status::getText).matches("(Surface: |Cannot ).*") && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }
            // A "Cannot " status or a timeout fails here, with the status text as the message.
            assertTrue(onEdt(status::getText).startsWith("Surface: "), onEdt(status::getText));
            // renderNow is called before publishedFrame so that the frame checked was drawn after
            // the surface was reported ready.
            List<SceneFrame.Item> items = onEdt(() -> { viewport.renderNow(); return viewport.publishedFrame().items(); });
            assertFalse(items.isEmpty());
            // Every item must be a surface part with at least one vertex, so no item of any other
            // kind may be in the frame.
            assertTrue(items.stream().allMatch(item -> item.id().startsWith("high-quality-stock-")
                    && item.geometry().vertexCount() > 0));

            List<SceneFrame.Item> cleared = onEdt(() -> {
                // Clearing takes effect within this one EDT task: the next render already
                // publishes no items, without any polling.
                panel.setSource(null);
                viewport.renderNow();
                return viewport.publishedFrame().items();
            });
            assertEquals(List.of(), cleared);
        } finally {
            // close runs on the EDT in finally, so the panel is closed even when an assertion
            // above fails.
            onEdt(() -> { panel.close(); return null; });
        }
    }

    /**
     * Only y, z and the cutting flag are set, and every other field keeps ToolPosition's defaults.
     * Positions at y = 0 and y = 30 span the 30 mm stock length.
     */
    private static ToolPosition position(double y) {
        ToolPosition position = new ToolPosition();
        position.y = y;
        position.z = 8;
        position.isCutting = true;
        return position;
    }

    private static Component find(Component component, String name) {
        if (name.equals(component.getName())) return component;
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = find(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * invokeAndWait runs the FutureTask on the EDT, and the task captures any exception it throws.
     * future.get then returns the value, or rethrows that exception wrapped in ExecutionException
     * on the calling thread.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }
}
