/*
 * Provides the geometry helpers for a rotary toolpath. They convert points between Cartesian form
 * and (axial, radius, angle) about a chosen rotary axis, wrap angles, clamp values to the stock,
 * and give a tool's radius or height by bit type. targetRadiusAtAngle and clearanceRadiusAtAngle
 * combine these helpers. Each maps an angle along a helical pass to an axial position, samples a
 * PolarHeightMap there, and adds allowance (and, for the target, the tip radius) before clamping
 * to the stock radius. No state is shared, so every result depends only on the arguments.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.geom.PolarHeightMap;
import com.lanririx.cnc.voxels.VBitProfile;

import java.util.Locale;

/**
 * Pure toolpath utility functions. All methods are stateless and have no Swing dependencies.
 */
public final class ToolpathUtilities {

    private ToolpathUtilities() {}

    /**
     * Uses only the first three components, so shorter arrays throw ArrayIndexOutOfBoundsException
     * and extra components are ignored.
     */
    public static double distance(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * t is not clamped, so values outside 0..1 extrapolate past the endpoints; t = 0.5 gives the
     * midpoint.
     */
    public static double[] lerp(double[] a, double[] b, double t) {
        return new double[] {
            a[0] + (b[0] - a[0]) * t,
            a[1] + (b[1] - a[1]) * t,
            a[2] + (b[2] - a[2]) * t
        };
    }

    /**
     * Interpolates along the raw difference with no wrap-around: from 350 to 10 at t = 0.5 gives
     * 180, not 0.
     */
    public static double lerpAngle(double from, double to, double t) {
        double delta = to - from;
        return from + delta * t;
    }

    /**
     * Wraps the difference into [-180, 180], e.g. from 350 to 10 the raw -340 becomes +20; exactly
     * ±180 is left unchanged.
     */
    public static double shortestAngleDelta(double from, double to) {
        double delta = to - from;
        while (delta > 180.0) {
            delta -= 360.0;
        }
        while (delta < -180.0) {
            delta += 360.0;
        }
        return delta;
    }

    /**
     * Java's % keeps the dividend's sign, so -30 % 360 is -30, which is then shifted to 330.
     */
    public static double normalizeAngle(double angle) {
        double normalized = angle % 360.0;
        if (normalized < 0.0) {
            normalized += 360.0;
        }
        return normalized;
    }

    /**
     * A non-positive stock radius disables clamping; otherwise only the upper bound is applied.
     */
    public static double clampRadius(double radius, double stockRadius) {
        if (stockRadius <= 0.0) {
            return radius;
        }
        return Math.min(radius, stockRadius);
    }

    /**
     * Clamps symmetrically to [-stockRadius, stockRadius] unless stockRadius is non-positive.
     */
    public static double clampDepth(double z, double stockRadius) {
        if (stockRadius <= 0.0) {
            return z;
        }
        return Math.max(-stockRadius, Math.min(stockRadius, z));
    }

    /**
     * The clearance is never below the stock radius; NaN, infinite or non-positive input falls
     * back to it, e.g. clearance 5 with stock 12 gives 12.
     */
    public static double resolveSafeClearanceZ(double safeClearance, double stockRadius) {
        double base = Math.max(0.0, stockRadius);
        if (!Double.isFinite(safeClearance) || safeClearance <= 0.0) {
            return base;
        }
        return Math.max(safeClearance, base);
    }

    /**
     * Builds a point from cylindrical coordinates, measuring the angle from the first remaining
     * axis toward the second, e.g. axis Z, radius 10, 90° gives about (0, 10, axial).
     */
    public static double[] pointForAxis(StrategySlotConfig.RotaryAxis axis, double axial, double radius, double angleDeg) {
        double rad = Math.toRadians(angleDeg);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        return switch (axis) {
            case X -> new double[] {axial, c * radius, s * radius};
            case Y -> new double[] {c * radius, axial, s * radius};
            case Z -> new double[] {c * radius, s * radius, axial};
        };
    }

    /**
     * Applies the standard rotation matrix about the axis: positive angles turn Y toward Z for X,
     * X toward Y for Z, and Z toward X for Y.
     */
    public static double[] rotatePointForAxis(StrategySlotConfig.RotaryAxis axis, double[] point, double angleDeg) {
        double rad = Math.toRadians(angleDeg);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double x = point[0];
        double y = point[1];
        double z = point[2];

        return switch (axis) {
            case X -> new double[] {x, y * c - z * s, y * s + z * c};
            case Y -> new double[] {x * c + z * s, y, -x * s + z * c};
            case Z -> new double[] {x * c - y * s, x * s + y * c, z};
        };
    }

    public static double axisValue(double x, double y, double z, StrategySlotConfig.RotaryAxis axis) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    /**
     * The distance from the chosen axis; hypot avoids overflow in the squares.
     */
    public static double radiusForAxis(double x, double y, double z, StrategySlotConfig.RotaryAxis axis) {
        return switch (axis) {
            case X -> Math.hypot(y, z);
            case Y -> Math.hypot(x, z);
            case Z -> Math.hypot(x, y);
        };
    }

    /**
     * Inverse of pointForAxis's angle convention, returned in [0, 360); for axis Y, x = 0 and z =
     * 5 give 90.
     */
    public static double angleForAxis(double x, double y, double z, StrategySlotConfig.RotaryAxis axis) {
        double angle = switch (axis) {
            case X -> Math.toDegrees(Math.atan2(z, y));
            case Y -> Math.toDegrees(Math.atan2(z, x));
            case Z -> Math.toDegrees(Math.atan2(y, x));
        };
        return normalizeAngle(angle);
    }

    /**
     * Equals rotatePointForAxis(Y, point, -bDegrees), so Y passes through unchanged.
     */
    public static double[] transformToStock(double[] machinePoint, double bDegrees) {
        double rad = -Math.toRadians(bDegrees);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double x = machinePoint[0] * c + machinePoint[2] * s;
        double y = machinePoint[1];
        double z = -machinePoint[0] * s + machinePoint[2] * c;
        return new double[] {x, y, z};
    }

    /**
     * Null or short arrays never match; each component may differ by up to 1e-6.
     */
    public static boolean pointsMatch(double[] a, double[] b) {
        if (a == null || b == null || a.length < 3 || b.length < 3) {
            return false;
        }
        double epsilon = 1e-6;
        return Math.abs(a[0] - b[0]) <= epsilon
            && Math.abs(a[1] - b[1]) <= epsilon
            && Math.abs(a[2] - b[2]) <= epsilon;
    }

    public static String formatPoint(double[] point) {
        if (point == null || point.length < 3) {
            return "(x=NaN,y=NaN,z=NaN)";
        }
        // Locale.ROOT keeps a dot decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "(x=%.3f,y=%.3f,z=%.3f)", point[0], point[1], point[2]);
    }

    /**
     * Gives the cross-section radius at the given height above the tip. A null bit or negative
     * depth gives 0. At depth 0 only a flat-tipped V-bit can be non-zero, so a flat end returns 0
     * at the tip. The V-bit result is capped at toolRadius.
     */
    public static double toolRadiusAtDepth(BitSetting bitSetting, double toolRadius, double depth) {
        if (bitSetting == null || depth < 0.0) {
            return 0.0;
        }
        if (depth == 0.0 && !(bitSetting.getType() == SimulationSettings.ToolType.V_BIT && bitSetting.getTipShape() == VBitProfile.TipShape.FLAT)) {
            return 0.0;
        }
        return switch (bitSetting.getType()) {
            case FLAT_END -> toolRadius;
            case BALL_NOSE -> ballRadiusAtDepth(toolRadius, depth);
            case V_BIT -> Math.min(toolRadius, bitSetting.vBitProfile().radiusAtHeight(depth));
        };
    }

    /**
     * Gives the height above the tip where the tool's radius reaches tipRadius. A V-bit with an
     * angle of 1e-6 rad or less gives 0.
     */
    public static double maxToolOffset(BitSetting bitSetting, double tipRadius) {
        if (tipRadius <= 0.0) {
            return 0.0;
        }
        if (bitSetting == null) {
            return 0.0;
        }
        return switch (bitSetting.getType()) {
            case FLAT_END -> 0.0;
            case BALL_NOSE -> tipRadius;
            case V_BIT -> {
                double angleRad = Math.toRadians(bitSetting.getAngleDeg());
                yield angleRad <= 1e-6 ? 0.0 : bitSetting.vBitProfile().heightAtRadius(tipRadius);
            }
        };
    }

    /**
     * Uses the sphere chord relation r = sqrt(2Rd - d²), with depth clamped to [0, R]: R = 3, d =
     * 1 gives sqrt(5) ≈ 2.236, and d ≥ 3 gives 3.
     */
    public static double ballRadiusAtDepth(double radius, double depth) {
        double clamped = Math.min(Math.max(depth, 0.0), radius);
        return Math.sqrt(Math.max(0.0, (2.0 * radius * clamped) - (clamped * clamped)));
    }

    /**
     * Returns the depth above the tip at which the tool reaches its full radius:
     * 0 for flat-end tools, the tool radius for ball-nose tools, and the V-bit
     * profile height at the tool radius for V-bits.
     */
    public static double toolBodyStartDepth(BitSetting bitSetting, double toolRadius) {
        if (bitSetting == null) return 0.0;
        return switch (bitSetting.getType()) {
            case FLAT_END  -> 0.0;
            case BALL_NOSE -> toolRadius;
            case V_BIT     -> {
                VBitProfile profile = bitSetting.vBitProfile();
                // Height above tip where V-bit reaches full radius
                yield profile.heightAtRadius(toolRadius);
            }
        };
    }

    /**
     * Returns NaN for a null map or a row index outside [0, yCount).
     */
    public static double maxRadiusAround(PolarHeightMap polarMap, int yIndex, double angleDeg) {
        if (polarMap == null || yIndex < 0 || yIndex >= polarMap.getYCount()) {
            return Double.NaN;
        }
        return polarMap.getRadiusAtOrAdjacent(yIndex, angleDeg);
    }

    /**
     * Takes the largest map radius at six points spaced 60° apart on a circle of sampleRadius
     * around the tool centre. The circle lies in the plane spanned by the tangential direction and
     * Y at the centre, and angles are measured about Y. Returns NaN when no sample is valid.
     */
    public static double maxRadiusAroundToolAt(
        PolarHeightMap polarMap,
        double axial,
        double angleDeg,
        double centerRadius,
        double sampleRadius
    ) {
        if (polarMap == null || Double.isNaN(axial)) {
            return Double.NaN;
        }

        // Positions beyond the map's ends use the nearest edge row.
        int yIndex = polarMap.clampYIndex(axial);
        if (sampleRadius <= 0.0) {
            return polarMap.getRadiusAtOrAdjacent(yIndex, angleDeg);
        }

        double angleRad = Math.toRadians(angleDeg);
        double centerX = Math.cos(angleRad) * centerRadius;
        double centerY = axial;
        double centerZ = Math.sin(angleRad) * centerRadius;

        double maxRadius = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 6; i++) {
            double offsetRad = Math.toRadians(i * 60.0);
            // For i = 1, the sample is offset by (0.5, 0.866) times sampleRadius tangentially and in Y.
            double sampleX = centerX - Math.sin(angleRad) * Math.cos(offsetRad) * sampleRadius;
            double sampleY = centerY + Math.sin(offsetRad) * sampleRadius;
            double sampleZ = centerZ + Math.cos(angleRad) * Math.cos(offsetRad) * sampleRadius;
            int sampleIndex = polarMap.clampYIndex(sampleY);
            double sampleAngle = angleForAxis(
                sampleX,
                sampleY,
                sampleZ,
                StrategySlotConfig.RotaryAxis.Y
            );
            double sample = polarMap.getRadiusAtOrAdjacent(sampleIndex, sampleAngle);
            if (!Double.isNaN(sample) && sample > maxRadius) {
                maxRadius = sample;
            }
        }

        return maxRadius == Double.NEGATIVE_INFINITY ? Double.NaN : maxRadius;
    }

