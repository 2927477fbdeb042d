/*
 * Post-processes a finished toolpath in three passes: redundant-segment filtering of each cutting
 * run, then fixture avoidance, then a final safety recheck. Each pass builds a new list. The input
 * is walked as a state machine that collects consecutive cutting positions at one rotary angle and
 * hands each run to a shared filter; non-cutting moves pass straight through. Every position added
 * to any output goes through appendWithTrace, which copies it. When the context carries a lineage
 * trace, appendWithTrace also records a segment for each move, so later stages can name their
 * parent segments.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.List;

public class RedundantSegmentPostProcessor {

    /**
     * Tolerance on the rotary angle above which two positions count as being at different angles,
     * which flushes the current run.
     */
    private static final double ANGLE_EPS = 1e-6;
    private static final boolean ENABLE_ZIGZAG_REGROUP = false;

    /**
     * Post-process the complete toolpath to remove redundant segments,
     * then apply fixture avoidance and a safety recheck.
     */
    public static List<ToolPosition> process(
            List<ToolPosition> positions,
            PlanningContextV2 context,
            double safeZ
    ) {
        // Null or empty input yields an immutable empty list, so callers must not add to the
        // result.
        if (positions == null || positions.isEmpty()) return List.of();

        // A null context means no lineage tracing, so every append skips recording.
        SegmentLineageTrace trace = context == null ? null : context.getSegmentLineageTrace();
        // One filter instance serves all runs and is cleared only when the angle changes, so its
        // state carries across separate runs at the same angle.
        RedundantSegmentFilterV2 filter = new RedundantSegmentFilterV2(context, safeZ);
        List<ToolPosition> redundantFiltered = new ArrayList<>(positions.size());
        List<ToolPosition> currentSequence = new ArrayList<>();
        boolean inCuttingSequence = false;
        // Seeding with the first position's angle keeps that position from triggering a flush.
        double currentAngle = positions.get(0).axisRot;

        for (ToolPosition pos : positions) {
            // Angle change = flush
            if (angleDeltaAbs(pos.axisRot, currentAngle) > ANGLE_EPS) {
                if (inCuttingSequence && !currentSequence.isEmpty()) {
                    // A run counts as clamped if any of its positions is clamped, and the flag
                    // goes to the filter with the run.
                    boolean wasClamped = checkIfClamped(currentSequence);
                    List<ToolPosition> filtered = filter.filterSequence(currentSequence, wasClamped);
                    appendAllWithTrace(redundantFiltered, filtered, trace, "REDUNDANT_POST", "redundant.filterSequence");
                    currentSequence.clear();
                }
                // The position that caused the change is classified below, so a cutting move
                // starts a new run at the new angle instead of joining the old one.
                inCuttingSequence = false;
                filter.clear();
                currentAngle = pos.axisRot;
            }

            // Cutting positions are held back until the run ends, so nothing is emitted for them
            // yet.
            if (pos.isCutting) {
                if (!inCuttingSequence) {
                    inCuttingSequence = true;
                    currentSequence.clear();
                }
                currentSequence.add(pos);
            } else {
                // A non-cutting move ends the run, and the filtered run is emitted before the move
                // itself to keep the order.
                if (inCuttingSequence) {
                    if (!currentSequence.isEmpty()) {
                        boolean wasClamped = checkIfClamped(currentSequence);
                        List<ToolPosition> filtered = filter.filterSequence(currentSequence, wasClamped);
                        appendAllWithTrace(redundantFiltered, filtered, trace, "REDUNDANT_POST", "redundant.filterSequence");
                        currentSequence.clear();
                    }
                    inCuttingSequence = false;
                }
                appendWithTrace(redundantFiltered, pos, trace, "REDUNDANT_POST", "redundant.passThrough");
            }
        }

        // Final flush
        if (inCuttingSequence && !currentSequence.isEmpty()) {
            // Needed because the loop flushes only on a following non-cutting move or angle
            // change, so a path ending mid-cut would otherwise lose its last run.
            boolean wasClamped = checkIfClamped(currentSequence);
            List<ToolPosition> filtered = filter.filterSequence(currentSequence, wasClamped);
            appendAllWithTrace(redundantFiltered, filtered, trace, "REDUNDANT_POST", "redundant.filterSequence");
        }

        // This is a net size difference, and nothing is printed when the filtered list is the same
        // length or longer.
        int removed = positions.size() - redundantFiltered.size();
        if (removed > 0) {
            System.out.printf("[RedundantSegmentPostProcessor] Removed %d redundant positions (%d -> %d)%n",
                    removed, positions.size(), redundantFiltered.size());
        }

        List<ToolPosition> fixtureAdjusted = applyFixtureAvoidance(redundantFiltered, context);
        return applySafetyRecheck(fixtureAdjusted, context);
    }

    /**
     * Plain difference with no wrap at 360, so angles of 0 and 360 count as a change.
     */
    private static double angleDeltaAbs(double a, double b) {
        return Math.abs(a - b);
    }

    private static boolean checkIfClamped(List<ToolPosition> sequence) {
        for (ToolPosition pos : sequence) {
            if (pos.clamped) return true;
        }
        return false;
    }

    private static List<ToolPosition> applyFixtureAvoidance(
            List<ToolPosition> positions,
            PlanningContextV2 context
    ) {
        // With fewer than two positions there is no move to check, so the list is returned as is;
        // the same happens when fixtures are off.
        if (positions == null || positions.size() < 2 || context == null) {
            return positions;
        }
        if (context.getFixtureSettings() == null || !context.getFixtureSettings().isEnabled()) {
            return positions;
        }

        FixtureAvoidanceFilter fixtureFilter = new FixtureAvoidanceFilter();
        List<ToolPosition> filtered = new ArrayList<>(positions.size());
        SegmentLineageTrace trace = context.getSegmentLineageTrace();
        appendWithTrace(filtered, positions.get(0), trace, "FIXTURE_POST", "fixture.post.start");
        // prev tracks the last appended position, so each move is filtered from where the output
        // actually is rather than from the previous input point.
        ToolPosition prev = filtered.get(filtered.size() - 1);
        for (int i = 1; i < positions.size(); i++) {
            ToolPosition next = positions.get(i);
            // The filter returns the positions to emit for the move from prev to next, and all of
            // them are appended in order.
            List<ToolPosition> segment = fixtureFilter.filter(prev, next, context);
            for (ToolPosition fp : segment) {
                appendWithTrace(filtered, fp, trace, "FIXTURE_POST", "fixture.filter(post)");
                prev = filtered.get(filtered.size() - 1);
            }
        }
        return filtered;
    }

    private static List<ToolPosition> applySafetyRecheck(
            List<ToolPosition> positions,
            PlanningContextV2 context
    ) {
        if (positions == null || positions.size() < 2 || context == null) {
            return positions;
        }
        StlSafetyFilterV2 safetyFilter = new StlSafetyFilterV2();
        SegmentLineageTrace trace = context.getSegmentLineageTrace();
        List<ToolPosition> out = new ArrayList<>(positions.size());
        appendWithTrace(out, positions.get(0), trace, "SAFETY_POST", "safety.recheck.start");
        ToolPosition prev = out.get(out.size() - 1);
        for (int i = 1; i < positions.size(); i++) {
            ToolPosition next = positions.get(i);
            // Parent ids are read from the original target before filtering, so replacement
            // positions keep the lineage of the move they stand for.
            int[] parentIds = SegmentLineageTrace.parentIdsForPosition(next);
            List<ToolPosition> checked = safetyFilter.filter(prev, next, context);
            // A null or empty result drops this target while prev stays put, so the next move is
            // checked from the last kept position.
            if (checked == null || checked.isEmpty()) {
                continue;
            }
            for (ToolPosition candidate : checked) {
                ToolPosition withParent = new ToolPosition(candidate);
                // Only candidates without lineage of their own inherit the target's parents.
                if (parentIds.length > 0 && (withParent.lineageParentSegmentIds == null || withParent.lineageParentSegmentIds.length == 0)) {
                    withParent.lineageParentSegmentIds = parentIds.clone();
                }
                appendWithTrace(out, withParent, trace, "SAFETY_POST", "safety.filter(post)");
                prev = out.get(out.size() - 1);
            }
        }
        return out;
    }

    private static void appendAllWithTrace(
            List<ToolPosition> output,
            List<ToolPosition> positions,
            SegmentLineageTrace trace,
            String stage,
            String rule
    ) {
        if (positions == null || positions.isEmpty()) {
            return;
        }
        for (ToolPosition p : positions) {
            appendWithTrace(output, p, trace, stage, rule);
        }
    }

    private static void appendWithTrace(
            List<ToolPosition> output,
            ToolPosition candidate,
            SegmentLineageTrace trace,
            String stage,
            String rule
    ) {
        if (candidate == null) {
            return;
        }
        // Every stored position is a copy, so later edits to trace fields never reach the caller's
        // objects.
        ToolPosition copy = new ToolPosition(candidate);
        if (trace != null) {
            copy.trace = trace;
        }
        if (output.isEmpty()) {
            if (trace != null) {
                // The first position has no incoming move, so segment id 0 marks it.
                copy.incomingSegmentId = 0;
            }
            output.add(copy);
            return;
        }
        ToolPosition prev = output.get(output.size() - 1);
        if (trace != null) {
            // A repeat of the previous position reuses its segment id and records nothing, so
            // zero-length moves add no trace entries.
            if (sameToolPosition(prev, copy)) {
                copy.incomingSegmentId = prev.incomingSegmentId;
            } else {
                int[] parents = resolveParentIds(prev, copy);
                copy.incomingSegmentId = trace.record(prev, copy, stage, rule, parents);
            }
        }
        output.add(copy);
    }

    /**
     * Explicit lineage wins. Otherwise the endpoints' segment ids are used, ignoring ids of 0 or
     * less: prev 4 and current 7 give normalized {4, 7}, and an empty array means no known parent.
     */
    private static int[] resolveParentIds(ToolPosition prev, ToolPosition current) {
        if (current == null) {
            return new int[0];
        }
        if (current.lineageParentSegmentIds != null && current.lineageParentSegmentIds.length > 0) {
            return SegmentLineageTrace.normalizeParentIds(current.lineageParentSegmentIds);
        }
        int prevId = prev == null ? 0 : prev.incomingSegmentId;
        int curId = current.incomingSegmentId;
        if (prevId > 0 && curId > 0) {
            return SegmentLineageTrace.normalizeParentIds(new int[]{prevId, curId});
        }
        if (curId > 0) {
            return new int[]{curId};
        }
        if (prevId > 0) {
            return new int[]{prevId};
        }
        return new int[0];
    }

    /**
     * Positions match within 1e-9 on X, Y, Z and rotation only if their cutting flags are also
     * equal, so a rapid and a cut at the same point differ.
     */
    private static boolean sameToolPosition(ToolPosition a, ToolPosition b) {
        if (a == null || b == null) {
            return false;
        }
        final double eps = 1e-9;
        return Math.abs(a.x - b.x) <= eps &&
                Math.abs(a.y - b.y) <= eps &&
                Math.abs(a.z - b.z) <= eps &&
                Math.abs(a.axisRot - b.axisRot) <= eps &&
                a.isCutting == b.isCutting;
    }
}
