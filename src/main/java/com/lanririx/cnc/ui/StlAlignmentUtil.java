/*
 * Maps STL geometry from model space into display space and measures it there. Every method uses
 * the same steps in the same order: axis permutation, uniform scale, optional Y negation, then
 * translation, where Y is shifted by a tail offset plus the settings' own Y translation.
 * computeTailOffsetY produces that tail offset, and callers pass it back into transformBounds and
 * both apply overloads. computeBoundingCylinderFit stops before translation, and applyNormal uses
 * only the permutation and the flip. A null settings object acts as identity permutation, scale 1,
 * no flip and no translation.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;

/**
 * Consolidates STL alignment/orientation math.
 */
public final class StlAlignmentUtil {
    private StlAlignmentUtil() {
    }

    /**
     * Immutable result of computeBoundingCylinderFit, holding the circle centre on the X/Z plane
     * and its radius in scaled display units.
     */
    public static final class BoundingCylinderFit {
        private final double centerX;
        private final double centerZ;
        private final double radius;

        public BoundingCylinderFit(double centerX, double centerZ, double radius) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
        }

        public double getCenterX() {
            return centerX;
        }

        public double getCenterZ() {
            return centerZ;
        }

        public double getRadius() {
            return radius;
        }
    }

    /**
     * Fit a vertical bounding cylinder on the X/Z plane in display coordinates.
     *
     * <p>This is a bounding-circle fit (smallest enclosing circle approximation)
     * centered at the center of the cylinder footprint bounds. The returned
     * coordinates are permuted by axis, uniform-scaled and optionally Y-flipped,
     * without any translation.</p>
     */
    public static BoundingCylinderFit computeBoundingCylinderFit(StlModel model, StlTransformSettings settings) {
        // Null means there is nothing to fit: no model, no vertices, or, checked further down, no
        // vertex with all-finite coordinates.
        if (model == null || model.getVertices().isEmpty()) {
            return null;
        }
        AxisPermutationPreset permutation = settings == null
            ? AxisPermutationPreset.IDENTITY
            : settings.getAxisPermutation();
        double scale = settings == null ? 1.0 : settings.getUniformScale();
        boolean flipY = settings != null && settings.isFlipY();

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        for (float[] vertex : model.getVertices()) {
            if (vertex == null || vertex.length < 3) {
                continue;
            }
            float[] permuted = permutation.apply(vertex);
            double x = permuted[0] * scale;
            double y = permuted[1] * scale;
            double z = permuted[2] * scale;
            if (flipY) {
                y = -y;
            }
            // Only fully finite points widen the bounds, because one NaN passed through Math.min
            // or Math.max would turn the bound itself into NaN.
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
        }

        // A bound that is still infinite here means no vertex passed the finite check.
        if (!Double.isFinite(minX) || !Double.isFinite(maxX) || !Double.isFinite(minZ) || !Double.isFinite(maxZ)) {
            return null;
        }

        // The centre is the middle of the X/Z bounding box, not the true smallest enclosing
        // circle. For example, X spanning -2..6 and Z spanning 0..4 give a centre of (2, 2), and a
        // vertex at (6, 4) then sets the radius to hypot(4, 2) ≈ 4.47.
        double centerX = (minX + maxX) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0;
        double radius = 0.0;

        // The second pass measures each vertex's distance from that centre. Y plays no part in the
        // vertical cylinder, so the flip is irrelevant here.
        for (float[] vertex : model.getVertices()) {
            if (vertex == null || vertex.length < 3) {
                continue;
            }
            float[] permuted = permutation.apply(vertex);
            double x = permuted[0] * scale;
            double z = permuted[2] * scale;
            if (!Double.isFinite(x) || !Double.isFinite(z)) {
                continue;
            }
            double dx = x - centerX;
            double dz = z - centerZ;
            radius = Math.max(radius, Math.hypot(dx, dz));
        }

        return new BoundingCylinderFit(centerX, centerZ, radius);
    }

    /**
     * Returns the Y shift that moves the lowest transformed bound to Y = 0, or 0 when tail
     * alignment is off or either argument is null. It works from the model's two bound corners,
     * not from every vertex. For example, permuted bound Y values of 10 and 50 at scale 2 become
     * 20 and 100, and the result is -20. With the flip they become -20 and -100, and the result is
     * 100.
     */
    public static double computeTailOffsetY(StlModel model, StlTransformSettings settings) {
        if (model == null || settings == null || !settings.isAlignTail()) {
            return 0.0;
        }
        float[] min = model.getMinBounds();
        float[] max = model.getMaxBounds();
        AxisPermutationPreset permutation = settings.getAxisPermutation();
        float[] permutedMin = permutation.apply(min);
        float[] permutedMax = permutation.apply(max);
        double scale = settings.getUniformScale();
        double minY = permutedMin[1] * scale;
        double maxY = permutedMax[1] * scale;
        if (settings.isFlipY()) {
            minY = -minY;
            maxY = -maxY;
        }
        // After the flip, the smaller value may come from either corner, so the minimum is taken
        // again.
        double minYActual = Math.min(minY, maxY);
        return -minYActual; // tail to origin (Y=0)
    }

    /**
     * Transforms the box spanned by two corners and returns it as {minX, minY, minZ, maxX, maxY,
     * maxZ}. A missing or short corner gives an all-zero box, and null settings fall back to a
     * default instance.
     */
    public static double[] transformBounds(float[] min, float[] max,
                                           StlTransformSettings settings,
                                           double tailOffsetY) {
        if (min == null || max == null || min.length < 3 || max.length < 3) {
            return new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        }
        StlTransformSettings safeSettings = settings == null ? new StlTransformSettings() : settings;
        AxisPermutationPreset permutation = safeSettings.getAxisPermutation();
        float[] permutedMin = permutation.apply(min);
        float[] permutedMax = permutation.apply(max);
        double scale = safeSettings.getUniformScale();
        double x1 = permutedMin[0] * scale;
        double x2 = permutedMax[0] * scale;
        double minY = permutedMin[1] * scale;
        double maxY = permutedMax[1] * scale;
        double z1 = permutedMin[2] * scale;
        double z2 = permutedMax[2] * scale;
        if (safeSettings.isFlipY()) {
            minY = -minY;
            maxY = -maxY;
        }
        // Permutation and flip can swap which corner holds the smaller value on an axis, so each
        // axis is re-sorted before the translation is added.
        double minX = Math.min(x1, x2);
        double maxX = Math.max(x1, x2);
        // Only Y receives the tail offset; X and Z get just their own translations.
        double yOffset = tailOffsetY + safeSettings.getTranslateY();
        double minYFinal = Math.min(minY, maxY) + yOffset;
        double maxYFinal = Math.max(minY, maxY) + yOffset;
        double minZ = Math.min(z1, z2);
        double maxZ = Math.max(z1, z2);
        minX += safeSettings.getTranslateX();
        maxX += safeSettings.getTranslateX();
        minZ += safeSettings.getTranslateZ();
        maxZ += safeSettings.getTranslateZ();
        return new double[]{minX, minYFinal, minZ, maxX, maxYFinal, maxZ};
    }

    /**
     * Sends one point through the full pipeline, and a null or short input yields the origin. The
     * tail offset is added to Y even when settings is null.
     */
    public static double[] apply(double[] v,
                                 StlTransformSettings settings,
                                 double tailOffsetY) {
        if (v == null || v.length < 3) {
            return new double[]{0.0, 0.0, 0.0};
        }
        AxisPermutationPreset permutation = settings == null
            ? AxisPermutationPreset.IDENTITY
            : settings.getAxisPermutation();
        double scale = settings == null ? 1.0 : settings.getUniformScale();
        boolean flipY = settings != null && settings.isFlipY();
        double[] permuted = permutation.apply(v);
        double x = permuted[0] * scale;
        double y = permuted[1] * scale;
        double z = permuted[2] * scale;
        if (flipY) {
            y = -y;
        }
        if (settings != null) {
            x += settings.getTranslateX();
            z += settings.getTranslateZ();
        }
        y += tailOffsetY + (settings == null ? 0.0 : settings.getTranslateY());
        return new double[]{x, y, z};
    }

    /**
     * Uses the same pipeline as the double overload, computing in double and narrowing to float
     * only in the returned array.
     */
    public static float[] apply(float[] v,
                                StlTransformSettings settings,
                                double tailOffsetY) {
        if (v == null || v.length < 3) {
            return new float[]{0f, 0f, 0f};
        }
        AxisPermutationPreset permutation = settings == null
            ? AxisPermutationPreset.IDENTITY
            : settings.getAxisPermutation();
        double scale = settings == null ? 1.0 : settings.getUniformScale();
        boolean flipY = settings != null && settings.isFlipY();

        float[] permuted = permutation.apply(v);
        double x = permuted[0] * scale;
        double y = permuted[1] * scale;
        double z = permuted[2] * scale;
        if (flipY) {
            y = -y;
        }
        if (settings != null) {
            x += settings.getTranslateX();
            z += settings.getTranslateZ();
        }
        y += tailOffsetY + (settings == null ? 0.0 : settings.getTranslateY());
        return new float[]{(float) x, (float) y, (float) z};
    }

    /**
     * Normals are directions, so only the permutation and the Y flip apply to them; scale and
     * translation are skipped.
     */
    public static float[] applyNormal(float[] n, StlTransformSettings settings) {
        if (n == null || n.length < 3) {
            return new float[]{0f, 0f, 0f};
        }
        AxisPermutationPreset permutation = settings == null
            ? AxisPermutationPreset.IDENTITY
            : settings.getAxisPermutation();
        float[] permuted = permutation.apply(n);
        if (settings == null || !settings.isFlipY()) {
            return permuted;
        }
        // Negates Y in the array returned by the permutation rather than allocating another.
        permuted[1] = -permuted[1];
        return permuted;
    }
}
