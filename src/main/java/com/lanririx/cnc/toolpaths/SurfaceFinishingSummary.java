/*
 * Holds the counts, settings and timings of one surface-guided finishing run, and description()
 * formats them into a single report line for the user.
 */
package com.lanririx.cnc.toolpaths;

import java.util.Locale;

public record SurfaceFinishingSummary(
        int sourceFaces,
        int riskFaces,
        int riskEdges,
        int primaryPasses,
        int localPasses,
        int indexedPasses,
        int plannedPasses,
        double targetHeightMm,
        double initialStepoverMm,
        double simplificationMm,
        double maximumDeviationMm,
        long referenceSegments,
        long finalSegments,
        double planningSeconds,
        double generationSeconds,
        long bandRequests,
        int retainedBands,
        int peakRetainedBands
) {
    /**
     * Locale.ROOT keeps decimal points and thousands separators the same on every machine, so %,d
     * shows 12345 as "12,345". The arguments must match the specifiers in order: seven ints, four
     * doubles, two longs, two doubles, one long and two ints.
     */
    public String description() {
        return String.format(Locale.ROOT,
                "Surface guided finishing (experimental, face-plan-v1): %,d original faces; %,d risk faces and %,d risk edges. Longitudinal: %,d main + %,d local passes; indexed: %,d passes at 0/90/180/270 degrees. %,d planned lines; target crest %.4f mm, initial spacing %.6f mm, bounded local spacing levels 1/2/4/8. Path approximation <= %.4f mm (observed %.6f mm); cutting segments %,d -> %,d. Planning %.3f s; generation %.3f s. Band requests %,d; retained %,d (peak %,d). Contact coverage is not measured; inaccessible or occluded regions may remain. Conservative redundant passes are intentional. Near-finished input stock assumed.",
                sourceFaces, riskFaces, riskEdges,
                primaryPasses, localPasses, indexedPasses, plannedPasses,
                targetHeightMm, initialStepoverMm, simplificationMm, maximumDeviationMm,
                referenceSegments, finalSegments, planningSeconds, generationSeconds,
                bandRequests, retainedBands, peakRetainedBands);
    }
}
