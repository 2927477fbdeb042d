/*
 * Carries the counts from a longitudinal crest survey and renders them as four lines of text.
 */
package com.lanririx.cnc.toolpaths;

import java.util.Locale;

/**
 * Coarse summary of longitudinal finishing residuals.
 */
public record LongitudinalCrestSummary(double targetMm,
                                       int portions,
                                       int initiallyAtTarget,
                                       int initiallyAbove,
                                       int loweredToTarget,
                                       int loweredStillAbove,
                                       int undetermined) {
    public String description() {
        // Locale.ROOT fixes the grouping that %,d applies, so 12345 prints as 12,345 everywhere;
        // %n inserts the platform line separator, and the target goes through Double.toString to
        // keep its full precision.
        return String.format(Locale.ROOT,
                "Crest target %s mm · %,d half-step portions%n"
                        + "Sampled sections: %,d within target before, %,d above target before.%n"
                        + "Of the sections above target: %,d reached target, %,d improved and remain above target.%n"
                        + "Undetermined: %,d sections.",
                Double.toString(targetMm), portions,
                initiallyAtTarget, initiallyAbove, loweredToTarget, loweredStillAbove, undetermined);
    }
}
