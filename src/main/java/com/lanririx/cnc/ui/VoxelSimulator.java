/*
 * Carves a voxel stock by sweeping a tool along the cutting segments of a toolpath on a
 * SwingWorker thread. simulateAsync cancels any running job, then runSimulation walks the
 * segments, calls removeMaterial for each cut and publishes progress. Progress, results and errors
 * reach the Callback on the Swing event thread through process and done. removeMaterial clears
 * every voxel ahead of the tool tip along the tilted tool axis and within the tool radius at that
 * height; squaredRadiusFor and distanceSquaredToShaft supply the two sides of that test. The stock
 * is modified in place and returned as the result.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.voxels.VBitProfile;

import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.SwingWorker;

/**
 * Simulates material removal by intersecting tool volume with stock voxels.
 */
public class VoxelSimulator {
    /**
     * Holds only the latest job; each simulateAsync cancels the previous one before replacing it.
     */
    private SwingWorker<VoxelStock, Integer> worker;

    /**
     * All three methods are invoked on the Swing event thread, and none is called after a cancel.
     */
    public interface Callback {
        void onProgress(int percent);

        void onComplete(VoxelStock result);

        void onError(Exception ex);
    }

    public static class ToolSpec {
        public enum Type {
            BALL_NOSE, FLAT_END, V_BIT
        }

        private final Type type;
        private final double maxRadius;
        private final double tipRadius;
        private final double angleRad;
        private final double fluteLength;
        private final VBitProfile profile;

        public ToolSpec(Type type, double maxRadius, double tipRadius, double angleRad, double fluteLength) {
            this.type = type;
            this.maxRadius = maxRadius;
            this.tipRadius = tipRadius;
            this.angleRad = angleRad;
            this.fluteLength = fluteLength;
            // Only V-bits get a profile, built from the angle in degrees and a tip diameter of
            // twice tipRadius. When tipRadius is zero or less, the tip diameter comes from
            // VBitProfile.initialTipDiameter of the full tool diameter instead. Other types keep
            // null, which squaredRadiusFor never dereferences for them.
            this.profile = type == Type.V_BIT
                    ? new VBitProfile(Math.toDegrees(angleRad),
                            tipRadius > 0 ? 2 * tipRadius : VBitProfile.initialTipDiameter(2 * maxRadius))
                    : null;
        }

        public Type getType() {
            return type;
        }

        public double getMaxRadius() {
            return maxRadius;
        }

        public double getTipRadius() {
            return tipRadius;
        }

        public double getAngleRad() {
            return angleRad;
        }

        public double getFluteLength() {
            return fluteLength;
        }
    }

    public void cancel() {
        if (worker != null) {
            // Passing true interrupts the background thread, which runSimulation checks before
            // every segment.
            worker.cancel(true);
        }
    }

    public void simulateAsync(VoxelStock stock, ToolpathData toolpath, ToolSpec toolSpec, Callback callback) {
        simulateAsync(stock, toolpath, toolSpec, 0.0, callback);
    }

