/*
 * Estimates how high the ridges of stock left between neighbouring longitudinal finishing tracks
 * on a rotary part stand above the modelled surface. Sampling runs along the axis every rowWidth
 * and across each angular band at nine rays. A caller obtains a Band from measure, which computes
 * baseline crests from the base tracks alone; portions then finds axial spans above target and
 * improves tests candidate tracks. Once register has stored the extra track per band, summarize
 * re-measures with those tracks included. Material along a ray is found by lowering a roof from
 * the stock radius with every cut that can reach it, each cut tested against the bit's swept
 * profile.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.VBitProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

final class LongitudinalCrestSurvey {
    private static final double AXIAL_STEP_MM = 0.125;
    private static final int ANGULAR_DIVISIONS = 8;
    private static final double RADIAL_RESOLUTION_MM = 0.0001;

    record Interval(double start, double end) {}
    record Cut(ToolPosition start, ToolPosition end) {
        double minZ() { return Math.min(start.z, end.z); }
    }
    /**
     * Cuts along the axis at one rotary angle, with the angle normalised through the motion
     * model's commandPosition. Cuts must be added in ascending start.y for lastStartAt and the
     * scans in lowerRoof to work.
     */
    static final class Track {
        final double angle;
        final List<Cut> cuts = new ArrayList<>();
        Track(double angle) {
            ToolPosition command = new ToolPosition();
            command.axisRot = angle;
            this.angle = SnapmakerMotionModel.commandPosition(command).axisRot;
        }
        void add(ToolPosition start, ToolPosition end) { cuts.add(new Cut(start, end)); }
        /**
         * Binary search for the last cut starting at or before y, or -1 if there is none; starts
         * 0, 5, 9 with y 6 give index 1.
         */
        private int lastStartAt(double y) {
            int low = 0, high = cuts.size();
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (cuts.get(middle).start.y <= y) low = middle + 1; else high = middle;
            }
            return low - 1;
        }
        /**
         * Only the cut found by lastStartAt is checked, so y counts as crossed when it lies within
         * that cut's closed y span.
         */
        boolean crosses(double y) {
            int index = lastStartAt(y);
            return index >= 0 && cuts.get(index).end.y >= y;
        }
    }

    private record Ray(double angle, double sin, double cos) {
        Ray(double angle) { this(angle, Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))); }
    }
    private final RotaryClearanceEnvelope envelope;
    private final BitGeometry bit;
    private final Track[] base;
    private final Track[] reprise;
    private final double stockRadius, top, width, sphere, joinRadius, inverseConeSlope;
    private final double target;
    private final double turn;
    private final double arcDegrees;
    private final int rows;
    private final double rowWidth;

    LongitudinalCrestSurvey(RotaryClearanceEnvelope envelope, BitGeometry bit, double stockRadius,
                            double length, double shaftExtension, double target,
                            Track[] base, double turn) {
        this.envelope = envelope;
        this.bit = bit;
        this.stockRadius = stockRadius;
        this.target = target;
        this.base = base;
        this.reprise = new Track[base.length];
        this.turn = turn;
        // arcDegrees is the mean angular width of one band; rows splits the length into equal rows
        // no wider than AXIAL_STEP_MM, so length 10.1 gives 81 rows of about 0.1247 mm.
        this.arcDegrees = Math.abs(turn) / base.length;
        this.rows = Math.max(1, (int) Math.ceil(length / AXIAL_STEP_MM));
        this.rowWidth = length / rows;
        this.width = bit.getMaxRadiusMm();
        VBitProfile v = bit.getVBitProfile();
        // sphere is the full radius for a ball nose, the profile's sphere radius for a spherical V
        // tip, and otherwise zero, which disables the sphere candidate in contains.
        this.sphere = bit.getType() == BitGeometry.Type.BALL_NOSE ? width
                : v != null && v.tipShape() == VBitProfile.TipShape.SPHERICAL ? v.sphereRadiusMm() : 0;
        this.joinRadius = v == null ? width : v.joinRadiusMm();
        // Height gained per unit radius on a cone flank, 1/tan of half the bit angle; zero without
        // a V profile, which disables the cone candidate in contains.
        this.inverseConeSlope = v == null ? 0 : 1 / Math.tan(bit.getAngleRad() / 2);
        double tip = v != null ? bit.bodyStartHeight() : sphere;
        // top is the height above the cut's path up to which contains treats material as removed.
        this.top = Math.max(bit.getCuttingDepthMm(), tip) + shaftExtension;
    }
    /**
     * Midpoint angle of a band plus turn, with turn as the far edge of the last band; edges 90 and
     * 180 with turn 360 give 495.
     */
    double middle(int band) {
        double next = band + 1 < base.length ? base[band + 1].angle : turn;
        return turn + (base[band].angle + next) / 2;
    }
    /**
     * Entries stay null until registered, and lowerRoof skips null tracks, so unregistered bands
     * add nothing when reprises are included.
     */
    void register(int band, Track actual) { reprise[band] = actual; }
    /**
     * Band between track index and the next one; its baseline crest per row is computed once in
     * the constructor and never changes.
     */
    final class Band {
        private final int index;
        private final Ray[] rays;
        private final double[] before = new double[rows];
        private Band(int index) {
            this.index = index;
            rays = new Ray[ANGULAR_DIVISIONS + 1];
            double from = base[index].angle, to = index + 1 < base.length ? base[index + 1].angle : turn;
            // Nine evenly spaced rays from this band's edge to the next, the last band ending at
            // turn; edges 0 and 40 give a ray every 5 degrees.
            for (int i = 0; i < rays.length; i++) rays[i] = new Ray(from + (to - from) * i / ANGULAR_DIVISIONS);
            for (int row = 0; row < rows; row++) before[row] = crest(row, false, null);
        }
        List<Interval> portions() {
            ArrayList<Interval> result = new ArrayList<>();
            int start = 0;
            while (start < rows) {
                // NaN rows fail this comparison and are skipped like rows at target. Consecutive
                // rows above target merge into one interval in millimetres, so rows 1 and 2 with
                // rowWidth 0.125 give [0.125, 0.375].
                if (!(before[start] > target)) { start++; continue; }
                int end = start + 1;
                while (end < rows && before[end] > target) end++;
                result.add(new Interval(start * rowWidth, end * rowWidth));
                start = end;
            }
            return result;
        }
        boolean improves(Interval portion, Track candidate) {
            // Interval ends are whole multiples of rowWidth, so rounding recovers the row range. A
            // row counts only if the candidate lowers it by more than RADIAL_RESOLUTION_MM; a NaN
            // estimate makes the difference NaN, which never counts.
            int first = (int) Math.round(portion.start / rowWidth), end = (int) Math.round(portion.end / rowWidth);
            for (int row = first; row < end; row++) {
                double estimate = crest(row, false, candidate);
                if (before[row] - estimate > RADIAL_RESOLUTION_MM) return true;
            }
            return false;
        }
        void summarize(Counts counts) {
            for (int row = 0; row < rows; row++) {
                double height = before[row];
                if (Double.isNaN(height)) { counts.undetermined++; continue; }
                if (height <= target) { counts.initiallyAtTarget++; continue; }
                counts.initiallyAbove++;
                // A row that drops by no more than the resolution but stays above target gets no
                // outcome count, so the three outcome counts can sum to less than initiallyAbove.
                double after = crest(row, true, null);
                if (Double.isNaN(after)) counts.undetermined++;
                else if (after <= target) counts.loweredToTarget++;
                else if (height - after > RADIAL_RESOLUTION_MM) counts.loweredStillAbove++;
            }
        }
        private double crest(int row, boolean includeReprises, Track candidate) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();

            // Sampling happens at the row centre. The row is undetermined unless both bounding
            // tracks cover that point, and the index wraps so the last band ends on track 0.
            double y = (row + 0.5) * rowWidth;

            if (!base[index].crosses(y) ||
                    !base[(index + 1) % base.length].crosses(y)) {
                return Double.NaN;
            }

            double left = residual(rays[0], y, includeReprises, candidate);
            double right = residual(rays[ANGULAR_DIVISIONS], y, includeReprises, candidate);

            if (!Double.isFinite(left) || !Double.isFinite(right)) {
                return Double.NaN;
            }

            // Starting at zero clamps the result, so a band whose interior lies at or below the
            // chord reports no crest.
            double maxResidual = 0.0;

            // With left 0.02 and right 0.04, ray 4 has a chord height of 0.03, so a leaf of 0.08
            // yields 0.05.
            for (int i = 1; i < ANGULAR_DIVISIONS; i++) {
                double leaf = residual(rays[i], y, includeReprises, candidate);

                if (!Double.isFinite(leaf)) {
                    return Double.NaN;
                }

                // Height above the straight line between the two band edges
                maxResidual =
                        Math.max(maxResidual, leaf - left - (right - left) * i / ANGULAR_DIVISIONS);
            }

            return maxResidual;
        }
        private double residual(Ray ray, double y, boolean includeReprises, Track candidate) {
            // model is the modelled surface radius at y along this ray; a ray with no positive
            // radius inside the stock is undetermined.
            double model = envelope.radialSurface(y, ray.sin, ray.cos);
            if (!(model > 0) || model > stockRadius) return Double.NaN;
            double roof = stockRadius;

            // span is how many tracks on each side can reach the ray: the angle the bit radius
            // subtends at radius model, divided by the band width, plus one, capped at half the
            // tracks. Width 3, model 6 and arcDegrees 10 give 1 + ceil(30/10) = 4.
            int span = Math.min(base.length / 2, 1
                            + (int) Math.ceil(Math.toDegrees(Math.asin(Math.min(1, width / model)))
                            / arcDegrees));
            double before;
            // Lowering the roof can move the roof point inside a cut that missed it before, so
            // passes repeat until one lowers it by no more than the resolution.
            do {
                before = roof;
                for (int offset = 0; offset <= span && roof > model + RADIAL_RESOLUTION_MM; offset++) {
                    // Offset 0 visits the band's own two edge tracks, and later offsets move
                    // outward in pairs; when both sides land on the same track it is used once.
                    int after = (index + 1 + offset) % base.length;
                    int preceding = Math.floorMod(index - offset, base.length);
                    roof = lowerRoof(base[preceding], ray, y, model, roof);
                    if (after != preceding) roof = lowerRoof(base[after], ray, y, model, roof);
                    if (includeReprises) {
                        roof = lowerRoof(reprise[preceding], ray, y, model, roof);
                        if (after != preceding) roof = lowerRoof(reprise[after], ray, y, model, roof);
                    }
                }
                roof = lowerRoof(candidate, ray, y, model, roof);
            } while (before - roof > RADIAL_RESOLUTION_MM);
            // Material left along the ray above the model surface.
            return roof - model;
        }
    }
    Band measure(int band) { return new Band(band); }

    static final class Counts {
        int initiallyAtTarget, initiallyAbove, loweredToTarget, loweredStillAbove, undetermined;
    }

    /**
     * Skips tracks more than 90 degrees from the ray and tracks whose sideways offset at radius
     * model exceeds the bit radius. From the wrapped angle difference, c is the share of radius
     * along the tool axis and s the sideways share.
     */
    private double lowerRoof(Track track, Ray ray, double y, double model, double roof) {
        if (track == null || track.cuts.isEmpty() || roof <= model + RADIAL_RESOLUTION_MM) return roof;
        double delta = Math.toRadians(Math.IEEEremainder(track.angle - ray.angle, 360));
        double c = Math.cos(delta), s = Math.abs(Math.sin(delta));
        if (c <= 0 || model * s > width) return roof;
        // Cuts are scanned outward from y in both directions, each side stopping at its first cut
        // lying wholly beyond width; the scan ends early once the roof reaches the model surface.
        int near = track.lastStartAt(y), ahead = near + 1;
        while (near >= 0 || ahead < track.cuts.size()) {
            if (near >= 0) {
                Cut cut = track.cuts.get(near--);
                if (cut.end.y < y - width) near = -1;
                else roof = lowerRoof(cut, y, model, roof, s, c);
            }
            if (ahead < track.cuts.size()) {
                Cut cut = track.cuts.get(ahead++);
                if (cut.start.y > y + width) ahead = track.cuts.size();
                else roof = lowerRoof(cut, y, model, roof, s, c);
            }
            if (roof <= model + RADIAL_RESOLUTION_MM) return roof;
        }
        return roof;
    }

    /**
     * In the track's frame, a point at radius r on the ray sits sideways at r*s and at depth r*c.
     * low is a radius below which this cut cannot remove material here, never below model. The
     * roof moves only if the roof point is inside the cut; a bisection then narrows to the lowest
     * contained radius within the resolution, assuming containment holds on one span down from the
     * roof.
     */
    private double lowerRoof(Cut cut, double y, double model, double roof, double s, double c) {
        double axial = Math.max(0, Math.max(cut.start.y - y, y - cut.end.y));
        double limit = Math.hypot(model * s, axial);
        if (limit > width) return roof;
        double low = Math.max(model, (cut.minZ() + bit.profileHeight(limit)) / c);
        if (roof - low <= RADIAL_RESOLUTION_MM || !contains(cut, y, roof * s, roof * c)) return roof;
        double high = roof;
        while (high - low > RADIAL_RESOLUTION_MM) {
            double mid = (low + high) / 2;
            if (contains(cut, y, mid * s, mid * c)) high = mid; else low = mid;
        }
        return high;
    }

    private boolean contains(Cut cut, double y, double x, double z) {
        double squared = width * width - x * x;
        if (squared < 0) return false;
        double radius = Math.sqrt(squared);
        // Axial offsets, relative to y, of tool centres on the cut whose distance hypot(x, offset)
        // to the point is within width.
        double from = Math.max(-radius, cut.start.y - y), to = Math.min(radius, cut.end.y - y);
        if (from > to) return false;
        double slope = (cut.end.z - cut.start.z) / (cut.end.y - cut.start.y);
        // Tool height along the cut, extended to the sample position; for a flat cut the lowest
        // surface lies at the offset nearest zero.
        double zAtY = cut.start.z + slope * (y - cut.start.y);
        if (slope == 0) return z <= zAtY + top && z >= surface(zAtY, 0, x, clamp(0, from, to));
        // cap bounds the offsets at which the point lies no higher than the tool path plus top; it
        // trims the lower end for rising cuts and the upper end for falling ones.
        double cap = (z - top - zAtY) / slope;
        if (slope > 0) from = Math.max(from, cap); else to = Math.min(to, cap);
        if (from > to) return false;
        // The lowest bit surface over the allowed offsets is taken from the ends and the interior
        // stationary points of path tilt combined with each profile part; the point is removed
        // when that surface is at or below z.
        double best = Math.min(surface(zAtY, slope, x, from), surface(zAtY, slope, x, to));
        if (joinRadius >= x) {
            // Offset where hypot(x, offset) equals joinRadius, on the side away from the cut's
            // rise.
            double join = -Math.copySign(Math.sqrt(joinRadius * joinRadius - x * x), slope);
            best = Math.min(best, surface(zAtY, slope, x, clamp(join, from, to)));
            if (sphere > x) {
                // Offset where slope*t plus a sphere of radius sphere is stationary.
                double tangent = -slope * Math.sqrt((sphere * sphere - x * x) / (1 + slope * slope));
                best = Math.min(best, surface(zAtY, slope, x, clamp(tangent, from, to)));
            }
        }
        if (Math.abs(slope) < inverseConeSlope) {
            // Offset where slope*t plus a cone rising inverseConeSlope per unit radius is
            // stationary; it exists only when the cone is steeper than the path.
            double tangent = -slope * x / Math.sqrt(inverseConeSlope * inverseConeSlope - slope * slope);
            best = Math.min(best, surface(zAtY, slope, x, clamp(tangent, from, to)));
        }
        return best <= z;
    }

    private double surface(double z, double slope, double x, double offset) {
        // The profile radius is capped at width, so offsets at the edge of the reach stay on the
        // profile.
        return z + slope * offset + bit.profileHeight(Math.min(width, Math.hypot(x, offset)));
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(value, high));
    }
}
