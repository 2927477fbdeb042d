/*
 * Checks the Design viewport scene as MainWindow feeds it: a model, stock and fixtures set on a
 * Java2D viewport give a frame holding the model's triangles where the alignment transform puts
 * them, together with the stock cylinder, tail cone, chuck jaws and both fixtures.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.RenderingEngine;
import com.lanririx.cnc.ui.rendering.RenderingSession;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class DesignViewportSceneTest {
    @Test
    void modelStockAndFixturesAppearInTheSceneWhereTheTransformPutsThem() throws Exception {
        StlModel model = new StlModel();
        model.addTriangle(new float[3], new float[] {0, 10, 0}, new float[] {4, 10, 0}, new float[] {0, 30, 2});
        StlTransformSettings transform = new StlTransformSettings();
        transform.setUniformScale(2);
        transform.setTranslateX(5);
        transform.setAlignTail(true);
        SceneFrame[] frame = new SceneFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            CncViewport viewport = new ViewportFactory(new RenderingSession(RenderingEngine.JAVA2D,
                    RenderingEngine.JAVA2D, RenderingSession.Status.ACTIVE, "")).create(new ViewportState(), "main.viewport");
            viewport.setShowFixtures(true);
            viewport.setStockDefinition(new StockDefinition(20, 80, 1));
            viewport.setFixtureSettings(new FixtureSettings());
            viewport.setStlModel(model);
            viewport.setStlTransformSettings(transform);
            viewport.component().setSize(800, 600);
            frame[0] = viewport.frameForInspection();
        });
        Map<String, SceneFrame.Item> items = frame[0].items().stream()
                .collect(Collectors.toMap(SceneFrame.Item::id, Function.identity(), (a, b) -> a));
        for (String id : new String[] {"stock", "tail", "chuck-0", "chuck-1", "chuck-2", "tail-fixture", "head-fixture"}) {
            assertTrue(items.containsKey(id), id);
        }
        RenderGeometry mesh = items.get("stl").geometry();
        assertEquals(3, mesh.vertexCount());
        // Scale 2 lifts the model's lowest Y to 20; the tail alignment moves it back to 0.
        double tail = StlAlignmentUtil.computeTailOffsetY(model, transform);
        assertEquals(-20, tail, 1e-9);
        for (int v = 0; v < 3; v++) {
            float[] source = model.getVertices().get(v);
            assertArrayEquals(StlAlignmentUtil.apply(new double[] {source[0], source[1], source[2]}, transform, tail),
                    mesh.point(v), 1e-6);
        }
        assertArrayEquals(new double[] {13, 0, 0}, mesh.point(1), 1e-6);
    }
}
