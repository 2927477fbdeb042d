/*
 * Holds a private copy of a model's transformed triangle coordinates, nine values per triangle,
 * and copies them again on every read.
 */
package com.lanririx.cnc.ui.simulation;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.ToolpathProximityUtil;

/** Immutable transformed triangle target. */
public final class SimulationTarget {
    private final double[] triangles;

    public SimulationTarget(double[] transformedTriangles) {
        // Each triangle is three vertices of x, y and z, so 18 values make two triangles and 10
        // values throw.
        if (transformedTriangles == null || transformedTriangles.length % 9 != 0) {
            throw new IllegalArgumentException("Expected triangle coordinates in groups of nine");
        }
        this.triangles = transformedTriangles.clone();
    }

    public static SimulationTarget capture(StlModel model, StlTransformSettings transform) {
        // A null model gives a null target. A null transform falls back to default
        // StlTransformSettings; otherwise a copy is used.
        return model == null ? null : new SimulationTarget(ToolpathProximityUtil.buildTransformedTriangles(
                model, transform == null ? new StlTransformSettings() : transform.copy()));
    }

    public double[] triangles() { return triangles.clone(); }
}
