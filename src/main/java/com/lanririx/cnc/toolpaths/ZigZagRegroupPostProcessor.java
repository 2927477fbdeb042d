/*
 * Rearranges the order of cutting runs in a tool path so that, within each stretch of runs at the
 * same rotary angle, a run can be followed directly by a nearby run rather than strictly in input
 * order. regroup splits the positions into maximal cutting runs, then groups consecutive runs by
 * angle. For each group of three or more runs it builds a greedy order using canStitchRuns and
 * stitchScore. It then re-emits the group's points, and inserts a retract, traverse and approach
 * move wherever two consecutive runs cannot be joined directly. Everything outside the groups is
 * copied unchanged, and the input list itself is returned when no group's order changed.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.ToolpathUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Post-step that pools contiguous cut runs by rotary angle and
 * regroups them so adjacent runs can be stitched in stock space.
 */
public final class ZigZagRegroupPostProcessor {
    /**
     * Tolerance for treating two coordinates as equal, both when dropping duplicate points and
     * when checking whether a point already sits at the relocation height.
     */
    private static final double POSITION_EPS = 1e-9;
    /**
     * Largest rotary difference at which two runs count as the same angle, both for grouping and
     * for stitching.
     */
    private static final double ANGLE_EPS = 1e-6;
    /**
     * Largest allowed gap between two runs' median stock-space Z for them to be stitched.
     */
    private static final double STOCK_Z_EPS = 0.03;

    // Keep ordering local so we preserve the general scan progression.
    private static final int ZIGZAG_LOOKAHEAD_RUNS = 6;

    private ZigZagRegroupPostProcessor() {
    }

    /**
     * Runs the regrouping with a fresh stats object and prints its summary to standard output only
     * when at least one cut run was found.
     */
    public static List<ToolPosition> regroup(List<ToolPosition> positions,
                                             PlanningContextV2 context,
                                             double safeZ) {
        RegroupStats stats = new RegroupStats();
        List<ToolPosition> regrouped = regroupClampedZigZagRuns(positions, context, safeZ, stats);
        if (stats.totalRuns > 0) {
            System.out.println(stats.summary());
        }
        return regrouped;
    }

    /**
     * Returns the original list instance on any early exit or when nothing was reordered, so
     * callers can compare identity to detect a change. Otherwise it returns a new list whose
     * entries are all copies. The early exits return before later counters are set, so those
     * counters stay at zero in the printed summary, including outputPositions.
     */
    private static List<ToolPosition> regroupClampedZigZagRuns(List<ToolPosition> positions,
                                                               PlanningContextV2 context,
                                                               double safeZ,
                                                               RegroupStats stats) {
        if (stats != null) {
            stats.inputPositions = positions == null ? 0 : positions.size();
        }
        // Fewer than 8 points, a missing context or a missing config leaves the path untouched.
        if (positions == null || positions.size() < 8 || context == null || context.getConfig() == null) {
            return positions;
        }

        double stepover = Math.max(0.0, context.getConfig().getStepoverMm());
        if (stepover <= 0.0) {
            return positions;
        }

        // Run ordinals are assigned across the whole path, so the runs inside any one group carry
        // consecutive ordinals.
        List<CutRun> runs = collectCutRuns(positions);
        if (stats != null) {
            stats.totalRuns = runs.size();
        }
        if (runs.size() < 3) {
            return positions;
        }

        double samplePitch = resolveSamplePitch(context);
        double toolDiameter = resolveToolDiameter(context);
        List<RunGroup> groups = buildAngleGroups(runs);
        if (stats != null) {
            stats.angleGroups = groups.size();
        }
        if (groups.isEmpty()) {
            return positions;
        }

        List<ToolPosition> rebuilt = new ArrayList<>(positions.size());
        int cursor = 0;
        boolean changed = false;

        // Groups are in path order and do not overlap, so cursor only moves forward and every
        // position outside a group span is copied exactly once.
        for (RunGroup group : groups) {
            // Preserve non-cut travel/prefix before this group.
            for (; cursor < group.startPosIndex; cursor++) {
                rebuilt.add(new ToolPosition(positions.get(cursor)));
            }

            // A group of one or two runs has no alternative ordering worth trying.
            if (group.runs.size() < 3) {
                if (stats != null) {
                    stats.groupsSkippedTooSmall++;
                }
                // Not enough runs to regroup; keep exact original span.
                for (int i = group.startPosIndex; i <= group.endPosIndex; i++) {
                    rebuilt.add(new ToolPosition(positions.get(i)));
                }
                cursor = group.endPosIndex + 1;
                continue;
            }

            if (stats != null) {
                stats.groupsEligible++;
            }
            List<ToolPosition> span = rebuildGroupSpan(group, positions, context, safeZ,
                    stepover, samplePitch, toolDiameter, stats);
            if (span == null) {
                if (stats != null) {
                    stats.groupsUnchanged++;
                }
                // Order unchanged; keep exact original span.
                for (int i = group.startPosIndex; i <= group.endPosIndex; i++) {
                    rebuilt.add(new ToolPosition(positions.get(i)));
                }
            } else {
                // The replacement span holds only run points plus any relocation moves;
                // non-cutting points that lay between runs inside the group are not carried over.
                rebuilt.addAll(span);
                if (stats != null) {
                    stats.groupsReordered++;
                }
                changed = true;
            }
            cursor = group.endPosIndex + 1;
        }

        // Preserve trailing non-cut travel/suffix.
        for (; cursor < positions.size(); cursor++) {
            rebuilt.add(new ToolPosition(positions.get(cursor)));
        }

        if (stats != null) {
            stats.reorderedAnyGroup = changed;
            stats.outputPositions = changed ? rebuilt.size() : positions.size();
        }
        return changed ? rebuilt : positions;
    }

