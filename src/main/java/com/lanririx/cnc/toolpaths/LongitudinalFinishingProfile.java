/*
 * Builds a finishing profile along Y at one fixed B angle and emits straight cutting segments
 * whose Z stays within tolerance of the envelope's lower bound. forEachSegment walks the Y range
 * in windows, and partition bisects each window into cells whose rounded flat height is close
 * enough to the lower bound. Each run of usable cells goes to fit, which tries one straight chord
 * over the run and halves the run wherever the chord fails. All Y positions are integer units of
 * 0.0001 mm. The heights cache is shared by fit and heightAt and is cleared after every window.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.SnapmakerMotionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

final class LongitudinalFinishingProfile {
    /**
     * One unit is 0.0001 mm, so cell edges and cache keys are exact longs instead of doubles.
     */
    private static final int UNITS_PER_MM = 10_000;
    /**
     * A window is 4 mm, which bounds both the recursion span and the size of the heights cache.
     */
    private static final int WINDOW_UNITS = 40_000;
    /**
     * Added to the required Z before rounding up, so every height sits at least this far above
     * what the envelope requires.
     */
    private static final double Z_GUARD_MM = 0.0002;

    /**
     * Covers units [from, to); a gap cell has lower set to negative infinity and flatZ set to NaN,
     * so comparable() is false for it.
     */
    private record Cell(long from, long to, double lower, double flatZ) {
        boolean comparable() { return Double.isFinite(flatZ); }
    }

    private final RotaryClearanceEnvelope envelope;
    /**
     * Memoised heightAt results keyed by unit; valid only within the current window.
     */
    private final Map<Long, Double> heights = new HashMap<>();
    private final double angle;
    private final double tolerance;
    private final double minZ;

    LongitudinalFinishingProfile(
        RotaryClearanceEnvelope envelope, double angle, double tolerance, double minZ) {
        this.envelope = envelope;
        ToolPosition orientation = new ToolPosition();
        orientation.axisRot = angle;
        // The angle is taken from commandPosition, so envelope queries and emitted poses all use
        // the B value the machine will actually command.
        this.angle = SnapmakerMotionModel.commandPosition(orientation).axisRot;
        this.tolerance = tolerance;
        this.minZ = minZ;
    }

    void forEachSegment(double y0, double y1,
                        BiConsumer<ToolPosition, ToolPosition> emit) {
        // Example: y0 = 0 and y1 = 10 give units 0 to 100000 and windows [0, 40000), [40000,
        // 80000) and [80000, 100000); y1 <= y0 emits nothing.
        long a = Math.round(y0 * UNITS_PER_MM), b = Math.round(y1 * UNITS_PER_MM);
        for (long from = a; from < b; ) {
            long to = Math.min(b, from + WINDOW_UNITS);
            List<Cell> cells = new ArrayList<>();
            partition(from, to, cells);
            // Each maximal run of comparable cells is fitted on its own, so no segment is ever
            // emitted across a gap cell.
            for (int start = 0; start < cells.size();) {
                if (!cells.get(start).comparable()) {
                    start++;
                    continue;
                }
                int end = start + 1;
                while (end < cells.size() && cells.get(end).comparable()) end++;
                fit(cells, start, end, emit);
                start = end;
            }
            // The boundary unit shared with the next window is simply recomputed there.
            heights.clear();
            from = to;
        }
    }

    // Bisects the range until the flat height is within tolerance of the lower
    // bound; single units that still fail become gaps.
    private void partition(long from, long to, List<Cell> cells) {
        // When the required Z over the whole range is below minZ, the range becomes one gap
        // without any further bisection.
        double upper = envelope.requiredTipZ(mm(from), mm(to), angle, angle);
        if (upper < minZ) {
            addGap(from, to, cells);
            return;
        }
        double lower = envelope.longitudinalTipZLowerBound(mm(from), mm(to), angle);
        // Example: upper 1.23451 plus 0.0002 gives 1.23471, which ceilZ rounds up to 1.2348.
        double flatZ = ceilZ(upper + Z_GUARD_MM);
        if (flatZ - lower <= tolerance) {
            cells.add(new Cell(from, to, lower, flatZ));
        } else if (to - from == 1) {
            addGap(from, to, cells);
        } else {
            // The left half recurses first, so cells are appended in increasing Y order.
            long mid = from + ((to - from) / 2);
            partition(from, mid, cells);
            partition(mid, to, cells);
        }
    }

    private void addGap(long from, long to, List<Cell> cells) {
        // Consecutive gaps merge into a single cell that starts where the earlier gap began, so
        // the list never holds two gaps in a row.
        if (!cells.isEmpty() && !cells.getLast().comparable()) {
            from = cells.removeLast().from();
        }
        cells.add(new Cell(from, to, Double.NEGATIVE_INFINITY, Double.NaN));
    }

    /** Fits and verifies an affine chord over the cells, splitting where it fails. */
    private void fit(List<Cell> cells, int a, int b,
                     BiConsumer<ToolPosition, ToolPosition> emit) {
        // Chord endpoints use the clamped heights at the outer edges of the run, not the cells'
        // flat heights.
        Cell first = cells.get(a), last = cells.get(b - 1);
        ToolPosition start = pose(first.from(), heightAt(first.from()));
        ToolPosition end = pose(last.to(), heightAt(last.to()));
        if (withinTolerance(cells, a, b, start, end)) {
            // The lift is at least the guard, or the positive clearance gap plus the guard.
            // Example: a gap of 0.003 gives a lift of 0.0032, and a gap of -0.01 gives 0.0002. The
            // chord is checked again after lifting because the lift can push it past the
            // tolerance.
            double lift = Math.max(Z_GUARD_MM, gap(start, end) + Z_GUARD_MM);
            start.z = ceilZ(start.z + lift);
            end.z = ceilZ(end.z + lift);
            if (withinTolerance(cells, a, b, start, end) && gap(start, end) <= 0.0) {
                emit.accept(start, end);
                return;
            }
        }
        // A single cell that fails the chord falls back to a flat move at its flatZ. If that flat
        // move still has a positive gap, nothing is emitted for the cell.
        if (b - a == 1) {
            start.z = first.flatZ();
            end.z = first.flatZ();
            if (gap(start, end) <= 0.0) {
                emit.accept(start, end);
            }
            return;
        }
        int mid = a + ((b - a) / 2);
        fit(cells, a, mid, emit);
        fit(cells, mid, b, emit);
    }

    private boolean withinTolerance(
        List<Cell> cells, int a, int b, ToolPosition start, ToolPosition end) {
        // Runs are never empty and each cell has to > from, so end.y > start.y and the slope is
        // finite.
        double slope = (end.z - start.z) / (end.y - start.y);
        for (int i = a; i < b; i++) {
            Cell cell = cells.get(i);
            // The chord is tested at the cell edge where it is highest: the right edge when
            // rising, the left edge otherwise.
            double y = mm(slope > 0.0 ? cell.to() : cell.from());
            double unconstrainedAffine = start.z + slope * (y - start.y);
            if (unconstrainedAffine - cell.lower() > tolerance) return false;
        }
        return true;
    }

    private double heightAt(long unit) {
        // Clamped to minZ and cached, so adjacent chords that meet at the same unit read the same
        // height.
        return heights.computeIfAbsent(unit,
            u -> Math.max(minZ, envelope.requiredTipZ(mm(u), mm(u), angle, angle)));
    }

    private double gap(ToolPosition a, ToolPosition b) {
        // X is fixed at 0. A positive result blocks emission and is added to the lift in fit.
        return envelope.clearanceGap(0.0, a.y, a.z, 0.0, b.y, b.z, angle);
    }

    private ToolPosition pose(long unit, double z) {
        ToolPosition p = new ToolPosition();
        p.y = mm(unit);
        p.z = z;
        p.axisRot = angle;
        p.isCutting = true;
        return p;
    }

    private static double mm(long units) { return units / (double) UNITS_PER_MM; }

    /**
     * Rounds up to the next 0.0001 mm; for example, 1.00001 becomes 1.0001.
     */
    static double ceilZ(double z) {
        return Math.ceil(z * UNITS_PER_MM) / (double) UNITS_PER_MM;
    }
}
