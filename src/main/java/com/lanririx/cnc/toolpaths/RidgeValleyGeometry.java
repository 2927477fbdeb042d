/*
 * Defines a small immutable vector type and turns tool-tip points and B angles into machine
 * commands. It also unwraps angles and checks for cancellation during long searches.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.SnapmakerMotionModel;

import java.util.concurrent.CancellationException;

/** Stateless geometry and machine-frame kinematics used by the ridge strategy. */
final class RidgeValleyGeometry {
    private RidgeValleyGeometry() {}

    record V(double x, double y, double z) {
        V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        V sub(V b) { return new V(x - b.x, y - b.y, z - b.z); }
        V mul(double s) { return new V(x * s, y * s, z * s); }
        double dot(V b) { return x * b.x + y * b.y + z * b.z; }
        V cross(V b) {
            return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x);
        }
        double norm() { return Math.sqrt(dot(this)); }
        V unit() { double n = norm(); return n > 1e-12 ? mul(1.0 / n) : new V(0, 0, 0); }
        V lerp(V b, double t) { return mul(1.0 - t).add(b.mul(t)); }
        double radius() { return Math.hypot(x, z); }
    }

    static V axis(double b) {
        double a = Math.toRadians(b);
        // Tool axis for B in degrees: B 0 gives (0,0,1) and B 90 gives (-1,0,0).
        return new V(-Math.sin(a), 0.0, Math.cos(a));
    }

    static ToolPosition machine(V p, double b) {
        double a = Math.toRadians(b);
        double c = Math.cos(a), s = Math.sin(a);
        ToolPosition q = new ToolPosition();
        // Rotates the point about Y by B into the machine frame before the motion model converts
        // it to a command.
        q.x = p.x * c + p.z * s;
        q.y = p.y;
        q.z = p.z * c - p.x * s;
        q.axisRot = b;
        q.isCutting = true;
        return SnapmakerMotionModel.commandPosition(q);
    }

    static double unwrap(double b, double reference) {
        // Shifts b by whole turns to lie within 180 degrees of the reference; for example, 350
        // against 0 becomes -10.
        return b + 360.0 * Math.rint((reference - b) / 360.0);
    }

    static void check() {
        // The interrupt flag is read but not cleared.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Ridge & Valley finishing cancelled");
        }
    }
}
