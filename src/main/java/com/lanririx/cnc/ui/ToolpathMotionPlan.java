/*
 * Walks a tool path in order and passes the consumer one motion-model evaluation per segment,
 * first adding the move from a prior position when one is given.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;

import java.util.List;
import java.util.function.Consumer;

public final class ToolpathMotionPlan {
    private ToolpathMotionPlan() {}

    /** Streams the move from the previous position (if any) and then every path segment to the consumer. */
    public static void forEach(ToolpathData path, SpeedProfile speeds, SnapmakerMotionModel model,
            ToolPosition previous, Consumer<SnapmakerMotionModel.Motion> consumer) {
        List<ToolPosition> positions = path.getPositions();
        if (positions.isEmpty()) return;
        SnapmakerMotionModel.commandPosition(positions.get(0));
        // The connecting move from previous is evaluated with the flag true, and path segments
        // with false.
        if (previous != null) consumer.accept(model.evaluate(previous, positions.get(0), speeds, true));
        for (int i = 1; i < positions.size(); i++)
            consumer.accept(model.evaluate(positions.get(i - 1), positions.get(i), speeds, false));
    }
}
