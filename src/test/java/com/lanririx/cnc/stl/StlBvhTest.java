/*
 * Checks StlBvh's inside test on a closed cube whose faces are split along a diagonal, as STL
 * exporters write them.
 */
package com.lanririx.cnc.stl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StlBvhTest {
    @Test
    void rayThroughSharedDiagonalCountsOneCrossing() {
        double[][] corners = {{0, 0, 0}, {10, 0, 0}, {10, 0, 10}, {0, 0, 10},
                {0, 10, 0}, {10, 10, 0}, {10, 10, 10}, {0, 10, 10}};
        int[][] faces = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
                {1, 2, 6}, {1, 6, 5}, {2, 3, 7}, {2, 7, 6}, {3, 0, 4}, {3, 4, 7}};
        double[] triangles = new double[faces.length * 9];
        for (int f = 0; f < faces.length; f++) {
            for (int k = 0; k < 3; k++) System.arraycopy(corners[faces[f][k]], 0, triangles, f * 9 + k * 3, 3);
        }
        StlBvh bvh = new StlBvh(triangles);
        // The ray up from the centre meets the top face on the edge its two triangles share.
        assertTrue(bvh.isPointInside(new double[] {5, 5, 5}));
        assertFalse(bvh.isPointInside(new double[] {5, -2, 5}));
    }
}
