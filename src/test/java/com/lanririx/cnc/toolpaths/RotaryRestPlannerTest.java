/*
 * Runs one helical pass through RotaryRestPlanner over rest stock whose middle stretch is already
 * machined away, and checks that the planner cuts only where stock remains and links over the gap.
 */
package com.lanririx.cnc.toolpaths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SimulationSettings;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.SpeedProfile;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import java.util.List;
import java.util.function.IntFunction;
import org.junit.jupiter.api.Test;

class RotaryRestPlannerTest {
    @Test
    void cutsOnlyWhereRestStockRemains() {
        StockDefinition stock = new StockDefinition(10, 40, 1.0);
        SparseVoxelGrid grid = new SparseVoxelGrid(1.0, 20, 40, 20);
        RestMachiningState rest = new RestMachiningState(grid);
        rest.initializeCylindricalStock(10, 40);
        // An earlier strategy has already removed everything between Y 12 and Y 28.
        for (int x = 0; x < grid.getNx(); x++)
            for (int y = 0; y < grid.getNy(); y++)
                for (int z = 0; z < grid.getNz(); z++) {
                    double cy = grid.indexToPoint(x, y, z)[1];
                    if (cy > 12 && cy < 28) grid.setVoxel(x, y, z, false);
                }
        double before = rest.getStock().volumeMm3();
        StlModel model = new StlModel();
        model.addTriangle(new float[]{0, 0, 1}, new float[]{-1, 5, 0}, new float[]{1, 5, 0}, new float[]{0, 35, 1});
        BitSetting bit = new BitSetting("Flat 4", SimulationSettings.ToolType.FLAT_END, 4, 0, 20);
        RotaryClearanceEnvelope envelope = new RotaryClearanceEnvelope(model, new StlTransformSettings(), bit, 0,
                stock, FixtureSettings.empty());
        ToolpathData data = new ToolpathData();
        RotaryRestPlanner planner = new RotaryRestPlanner(data, rest, MachiningToolGeometry.of(bit, 3.0, 40), 20,
                new SpeedProfile(), new SnapmakerMotionModel(stock), envelope, 10, 4);

        // Ten turns over 40 mm at tip radius 8, nine degrees per segment.
        IntFunction<ToolPosition> pass = i -> {
            ToolPosition p = new ToolPosition();
            p.y = 0.1 * i; p.z = 8; p.axisRot = 9.0 * i; p.isCutting = true;
            return p;
        };
        planner.appendPass(400, pass);
        List<ToolPosition> path = data.getPositions();
        List<ToolPosition> cuts = path.stream().filter(p -> p.isCutting).toList();
        assertTrue(cuts.stream().anyMatch(p -> p.y < 12), "cuts the stock before the gap");
        assertTrue(cuts.stream().anyMatch(p -> p.y > 39), "cuts the stock after the gap");
        // Cuts may reach into the gap only by the tool radius plus one cell.
        assertFalse(cuts.stream().anyMatch(p -> p.y > 15 && p.y < 25), "no cutting in the cleared gap");
        assertTrue(rest.getStock().volumeMm3() < before, "rest stock is carved as the planner cuts");

        // The same pass again finds only air.
        int count = cuts.size();
        planner.appendPass(400, pass);
        planner.finish();
        assertEquals(count, data.getPositions().stream().filter(p -> p.isCutting).count());
        // The path ends retracted to the safe radius.
        ToolPosition last = path.getLast();
        assertEquals(20, last.z, 1e-9);
        assertFalse(last.isCutting);
    }
}