    public static double targetRadiusAtAngle(
        PolarHeightMap polarMap,
        double minAxial,
        double maxAxial,
        double stepover,
        double angleDeg,
        double approachAllowance,
        double stockRadius,
        double depthOfCut,
        BitSetting bitSetting,
        double angleOffsetDeg
    ) {
        // The pass is a helix that advances one stepover per 360°: minAxial 0, stepover 2, angle
        // 90 gives axial 0.5.
        double axial = minAxial + (angleDeg / 360.0) * stepover;
        if (axial > maxAxial) {
            axial = maxAxial;
        }
        // Positions outside the map's axial span give 0 rather than a clamped lookup.
        if (axial < polarMap.getMinY() || axial > polarMap.getMaxY()) {
            return 0.0;
        }
        int yIndex = polarMap.clampYIndex(axial);
        // The offset moves only the lookup angle, not the helical axial advance.
        double angle = normalizeAngle(angleDeg + angleOffsetDeg);
        double radius = maxRadiusAround(polarMap, yIndex, angle);
        if (Double.isNaN(radius)) {
            return 0.0;
        }
        // A negative diameter is treated as zero radius.
        double toolRadius = bitSetting == null ? 0.0 : Math.max(0.0, bitSetting.getDiameter() / 2.0);
        double tipRadius = toolRadiusAtDepth(bitSetting, toolRadius, depthOfCut);
        double targetRadius = radius + approachAllowance + tipRadius;
        return clampRadius(targetRadius, stockRadius);
    }

