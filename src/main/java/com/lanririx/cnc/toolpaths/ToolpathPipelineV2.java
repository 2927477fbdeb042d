/*
 * Turns a plan of ops into one ordered list of tool positions. Each op's emitter yields positions,
 * segment boundaries or a request to replace the op with refined ops. Every position passes the
 * safety filter and then the fixture filter, updates rest material, and is added both to the flat
 * result and to the current segment. Segments close on boundaries, on size or time limits and at
 * op end, and are grouped into batches for the segment listener. When a lineage trace is present,
 * each stage records parent ids, and the optimizer's final rewrite is traced back to the positions
 * it replaced.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.List;

public class ToolpathPipelineV2 {
    /**
     * A segment splits once it holds 500 positions or has been open for 0.75 s, whichever comes
     * first.
     */
    private static final int MAX_SEGMENT_POSITIONS = 500;
    private static final long MAX_SEGMENT_NANOS = 750_000_000L;

    /**
     * A batch is published once it holds 6 segments or 1 s has passed since it began; this is
     * checked only when a segment closes.
     */
    private static final int MAX_SEGMENTS_PER_BATCH = 6;
    private static final long MAX_BATCH_NANOS = 1_000_000_000L;
    /**
     * Between segment closes, progress is reported at most once per second.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Runs the pipeline with neither a progress listener nor a segment listener.
     */
    public static List<ToolPosition> generateToolpathPipelineAdaptive(
            PlannerV2 planner,
            OpEmitterV2 emitter,
            RestUpdaterV2 restUpdater,
            SafetyFilterV2 safety,
            PlanningContextV2 ctx
    ) {
        return generateToolpathPipelineAdaptive(planner, emitter, restUpdater, safety, ctx, null, null);
    }

    /**
     * Runs the pipeline with progress reporting but without a segment listener.
     */
    public static List<ToolPosition> generateToolpathPipelineAdaptive(
            PlannerV2 planner,
            OpEmitterV2 emitter,
            RestUpdaterV2 restUpdater,
            SafetyFilterV2 safety,
            PlanningContextV2 ctx,
            ToolpathProgressListener progressListener
    ) {
        return generateToolpathPipelineAdaptive(planner, emitter, restUpdater, safety, ctx, progressListener, null);
    }

    /**
     * Throws on null arguments, a null plan or a null start position, and returns an empty list if
     * the thread is interrupted during emission.
     */
    public static List<ToolPosition> generateToolpathPipelineAdaptive(
            PlannerV2 planner,
            OpEmitterV2 emitter,
            RestUpdaterV2 restUpdater,
            SafetyFilterV2 safety,
            PlanningContextV2 ctx,
            ToolpathProgressListener progressListener,
            ToolpathSegmentListener segmentListener
    ) {
        if (planner == null || emitter == null || restUpdater == null || safety == null || ctx == null) {
            throw new IllegalArgumentException(
                    "planner, emitter, restUpdater, safety, and ctx must not be null");
        }
        // Holds every position that got through both filters, starting with the start position;
        // the optimizer rewrites this list at the end.
        List<ToolPosition> positions = new ArrayList<>();

        if (progressListener != null) {
            progressListener.onStageChanged("planning");
        }
        PlanV2 plan = planner.buildPlan(ctx);
        if (plan == null) {
            throw new IllegalStateException("planner returned a null plan");
        }
        if (progressListener != null) {
            progressListener.onPlanBuilt(plan.getOps().size());
            progressListener.onStageChanged("emitting");
        }

        ToolPosition start = ctx.getStartSafePos();
        if (start == null) {
            throw new IllegalStateException("planning context returned a null start position");
        }
        ToolPosition lastPos = new ToolPosition(start);
        SegmentLineageTrace trace = ctx.getSegmentLineageTrace();
        if (trace != null) {
            lastPos.trace = trace;
            // Strategy start is a synthetic root origin for tracing.
            lastPos.incomingSegmentId = 0;
        }
        // exec carries the running last position that every filter and rest update reads from, so
        // it must advance after each accepted position.
        ExecContextV2 exec = new ExecContextV2(ctx, lastPos);
        positions.add(new ToolPosition(exec.getLastPos()));
        FixtureAvoidanceFilter fixtureFilter = new FixtureAvoidanceFilter();
        List<ToolPosition> segmentPositions = new ArrayList<>();
        // Each segment starts with the last accepted position, so consecutive segments share an
        // endpoint and a segment needs at least two positions to close.
        segmentPositions.add(new ToolPosition(exec.getLastPos()));
        long segmentStartNanos = System.nanoTime();
        long batchStartNanos = System.nanoTime();
        long lastProgressNanos = System.nanoTime();
        int completedSegments = 0;
        // Starts as an estimate equal to the op count, gains one for every size or time split, and
        // is reset to the op count after a refinement.
        int totalSegments = plan.getOps().size();
        int segmentIndex = 0;
        int batchIndex = 0;
        // Collects closed segments until closeSegment publishes it; the next batch then gets the
        // next index.
        SegmentBatchV2 batch = new SegmentBatchV2(batchIndex);
        // Segments must close in non-decreasing op order; a close from an earlier op than the
        // previous one throws.
        int lastSegmentOpIndex = -1;

        int opIndex = 0;
        // Copied because refinement removes and inserts ops at opIndex while the loop runs.
        List<OpV2> ops = new ArrayList<>(plan.getOps());
        while (opIndex < ops.size()) {
            OpV2 op = ops.get(opIndex);

            if (progressListener != null) {
                progressListener.onOpProcessed(opIndex + 1, ops.size());
            }

            var it = emitter.emit(op, exec);
            boolean refined = false;

            while (it.hasNext()) {
                // On interrupt, listeners are told to drop their segments and no partial result is
                // returned; onFinish and the optimizer are skipped.
                if (Thread.currentThread().isInterrupted()) {
                    if (segmentListener != null) {
                        segmentListener.onSegmentsCleared();
                    }
                    return List.of();
                }
                EmitResultV2 result = it.next();
                if (!result.needsRefinement()) {
                    // A boundary closes the current segment without consuming a position; with
                    // fewer than two positions nothing closes and the segment keeps growing.
                    if (result.isSegmentBoundary()) {
                        SegmentCloseResult close = closeSegment(segmentPositions, opIndex, segmentIndex, batch, segmentListener, batchStartNanos);
                        if (close.closed) {
                            if (opIndex < lastSegmentOpIndex) {
                                throw new IllegalStateException("segment order regressed from baseline");
                            }
                            lastSegmentOpIndex = opIndex;
                            completedSegments++;
                            segmentIndex++;
                            segmentPositions = startNextSegment(exec.getLastPos());
                            segmentStartNanos = System.nanoTime();
                            if (progressListener != null) {
                                progressListener.onSegmentsEmitted(completedSegments, totalSegments);
                                lastProgressNanos = System.nanoTime();
                            }
                            if (close.batchEmitted) {
                                batch = new SegmentBatchV2(++batchIndex);
                                batchStartNanos = System.nanoTime();
                            }
                        }
                        continue;
                    }
                    if (!result.hasPos()) {
                        continue;
                    }

                    ToolPosition rawNext = result.getPos();
                    // Routes the emitter's position through traceStageOutput, which drops a null
                    // position and records lineage from the last accepted position.
                    List<ToolPosition> emitted = traceStageOutput(
                            exec.getLastPos(),
                            List.of(rawNext),
                            trace,
                            "EMITTER",
                            "emitResult.position",
                            SegmentLineageTrace.parentIdsForPosition(exec.getLastPos()));
                    if (emitted.isEmpty()) {
                        continue;
                    }

                    ToolPosition emittedNext = emitted.get(emitted.size() - 1);
                    // The safety filter may turn one move into several positions, and each is
                    // processed in order below.
                    List<ToolPosition> safetyRaw = safety.filter(exec.getLastPos(), emittedNext, ctx);
                    List<ToolPosition> safetyFiltered = traceStageOutput(
                            exec.getLastPos(),
                            safetyRaw,
                            trace,
                            "SAFETY",
                            "safety.filter",
                            SegmentLineageTrace.parentIdsForPosition(emittedNext));

                    for (ToolPosition nextPos : safetyFiltered) {
                        // exec's last position advances inside this loop, so each safety output is
                        // filtered from the previously accepted position, not from where the move
                        // began.
                        List<ToolPosition> fixtureRaw = fixtureFilter.filter(exec.getLastPos(), nextPos, ctx);
                        List<ToolPosition> fixtureFiltered = traceStageOutput(
                                exec.getLastPos(),
                                fixtureRaw,
                                trace,
                                "FIXTURE",
                                "fixture.filter",
                                SegmentLineageTrace.parentIdsForPosition(nextPos));

                        for (ToolPosition finalPos : fixtureFiltered) {
                            // Called before setLastPos so the rest updater sees the move from the
                            // old position to the new one.
                            restUpdater.onMove(exec.getLastPos(), finalPos, ctx);
                            ToolPosition copy = new ToolPosition(finalPos);
                            // Separate copies go to the flat result and to the segment so the
                            // segment listener and the optimizer do not share objects.
                            positions.add(copy);
                            segmentPositions.add(new ToolPosition(copy));
                            exec.setLastPos(finalPos);
                            lastProgressNanos = maybeUpdateProgress(progressListener, completedSegments, totalSegments, lastProgressNanos);
                            // Checked after every accepted position. For example, the 500th
                            // position closes the segment, and the new segment starts with that
                            // same position.
                            if (shouldSplitSegment(segmentPositions, segmentStartNanos)) {
                                // This close always succeeds, because the segment holds at least
                                // its starting copy and the position just added.
                                totalSegments++;
                                SegmentCloseResult close = closeSegment(segmentPositions, opIndex, segmentIndex, batch, segmentListener, batchStartNanos);
                                if (close.closed) {
                                    if (opIndex < lastSegmentOpIndex) {
                                        throw new IllegalStateException("segment order regressed from baseline");
                                    }
                                    lastSegmentOpIndex = opIndex;
                                    completedSegments++;
                                    segmentIndex++;
                                    segmentPositions = startNextSegment(exec.getLastPos());
                                    segmentStartNanos = System.nanoTime();
                                    if (progressListener != null) {
                                        progressListener.onSegmentsEmitted(completedSegments, totalSegments);
                                        lastProgressNanos = System.nanoTime();
                                    }
                                    if (close.batchEmitted) {
                                        batch = new SegmentBatchV2(++batchIndex);
                                        batchStartNanos = System.nanoTime();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The refining op is replaced in place and the loop resumes at the same
                    // opIndex. Positions it already emitted remain in the output, and onOpEnd is
                    // not called for it. An empty refinement simply moves the next op into this
                    // slot.
                    ops.remove(opIndex);
                    ops.addAll(opIndex, result.getRefinedOps());
                    refined = true;
                    // Resetting to the new op count discards any splits counted earlier.
                    totalSegments = ops.size();
                    if (progressListener != null) {
                        progressListener.onPlanBuilt(ops.size());
                    }
                    break;
                }
            }

            if (!refined) {
                // Closing at op end gives each op's moves their own segment, unless fewer than two
                // positions were collected.
                restUpdater.onOpEnd(op, ctx);
                SegmentCloseResult close = closeSegment(segmentPositions, opIndex, segmentIndex, batch, segmentListener, batchStartNanos);
                if (close.closed) {
                    if (opIndex < lastSegmentOpIndex) {
                        throw new IllegalStateException("segment order regressed from baseline");
                    }
                    lastSegmentOpIndex = opIndex;
                    completedSegments++;
                    segmentIndex++;
                    segmentPositions = startNextSegment(exec.getLastPos());
                    segmentStartNanos = System.nanoTime();
                    if (progressListener != null) {
                        progressListener.onSegmentsEmitted(completedSegments, totalSegments);
                        lastProgressNanos = System.nanoTime();
                    }
                    if (close.batchEmitted) {
                        batch = new SegmentBatchV2(++batchIndex);
                        batchStartNanos = System.nanoTime();
                    }
                }
                opIndex++;
            }
        }

        // opIndex - 1 is the last op processed, or -1 for an empty plan.
        SegmentCloseResult finalClose = closeSegment(segmentPositions, opIndex - 1, segmentIndex, batch, segmentListener, batchStartNanos);
        if (finalClose.closed) {
            completedSegments++;
            if (progressListener != null) {
                progressListener.onSegmentsEmitted(completedSegments, totalSegments);
            }
        }

        // Flush the remaining batch unless the final close already published it.
        if (segmentListener != null && batch.size() > 0 && !finalClose.batchEmitted) {
            segmentListener.onSegmentBatch(batch);
        }

        // Rest updates finish before optimization, and the optimizer runs on the full unsegmented
        // list.
        restUpdater.onFinish(ctx);
        List<ToolPosition> optimized = ToolpathOptimizer.optimizeToolpath(
                positions, ToolpathOptimizer.DEFAULT_CONFIG);
        return traceOptimizerRewrite(positions, optimized, trace);
    }

    /**
     * Example: 120 positions after 0.8 s returns true through the time check, and 500 positions
     * returns true regardless of time.
     */
    private static boolean shouldSplitSegment(List<ToolPosition> segmentPositions, long segmentStartNanos) {
        if (segmentPositions.size() < MAX_SEGMENT_POSITIONS) {
            long elapsed = System.nanoTime() - segmentStartNanos;
            return elapsed >= MAX_SEGMENT_NANOS;
        }
        return true;
    }

    /**
     * Seeds the new segment with a copy of the shared endpoint; a null last position gives an
     * empty segment.
     */
    private static List<ToolPosition> startNextSegment(ToolPosition lastPos) {
        List<ToolPosition> next = new ArrayList<>();
        if (lastPos != null) {
            next.add(new ToolPosition(lastPos));
        }
        return next;
    }

    /**
     * With fewer than two positions it reports not closed and leaves the list to the caller.
     * Otherwise the segment takes the list itself, and the caller must start a new list
     * afterwards. Without a segment listener a batch is never published, so it keeps growing.
     */
    private static SegmentCloseResult closeSegment(List<ToolPosition> segmentPositions, int opIndex, int segmentIndex, SegmentBatchV2 batch,
                                                   ToolpathSegmentListener segmentListener, long batchStartNanos) {
        if (segmentPositions == null || segmentPositions.size() < 2) {
            return new SegmentCloseResult(false, false);
        }
        LogicalSegmentV2 segment = new LogicalSegmentV2(segmentIndex, opIndex, segmentPositions);
        batch.addSegment(segment);
        boolean batchReady = batch.size() >= MAX_SEGMENTS_PER_BATCH
                || (System.nanoTime() - batchStartNanos) >= MAX_BATCH_NANOS;
        if (segmentListener != null && batchReady) {
            segmentListener.onSegmentBatch(batch);
            return new SegmentCloseResult(true, true);
        }
        return new SegmentCloseResult(true, false);
    }

    /**
     * closed means a segment was added to the batch; batchEmitted means the batch went to the
     * listener and the caller must start a new one.
     */
    private record SegmentCloseResult(boolean closed, boolean batchEmitted) {}

    /**
     * Returns the new timestamp only when it reports, so the one-second interval is measured from
     * the last report.
     */
    private static long maybeUpdateProgress(ToolpathProgressListener progressListener, int completedSegments, int totalSegments,
                                            long lastProgressNanos) {
        if (progressListener == null) {
            return lastProgressNanos;
        }
        long now = System.nanoTime();
        if ((now - lastProgressNanos) >= PROGRESS_INTERVAL_NANOS) {
            progressListener.onSegmentsEmitted(completedSegments, totalSegments);
            return now;
        }
        return lastProgressNanos;
    }

    /**
     * Copies each non-null output and attaches the trace. With a trace, a copy within 1e-9 of the
     * previous position inherits that position's incoming segment id instead of recording a
     * zero-length segment; otherwise a segment from the previous position is recorded. Outputs
     * chain, so several outputs record consecutive segments. A null or empty input gives an empty
     * list.
     */
    private static List<ToolPosition> traceStageOutput(
            ToolPosition stageStart,
            List<ToolPosition> rawOut,
            SegmentLineageTrace trace,
            String stage,
            String rule,
            int[] defaultParentIds
    ) {
        if (rawOut == null || rawOut.isEmpty()) {
            return List.of();
        }
        List<ToolPosition> out = new ArrayList<>(rawOut.size());
        ToolPosition prev = stageStart;
        for (ToolPosition candidate : rawOut) {
            if (candidate == null) {
                continue;
            }
            ToolPosition copy = new ToolPosition(candidate);
            if (trace != null) {
                copy.trace = trace;
            }
            if (trace != null && prev != null) {
                int[] parentIds = SegmentLineageTrace.chooseParentIds(copy, defaultParentIds);
                if (sameToolPosition(prev, copy)) {
                    copy.incomingSegmentId = prev.incomingSegmentId;
                } else {
                    copy.incomingSegmentId = trace.record(prev, copy, stage, rule, parentIds);
                }
            }
            out.add(copy);
            prev = copy;
        }
        return out;
    }

    /**
     * Without a trace, returns plain copies. Otherwise the first point becomes root id 0, and each
     * later point is matched by reference to its source index. It takes parent ids from the source
     * range since the previous match; for example, keeping source[0] and source[5] collects
     * parents from 0 through 5.
     */
    private static List<ToolPosition> traceOptimizerRewrite(
            List<ToolPosition> source,
            List<ToolPosition> optimized,
            SegmentLineageTrace trace
    ) {
        if (optimized == null || optimized.isEmpty()) {
            return List.of();
        }
        if (trace == null || source == null || source.isEmpty()) {
            List<ToolPosition> copies = new ArrayList<>(optimized.size());
            for (ToolPosition p : optimized) {
                copies.add(new ToolPosition(p));
            }
            return copies;
        }

        List<ToolPosition> out = new ArrayList<>(optimized.size());
        ToolPosition first = new ToolPosition(optimized.get(0));
        first.trace = trace;
        first.incomingSegmentId = 0;
        out.add(first);

        int srcPrevIndex = findIdentityIndex(source, optimized.get(0), 0);
        if (srcPrevIndex < 0) {
            srcPrevIndex = 0;
        }
        for (int i = 1; i < optimized.size(); i++) {
            ToolPosition raw = optimized.get(i);
            ToolPosition current = new ToolPosition(raw);
            current.trace = trace;
            int srcCurIndex = findIdentityIndex(source, raw, srcPrevIndex);
            int[] parents;
            // A point with no reference match (-1) or an earlier match falls back to its own
            // parent ids.
            if (srcCurIndex >= srcPrevIndex) {
                parents = SegmentLineageTrace.collectParentIdsFromRange(source, srcPrevIndex, srcCurIndex);
            } else {
                parents = SegmentLineageTrace.parentIdsForPosition(raw);
            }
            if (parents.length == 0) {
                parents = SegmentLineageTrace.parentIdsForPosition(raw);
            }
            current.incomingSegmentId = trace.record(out.get(out.size() - 1), current, "OPTIMIZER", "optimizeToolpath", parents);
            out.add(current);
            // The window advances only on a forward match, so a missing or backward match does not
            // reset it.
            if (srcCurIndex >= srcPrevIndex) {
                srcPrevIndex = srcCurIndex;
            }
        }
        return out;
    }

    /**
     * Matches by reference, not by value, scanning from the clamped fromIndex to the end and then
     * wrapping from 0. For example, size 10 from 7 checks 7–9 and then 0–6. Returns -1 if there is
     * no match or an input is null or empty.
     */
    private static int findIdentityIndex(List<ToolPosition> source, ToolPosition target, int fromIndex) {
        if (source == null || source.isEmpty() || target == null) {
            return -1;
        }
        int from = Math.max(0, Math.min(fromIndex, source.size() - 1));
        for (int i = from; i < source.size(); i++) {
            if (source.get(i) == target) {
                return i;
            }
        }
        for (int i = 0; i < from; i++) {
            if (source.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Positions count as equal within 1e-9 on x, y, z and axisRot and with the same cutting flag;
     * a null input gives false.
     */
    private static boolean sameToolPosition(ToolPosition a, ToolPosition b) {
        if (a == null || b == null) {
            return false;
        }
        final double eps = 1e-9;
        return Math.abs(a.x - b.x) <= eps
                && Math.abs(a.y - b.y) <= eps
                && Math.abs(a.z - b.z) <= eps
                && Math.abs(a.axisRot - b.axisRot) <= eps
                && a.isCutting == b.isCutting;
    }
}
