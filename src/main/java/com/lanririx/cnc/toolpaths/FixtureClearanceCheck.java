/*
 * Final path check that fails at the first move that brings the tool into the chuck reserve or
 * into any section of the mounting profile, and then runs an optional further check. For each
 * consecutive pair of positions, a cheap Y-overlap test selects candidates. Both endpoints are
 * then turned into commanded positions and tested with penetrates. That test clips the segment to
 * the section's Y band widened by the tool radius, rules it out with a quick distance bound, and
 * otherwise ternary-searches for the smallest radial clearance. Failures throw an Anomaly carrying
 * the zero-based segment index.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.SnapmakerMotionModel;

import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Final clearance verification for the reserve and generated mounting profile.
 */
record FixtureClearanceCheck(FixtureGeometry.Section reserve,
                             List<FixtureGeometry.Section> profile,
                             double toolRadius,
                             FinalPathCheck strategyCheck) implements FinalPathCheck {

    /** Tolerance for surface contact. */
    private static final double CLEARANCE_TOLERANCE_MM = 1e-8;

    @Override
    public void verify(List<ToolPosition> positions, ToolpathProgressListener progress) {
        checkMounting(positions, progress);
        if (strategyCheck != null) strategyCheck.verify(positions, progress);
    }

    void checkMounting(List<ToolPosition> positions,
                       ToolpathProgressListener progress) {
        // An empty list returns without reporting progress.
        if (positions.isEmpty()) return;
        int total = positions.size() - 1;
        ToolPosition previous = positions.getFirst();
        // At i = 0 previous equals next, so the first point is checked as a zero-length move. Pair
        // (i−1, i) is reported as segment i−1.
        for (int i = 0; i <= total; i++) {
            // Every 256 positions (i = 0, 256, 512, …) the loop checks for interruption and
            // reports progress.
            if ((i & 0xff) == 0) {
                if (Thread.currentThread().isInterrupted())
                    throw new CancellationException("Mounting clearance check cancelled.");
                if (progress != null) progress.onOpProcessed(i, total);
            }
            ToolPosition next = positions.get(i);
            if (mayReachMounting(previous, next)) {
                // Check the commanded machine positions.
                ToolPosition from = SnapmakerMotionModel.commandPosition(previous);
                ToolPosition to = SnapmakerMotionModel.commandPosition(next);
                int segment = Math.max(0, i - 1);
                if (penetrates(reserve, from, to))
                    throw new FinalPathCheck.Anomaly(segment, "Chuck reserve",
                            "The tool enters the reserved jaw zone at segment " + segment + " (zero-based).");
                for (FixtureGeometry.Section section : profile)
                    if (penetrates(section, from, to))
                        throw new FinalPathCheck.Anomaly(segment, "Fixture clearance",
                                "The tool enters the mounting profile at segment " + segment + " (zero-based).");
            }
            previous = next;
        }
        if (progress != null) progress.onOpProcessed(total, total);
    }

    private boolean mayReachMounting(ToolPosition from, ToolPosition to) {
        if (mayReach(reserve, from, to)) return true;
        for (FixtureGeometry.Section section : profile)
            if (mayReach(section, from, to)) return true;
        return false;
    }

    /**
     * A quick Y-range overlap test, widened by the tool radius plus 0.0001. The radius is ignored
     * here.
     */
    private boolean mayReach(FixtureGeometry.Section section, ToolPosition from, ToolPosition to) {
        return Math.max(from.y, to.y) >= section.fromY() - toolRadius - 0.0001 &&
               Math.min(from.y, to.y) <= section.toY() + toolRadius + 0.0001;
    }

    private boolean penetrates(FixtureGeometry.Section section,
                               ToolPosition from, ToolPosition to) {
        double lo = section.fromY() - toolRadius;
        double hi = section.toY() + toolRadius;
        if (Math.max(from.y, to.y) < lo || Math.min(from.y, to.y) > hi) return false;
        // Clips the segment to the band lo..hi. Example: y from 0 to 10 with lo = 2 and hi = 6
        // gives t0 = 0.2 and t1 = 0.6.
        double t0 = 0, t1 = 1;
        double dy = to.y - from.y;
        if (dy != 0) {
            double a = (lo - from.y) / dy, b = (hi - from.y) / dy;
            t0 = Math.max(0, Math.min(a, b));
            t1 = Math.min(1, Math.max(a, b));
        }
        double dx = to.x - from.x, dz = to.z - from.z;
        double startX = from.x + dx * t0, endX = from.x + dx * t1;
        // Gives the smallest |x| over the clipped interval minus the tool radius, floored at 0, so
        // an interval that straddles x = 0 yields 0. Only positive Z contributes to nearestZ.
        double nearestX = Math.max(0, Math.max(Math.min(startX, endX), -Math.max(startX, endX)) - toolRadius);
        double nearestZ = Math.max(0, from.z + Math.min(dz * t0, dz * t1));
        double maxProfile = Math.max(profileRadius(section, from.y + dy * t0),
                profileRadius(section, from.y + dy * t1));
        // If even this lower distance reaches the larger profile radius at the clipped ends, there
        // can be no contact.
        if (Math.hypot(nearestX, nearestZ) + CLEARANCE_TOLERANCE_MM >= maxProfile) return false;

        // Ternary search for the smallest radial clearance along the clipped segment.
        double a = t0, b = t1;
        // 72 iterations shrink the interval by a factor of (2/3)^72, which assumes the clearance
        // has a single minimum along the segment.
        for (int i = 0; i < 72; i++) {
            double third = (b - a) / 3.0;
            double left = a + third, right = b - third;
            if (radialClearance(section, from, dx, dy, dz, left) <=
                    radialClearance(section, from, dx, dy, dz, right)) b = right;
            else a = left;
        }
        return radialClearance(section, from, dx, dy, dz, (a + b) / 2.0) < -CLEARANCE_TOLERANCE_MM;
    }

    /**
     * Negative when the tool's nearest point, with x reduced by the tool radius and negative Z
     * counted as 0, lies within the profile radius.
     */
    private double radialClearance(FixtureGeometry.Section section, ToolPosition from,
                                   double dx, double dy, double dz, double t) {
        double nearestX = Math.max(0, Math.abs(from.x + dx * t) - toolRadius);
        double nearestZ = Math.max(0, from.z + dz * t);
        return Math.hypot(nearestX, nearestZ) - profileRadius(section, from.y + dy * t);
    }

    /**
     * Example: for a section that widens along Y with toolRadius 3, sampledY 10 reads
     * radiusAt(13).
     */
    private double profileRadius(FixtureGeometry.Section section, double sampledY) {
        // Sample one tool radius further toward the wider end of the section.
        double sign = section.toRadius() >= section.fromRadius() ? 1 : -1;
        return section.radiusAt(sampledY + sign * toolRadius);
    }

    /**
     * Only the delegated check contributes retained bytes.
     */
    @Override
    public long estimatedRetainedBytes() {
        return strategyCheck == null ? 0 : strategyCheck.estimatedRetainedBytes();
    }
}