    /**
     * Returns null when the greedy order matches the input order, which tells the caller to copy
     * the original span verbatim. Otherwise it emits the runs in the new order. Between each pair
     * it appends nothing when the runs can be stitched, and a relocation move when they cannot.
     */
    private static List<ToolPosition> rebuildGroupSpan(RunGroup group,
                                                       List<ToolPosition> positions,
                                                       PlanningContextV2 context,
                                                       double safeZ,
                                                       double stepover,
                                                       double samplePitch,
                                                       double toolDiameter,
                                                       RegroupStats stats) {
        List<CutRun> ordered = buildRegroupOrder(group.runs, positions, stepover, samplePitch, toolDiameter, stats);
        if (!isOrderChanged(group.runs, ordered)) {
            return null;
        }

        List<ToolPosition> out = new ArrayList<>();
        // The greedy order always starts with the group's first run, so this matches
        // ordered.get(0).
        appendRun(out, group.runs.get(0), positions);

        for (int i = 1; i < ordered.size(); i++) {
            CutRun prev = ordered.get(i - 1);
            CutRun next = ordered.get(i);

            if (stats != null) {
                stats.transitionChecks++;
            }
            // Each pair is checked again here because the order may include runs chosen by the
            // ordinal fallback, which were never tested for stitching.
            if (!canStitchRuns(prev, next, positions, stepover, samplePitch, toolDiameter)) {
                // Macro relocation boundary: leave cutting and re-enter via full retract/traverse/approach.
                appendMacroRelocation(out, positions.get(next.startIndex), context, safeZ);
                if (stats != null) {
                    stats.macroRelocations++;
                }
            } else {
                if (stats != null) {
                    stats.stitchesUsed++;
                }
            }
            appendRun(out, next, positions);
        }

        return out;
    }

