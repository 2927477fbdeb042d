/*
 * Computes the stock cylinder size and the model's Y placement for a turned part, where Y is the
 * turning axis and the radius is measured in the X-Z plane. The public fit checks its inputs,
 * copies the transformation and hands off to a Calculator. The Calculator chooses between two
 * paths. When a fixture touches the model with a profile or cone connection, it delegates to
 * PhysicalStockFitting. Otherwise it measures the placed vertices, caching them by placement, and
 * adds the fixture lengths and margins along Y and the radial margin to the radius.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;

import java.util.List;

/** Automatic stock fitting around a positioned STL model and its fixtures. */
public final class StockFitting {
    private StockFitting() {
    }

    /**
     * Pairs the fitted stock with the transformation copy whose Y translation has been moved so
     * the model sits inside that stock.
     */
    public record Result(StockDefinition stock, StlTransformSettings transform) {
    }

    /**
     * Computes the stock and model placement that fit the model with the given
     * margins and fixtures. The input transformation is not mutated.
     */
    public static Result fit(StlModel model, StlTransformSettings transform,
            FixtureSettings fixtures, StockFitSettings margins,
            double processResolutionMm) {
        // An empty model has no extent to fit around, so it is rejected before any margin or
        // resolution check runs.
        if (model == null || model.triangleCount() == 0) {
            throw new IllegalArgumentException("Load an STL model before fitting the stock.");
        }
        validate(margins, processResolutionMm);
        // The copy is what later gets its Y translation changed, so the caller's settings stay
        // untouched; a null transformation starts from default settings.
        StlTransformSettings placed = transform == null
                ? new StlTransformSettings() : transform.copy();
        return new Calculator().fit(model, placed, fixtures, margins, processResolutionMm);
    }

    /** Caches the last model/placement measurement. */
    static final class Calculator {
        /**
         * The cached bounds are valid only for the placement described by key; both fields start
         * null, so the first call always measures.
         */
        private PlacementKey key;
        private Bounds bounds;
        Result fit(StlModel model, StlTransformSettings transform, FixtureSettings fixtures,
                StockFitSettings margins, double processResolutionMm) {
            if (model == null || model.triangleCount() == 0) {
                throw new IllegalArgumentException("Load an STL model first.");
            }
            StlTransformSettings placed = transform == null ? new StlTransformSettings() : transform.copy();
            // The profile-based path is taken only when the fixture group is enabled and at least
            // one of head or tail is enabled, touches the model, and uses an explicit profile or a
            // derived cone.
            if (fixtures != null && fixtures.isEnabled()
                    && List.of(fixtures.getHead(), fixtures.getTail()).stream()
                    .anyMatch(f -> f.isEnabled() && f.getConnection().isTouchModel()
                            && (f.getConnection().isExplicitProfile()
                            || f.getConnection().isDerivedCone()))) {
                // This branch skips validate, so the resolution is checked here before it goes
                // into StockDefinition; the margins are not checked on this path.
                if (!Double.isFinite(processResolutionMm) || processResolutionMm <= 0.0) {
                    throw new IllegalArgumentException("Process voxel size must be positive and finite.");
                }
                PhysicalStockFitting.Need need =
                        PhysicalStockFitting.minimum(model, placed, fixtures, margins);
                return new Result(new StockDefinition(need.radius(), need.length(),
                        processResolutionMm), need.placement());
            }
            // Measuring walks every vertex, so it is repeated only when the model, triangle count
            // or any transform field in the key differs from the previous call.
            PlacementKey next = PlacementKey.of(model, placed);
            if (!next.equals(key)) {
                bounds = measure(model, placed);
                key = next;
            }
            return StockFitting.fit(bounds, placed, fixtures, margins, processResolutionMm);
        }
    }

    /**
     * The radius is the largest distance of any placed vertex from the Y axis; minY and maxY are
     * the model's axial extent before the fitting shift.
     */
    private record Bounds(double radius, double minY, double maxY) {
    }

