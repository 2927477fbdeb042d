/*
 * Cuts one move between two poses into straight chords. Position and rotary angle are interpolated
 * in world coordinates and, in the stock frame, each sample is transformed so the chords follow
 * the curved path. The chord count is the largest of three rules. The consumer gets consecutive
 * point pairs, and each end is reused as the next start.
 */
package com.lanririx.cnc.ui;

/** Splits 4-axis moves into short line segments. */
public final class ToolpathTessellator {
    private ToolpathTessellator() {}

    @FunctionalInterface public interface LineConsumer { void accept(double[] a, double[] b); }

    /** Visits the chords between two neighbouring tool poses. */
    public static void forEachLine(double[] startWorld, double[] endWorld,
                                   double startB, double endB, boolean stockFrame,
                                   LineConsumer consumer) {
        // The step count follows the transformed move's length, its arc around
        // the Y axis and its B rotation.
        double[] start = point(startWorld, startB, stockFrame);
        double[] end = point(endWorld, endB, stockFrame);
        double dx = end[0] - start[0], dy = end[1] - start[1], dz = end[2] - start[2];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double r0 = Math.hypot(start[0], start[2]), r1 = Math.hypot(end[0], end[2]);
        double radius = Math.max(r0, r1);
        // One step per max(1, radius / 5) of transformed length: a 20 mm move at radius 50 gives 2
        // steps.
        int steps = (int) Math.max(1, Math.ceil(length / Math.max(1.0, radius / 5.0)));
        // A near-constant radius (within 5 percent) with a change in Y is treated as an arc, with
        // one step per 5 degrees of its angle around Y.
        if (radius > 1e-6 && Math.abs(r0 - r1) <= radius * 0.05 && Math.abs(end[1] - start[1]) > 1e-6) {
            double delta = Math.abs(normalize(Math.atan2(end[2], end[0]) - Math.atan2(start[2], start[0])));
            if (delta > 0.001) steps = Math.max(steps, (int) Math.max(1,
                    Math.ceil(delta / Math.toRadians(5.0))));
        }
        // One step per 5 degrees of rotation, so a 90 degree turn gives at least 18 steps.
        steps = Math.max(steps, (int) Math.max(1, Math.ceil(Math.abs(endB - startB) / 5.0)));
        double[] previous = start;
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            double[] world = {
                    startWorld[0] + (endWorld[0] - startWorld[0]) * t,
                    startWorld[1] + (endWorld[1] - startWorld[1]) * t,
                    startWorld[2] + (endWorld[2] - startWorld[2]) * t};
            double angle = ToolpathUtilities.lerpAngle(startB, endB, t);
            double[] current = point(world, angle, stockFrame);
            consumer.accept(previous, current);
            previous = current;
        }
    }

    /**
     * Wraps an angle difference into -pi..pi, so a move that crosses the pi line is measured the
     * short way.
     */
    private static double normalize(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private static double[] point(double[] world, double angle, boolean stockFrame) {
        return stockFrame ? ToolpathUtilities.transformToStock(world, angle) : world;
    }
}