    /**
     * Nearest-neighbour ordering. From the current run, it considers only unused runs whose
     * ordinal is 1 to ZIGZAG_LOOKAHEAD_RUNS greater than the current one. Among those it keeps the
     * one that passes canStitchRuns and has the lowest stitchScore. Ties keep the earliest index
     * because the comparison is strict. Each run is used exactly once, so the result is a
     * permutation of the input.
     */
    private static List<CutRun> buildRegroupOrder(List<CutRun> runs,
                                                  List<ToolPosition> positions,
                                                  double stepover,
                                                  double samplePitch,
                                                  double toolDiameter,
                                                  RegroupStats stats) {
        List<CutRun> ordered = new ArrayList<>(runs.size());
        if (runs.isEmpty()) {
            return ordered;
        }
        boolean[] used = new boolean[runs.size()];
        CutRun current = runs.get(0);
        ordered.add(current);
        used[0] = true;

        while (ordered.size() < runs.size()) {
            int bestIndex = -1;
            double bestScore = Double.POSITIVE_INFINITY;

            for (int i = 0; i < runs.size(); i++) {
                if (used[i]) {
                    continue;
                }
                CutRun candidate = runs.get(i);
                // Only forward candidates are scored, so stitching never jumps back to an earlier
                // run; going back happens only through the fallback below.
                if (candidate.originalOrdinal <= current.originalOrdinal) {
                    continue;
                }
                if (candidate.originalOrdinal - current.originalOrdinal > ZIGZAG_LOOKAHEAD_RUNS) {
                    continue;
                }
                if (stats != null) {
                    stats.orderCandidatesChecked++;
                }
                if (!canStitchRuns(current, candidate, positions, stepover, samplePitch, toolDiameter)) {
                    continue;
                }
                if (stats != null) {
                    stats.orderCandidatesAccepted++;
                }

                double score = stitchScore(current, candidate, positions, stepover);
                if (score < bestScore) {
                    bestScore = score;
                    bestIndex = i;
                }
            }

            // When no candidate qualifies, the order resumes at the lowest unused ordinal, even if
            // it lies before the current run. For example, with runs 0 to 6, if 0 stitched to 2
            // and 2 has no stitchable successor, run 1 is taken next.
            if (bestIndex < 0) {
                int minOrdinal = Integer.MAX_VALUE;
                for (int i = 0; i < runs.size(); i++) {
                    if (used[i]) {
                        continue;
                    }
                    int ordinal = runs.get(i).originalOrdinal;
                    if (ordinal < minOrdinal) {
                        minOrdinal = ordinal;
                        bestIndex = i;
                    }
                }
                // Unreachable while unused runs remain; the guard only keeps bestIndex valid.
                if (bestIndex < 0) {
                    break;
                }
            }

            used[bestIndex] = true;
            current = runs.get(bestIndex);
            ordered.add(current);
        }

        return ordered;
    }

    /**
     * Lower is better. With stepover 1.0, a step gap of 1.1, a run-direction gap of 0.2 and a Z
     * gap of 0.4, the score is 0.1 + 0.2 + 0.2 = 0.5. A candidate exactly one stepover across with
     * no offset or height change scores 0.
     */
    private static double stitchScore(CutRun a, CutRun b, List<ToolPosition> positions, double stepover) {
        ToolPosition end = positions.get(a.endIndex);
        ToolPosition start = positions.get(b.startIndex);
        double dStep = a.alongX ? Math.abs(start.y - end.y) : Math.abs(start.x - end.x);
        double dRun = a.alongX ? Math.abs(start.x - end.x) : Math.abs(start.y - end.y);
        double dz = Math.abs(start.z - end.z);
        // Reward true +stepover adjacency and penalize long/non-smooth transitions.
        return Math.abs(dStep - stepover) + dRun + 0.5 * dz;
    }