    public void simulateAsync(VoxelStock stock, ToolpathData toolpath, ToolSpec toolSpec,
            double approachAllowance, Callback callback) {
        cancel();
        worker = new SwingWorker<>() {
            @Override
            protected VoxelStock doInBackground() {
                // publish may batch several values before process runs on the event thread.
                runSimulation(stock, toolpath, toolSpec, approachAllowance, progress -> publish(progress));
                return stock;
            }

            @Override
            protected void process(List<Integer> chunks) {
                if (callback != null && !chunks.isEmpty()) {
                    // Only the newest value of a batch is forwarded, since the earlier ones are
                    // already stale.
                    callback.onProgress(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                // A cancelled job ends silently, so a replaced run never reports over its
                // successor.
                if (isCancelled()) {
                    return;
                }
                try {
                    if (callback != null) {
                        // get rethrows a failure from doInBackground in wrapped form. An exception
                        // thrown by onComplete is caught here too, so both reach onError.
                        callback.onComplete(get());
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        };
        worker.execute();
    }

    private void runSimulation(VoxelStock stock, ToolpathData toolpath, ToolSpec toolSpec,
            double approachAllowance, java.util.function.IntConsumer progressPublisher) {
        // Segment i runs from position i to position i + 1, so positions must hold at least
        // getSegmentCount() + 1 entries.
        int total = toolpath.getSegmentCount();
        List<ToolPosition> positions = toolpath.getPositions();
        for (int i = 0; i < total; i++) {
            // On interrupt the method returns at once, without publishing 100.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (toolpath.getSegmentKind(i) != ToolpathData.SegmentKind.CUT) {
                continue;
            }
            ToolPosition start = positions.get(i);
            ToolPosition end = positions.get(i + 1);
            removeMaterial(stock, start, end, toolSpec, approachAllowance);

            // Progress is reported only on cut segments whose index is a multiple of 100. For
            // example, with 1000 segments, i = 200 gives round(201 / 1000 * 100) = 20.
            if (progressPublisher != null && i % 100 == 0) {
                int percent = (int) Math.round((double) (i + 1) / total * 100.0);
                progressPublisher.accept(percent);
            }
        }
        if (progressPublisher != null) {
            progressPublisher.accept(100);
        }
    }

    private void removeMaterial(VoxelStock stock, ToolPosition startPos, ToolPosition endPos, ToolSpec toolSpec,
            double approachAllowance) {
        double[] start = new double[] { startPos.x, startPos.y, startPos.z };
        double[] end = new double[] { endPos.x, endPos.y, endPos.z };
        // The allowance shrinks the radius, floored at 0, and this reduced value sets only the Y
        // extent of the search box. For example, radius 3 with allowance 0.5 gives 2.5, and a
        // segment from Y 10 to 20 scans Y 7.5 to 22.5. The per-voxel test uses the unreduced
        // maximum radius.
        double maxRadius = Math.max(0.0, toolSpec.getMaxRadius() - Math.max(0.0, approachAllowance));

        // The search box spans the whole stock in X and Z and the segment's Y range widened by the tool radius.
        double minX = -stock.getRadius();
        double maxX = stock.getRadius();
        double minY = Math.min(start[1], end[1]) - maxRadius;
        double maxY = Math.max(start[1], end[1]) + maxRadius;
        double minZ = -stock.getRadius();
        double maxZ = stock.getRadius();

        int ix0 = stock.clampX(minX);
        int ix1 = stock.clampX(maxX);
        // Negative Y is raised to 0 before clampY turns it into an index.
        int iy0 = stock.clampY(Math.max(0.0, minY));
        int iy1 = stock.clampY(maxY);
        int iz0 = stock.clampZ(minZ);
        int iz1 = stock.clampZ(maxZ);

        for (int i = ix0; i <= ix1; i++) {
            for (int j = iy0; j <= iy1; j++) {
                for (int k = iz0; k <= iz1; k++) {
                    double[] p = stock.indexToPoint(i, j, k);
                    // Tip and tilt come from the start position only; the end position affects
                    // nothing but the Y range.
                    double bDeg = startPos.axisRot;
                    double radiusSq = squaredRadiusFor(toolSpec, p, start, bDeg);
                    // A negative value means the voxel lies behind the tip along the tool axis, so
                    // it is never cleared.
                    if (radiusSq < 0) {
                        continue;
                    }

                    // Angled tools cannot be represented by a simple lateral distance to the vertical
                    // start-end axis. Test the exact distance to the rotated shaft at the segment start.
                    double dist = distanceSquaredToShaft(p, start, bDeg);

                    // Both sides are squared, so no square root is taken per voxel.
                    if (dist <= radiusSq) {
                        stock.clear(i, j, k);
                    }
                }
            }
        }
    }

    private double distancePointToSegment(double[] p, double[] a, double[] b) {
        // Vector AB
        double[] ab = new double[] { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
        // Vector AP
        double[] ap = new double[] { p[0] - a[0], p[1] - a[1], p[2] - a[2] };

        double abLenSq = ab[0] * ab[0] + ab[1] * ab[1] + ab[2] * ab[2];
        if (abLenSq == 0)
            return Math.sqrt(ap[0] * ap[0] + ap[1] * ap[1] + ap[2] * ap[2]);

        double t = (ap[0] * ab[0] + ap[1] * ab[1] + ap[2] * ab[2]) / abLenSq;
        t = Math.max(0, Math.min(1, t));

        double projX = a[0] + t * ab[0];
        double projY = a[1] + t * ab[1];
        double projZ = a[2] + t * ab[2];

        double dx = p[0] - projX;
        double dy = p[1] - projY;
        double dz = p[2] - projZ;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private double distancePointToShaft(double[] p, double[] tip, double bDegrees) {
        double rad = -Math.toRadians(bDegrees);
        double c = Math.cos(rad);
        double s = Math.sin(rad);

        // Tool direction is rotated around Y
        double ax = s, ay = 0, az = c;

        // AP vector
        double[] ap = new double[] { p[0] - tip[0], p[1] - tip[1], p[2] - tip[2] };

        // Project AP onto axis
        double t = ap[0] * ax + ap[1] * ay + ap[2] * az;

        // Points behind the tip are never inside the shaft.
        if (t < 0)
            return Double.MAX_VALUE;

        // Closest point on shaft
        double projX = tip[0] + t * ax;
        double projY = tip[1] + t * ay;
        double projZ = tip[2] + t * az;

        double dx = p[0] - projX;
        double dy = p[1] - projY;
        double dz = p[2] - projZ;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // Returns squared distance to avoid sqrt
    private double distanceSquaredToShaft(double[] p, double[] tip, double bDegrees) {
        // The tool axis is (sin(-b), 0, cos(-b)): b = 0 points along +Z and b = 90 along -X. t is
        // the voxel's distance from the tip measured along that axis.
        double rad = -Math.toRadians(bDegrees);
        double c = Math.cos(rad);
        double s = Math.sin(rad);

        double ax = s, ay = 0, az = c;
        double[] ap = new double[] { p[0] - tip[0], p[1] - tip[1], p[2] - tip[2] };
        double t = ap[0] * ax + ap[1] * ay + ap[2] * az;

        // MAX_VALUE exceeds any squared radius, so points behind the tip never pass the test in
        // removeMaterial.
        if (t < 0)
            return Double.MAX_VALUE;

        // t has no upper limit, so the shaft reaches indefinitely up the axis from the tip.
        double projX = tip[0] + t * ax;
        double projY = tip[1] + t * ay;
        double projZ = tip[2] + t * az;

        double dx = p[0] - projX;
        double dy = p[1] - projY;
        double dz = p[2] - projZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Gives the tool's squared radius at the voxel's height above the tip along the tilted axis,
     * or -1 when that height is negative.
     */
    private double squaredRadiusFor(ToolSpec spec, double[] p, double[] tip, double bDegrees) {
        double rad = -Math.toRadians(bDegrees);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double ax = s, az = c;
        double px = p[0] - tip[0];
        double py = p[1] - tip[1];
        double pz = p[2] - tip[2];
        double distance = px * ax + pz * az; // Y is orthogonal to the tilted axis.
        if (distance < 0)
            return -1;
        double radius = spec.getMaxRadius();
        // A V-bit widens with height according to its profile but never past the maximum radius.
        // The other types use the maximum radius at every height, so their cut volume here is a
        // half-infinite cylinder starting at the tip plane.
        if (spec.getType() == ToolSpec.Type.V_BIT)
            radius = Math.min(spec.profile.radiusAtHeight(distance), spec.getMaxRadius());
        return radius * radius;
    }
}
