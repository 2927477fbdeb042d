/*
 * Finds which parts of a toolpath lie inside a section band or could bring the tool into it.
 * Segments are handled in blocks of 64 on a parallel stream, each block with its own Sweep, and
 * block results are joined in block order, so fragments are ordered by segment and then by
 * position. Each segment is cut into steps of at most 0.25 mm of estimated travel. A binary
 * subdivision discards step ranges whose tool bounds cannot reach the band, and the surviving
 * steps are split into inside and influence-only fragments.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/** Splits toolpath motion into fragments inside and near an axis-aligned section band. */
final class SectionMotionFilter {
    static final double MAX_SWEEP_STEP_MM = 0.25;
    private static final int BLOCK = 64;

    /**
     * Covers segment fractions from..to with stock-space endpoints; influenceOnly marks stretches
     * where the tool can reach the band while the tip chord stays outside it.
     */
    record Fragment(
            int segment,
            double from,
            double to,
            double[] start,
            double[] end,
            boolean influenceOnly
    ) {
    }

    private SectionMotionFilter() {
    }

    static List<Fragment> filter(
            ToolpathData path, BitGeometry bit, SectionBand band, SectionTarget target, Double threshold
    ) {
        return filter(path, bit, band, target, threshold, count -> { });
    }

    /**
     * progress receives the running count of finished segments and is called from worker threads,
     * one call at a time under the lock on completed. The result is an unmodifiable copy.
     */
    static List<Fragment> filter(
            ToolpathData path, BitGeometry bit, SectionBand band,
            SectionTarget target, Double threshold, IntConsumer progress
    ) {
        AnalysisToolShape tool = new AnalysisToolShape(bit);
        int segments = path.getSegmentCount();
        // Ceiling division: 130 segments give 3 blocks, the last holding 2 segments.
        int blocks = (segments + BLOCK - 1) / BLOCK;
        Thread owner = Thread.currentThread();
        int[] completed = {0};
        List<List<Fragment>> parts = IntStream.range(0, blocks).parallel().mapToObj(block ->
                SectionTarget.onBehalfOf(owner, () -> {
                    Sweep sweep = new Sweep(tool, band, target, threshold);
                    int segment = block * BLOCK;
                    int last = Math.min(segments, segment + BLOCK);
                    while (segment < last) {
                        SectionTarget.checkCancelled();
                        sweep.segment(segment,
                                path.getPosition(segment), path.getPosition(segment + 1));
                        synchronized (completed) {
                            progress.accept(++completed[0]);
                            segment++;
                        }
                    }
                    // Each Sweep stays confined to its block, so its fragment list needs no
                    // locking.
                    return sweep.fragments;
                })).toList();
        List<Fragment> fragments = new ArrayList<>();
        for (List<Fragment> part : parts) {
            fragments.addAll(part);
        }
        return List.copyOf(fragments);
    }

    private static final class Sweep {
        private final AnalysisToolShape tool;
        private final SectionBand band;
        private final SectionTarget target;
        private final Double threshold;
        private final int axis;
        /**
         * Distance from the tip to the far rim of a cylinder with the tool's radius and length,
         * plus an epsilon; used on both sides when B changes within a range.
         */
        private final double extent;
        final List<Fragment> fragments = new ArrayList<>();

        /**
         * NaN makes the first supports() call always compute, since Double.compare never matches
         * NaN against a finite angle.
         */
        private double cachedB = Double.NaN;
        private double cachedUpper;
        private double cachedLower;

        /**
         * Per-segment state set by segment() and read by range() and step(), so a Sweep handles
         * one segment at a time.
         */
        private ToolPosition a;
        private ToolPosition b;
        private double[] start;
        private double[] end;
        private double travel;
        private int steps;
        private int segment;
        private boolean constantB;

        Sweep(AnalysisToolShape tool, SectionBand band, SectionTarget target, Double threshold) {
            this.tool = tool;
            this.band = band;
            this.target = target;
            this.threshold = threshold;
            axis = band.axis().ordinal();
            extent = Math.hypot(tool.radius(), tool.length()) + 0.000001;
        }

        void segment(int index, ToolPosition from, ToolPosition to) {
            a = from;
            b = to;
            segment = index;
            start = new double[]{a.x, a.y, a.z};
            end = new double[]{b.x, b.y, b.z};
            // Travel adds the straight tip distance to an arc estimate: rotation in radians times
            // the larger XZ distance of the endpoints plus tool length and radius. A 10 mm move
            // without rotation gives 40 steps, and a 0.1 mm move still gets 1.
            double angle = Math.toRadians(Math.abs(b.axisRot - a.axisRot));
            double reach = Math.max(Math.hypot(a.x, a.z), Math.hypot(b.x, b.z))
                    + tool.length() + tool.radius();
            travel = ToolpathUtilities.distance(start, end) + angle * reach;
            double count = Math.max(1.0, Math.ceil(travel / MAX_SWEEP_STEP_MM));
            if (count > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Motion too large for section display");
            }
            steps = (int) count;
            constantB = a.axisRot == b.axisRot;
            range(0, steps);
        }