    /**
     * Two runs can be joined by a direct move only if they scan in the same direction, share the
     * rotary angle, and lie at nearly the same median stock height. In addition, the end of one
     * must sit close to the start of the other in machine coordinates.
     */
    private static boolean canStitchRuns(CutRun from,
                                         CutRun to,
                                         List<ToolPosition> positions,
                                         double stepover,
                                         double samplePitch,
                                         double toolDiameter) {
        if (from == null || to == null || positions == null) {
            return false;
        }
        if (from.alongX != to.alongX) {
            return false;
        }
        if (angleDeltaAbs(from.axisRot, to.axisRot) > ANGLE_EPS) {
            return false;
        }
        // Stitch feasibility is checked in stock space using robust run-level Z.
        if (Double.isNaN(from.stockZMedian) || Double.isNaN(to.stockZMedian)) {
            return false;
        }
        if (Math.abs(from.stockZMedian - to.stockZMedian) > STOCK_Z_EPS) {
            return false;
        }

        ToolPosition a = positions.get(from.endIndex);
        ToolPosition b = positions.get(to.startIndex);
        double dStep = from.alongX ? Math.abs(b.y - a.y) : Math.abs(b.x - a.x);
        double dRun = from.alongX ? Math.abs(b.x - a.x) : Math.abs(b.y - a.y);
        double dz = Math.abs(b.z - a.z);

        // Worked limits: stepover 1.0 allows a step gap from 0.7 to 1.8. A sample pitch of 0.5
        // allows a run-direction gap up to 1.0. A tool diameter of 6 allows a Z gap up to 0.9, and
        // small tools are floored at 0.25.
        double stepMin = stepover * 0.7;
        double stepMax = stepover * 1.8;
        double runMax = Math.max(2.0 * samplePitch, 0.4);
        double dzMax = Math.max(0.25, 0.15 * toolDiameter);

        if (dStep < stepMin || dStep > stepMax) {
            return false;
        }
        if (dRun > runMax) {
            return false;
        }
        return dz <= dzMax;
    }

