/*
 * Checks the scene primitives: wire cylinders lie on their radius between their ends, a turned
 * cube keeps its edges, and an STL mesh is placed by StlAlignmentUtil's transform with unit
 * normals that keep pointing outward when the transform mirrors the model.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import org.junit.jupiter.api.Test;

class ScenePrimitivesTest {
    @Test
    void cylinderLinesLieOnTheRadiusBetweenTheEnds() {
        RenderGeometry cylinder = ScenePrimitives.cylinder(12.5, 4, 64, 24, 6);
        assertEquals(RenderGeometry.Topology.LINES, cylinder.topology());
        // 7 circles of 24 chords plus 24 lines along the axis, two vertices each.
        assertEquals((7 * 24 + 24) * 2, cylinder.vertexCount());
        for (int v = 0; v < cylinder.vertexCount(); v++) {
            assertEquals(12.5, Math.hypot(cylinder.coordinate(v, 0), cylinder.coordinate(v, 2)), 1e-9);
            assertTrue(cylinder.coordinate(v, 1) >= 4 && cylinder.coordinate(v, 1) <= 64);
        }
    }

    @Test
    void cubeTurnedByAnEighthReachesItsHalfDiagonal() {
        RenderGeometry cube = ScenePrimitives.cube(10, 20, 0, 2, Math.PI / 4);
        assertEquals(24, cube.vertexCount());
        double maxX = Double.NEGATIVE_INFINITY;
        for (int v = 0; v < cube.vertexCount(); v += 2) {
            // Every edge of a cube of size 2 stays 2 long after the turn.
            assertEquals(2, distance(cube.point(v), cube.point(v + 1)), 1e-9);
            maxX = Math.max(maxX, cube.coordinate(v, 0));
        }
        assertEquals(10 + Math.sqrt(2), maxX, 1e-9);
    }

    @Test
    void stlIsPlacedByTheAlignmentTransformWithUnitNormals() {
        StlModel model = new StlModel();
        model.addTriangle(new float[] {0, 0, 0}, new float[] {0, 0, 0}, new float[] {4, 0, 0},
                new float[] {0, 2, 0});
        StlTransformSettings settings = new StlTransformSettings();
        settings.setAxisPermutation(AxisPermutationPreset.SWAP_YZ);
        settings.setUniformScale(2);
        settings.setTranslateX(5);
        RenderGeometry mesh = ScenePrimitives.stl(model, settings, 3);
        assertEquals(3, mesh.vertexCount());
        double[] expected = StlAlignmentUtil.apply(new double[] {4, 0, 0}, settings, 3);
        // The mirroring swap reverses the order of the last two vertices.
        assertArrayEquals(expected, mesh.point(2), 1e-6);
        // +Z of the model became +Y; the stored zero normal is replaced by the face normal.
        assertArrayEquals(new double[] {0, 1, 0},
                new double[] {mesh.normal(0, 0), mesh.normal(0, 1), mesh.normal(0, 2)}, 1e-6);
    }

    private static double distance(double[] a, double[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }
}
