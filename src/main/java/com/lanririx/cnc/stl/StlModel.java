/*
 * Triangle mesh of an STL model: one normal and three vertices per triangle, kept in the order
 * they were added, with the running minimum and maximum of every vertex coordinate.
 */
package com.lanririx.cnc.stl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mutable triangle mesh filled by {@link #addTriangle}. The arrays handed in are stored as given.
 */
public class StlModel {
    private final List<float[]> vertices = new ArrayList<>();
    private final List<float[]> normals = new ArrayList<>();
    private final float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
    private final float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};

    /**
     * Appends one triangle and widens the bounds by its vertices.
     */
    public void addTriangle(float[] normal, float[] v1, float[] v2, float[] v3) {
        normals.add(normal);
        for (float[] v : new float[][] {v1, v2, v3}) {
            vertices.add(v);
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], v[axis]);
                max[axis] = Math.max(max[axis], v[axis]);
            }
        }
    }

    public int triangleCount() {
        return normals.size();
    }

    /** Three entries per triangle, each {x, y, z}; read-only. */
    public List<float[]> getVertices() {
        return Collections.unmodifiableList(vertices);
    }

    /** One normal per triangle; read-only. */
    public List<float[]> getNormals() {
        return Collections.unmodifiableList(normals);
    }

    /** Smallest x, y and z of any vertex (infinite while the model is empty). */
    public float[] getMinBounds() {
        return min.clone();
    }

    /** Largest x, y and z of any vertex (negative infinite while the model is empty). */
    public float[] getMaxBounds() {
        return max.clone();
    }
}
