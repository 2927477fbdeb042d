/*
 * Shrinks parallel-strategy toolpaths by merging runs of consecutive cutting moves. Poses are
 * first converted to integer command words in units of 0.0001. Moves in a run must share constant
 * Z, a reduced X:Y:B step ratio, the feed class and the feed ratio. Each group's B change is kept
 * within the rotation limit. The result replaces the input only when it has fewer segments.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ToolpathData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Collapses consecutive cutting samples of parallel strategies that share the
 * same direction in 0.0001-unit command words, keeping each group's rotation
 * within MAX_ROTATION_DEG.
 */
public final class ParallelMoveGrouper {
    public static final double MAX_ROTATION_DEG = 45.0;
    /**
     * The rotation limit expressed in command words, at 10,000 words per degree.
     */
    private static final long MAX_ROTATION_WORDS = 450_000L;

    private record Words(long x, long y, long z, long b) {}
    /**
     * Steps are divided by their gcd, so moves of (2, 4, 6) and (1, 2, 3) words compare as equal.
     */
    private record Direction(long x, long y, long b, byte feedClass,
                             float loadedFeedRatio) {}

    private ParallelMoveGrouper() {}

    public static List<ToolpathData> group(
        List<StrategySlotConfig> slots, List<ToolpathData> paths) {
        if (slots.size() != paths.size()) {
            throw new IllegalArgumentException("Strategy/path mismatch");
        }
        List<ToolpathData> result = new ArrayList<>(paths.size());
        for (int layer = 0; layer < paths.size(); layer++) {
            // Non-parallel strategies keep their path as it is; layers pair with slots by index.
            result.add(StrategyType.isParallel(slots.get(layer).getStrategyType())
                ? group(paths.get(layer)) : paths.get(layer));
        }
        return List.copyOf(result);
    }

    public static ToolpathData group(ToolpathData path) {
        // Paths with fewer than three poses are returned unchanged.
        if (path.getPositions().size() < 3) return path;
        List<ToolPosition> poses = path.getPositions();
        ToolpathData result = new ToolpathData();
        result.setMachineConfiguration(path.getMachineConfiguration());
        result.setFinalCheck(path.getFinalCheck());
        result.setLabel(path.getLabel());
        result.setVisible(path.isVisible());
        result.addPosition(poses.get(0));
        Words start = words(poses.get(0));
        Words previous = start;
        Direction direction = null;
        for (int i = 1; i < poses.size(); i++) {
            // Check for cancellation periodically.
            if ((i & 255) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Parallel grouping cancelled");
            }
            ToolPosition a = poses.get(i - 1), b = poses.get(i);
            Words next = words(b);
            Direction candidate = direction(a, b, previous, next);
            // A null direction never matches a candidate, so every move that cannot merge forces a
            // break. Pose a is kept as the break point, and the group's B origin moves to a's
            // words.
            if (direction == null || !direction.equals(candidate)
                || Math.abs(next.b - start.b) > MAX_ROTATION_WORDS) {
                result.addPosition(a);
                start = previous;
                direction = candidate;
            }
            previous = next;
        }
        result.addPosition(poses.get(poses.size() - 1));
        // The original path is kept when grouping removed nothing.
        return result.getSegmentCount() < path.getSegmentCount() ? result : path;
    }

    private static Direction direction(ToolPosition a, ToolPosition b,
                                       Words wa, Words wb) {
        // Non-cutting moves and moves that change Z, whether as doubles or as words, cannot merge.
        if (!a.isCutting || !b.isCutting || a.z != b.z || wa.z != wb.z) {
            return null;
        }
        long db = wb.b - wa.b;
        // Moves without any B change are never merged. This also keeps db nonzero, so the gcd
        // divisor below is never zero.
        if (db == 0 || Math.abs(db) > MAX_ROTATION_WORDS) return null;
        long dx = wb.x - wa.x;
        long dy = wb.y - wa.y;
        long divisor = gcd(gcd(Math.abs(dx), Math.abs(dy)), Math.abs(db));
        return new Direction(
            dx / divisor, dy / divisor, db / divisor, b.feedClass, b.loadedFeedRatio);
    }

    private static long gcd(long a, long b) {
        while (b != 0) {
            long next = a % b;
            a = b;
            b = next;
        }
        return a;
    }

    private static Words words(ToolPosition input) {
        ToolPosition p = SnapmakerMotionModel.commandPosition(input);
        // Rounding after commandPosition compares poses as the machine would command them.
        return new Words(
            Math.round(p.x * 10_000.0),
            Math.round(p.y * 10_000.0),
            Math.round(p.z * 10_000.0),
            Math.round(p.axisRot * 10_000.0));
    }
}
