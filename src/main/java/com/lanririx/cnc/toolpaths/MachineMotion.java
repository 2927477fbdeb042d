/*
 * Describes one straight move between two validated poses, with X, Y, Z and B all interpolated
 * linearly by t, where t = 0 is the start and t = 1 is the end. stockAt maps a point into the
 * stock frame by rotating XZ by the interpolated B about Y. The radius bounds and sampleCount size
 * the sampling of the sweep. Both poses are checked for finite values when the move is built.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.ToolpathUtilities;

/** Linear machine move with simultaneous B-axis rotation. */
public final class MachineMotion {
    private final ToolPosition start;
    private final ToolPosition end;

    public MachineMotion(ToolPosition start, ToolPosition end) {
        this.start = new ToolPosition(start);
        this.end = new ToolPosition(end);
        validate(this.start);
        validate(this.end);
    }

    public double deltaB() { return end.axisRot - start.axisRot; }
    public double angleAt(double t) { return start.axisRot + deltaB() * t; }

    public ToolPosition at(double t) {
        ToolPosition p = new ToolPosition(end);
        p.x = start.x + (end.x - start.x) * t;
        p.y = start.y + (end.y - start.y) * t;
        p.z = start.z + (end.z - start.z) * t;
        p.axisRot = angleAt(t);
        return p;
    }

    public double[] stockAt(double t) {
        double[] point = new double[3];
        stockAt(t, point);
        return point;
    }

    /** Allocation-free XYZ stock-frame point. */
    public void stockAt(double t, double[] output) {
        double x = start.x + (end.x - start.x) * t;
        double z = start.z + (end.z - start.z) * t;
        double b = Math.toRadians(angleAt(t));
        // A rotation of (x, z) by B degrees about Y. Example: x = 1, z = 0 and B = 90 give (0, y,
        // 1).
        output[0] = x * Math.cos(b) - z * Math.sin(b);
        output[1] = start.y + (end.y - start.y) * t;
        output[2] = x * Math.sin(b) + z * Math.cos(b);
    }

    /** Maximum tip radius on start, end, or interior linear interpolation. */
    public double maxTipRadius() {
        // Distance from the axis along a straight XZ segment is convex and is not changed by B, so
        // its maximum lies at an endpoint.
        return Math.max(Math.hypot(start.x, start.z), Math.hypot(end.x, end.z));
    }

    /** Minimum tip radius induced by the same linear interpolation during sweep. */
    public double minTipRadius() {
        double dx = end.x - start.x;
        double dz = end.z - start.z;
        double denom = dx * dx + dz * dz;
        // t is the closest approach of the XZ segment to the axis, clamped to [0, 1]; a move with
        // no XZ change uses the start. Example: start (-2, 1) and end (2, 1) give t = 0.5 and a
        // radius of 1.
        double t = denom == 0.0 ? 0.0
            : Math.max(0.0, Math.min(1.0, -(start.x * dx + start.z * dz) / denom));
        return Math.hypot(start.x + dx * t, start.z + dz * t);
    }

    /** Samples cover both the linear travel and the worst-case arc travel. */
    public int sampleCount(double toolExtent, double maxStep) {
        double linear = ToolpathUtilities.distance(
            new double[] { start.x, start.y, start.z },
            new double[] { end.x, end.y, end.z });
        // Example: linear travel 3, max radius 10, tool extent 2 and a B change of 30 degrees give
        // an arc of about 6.28; with maxStep 1 that makes ceil(9.28) = 10 samples.
        double arc = (maxTipRadius() + toolExtent) * Math.abs(Math.toRadians(deltaB()));
        double raw = Math.max(1.0, Math.ceil((linear + arc) / maxStep));
        // maxStep is tested after the division, so a zero or negative step is still rejected here.
        if (!Double.isFinite(raw) || maxStep <= 0.0 || raw > Integer.MAX_VALUE - 1) {
            throw new IllegalArgumentException("Rotary sweep exceeds supported sampling range");
        }
        return (int) raw;
    }

    private static void validate(ToolPosition p) {
        if (!Double.isFinite(p.x) || !Double.isFinite(p.y)
            || !Double.isFinite(p.z) || !Double.isFinite(p.axisRot)) {
            throw new IllegalArgumentException("Machine pose must be finite");
        }
    }
}
