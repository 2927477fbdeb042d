/*
 * Builds polar height maps of a coarse cylinder and a half-cylinder mesh around Y and checks the
 * sampled radii against the cylinder radius, and NaN where the mesh does not reach, and the
 * largest radius that a tool's ring reaches beside the open side.
 */
package com.lanririx.cnc.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.ToolpathUtilities;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PolarHeightMapTest {
    private static final double RADIUS = 10.0;

    /** Side wall of a cylinder along Y from 0 to 20, made of `segments` quads over `sweepDeg`. */
    private static List<float[]> cylinder(int segments, double sweepDeg) {
        List<float[]> v = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            double a0 = Math.toRadians(sweepDeg * i / segments);
            double a1 = Math.toRadians(sweepDeg * (i + 1) / segments);
            float[] p0 = {(float) (RADIUS * Math.cos(a0)), 0f, (float) (RADIUS * Math.sin(a0))};
            float[] p1 = {(float) (RADIUS * Math.cos(a1)), 0f, (float) (RADIUS * Math.sin(a1))};
            float[] q0 = {p0[0], 20f, p0[2]};
            float[] q1 = {p1[0], 20f, p1[2]};
            v.addAll(List.of(p0, p1, q1, p0, q1, q0));
        }
        return v;
    }

    private static PolarHeightMap build(List<float[]> mesh, StockDefinition stock) {
        return PolarHeightMap.buildPolarHeightMap(mesh, 0.5, 3.0, StrategySlotConfig.RotaryAxis.Y,
                new StlTransformSettings(), 0.0, stock);
    }

    @Test
    void everyCellOfACylinderHoldsItsRadius() {
        // 24 facets of 15 degrees are coarser than the 3 degree steps, so most cells lie between
        // vertices and are filled only from the triangles.
        PolarHeightMap map = build(cylinder(24, 360.0), null);
        assertEquals(0.0, map.getMinY(), 1e-6);
        assertEquals(20.0, map.getMaxY(), 1e-6);
        assertEquals(40, map.getYCount());
        assertEquals(120, map.getAngleCount());
        double chordMidpoint = RADIUS * Math.cos(Math.toRadians(7.5));
        for (int yi = 0; yi < map.getYCount(); yi++) {
            for (int ai = 0; ai < map.getAngleCount(); ai++) {
                double r = map.getRadiusAt(yi, ai * 3.0 + 1.5);
                assertTrue(r >= chordMidpoint - 1e-4 && r <= RADIUS + 1e-4, "cell " + yi + "," + ai + ": " + r);
            }
            assertEquals(RADIUS, map.getMaxRadiusForY(yi), 1e-4);
        }
        // Angles wrap: -90 degrees is the 270 degree cell.
        assertEquals(map.getRadiusAt(5, 270.0), map.getRadiusAt(5, -90.0));
    }

    @Test
    void halfCylinderLeavesTheOtherSideAndRowsPastTheStockUnsampled() {
        // Stock 10 mm long: the axial extent is cut to [0, 10].
        PolarHeightMap map = build(cylinder(24, 180.0), new StockDefinition(12.0, 10.0));
        assertEquals(10.0, map.getMaxY(), 1e-6);
        assertEquals(map.getYCount() - 1, map.clampYIndex(15.0));
        int row = map.clampYIndex(4.2);
        assertEquals(RADIUS, map.getRadiusAt(row, 90.0), 0.2);
        assertTrue(Double.isNaN(map.getRadiusAt(row, 270.0)));
        assertTrue(Double.isNaN(map.getRadiusAtOrAdjacent(row, 270.0)));
        // Next to the open edge at 180 degrees a neighbour can be borrowed, and the nearest
        // look-up always finds the half that exists.
        assertEquals(RADIUS, map.getRadiusAtOrAdjacent(row, 181.0), 1e-4);
        assertEquals(RADIUS, map.getRadiusAtOrNearest(row, 200.0), 1e-4);
        // A tool at 350 degrees, on the open side, reaches around the axis to the half that
        // exists: its 5 mm ring lies across the pass, not along the radius.
        assertEquals(RADIUS, ToolpathUtilities.maxRadiusAroundToolAt(map, 4.2, 350.0, 12.0, 5.0), 1e-4);
    }
}
