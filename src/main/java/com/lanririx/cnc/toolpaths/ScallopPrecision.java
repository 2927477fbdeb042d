/*
 * Turns a crest target and the tool shape into path height, stepover and contact size, and rejects
 * targets or tools that cannot give a positive stepover.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.voxels.BitGeometry;

public record ScallopPrecision(double targetHeightMm,
                               double simplificationMm,
                               double pathHeightMm,
                               double stepoverMm,
                               double contactSizeMm) {
    /**
     * Example: target 0.01 gives simplification min(0.001, 0.0005) = 0.0005 and path height
     * 0.0095; the tool radius is read at 0.0085 and doubled. The 0.004 minimum keeps that height
     * positive: 0.004 − 0.0002 − 0.001 = 0.0028.
     */
    public static ScallopPrecision of(double target, BitGeometry tool) {
        if (!Double.isFinite(target) || target < .004)
            throw new IllegalArgumentException(
                    "Crest target must be finite and at least 0.004 mm");
        double simplification = Math.min(
                ScallopFinishing.GUARD, target / 20.0);
        double pathHeight = target - simplification;
        double stepover = 2.0 * tool.radiusAtHeight(
                pathHeight - ScallopFinishing.GUARD);
        if (!Double.isFinite(stepover) || stepover <= 0)
            throw new IllegalArgumentException(
                    "Invalid finishing tool footprint");
        // The geometric mean of target and stepover, capped at the stepover: target 0.01 with
        // stepover 0.4 gives sqrt(0.004) ≈ 0.063.
        double contact = Math.min(stepover,
                Math.sqrt(target * stepover));
        return new ScallopPrecision(
                target, simplification, pathHeight, stepover, contact);
    }
}
