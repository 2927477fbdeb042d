/*
 * Checks a section analysis view as MainWindow opens it: an AnalysisPanel with its section strip
 * given a model and a toolpath shows, once the band is built, only the model part, caps and
 * toolpath segments inside the default band around the model's middle, and names that band.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.RenderingEngine;
import com.lanririx.cnc.ui.rendering.RenderingSession;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SectionAnalysisTest {
    @TempDir
    Path settings;

    @Test
    void sectionKeepsOnlyWhatCrossesItsBand() throws Exception {
        ApplicationContext context = new ApplicationContext(new SettingsStore(settings), new AppSettings(),
                new RenderingSession(RenderingEngine.JAVA2D, RenderingEngine.JAVA2D, RenderingSession.Status.ACTIVE, ""));
        // A square prism from Y 0 to 40: the default band is Y 19 to 21.
        StlModel model = new StlModel();
        float[][] corners = {{-8, -8}, {8, -8}, {8, 8}, {-8, 8}};
        for (int i = 0; i < 4; i++) {
            float[] a = corners[i], b = corners[(i + 1) % 4];
            model.addTriangle(new float[3], new float[] {a[0], 0, a[1]}, new float[] {b[0], 0, b[1]}, new float[] {b[0], 40, b[1]});
            model.addTriangle(new float[3], new float[] {a[0], 0, a[1]}, new float[] {b[0], 40, b[1]}, new float[] {a[0], 40, a[1]});
        }
        // Segment 0 ends below the band, 1 crosses it, 2 starts above it.
        ToolpathData path = new ToolpathData();
        path.addMove(new double[] {0, 2, 12}, new double[] {0, 12, 12}, 0, true);
        path.addMove(new double[] {0, 12, 12}, new double[] {0, 28, 12}, 0, true);
        path.addMove(new double[] {0, 28, 12}, new double[] {0, 38, 12}, 0, true);
        List<String> titles = new ArrayList<>();
        AnalysisPanel[] view = new AnalysisPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            view[0] = new AnalysisPanel(null, context, "analysis.section-1", true);
            view[0].onSectionTitle(titles::add);
            view[0].setInputs(List.of(path), List.of(new StrategySlotConfig(1, StrategyType.INDEXED_ROUGHING)),
                    List.of(), new StockDefinition(12, 40, 1), new FixtureSettings(), model,
                    new StlTransformSettings(), List.of(1));
        });
        SectionViewData[] data = new SectionViewData[1];
        try {
            // The strip builds the section on a worker after a short pause; wait for it to land.
            for (int i = 0; i < 300 && data[0] == null; i++) {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(() -> data[0] = view[0].viewportPanel.getScene().sectionData);
            }
            assertNotNull(data[0], "section built");
            assertEquals("Section Y 19.00–21.00 mm", titles.get(titles.size() - 1));
            assertFalse(data[0].containsSegment(0));
            assertTrue(data[0].containsSegment(1));
            assertFalse(data[0].containsSegment(2));
            assertTrue(data[0].caps.vertexCount() > 0);
            for (var geometry : List.of(data[0].model, data[0].paths.get(0).inner().geometry())) {
                assertTrue(geometry.vertexCount() > 0);
                for (int v = 0; v < geometry.vertexCount(); v++) {
                    double y = geometry.coordinate(v, 1);
                    assertTrue(y >= 19 - 1e-9 && y <= 21 + 1e-9, "y " + y);
                }
            }
        } finally {
            SwingUtilities.invokeAndWait(() -> view[0].close());
        }
    }
}
