/*
 * Builds the human-readable report for one Ridge & Valley finishing run from its counts, flags and
 * maximum lift. The method string picks one of two wordings: a short envelope wording, or the
 * longer rv-v3 wording for any other value. Both wordings add the same suffix when no curve was
 * found.
 */
package com.lanririx.cnc.toolpaths;

import java.util.Locale;

/**
 * Counts and settings reported for one Ridge & Valley finishing result.
 */
public record RidgeValleySummary(int curves, int sharpSegments, int roundedSegments, int requestedTracks,
                                 int cuttingSegments, int coneContacts, int flatContacts, int legacyContacts,
                                 int singularFrames, int boundaryEdges, int nonManifoldEdges,
                                 int inconsistentEdges, double maximumClearanceLiftMm, int unresolvedPortions,
                                 boolean sharpEnabled, boolean roundedEnabled, int roundedCandidates,
                                 int roundedRejected, int joinedPortions, int localLinks, int globalLinks,
                                 String method) {

    /** Which detector produced the passes. */
    public static final String CONTACT = "rv-v3";
    /**
     * Only this value selects the envelope wording in description(). Every other method string,
     * including CONTACT, gets the rv-v3 wording.
     */
    public static final String ENVELOPE = "rv-envelope";

    /** Defaults the method to {@link #CONTACT}. */
    public RidgeValleySummary(int curves, int sharpSegments, int roundedSegments, int requestedTracks,
                              int cuttingSegments, int coneContacts, int flatContacts, int legacyContacts,
                              int singularFrames, int boundaryEdges, int nonManifoldEdges,
                              int inconsistentEdges, double maximumClearanceLiftMm, int unresolvedPortions,
                              boolean sharpEnabled, boolean roundedEnabled, int roundedCandidates,
                              int roundedRejected, int joinedPortions, int localLinks, int globalLinks) {
        // Callers that do not pass a method string therefore get the rv-v3 wording from
        // description().
        this(curves, sharpSegments, roundedSegments, requestedTracks, cuttingSegments, coneContacts,
                flatContacts, legacyContacts, singularFrames, boundaryEdges, nonManifoldEdges, inconsistentEdges,
                maximumClearanceLiftMm, unresolvedPortions, sharpEnabled, roundedEnabled, roundedCandidates,
                roundedRejected, joinedPortions, localLinks, globalLinks, CONTACT);
    }

    /**
     * Formats with Locale.ROOT so decimals always use a dot whatever the default locale is. For
     * example, a lift of 0.25 prints as 0.250000 because of the %.6f pattern.
     */
    public String description() {
        // The constant is the receiver, so a null method does not throw and falls through to the
        // rv-v3 wording.
        if (ENVELOPE.equals(method)) {
            // The envelope wording reuses fields under other labels: sharpSegments fills the
            // valleys slot, roundedSegments the ridges slot and requestedTracks the count of B
            // angles. Contact, mesh-edge, singular-frame and detection-flag counts are not printed
            // in this wording.
            return String.format(Locale.ROOT,
                    "Ridge & Valley Finishing (%s): %d passes (%d valleys, %d ridges) from %d B angles, %d cutting segments. "
                            + "Lines are detected on the lowest tool-tip envelope, at the scale of the tool; every move is "
                            + "certified against the exact swept tool. %d moves kept within tolerance only by a protective "
                            + "lift (maximum %.6f mm). Links: %d local, %d global.",
                    ENVELOPE, curves, sharpSegments, roundedSegments, requestedTracks, cuttingSegments,
                    unresolvedPortions, maximumClearanceLiftMm, localLinks, globalLinks)
                    + (curves == 0
                    ? " No characteristic line detected at the documented thresholds; detail coverage is not established."
                    : "");
        }
        // The rv-v3 wording prints every count and prints the two detection flags as on or off.
        // The rounded-detection thresholds in the text are fixed literals, not values taken from
        // the record.
        return String.format(Locale.ROOT,
                "Ridge & Valley Finishing (experimental, rv-v3): %d curves, %d sharp and %d rounded guide segments; "
                        + "%d requested tracks, %d cutting segments. Contacts: %d cone, %d flat face/edge, %d legacy "
                        + "spherical. %d singular-frame samples; %d unresolved portions (no admissible solution found, not proof of inaccessibility). "
                        + "Mesh: %d boundary, %d "
                        + "nonmanifold and %d inconsistently oriented edges. Maximum protective lift %.6f mm. "
                        + "Nominal cylindrical spacing; bounded extra passes per side. Near-finished stock required; "
                        + "physical finish and full detail coverage are not certified. Detection: sharp %s, localized "
                        + "rounded %s; %d rounded candidates, %d rejected. Rounded contrast: >=20 degrees in the inner "
                        + "1 mm, >=1.5 times outer-flank turn +2 degrees; minimum guide length 0.5 mm. Links: %d "
                        + "joined portions, %d local clearances, %d global clearances.",
                curves, sharpSegments, roundedSegments, requestedTracks, cuttingSegments, coneContacts,
                flatContacts, legacyContacts, singularFrames, unresolvedPortions, boundaryEdges, nonManifoldEdges,
                inconsistentEdges, maximumClearanceLiftMm, sharpEnabled ? "on" : "off",
                roundedEnabled ? "on" : "off", roundedCandidates, roundedRejected, joinedPortions,
                localLinks, globalLinks)
                + (curves == 0
                ? " No characteristic line detected at the documented thresholds; detail coverage is not established."
                : "");
    }
}