        private void range(int first, int last) {
            if (last - first == 1) {
                step(first);
                return;
            }
            SectionTarget.checkCancelled();
            // Fraction at the centre of steps first..last; with 40 steps, range(0, 40) tests 0.5
            // with a margin of half the travel.
            double middle = (first + last) / 2.0 / steps;
            double[] stockTip = ToolpathUtilities.transformToStock(
                    ToolpathUtilities.lerp(start, end, middle),
                    ToolpathUtilities.lerpAngle(a.axisRot, b.axisRot, middle));
            double margin = (last - first) * (travel / steps) / 2.0 + 0.000001;
            double upper = extent;
            double lower = extent;
            // With a fixed B the directional supports hold for the whole range and come from the
            // cache; otherwise the rotation-independent extent is used.
            if (constantB) {
                supports(a.axisRot);
                upper = cachedUpper;
                lower = cachedLower;
            }
            // The whole range is skipped when the tool, widened by the margin, sits entirely above
            // or below the band; otherwise it is halved until single steps remain.
            if (stockTip[axis] - lower - margin > band.max()
                    || stockTip[axis] + upper + margin < band.min()) {
                return;
            }
            int split = (first + last) >>> 1;
            range(first, split);
            range(split, last);
        }

        /**
         * Caches the tool's reach along +axis and -axis in its frame at angle B, so consecutive
         * steps at equal B reuse it.
         */
        private void supports(double angle) {
            if (Double.compare(angle, cachedB) == 0) {
                return;
            }
            double[] direction = AnalysisToolShape.localDirection(axis, angle);
            cachedUpper = tool.support(direction);
            for (int c = 0; c < 3; c++) {
                direction[c] = -direction[c];
            }
            cachedLower = tool.support(direction);
            cachedB = angle;
        }

        private void step(int step) {
            SectionTarget.checkCancelled();
            double from = step / (double) steps;
            double to = (step + 1) / (double) steps;
            double mid = (from + to) / 2.0;
            double middleB = ToolpathUtilities.lerpAngle(a.axisRot, b.axisRot, mid);
            double[] tip = ToolpathUtilities.lerp(start, end, mid);
            double[] stockTip = ToolpathUtilities.transformToStock(tip, middleB);
            // The guard is half a step length, covering movement between the step midpoint and
            // either end.
            double guard = travel / steps / 2.0 + 0.00000001;
            supports(middleB);
            double upper = stockTip[axis] + cachedUpper + guard;
            double lower = stockTip[axis] - cachedLower - guard;
            if (lower > band.max() || upper < band.min()) {
                return;
            }
            // With a threshold, steps where the tool is not within threshold plus guard of the
            // target are dropped; null disables this test.
            if (threshold != null
                    && !target.near(tool, tip, middleB, threshold + guard)) {
                return;
            }

            double[] p = ToolpathUtilities.transformToStock(
                    ToolpathUtilities.lerp(start, end, from),
                    ToolpathUtilities.lerpAngle(a.axisRot, b.axisRot, from));
            double[] q = ToolpathUtilities.transformToStock(
                    ToolpathUtilities.lerp(start, end, to),
                    ToolpathUtilities.lerpAngle(a.axisRot, b.axisRot, to));
            // The band test uses the straight chord between the stock-space step ends.
            double[] inside = band.interval(p, q);
            if (inside == null) {
                fragments.add(new Fragment(segment, from, to, p, q, true));
                return;
            }
            // Example: step 0.5..0.525 with inside [0.2, 1] gives an influence-only piece
            // 0.5..0.505, an inside piece 0.505..0.525 and no trailing piece.
            double first = from + (to - from) * inside[0];
            double last = from + (to - from) * inside[1];
            double[] entry = ToolpathUtilities.lerp(p, q, inside[0]);
            double[] exit = ToolpathUtilities.lerp(p, q, inside[1]);
            if (inside[0] > 0) {
                fragments.add(new Fragment(segment, from, first, p, entry, true));
            }
            fragments.add(new Fragment(segment, first, last, entry, exit, false));
            if (inside[1] < 1) {
                fragments.add(new Fragment(segment, last, to, exit, q, true));
            }
        }
    }
}
