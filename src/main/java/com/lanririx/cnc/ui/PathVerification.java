/*
 * Walks the processed toolpaths in order, re-running each path's own final check on its positions
 * and stopping at the first anomaly. That anomaly becomes a FAILED result carrying the path index,
 * segment, constraint and the commanded start and end poses of the segment. Paths that are empty
 * or have no final check are skipped and not counted as applicable, so a list with none of them
 * yields INCOMPLETE rather than PASSED. Cancellation comes from thread interruption, which is
 * checked before each path and once more after the loop.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.FinalPathCheck;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.toolpaths.ToolpathProgressListener;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

/**
 * Re-runs the final checks of processed toolpaths and reports the first
 * detected inconsistency.
 */
final class PathVerification {

    enum State {
        NOT_VERIFIED, RUNNING, PASSED, FAILED, CANCELLED, INCOMPLETE, OUTDATED
    }

    /**
     * path and segment are -1 when no anomaly is located; completed counts paths whose check
     * finished, applicable counts paths that have a check, total is the full list size and nanos
     * is the elapsed run time.
     */
    record Result(State state, int path, int segment, String constraint,
                  String detail, int completed, int applicable, int total, long nanos) {

        static Result empty() {
            return new Result(State.NOT_VERIFIED, -1, -1, "",
                    "Run Process, then explicitly verify the finished toolpaths.",
                    0, 0, 0, 0);
        }

        /**
         * Keeps every finding and only marks the state OUTDATED, so the last location and detail
         * stay available after the toolpaths change.
         */
        Result outdated() {
            return new Result(State.OUTDATED, path, segment,
                    constraint, detail, completed, applicable, total, nanos);
        }

        /**
         * Flattens a path-local segment into an index across all paths laid end to end, or returns
         * -1 when the path or segment is out of range; with segment counts 5 and 3, path 1 segment
         * 2 gives 2 + 5 = 7.
         */
        int globalSegment(List<ToolpathData> paths) {
            if (path < 0 || path >= paths.size()) return -1;
            if (segment < 0 || segment >= paths.get(path).getSegmentCount()) return -1;
            int offset = segment;
            for (int i = 0; i < path; i++) {
                offset += paths.get(i).getSegmentCount();
            }
            return offset;
        }

    }

    /**
     * An out-of-range segment yields an empty string so the anomaly message stands alone;
     * otherwise the poses come from positions segment and segment + 1, formatted with Locale.ROOT
     * so decimals always use a dot.
     */
    private static String movementContext(ToolpathData path, int segment) {
        if (segment < 0 || segment >= path.getSegmentCount()) return "";
        ToolPosition start = SnapmakerMotionModel.commandPosition(path.getPosition(segment));
        ToolPosition end = SnapmakerMotionModel.commandPosition(path.getPosition(segment + 1));
        return String.format(Locale.ROOT,
                "%n%nCommanded tip poses (XYZ in mm, B in degrees):"
                        + "%nFrom: X %.4f · Y %.4f · Z %.4f · B %.4f"
                        + "%nTo: X %.4f · Y %.4f · Z %.4f · B %.4f"
                        + "%nMotion: %s",
                start.x, start.y, start.z, start.axisRot,
                end.x, end.y, end.z, end.axisRot,
                path.getSegmentKind(segment));
    }

    /** Re-runs every applicable final check against the given toolpaths. */
    static Result run(List<ToolpathData> paths,
                      ToolpathProgressListener progress) {
        long started = System.nanoTime();
        // Uses the same filter as the loop, so a FAILED result can tell how many applicable checks
        // ran before the anomaly.
        int applicable = (int) paths.stream()
                .filter(path -> !path.isEmpty() && path.getFinalCheck() != null)
                .count();
        int completed = 0;
        for (int i = 0; i < paths.size(); i++) {
            // Interruption is the cancellation signal and surfaces as CancellationException, never
            // as a Result.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException(
                        "Verification cancelled");
            }
            ToolpathData path = paths.get(i);
            if (path.isEmpty() || path.getFinalCheck() == null) continue;
            if (progress != null) {
                progress.onStageChanged("Verify · Strategy " + (i + 1)
                        + "/" + paths.size() + ": " + path.getLabel());
            }
            try {
                path.getFinalCheck().verify(path.getPositions(), progress);
                completed++;
            } catch (FinalPathCheck.Anomaly error) {
                // The first anomaly ends the run; i indexes the full list, skipped paths included,
                // and completed counts only paths that passed before it.
                return new Result(State.FAILED, i, error.segment(),
                        error.constraint(),
                        error.getMessage() + movementContext(path, error.segment()),
                        completed, applicable, paths.size(),
                        System.nanoTime() - started);
            }
        }
        // Catches an interrupt raised during the last verify call, so a cancelled run is never
        // reported as PASSED.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException(
                    "Verification cancelled");
        }
        return new Result(applicable == 0 ? State.INCOMPLETE : State.PASSED,
                -1, -1, "",
                applicable == 0
                        ? "No existing final check applies to these toolpaths."
                        : "All applicable final checks completed without a detected inconsistency.",
                completed, applicable, paths.size(),
                System.nanoTime() - started);
    }
}
