/*
 * Keeps the last built render geometry and rebuilds it only when the model, its triangle count, a
 * transform value or the tail offset changes. Key is a record, so its equality compares component
 * by component, with the double components compared as by Double.compare.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;

/** Caches triangle geometry until model identity, triangle count, or transform changes. */
final class StlGeometryCache {
    private record Key(StlModel model, int triangles, AxisPermutationPreset permutation,
            double scale, boolean flip, double x, double y, double z, double tail) {
    }

    private Key key;
    private RenderGeometry geometry;
    /**
     * Counts rebuilds, which shows how often a get missed the cache.
     */
    private long builds;

    /**
     * The model must be non-null because its triangle count is read. The first call always builds,
     * since the stored key starts out null.
     */
    RenderGeometry get(StlModel model, StlTransformSettings settings, double tail) {
        StlTransformSettings safe = settings == null ? new StlTransformSettings() : settings;
        Key next = new Key(model, model.triangleCount(), safe.getAxisPermutation(),
                safe.getUniformScale(), safe.isFlipY(), safe.getTranslateX(), safe.getTranslateY(),
                safe.getTranslateZ(), tail);
        if (!next.equals(key)) {
            geometry = ScenePrimitives.stl(model, safe, tail);
            key = next;
            builds++;
        }
        return geometry;
    }

    long builds() {
        return builds;
    }

    /**
     * Clears only the key, so the next get rebuilds even if nothing has changed.
     */
    void invalidate() {
        key = null;
    }
}