    public static double clearanceRadiusAtAngle(
        PolarHeightMap polarMap,
        double minAxial,
        double maxAxial,
        double stepover,
        double angleDeg,
        double approachAllowance,
        double stockRadius,
        double passRadius,
        double depthOfCut,
        BitSetting bitSetting,
        double angleOffsetDeg
    ) {
        // Uses the same helical axial mapping and out-of-map rule as targetRadiusAtAngle.
        double axial = minAxial + (angleDeg / 360.0) * stepover;
        if (axial > maxAxial) {
            axial = maxAxial;
        }
        if (axial < polarMap.getMinY() || axial > polarMap.getMaxY()) {
            return 0.0;
        }
        double angle = normalizeAngle(angleDeg + angleOffsetDeg);
        double toolRadius = bitSetting == null ? 0.0 : Math.max(0.0, bitSetting.getDiameter() / 2.0);
        double tipRadius = toolRadiusAtDepth(bitSetting, toolRadius, depthOfCut);
        // Covers a null bit, a zero diameter, or a tip with no width at depthOfCut; a single
        // lookup at the centre is used.
        if (tipRadius <= 0.0) {
            double radius = polarMap.getRadiusAtOrAdjacent(
                polarMap.clampYIndex(axial),
                angle
            );
            if (Double.isNaN(radius)) {
                return 0.0;
            }
            return clampRadius(radius + approachAllowance, stockRadius);
        }

        // The 1e-6 floor keeps the depth positive, so toolRadiusAtDepth does not return its
        // zero-depth 0.
        double baseSampleRadius = toolRadiusAtDepth(
            bitSetting,
            toolRadius,
            Math.max(1e-6, depthOfCut)
        );
        double maxStlRadiusAroundTool = maxRadiusAroundToolAt(
            polarMap,
            axial,
            angle,
            passRadius,
            baseSampleRadius
        );
        if (Double.isNaN(maxStlRadiusAroundTool)) {
            return 0.0;
        }

        double tipHeight = toolBodyStartDepth(bitSetting, toolRadius);
        double maxRadiusSample = maxStlRadiusAroundTool;
        if (bitSetting != null) {
            double resolution = Math.max(polarMap.getResolution(), 1e-6);
            // Steps are at most half the map resolution and there is at least one: tipHeight 3
            // with resolution 0.5 gives ceil(3 / 0.25) = 12 samples.
            int tipSamples = Math.max(1, (int) Math.ceil(tipHeight / Math.max(resolution * 0.5, 1e-6)));
            for (int i = 1; i <= tipSamples; i++) {
                double sampleDelta = tipHeight * i / tipSamples;
                double sampleToolRadius = toolRadiusAtDepth(
                    bitSetting,
                    toolRadius,
                    Math.max(1e-6, sampleDelta)
                );
                double sampleRadius = maxRadiusAroundToolAt(
                    polarMap,
                    axial,
                    angle,
                    passRadius,
                    sampleToolRadius
                );
                if (!Double.isNaN(sampleRadius) && sampleRadius > maxRadiusSample) {
                    maxRadiusSample = sampleRadius;
                }
            }
            // A final ring at the full tool radius covers the body above the tip, and is the only
            // full-radius sample for flat ends, whose tip height is 0.
            double sampleRadius = maxRadiusAroundToolAt(
                polarMap,
                axial,
                angle,
                passRadius,
                toolRadius
            );
            if (!Double.isNaN(sampleRadius) && sampleRadius > maxRadiusSample) {
                maxRadiusSample = sampleRadius;
            }
        }

        // Unlike targetRadiusAtAngle, the tip radius is not added; the result is the sampled
        // surface maximum plus allowance.
        double targetRadius = maxRadiusSample + approachAllowance;
        return clampRadius(targetRadius, stockRadius);
    }

}