    /**
     * Record equality over these components decides cache reuse, so any transform setting that
     * moves vertices must appear here or stale bounds would be returned.
     */
    private record PlacementKey(StlModel model, int triangles,
            AxisPermutationPreset permutation, double scale, boolean flipY,
            boolean alignTail, boolean alignAxis, double x, double y, double z) {
        static PlacementKey of(StlModel model, StlTransformSettings t) {
            return new PlacementKey(model, model.triangleCount(), t.getAxisPermutation(),
                    t.getUniformScale(), t.isFlipY(), t.isAlignTail(), t.isAlignAxis(),
                    t.getTranslateX(), t.getTranslateY(), t.getTranslateZ());
        }
    }

    private static Bounds measure(StlModel model, StlTransformSettings placed) {
        // The tail offset depends only on the model and the transformation, so it is computed once
        // and applied to every vertex.
        double offset = StlAlignmentUtil.computeTailOffsetY(model, placed);
        double radius = 0, minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (float[] v : model.getVertices()) {
            double[] p = StlAlignmentUtil.apply(new double[] {v[0], v[1], v[2]}, placed, offset);
            for (double c : p) {
                if (!Double.isFinite(c)) {
                    throw new IllegalArgumentException("The positioned STL contains a non-finite coordinate.");
                }
            }
            // The distance from the Y axis uses X and Z only, because the stock is a cylinder
            // around Y.
            radius = Math.max(radius, Math.hypot(p[0], p[2]));
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        // With no vertices, minY and maxY stay infinite, and fit then rejects the non-finite
        // translation.
        return new Bounds(radius, minY, maxY);
    }

    private static Result fit(Bounds bounds, StlTransformSettings placed,
            FixtureSettings fixtures, StockFitSettings margins, double resolution) {
        validate(margins, resolution);
        double radius = bounds.radius(), minY = bounds.minY(), maxY = bounds.maxY();
        double tail = cylinderLength(fixtures, false);
        double chuck = cylinderLength(fixtures, true);
        // Worked example: minY -5, maxY 45, tail fixture 10, tail gap 2, chuck fixture 20, chuck
        // gap 3 gives targetMin 12, length 50+12+20+3 = 85, and the Y translation grows by 17.
        double targetMin = tail + margins.getTailMarginMm();
        double length = (maxY - minY) + targetMin + chuck + margins.getHeadMarginMm();
        radius += margins.getRadialMarginMm();
        // Shifting by targetMin - minY moves the lowest model point to exactly targetMin, clearing
        // the tail fixture plus its gap.
        double translateY = placed.getTranslateY() + (targetMin - minY);
        // Catches infinite bounds from an empty model, a zero radius from a model on the axis with
        // no radial margin, and overflow from huge margins.
        if (!Double.isFinite(radius) || radius <= 0.0 || !Double.isFinite(length)
                || length <= 0.0 || !Double.isFinite(translateY)) {
            throw new IllegalArgumentException(
                    "The fitted stock dimensions and model position must be positive and finite.");
        }
        placed.setTranslateY(translateY);
        return new Result(new StockDefinition(radius, length, resolution), placed);
    }

    /**
     * A disabled fixture group, or a disabled head or tail, adds no axial length.
     */
    private static double cylinderLength(FixtureSettings fixtures, boolean head) {
        if (fixtures == null || !fixtures.isEnabled()) {
            return 0.0;
        }
        FixtureDefinition fixture = head ? fixtures.getHead() : fixtures.getTail();
        if (!fixture.isEnabled()) {
            return 0.0;
        }
        double length = fixture.getLengthMm();
        if (!Double.isFinite(length) || length < 0.0) {
            throw new IllegalArgumentException("Fixture length must be finite and zero or greater.");
        }
        return length;
    }

    private static void requireMargin(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and zero or greater.");
        }
    }

    private static void validate(StockFitSettings margins, double resolution) {
        requireMargin(margins.getRadialMarginMm(), "Radial margin");
        // The head margin is reported to the user as the chuck gap, because the head side is the
        // chuck end.
        requireMargin(margins.getHeadMarginMm(), "Chuck gap");
        requireMargin(margins.getTailMarginMm(), "Tail gap");
        if (!Double.isFinite(resolution) || resolution <= 0.0) {
            throw new IllegalArgumentException("Process voxel size must be positive and finite.");
        }
    }
}
