/*
 * Reduces a transformed STL mesh to a coarse cylindrical envelope around a chosen rotary axis.
 * project first runs every vertex through the alignment settings, tracking the extent along the
 * axis and the largest radius. Those two figures size a grid of axis slices by angle buckets. A
 * second pass records the largest vertex radius per cell and per slice. Projection holds the
 * result and answers lookups by slice index and angle; it clamps out-of-range input and falls back
 * to the slice maximum where no vertex landed in a cell. Only vertices are sampled, never points
 * inside triangles.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;

import java.util.List;

public class VoxelProjection {

    /**
     * Floor on the bucket count, so small parts or parts hugging the axis still get sectors of at
     * most 30 degrees.
     */
    private static final int MIN_ANGLE_BUCKETS = 12;

    public Projection project(StlModel model, double resolutionMm) {
        // Defaults to the Y axis and default transform settings.
        return project(model, resolutionMm, StrategySlotConfig.RotaryAxis.Y, new StlTransformSettings());
    }

    public Projection project(StlModel model, double resolutionMm, StrategySlotConfig.RotaryAxis axis) {
        return project(model, resolutionMm, axis, new StlTransformSettings());
    }

    public Projection project(StlModel model, double resolutionMm, StrategySlotConfig.RotaryAxis axis, AxisPermutationPreset permutation) {
        StlTransformSettings settings = new StlTransformSettings();
        // Only the axis permutation differs from the default settings.
        settings.setAxisPermutation(permutation);
        return project(model, resolutionMm, axis, settings);
    }

    public Projection project(StlModel model, double resolutionMm, StrategySlotConfig.RotaryAxis axis, StlTransformSettings settings) {
        if (model == null) {
            // The null-model path passes the resolution through unclamped; every other path uses
            // the clamped value.
            return Projection.empty(resolutionMm);
        }
        // The 0.1 floor bounds the slice and bucket counts; zero or negative input also becomes
        // 0.1.
        double resolution = Math.max(resolutionMm, 0.1);
        List<float[]> vertices = model.getVertices();
        if (vertices.isEmpty()) {
            return Projection.empty(resolution);
        }

        double maxRadius = 0.0;
        StrategySlotConfig.RotaryAxis resolvedAxis = axis == null ? StrategySlotConfig.RotaryAxis.Y : axis;
        StlTransformSettings resolvedSettings = settings == null ? new StlTransformSettings() : settings;
        // The tail offset is computed once for the whole model and applied to every vertex.
        double tailOffset = StlAlignmentUtil.computeTailOffsetY(model, resolvedSettings);
        // Transformed vertices are kept for the second pass, so each vertex is transformed only
        // once.
        double[][] transformed = new double[vertices.size()][3];
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < vertices.size(); i++) {
            float[] raw = vertices.get(i);
            float[] applied = StlAlignmentUtil.apply(raw, resolvedSettings, tailOffset);
            double x = applied[0];
            double y = applied[1];
            double z = applied[2];
            transformed[i][0] = x;
            transformed[i][1] = y;
            transformed[i][2] = z;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            // The maximum radius from this pass decides how many angle buckets the grid gets.
            double radius = radiusForAxis(x, y, z, resolvedAxis);
            if (radius > maxRadius) {
                maxRadius = radius;
            }
        }

        double minAxis = axisMin(minX, minY, minZ, resolvedAxis);
        double maxAxis = axisMax(maxX, maxY, maxZ, resolvedAxis);
        // Example: a span of 10.05 at resolution 0.5 gives ceil(20.1) = 21 slices; a zero span,
        // flat along the axis, still gets one slice.
        int yCount = Math.max(1, (int) Math.ceil((maxAxis - minAxis) / resolution));
        int angleCount = computeAngleBuckets(maxRadius, resolution);
        double angleStep = 360.0 / angleCount;

        // Largest radius per (axis slice, angle bucket) and per axis slice
        double[][] maxRadiusGrid = new double[yCount][angleCount];
        double[] maxRadiusPerY = new double[yCount];
        for (double[] v : transformed) {
            double axisValue = axisValue(v[0], v[1], v[2], resolvedAxis);
            // When the span is a whole number of steps, the vertex at maxAxis falls one past the
            // end (span 10 at 0.5 gives index 20 of 20) and is clamped into the last slice.
            int yIndex = clamp((int) Math.floor((axisValue - minAxis) / resolution), 0, yCount - 1);
            double radius = radiusForAxis(v[0], v[1], v[2], resolvedAxis);
            double angleDeg = angleForAxis(v[0], v[1], v[2], resolvedAxis);
            // The angle lies in [0, 360); the clamp covers rounding that would push the index to
            // angleCount.
            int angleIndex = clamp((int) Math.floor(angleDeg / angleStep), 0, angleCount - 1);

            // Cells start at 0 and only grow, so a cell that no vertex reached stays 0.
            if (radius > maxRadiusGrid[yIndex][angleIndex]) {
                maxRadiusGrid[yIndex][angleIndex] = radius;
            }
            if (radius > maxRadiusPerY[yIndex]) {
                maxRadiusPerY[yIndex] = radius;
            }
        }

        // The axis extent is stored as minY and maxY whichever rotary axis was chosen.
        return new Projection(resolution, minAxis, maxAxis, angleStep, maxRadiusGrid, maxRadiusPerY);

    }

    /**
     * Example: radius 20 at resolution 0.5 gives ceil(251.33) = 252 buckets of about 1.43 degrees.
     * Radius 1 at resolution 1 gives 7, which is raised to 12. All vertices on the axis give 12.
     */
    private int computeAngleBuckets(double maxRadius, double resolution) {
        if (maxRadius <= 0.0) {
            return MIN_ANGLE_BUCKETS;
        }
        // One bucket per resolution step along the outer circumference
        int buckets = (int) Math.ceil((2.0 * Math.PI * maxRadius) / resolution);
        buckets = Math.max(MIN_ANGLE_BUCKETS, buckets);
        return buckets;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
    /**
     * Java's % keeps the dividend's sign, so -90 % 360 is -90, which is then shifted to 270.
     */
    private double normalizeAngle(double angleDeg) {
        double normalized = angleDeg % 360.0;
        if (normalized < 0) {
            normalized += 360.0;
        }
        return normalized;
    }

    private double axisValue(double x, double y, double z, StrategySlotConfig.RotaryAxis axis) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    private double radiusForAxis(double x, double y, double z, StrategySlotConfig.RotaryAxis axis) {
        return switch (axis) {
            case X -> Math.hypot(y, z);
            case Y -> Math.hypot(x, z);
            case Z -> Math.hypot(x, y);
        };
    }

    private double angleForAxis(double x, double y, double z, StrategySlotConfig.RotaryAxis axis) {
        double angle = switch (axis) {
            // Angle 0 lies along the first remaining axis and grows toward the second; for Y, the
            // point x=0, z=1 gives 90.
            case X -> Math.toDegrees(Math.atan2(z, y));
            case Y -> Math.toDegrees(Math.atan2(z, x));
            case Z -> Math.toDegrees(Math.atan2(y, x));
        };
        return normalizeAngle(angle);
    }

    /**
     * Picks the rotary-axis component out of the bounds; axisMax does the same selection on the
     * maxima.
     */
    private double axisMin(double x, double y, double z, StrategySlotConfig.RotaryAxis axis) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    private double axisMax(double x, double y, double z, StrategySlotConfig.RotaryAxis axis) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    /**
     * Lookup grid indexed [slice][angle bucket]; slice i covers minY + i·resolution up to one
     * resolution further.
     */
    public static class Projection {
        private final double resolution;
        private final double minY;
        private final double maxY;
        private final double angleStepDeg;
        private final double[][] maxRadiusGrid;
        private final double[] maxRadiusPerY;

        private Projection(double resolution, double minY, double maxY, double angleStepDeg, double[][] maxRadiusGrid,
                           double[] maxRadiusPerY) {
            this.resolution = resolution;
            this.minY = minY;
            this.maxY = maxY;
            this.angleStepDeg = angleStepDeg;
            this.maxRadiusGrid = maxRadiusGrid;
            this.maxRadiusPerY = maxRadiusPerY;
        }

        public static Projection empty(double resolution) {
            // One slice, one 360-degree bucket and all radii 0, so every lookup returns 0.
            return new Projection(resolution, 0.0, 0.0, 360.0, new double[1][1], new double[]{0.0});
        }

        public int getYCount() {
            return maxRadiusGrid.length;
        }

        public int getAngleCount() {
            // All rows share one length, so row 0 gives the bucket count.
            return maxRadiusGrid[0].length;
        }

        public double getResolution() {
            return resolution;
        }

        public double getAngleStepDeg() {
            return angleStepDeg;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxY() {
            return maxY;
        }

        public double getYForIndex(int index) {
            int clamped = Math.max(0, Math.min(index, getYCount() - 1));
            // Returns the slice centre: with minY -5 and resolution 0.5, index 2 gives -3.75.
            return minY + (clamped + 0.5) * resolution;
        }

        public double getRadiusAt(int yIndex, double angleDeg) {
            int clampedY = Math.max(0, Math.min(yIndex, getYCount() - 1));
            // Example: with 12 buckets of 30 degrees, -45 becomes 315 and maps to bucket 10.
            double normalized = angleDeg % 360.0;
            if (normalized < 0) {
                normalized += 360.0;
            }
            int angleIndex = (int) Math.floor(normalized / angleStepDeg);
            angleIndex = Math.max(0, Math.min(angleIndex, getAngleCount() - 1));
            double radius = maxRadiusGrid[clampedY][angleIndex];
            // Empty buckets fall back to the slice's overall maximum
            if (radius <= 0.0) {
                return maxRadiusPerY[clampedY];
            }
            return radius;
        }

        public double getMaxRadiusForY(int yIndex) {
            int clamped = Math.max(0, Math.min(yIndex, getYCount() - 1));
            // Out-of-range indices read the nearest end slice.
            return maxRadiusPerY[clamped];
        }
    }
}