    /**
     * Orders are compared by ordinal, so only a real permutation counts as a change.
     */
    private static boolean isOrderChanged(List<CutRun> original, List<CutRun> reordered) {
        if (original.size() != reordered.size()) {
            return true;
        }
        for (int i = 0; i < original.size(); i++) {
            if (original.get(i).originalOrdinal != reordered.get(i).originalOrdinal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indices are inclusive; each point is copied so the output never shares objects with the
     * input.
     */
    private static void appendRun(List<ToolPosition> out, CutRun run, List<ToolPosition> positions) {
        for (int i = run.startIndex; i <= run.endIndex; i++) {
            appendIfDistinct(out, new ToolPosition(positions.get(i)));
        }
    }

    /**
     * Builds the move from the last emitted point to the next run start: a lift to a clearance
     * height, a move across at that height, then a descent to the run start. All three are
     * non-cutting and tagged with their own origin codes. It does nothing when nothing has been
     * emitted yet.
     */
    private static void appendMacroRelocation(List<ToolPosition> out,
                                              ToolPosition nextRunStart,
                                              PlanningContextV2 context,
                                              double safeZ) {
        if (out == null || out.isEmpty() || nextRunStart == null) {
            return;
        }

        ToolPosition from = out.get(out.size() - 1);
        ToolPosition to = new ToolPosition(nextRunStart);
        double localSafeZ = safeZ;
        if (context != null) {
            // A finite result from the safety filter replaces the caller's safeZ; NaN or infinite
            // results fall back to it.
            double optimal = StlSafetyFilterV2.computeOptimalSafeZ(from, to, context);
            if (!Double.isNaN(optimal) && !Double.isInfinite(optimal)) {
                localSafeZ = optimal;
            }
        }
        // Clearance is never below either endpoint, so the retract and traverse never move the
        // tool downward.
        localSafeZ = Math.max(localSafeZ, Math.max(from.z, to.z));

        // Skipped when the last point is already at clearance, which avoids a zero-length retract.
        if (from.z < localSafeZ - POSITION_EPS) {
            ToolPosition retract = new ToolPosition(from);
            retract.z = localSafeZ;
            retract.isCutting = false;
            retract.origin = 72;
            appendIfDistinct(out, retract);
        }

        ToolPosition traverse = new ToolPosition(to);
        traverse.z = localSafeZ;
        traverse.isCutting = false;
        traverse.origin = 73;
        appendIfDistinct(out, traverse);

        // The approach lands on the run start itself but as a non-cutting point, so the following
        // run's first cutting point is not dropped as a duplicate.
        if (to.z < localSafeZ - POSITION_EPS) {
            ToolPosition approach = new ToolPosition(to);
            approach.isCutting = false;
            approach.origin = 74;
            appendIfDistinct(out, approach);
        }
    }

    private static void appendIfDistinct(List<ToolPosition> out, ToolPosition candidate) {
        if (out == null || candidate == null) {
            return;
        }
        // Compares only with the last point added, so only consecutive repeats are removed.
        if (!out.isEmpty() && sameToolPosition(out.get(out.size() - 1), candidate)) {
            return;
        }
        out.add(candidate);
    }

    /**
     * Splits runs into maximal consecutive stretches of equal angle. Each run is compared with the
     * first run of its stretch, not its neighbour, so small steps cannot chain a slowly drifting
     * angle into one group. A group's position span runs from its first run's start to its last
     * run's end, inclusive.
     */
    private static List<RunGroup> buildAngleGroups(List<CutRun> runs) {
        List<RunGroup> groups = new ArrayList<>();
        int i = 0;
        while (i < runs.size()) {
            int start = i;
            double angle = runs.get(i).axisRot;
            int end = i;
            while (end + 1 < runs.size() && angleDeltaAbs(runs.get(end + 1).axisRot, angle) <= ANGLE_EPS) {
                end++;
            }
            List<CutRun> groupRuns = new ArrayList<>(runs.subList(start, end + 1));
            groups.add(new RunGroup(groupRuns, runs.get(start).startIndex, runs.get(end).endIndex));
            i = end + 1;
        }
        return groups;
    }

    /**
     * A run is a maximal block of consecutive cutting points, so any non-cutting point ends a run.
     * Ordinals increase by one per run in path order.
     */
    private static List<CutRun> collectCutRuns(List<ToolPosition> positions) {
        List<CutRun> runs = new ArrayList<>();
        int ordinal = 0;
        int i = 0;
        while (i < positions.size()) {
            if (!positions.get(i).isCutting) {
                i++;
                continue;
            }
            int start = i;
            while (i + 1 < positions.size() && positions.get(i + 1).isCutting) {
                i++;
            }
            int end = i;
            boolean alongX = inferAlongX(positions, start, end);
            double stockZMedian = computeMedianStockZ(positions, start, end);
            runs.add(new CutRun(ordinal, start, end, positions.get(start).axisRot, alongX, stockZMedian));
            ordinal++;
            i++;
        }
        return runs;
    }

    /**
     * Median of the run's Z after each point is mapped to stock space with its own rotary angle.
     * Non-finite values are skipped, and NaN is returned if none remain, which then blocks
     * stitching. For stock Z of 3, 1, 2 and 5 the sorted values are 1, 2, 3, 5; the count is even,
     * so the result is (2 + 3) / 2 = 2.5.
     */
    private static double computeMedianStockZ(List<ToolPosition> positions, int start, int end) {
        if (positions == null || start < 0 || end < start || start >= positions.size()) {
            return Double.NaN;
        }
        // Clamps end to the list so an out-of-range end cannot index past it.
        int to = Math.min(end, positions.size() - 1);
        double[] stockZ = new double[to - start + 1];
        int count = 0;
        for (int i = start; i <= to; i++) {
            ToolPosition p = positions.get(i);
            double[] stock = ToolpathUtilities.transformToStock(new double[]{p.x, p.y, p.z}, p.axisRot);
            double z = stock[2];
            if (Double.isFinite(z)) {
                stockZ[count++] = z;
            }
        }
        if (count == 0) {
            return Double.NaN;
        }
        Arrays.sort(stockZ, 0, count);
        int mid = count / 2;
        if ((count & 1) == 0) {
            return 0.5 * (stockZ[mid - 1] + stockZ[mid]);
        }
        return stockZ[mid];
    }

    /**
     * Compares total X travel with total Y travel between consecutive points. A single-point run
     * or a tie is treated as running along X.
     */
    private static boolean inferAlongX(List<ToolPosition> positions, int start, int end) {
        if (end <= start) {
            return true;
        }
        double xSum = 0.0;
        double ySum = 0.0;
        for (int i = start + 1; i <= end; i++) {
            ToolPosition prev = positions.get(i - 1);
            ToolPosition curr = positions.get(i);
            xSum += Math.abs(curr.x - prev.x);
            ySum += Math.abs(curr.y - prev.y);
        }
        return xSum >= ySum;
    }

    /**
     * Uses the projection resolution when it is positive, else 0.5; this sets the allowed
     * run-direction gap in canStitchRuns.
     */
    private static double resolveSamplePitch(PlanningContextV2 context) {
        if (context != null && context.getProjection() != null && context.getProjection().getResolution() > 0.0) {
            return context.getProjection().getResolution();
        }
        return 0.5;
    }

    /**
     * Falls back to 2.0 without a tool and floors the diameter at 0.1, so the Z allowance in
     * canStitchRuns is always defined.
     */
    private static double resolveToolDiameter(PlanningContextV2 context) {
        if (context == null) {
            return 2.0;
        }
        BitSetting tool = context.getTool();
        if (tool == null) {
            return 2.0;
        }
        return Math.max(0.1, tool.getDiameter());
    }

    /**
     * A plain absolute difference, so angles are not wrapped around a full turn.
     */
    private static double angleDeltaAbs(double a, double b) {
        return Math.abs(a - b);
    }

    /**
     * Points match only if position, angle and cutting flag all agree, so a cutting and a
     * non-cutting point at the same place are both kept.
     */
    private static boolean sameToolPosition(ToolPosition a, ToolPosition b) {
        if (a == null || b == null) {
            return false;
        }
        return Math.abs(a.x - b.x) <= POSITION_EPS
            && Math.abs(a.y - b.y) <= POSITION_EPS
            && Math.abs(a.z - b.z) <= POSITION_EPS
            && Math.abs(a.axisRot - b.axisRot) <= POSITION_EPS
            && a.isCutting == b.isCutting;
    }

    /**
     * Describes one cutting run by its inclusive index range into the source positions, with
     * values precomputed once for ordering and stitch checks.
     */
    private static final class CutRun {
        private final int originalOrdinal;
        private final int startIndex;
        private final int endIndex;
        private final double axisRot;
        private final boolean alongX;
        private final double stockZMedian;

        private CutRun(int originalOrdinal, int startIndex, int endIndex,
                       double axisRot, boolean alongX, double stockZMedian) {
            this.originalOrdinal = originalOrdinal;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.axisRot = axisRot;
            this.alongX = alongX;
            this.stockZMedian = stockZMedian;
        }
    }

    /**
     * A stretch of consecutive same-angle runs and the inclusive position range that the stretch
     * replaces in the output.
     */
    private static final class RunGroup {
        private final List<CutRun> runs;
        private final int startPosIndex;
        private final int endPosIndex;

        private RunGroup(List<CutRun> runs, int startPosIndex, int endPosIndex) {
            this.runs = runs;
            this.startPosIndex = startPosIndex;
            this.endPosIndex = endPosIndex;
        }
    }

    /**
     * Counters filled during one regroup call and printed as a single summary line.
     */
    private static final class RegroupStats {
        private int inputPositions;
        private int outputPositions;
        private int totalRuns;
        private int angleGroups;
        private int groupsEligible;
        private int groupsSkippedTooSmall;
        private int groupsReordered;
        private int groupsUnchanged;
        private int orderCandidatesChecked;
        private int orderCandidatesAccepted;
        private int transitionChecks;
        private int stitchesUsed;
        private int macroRelocations;
        private boolean reorderedAnyGroup;

        private String summary() {
            return String.format(
                    "[ZigZagRegroupPostProcessor] stats: runs=%d groups=%d eligible=%d skippedSmall=%d reordered=%d unchanged=%d candidates=%d accepted=%d transitions=%d stitches=%d macroRelocations=%d positions=%d->%d changed=%s",
                    totalRuns,
                    angleGroups,
                    groupsEligible,
                    groupsSkippedTooSmall,
                    groupsReordered,
                    groupsUnchanged,
                    orderCandidatesChecked,
                    orderCandidatesAccepted,
                    transitionChecks,
                    stitchesUsed,
                    macroRelocations,
                    inputPositions,
                    outputPositions,
                    reorderedAnyGroup ? "yes" : "no");
        }
    }
}
