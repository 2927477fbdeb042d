/*
 * Precomputes what a single segment's removal needs: the machine motion between two positions, a
 * sample count from that motion's sampleCount, and conservative search bounds. The x/z box is the
 * union of the tip's extents and the extents offset by the contact reach, widened by the cutter
 * radius. The y range comes straight from the endpoints. A radial shell around the rotary axis,
 * with either bound disabled by -1, lets callers reject voxels cheaply.
 */
package com.lanririx.cnc.voxels;

import com.lanririx.cnc.toolpaths.MachineMotion;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.AppLauncher;
import com.lanririx.cnc.ui.ToolpathUtilities;

final class RotaryToolSweep {
    final MachineMotion motion;

    final int steps;

    final double minX;
    final double maxX;
    final double minY;
    final double maxY;
    final double minZ;

    final double maxZ;
    final double innerReachSq;
    final double outerReachSq;

    /**
     * Scratch output for motion.stockAt; the caller reads it after each sample.
     */
    final double[] tip = new double[3];

    RotaryToolSweep(ToolPosition a, ToolPosition b, double maxRadius,
                    double effectiveReach, double resolutionMm) {
        // The default verification margin is the application's safety margin, clamped to be
        // non-negative.
        this(a, b, maxRadius, effectiveReach, resolutionMm,
                Math.max(0.0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM));
    }

    RotaryToolSweep(ToolPosition a, ToolPosition b, double maxRadius,
                    double effectiveReach, double resolutionMm,
                    double verificationMargin) {
        motion = new MachineMotion(a, b);
        // Farthest distance from the tip the cutter can affect. For example, radius 3 + reach 5 +
        // margin 0.2 = 8.2, which leaves a reach offset of 5.2 below.
        double maxChordRadius = maxRadius + effectiveReach + verificationMargin;
        steps = motion.sampleCount(maxChordRadius, Math.max(resolutionMm, 1e-6));
        double range = motion.maxTipRadius();
        double reach = maxChordRadius - maxRadius;
        double[] origin = axisBounds(a, b, 0.0);
        double[] contact = axisBounds(a, b, reach);
        // A tiny tolerance scaled to the geometry's size, so rounding cannot exclude voxels lying
        // on the box edge.
        double epsilon = 1e-9 * Math.max(1.0, range + maxChordRadius);
        minX = Math.min(origin[0], contact[0]) - maxRadius - epsilon;
        maxX = Math.max(origin[1], contact[1]) + maxRadius + epsilon;
        minZ = Math.min(origin[2], contact[2]) - maxRadius - epsilon;
        maxZ = Math.max(origin[3], contact[3]) + maxRadius + epsilon;
        minY = Math.min(a.y, b.y) - maxRadius - epsilon;
        maxY = Math.max(a.y, b.y) + maxRadius + epsilon;
        // Radial shell around the rotary axis that the sweep can reach; -1 disables a bound.
        double innerReach = motion.minTipRadius() - maxChordRadius;
        double outerReach = range + maxChordRadius;
        // A non-positive reach becomes -1, which the removal loop treats as no bound.
        innerReachSq = innerReach > 0.0 ? innerReach * innerReach : -1.0;
        outerReachSq = outerReach > 0.0 ? outerReach * outerReach : -1.0;
    }

    /**
     * Returns {minX, maxX, minZ, maxZ} for the tip offset by reach along z. Both endpoints are
     * transformed with a's rotation, then padded by the arc length range×angle (capped at 2×range)
     * and clamped to ±range. For example, range 10 with a 90° turn pads by about 15.7 before the
     * clamp to [-10, 10].
     */
    private static double[] axisBounds(ToolPosition a, ToolPosition b, double reach) {
        double range = Math.max(Math.hypot(a.x, a.z + reach),
                Math.hypot(b.x, b.z + reach));
        double[] tipA = ToolpathUtilities.transformToStock(
                new double[]{a.x, a.y, a.z + reach}, a.axisRot);
        double[] tipB = ToolpathUtilities.transformToStock(
                new double[]{b.x, b.y, b.z + reach}, a.axisRot);
        double arc = Math.abs(Math.toRadians(b.axisRot - a.axisRot));
        double arcPadding = Math.min(2.0 * range, range * arc);
        return new double[]{
                Math.max(-range, Math.min(tipA[0], tipB[0]) - arcPadding),
                Math.min(range, Math.max(tipA[0], tipB[0]) + arcPadding),
                Math.max(-range, Math.min(tipA[2], tipB[2]) - arcPadding),
                Math.min(range, Math.max(tipA[2], tipB[2]) + arcPadding)
        };
    }

}
