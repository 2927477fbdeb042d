/*
 * Holds the numbers a scallop plan reports and renders them as a single summary sentence block.
 * These are triangle and area coverage by tool contact, pass counts by kind and path-approximation
 * figures.
 */
package com.lanririx.cnc.toolpaths;

import java.util.Locale;

/** Coverage, scheduler, and approximation facts for a scallop plan. */
public record ScallopCoverage(
        int triangles,
        int afterLongitudinal,
        int touched,
        double totalAreaMm2,
        double touchedAreaMm2,
        int primaryPasses,
        int localPasses,
        int indexedPasses,
        int indexedOrientations,
        double targetHeightMm,
        double contactSizeMm,
        double simplificationToleranceMm,
        double initialStepoverMm,
        long referenceCutSegments,
        long finalCutSegments,
        double maximumSimplificationMm
) {
    /**
     * Count of untouched triangles, not clamped.
     */
    public int remaining() {
        return triangles - touched;
    }

    /**
     * Clamped at zero so a touched area that rounds above the total never shows as negative.
     */
    public double remainingAreaMm2() {
        return Math.max(0, totalAreaMm2 - touchedAreaMm2);
    }

    /**
     * Locale.ROOT keeps the decimal point and digit grouping the same on every machine. A zero
     * total area reports 0% instead of dividing by zero, and the observed figure is
     * maximumSimplificationMm.
     */
    public String description() {
        return String.format(
                Locale.ROOT,
                "Contact coverage: %,d / %,d small triangles (%.2f%% area); %,d remaining "
                        + "(%.3f mm²). Longitudinal: %,d main + %,d local passes; indexed: %,d "
                        + "passes at %d orientations (90°). Target crest %.4f mm; path "
                        + "approximation <= %.4f mm (observed %.6f mm); cutting segments "
                        + "%,d -> %,d. Geometric contact approximation; remaining areas are "
                        + "unresolved, not proven inaccessible. Near-finished input stock "
                        + "assumed.",
                touched,
                triangles,
                totalAreaMm2 > 0 ? 100 * touchedAreaMm2 / totalAreaMm2 : 0,
                remaining(),
                remainingAreaMm2(),
                primaryPasses,
                localPasses,
                indexedPasses,
                indexedOrientations,
                targetHeightMm,
                simplificationToleranceMm,
                maximumSimplificationMm,
                referenceCutSegments,
                finalCutSegments
        );
    }
}
