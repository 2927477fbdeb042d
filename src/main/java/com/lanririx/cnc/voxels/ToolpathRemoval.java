/*
 * Carves a sparse voxel stock with a toolpath and answers contact queries against it.
 * applyToolpath walks consecutive position pairs and hands each cutting pair to removeSegment.
 * removeSegment first gathers the filled voxels in the sweep's bounding box, then clears those
 * that fall inside the bit at sampled times along the motion. trimSegment and intersectsSegment
 * share contactRange, which samples the same motion and reports where the bit touches filled stock
 * without changing the grid. Every test uses the same pair of helpers: a voxel's depth along the
 * tilted shaft gives the bit radius there, and its perpendicular distance to the shaft is compared
 * against that radius.
 */
package com.lanririx.cnc.voxels;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.AppLauncher;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Applies a toolpath to a SparseVoxelGrid by removing (setting to empty)
 * all voxels that the bit sweeps through on each cutting segment.
 *
 * Algorithm:
 *   For each consecutive pair of toolpath points where isCutting = true:
 *     1. Build the rotary sweep of the bit between the two positions and
 *        collect the filled voxels inside its bounding box.
 *     2. Sample the motion at each step and test whether a voxel centre
 *        lies within the bit profile radius of the shaft axis.
 *     3. If yes, set the voxel to false (empty).
 */
public class ToolpathRemoval {

    /**
     * Convenience overload that reports no progress.
     */
    public void applyToolpath(SparseVoxelGrid grid, List<ToolPosition> toolpath,
                              BitGeometry bitGeometry) {
        applyToolpath(grid, toolpath, bitGeometry, null);
    }

    public void applyToolpath(SparseVoxelGrid grid, List<ToolPosition> toolpath,
                              BitGeometry bitGeometry, ProgressListener listener) {
        // A path of n points has n - 1 segments, so 5 points give 4; a null or empty list gives
        // zero and the loop does nothing.
        int totalSegments = toolpath == null ? 0 : Math.max(0, toolpath.size() - 1);
        for (int i = 0; i < totalSegments; i++) {
            double emptyPercent = 0.0;
            ToolPosition a = toolpath.get(i);
            ToolPosition b = toolpath.get(i + 1);
            // Only segments whose two ends both cut remove material; any other segment still
            // reports progress, with 0 percent.
            if (a.isCutting && b.isCutting) {
                emptyPercent = removeSegment(grid, a, b, bitGeometry);
            }
            if (listener != null) {
                // Progress is reported once per segment, counting from 1, so the last call has
                // segmentsDone equal to totalSegments.
                listener.onProgress(i + 1, totalSegments, emptyPercent);
            }
        }
    }

    /**
     * Clears every filled voxel the bit passes through between two positions and returns, in
     * percent, the share of the sweep's bounding-box voxels found already empty during the scan.
     * It works in two passes: a scan that builds a list of filled candidates, then a time-stepped
     * test that removes each candidate once the bit reaches it.
     */
    private double removeSegment(SparseVoxelGrid grid,
                               ToolPosition startPos,
                               ToolPosition endPos,
                               BitGeometry bitGeometry) {
        double maxRadius      = bitGeometry.getMaxRadiusMm();
        double flute          = Math.max(0.0, bitGeometry.getFluteLengthMm());
        double cutDepth       = Math.max(0.0, bitGeometry.getCuttingDepthMm());
        // Reach along the shaft that counts as cutting; see effectiveReach.
        double effectiveReach = effectiveReach(bitGeometry, flute, cutDepth);
        RotaryToolSweep sweep = new RotaryToolSweep(startPos, endPos, maxRadius, effectiveReach, grid.getResolutionMm());
        int steps = sweep.steps; double minX = sweep.minX, maxX = sweep.maxX;
        double minY = sweep.minY, maxY = sweep.maxY, minZ = sweep.minZ, maxZ = sweep.maxZ;
        double eps = Math.max(grid.getResolutionMm(), 1.0e-6);

        // The world-space bounding box becomes clamped index ranges, so a sweep partly outside the
        // grid only visits voxels inside it.
        int ix0 = grid.clampIndexX(minX), ix1 = grid.clampIndexX(maxX);
        int iy0 = grid.clampIndexY(minY), iy1 = grid.clampIndexY(maxY);
        int iz0 = grid.clampIndexZ(minZ), iz1 = grid.clampIndexZ(maxZ);
        // Inclusive box volume in voxels, used as the denominator of the returned percentage; e.g.
        // index ranges 0..9 on every axis give 1000.
        long swept = (long)(ix1-ix0+1) * (iy1-iy0+1) * (iz1-iz0+1);
        long alreadyEmpty = 0;

        double innerReachSq = sweep.innerReachSq;
        double outerReachSq = sweep.outerReachSq;
        int chunkSize = grid.getChunkSize();
        // A linked list lets the second pass drop voxels through its iterator in constant time.
        LinkedList<int[]> candidateVoxels = new LinkedList<>();

        for (int iy = iy0; iy <= iy1; iy++) {
            for (int ix = ix0; ix <= ix1; ix++) {
                for (int iz = iz0; iz <= iz1; iz++) {
                    // The empty-chunk shortcut applies only when all three indices sit on a chunk
                    // corner, so just the corner column of an empty chunk is skipped in bulk;
                    // other columns inside it go through the per-voxel tests below.
                    if (ix % chunkSize == 0 && iy % chunkSize == 0 && iz % chunkSize == 0) {
                        int cx = ix / chunkSize;
                        int cy = iy / chunkSize;
                        int cz = iz / chunkSize;
                        ChunkState cs = grid.getChunkState(cx, cy, cz);
                        if (cs == ChunkState.EMPTY) {
                            // Skip the rest of an empty chunk along Z
                            int skip = Math.min(iz + chunkSize - 1, iz1);
                            // The skipped run counts toward the empty share; e.g. chunk size 8, iz
                            // = 16 and iz1 = 20 give skip = 20, add five voxels, and set iz to 20
                            // so the loop resumes at 21.
                            alreadyEmpty += skip - iz + 1;
                            iz = skip;
                            continue;
                        }
                    }
                    double[] c = grid.indexToPoint(ix, iy, iz);
                    // Squared distance of the voxel centre from the Y axis, compared with the
                    // sweep's inner and outer reach; a bound of 0 or less turns that filter off.
                    double rSq = c[0]*c[0] + c[2]*c[2];
                    if (innerReachSq > 0.0 && rSq < innerReachSq) {
                        continue;
                    }
                    if (outerReachSq > 0.0 && rSq > outerReachSq) {
                        continue;
                    }
                    // Voxels already empty inside the reach shell count toward the percentage and
                    // need no further test.
                    if (!grid.getVoxel(ix, iy, iz)) { alreadyEmpty++; continue; }
                    candidateVoxels.add(new int[]{ix, iy, iz});
                }
            }
        }

        // Samples the motion at steps + 1 evenly spaced parameters from 0 to 1, or once at 0 when
        // steps is 0, and stops early once every candidate has been cleared.
        for (int i = 0; i <= steps && !candidateVoxels.isEmpty(); i++) {
            double t = steps == 0 ? 0.0 : (double) i / (double) steps;
            sweep.motion.stockAt(t, sweep.tip);
            double tipX = sweep.tip[0], tipY = sweep.tip[1], tipZ = sweep.tip[2];
            // The B angle is negated before use, so the shaft direction is (sin, 0, cos) of minus
            // B; at B = 0 it points along +Z from the tip.
            double bDeg = sweep.motion.angleAt(t);
            double bRad = -Math.toRadians(bDeg);
            double cosBRad = Math.cos(bRad), sinBRad = Math.sin(bRad);

            Iterator<int[]> it = candidateVoxels.iterator();
            while (it.hasNext()) {
                int[] idxCoord = it.next();
                int ix = idxCoord[0], iy = idxCoord[1], iz = idxCoord[2];
                // Drops candidates the grid already reports empty, so each voxel is cleared at
                // most once.
                if (!grid.getVoxel(ix, iy, iz)) {
                    it.remove();
                    continue;
                }
                double[] c = grid.indexToPoint(ix, iy, iz);
                double rAtZ = radiusSquaredForPrecomp(bitGeometry, c, tipX, tipY, tipZ, sinBRad, cosBRad, effectiveReach);
                // A negative value means the voxel lies below the tip or beyond the reach along
                // the shaft at this sample; it stays a candidate for later samples.
                if (rAtZ < 0) continue;
                double distSq = distanceSquaredToShaftPrecomp(c, tipX, tipY, tipZ, sinBRad, cosBRad);
                // Inside the bit radius at its depth: clear the voxel and stop testing it.
                if (distSq <= rAtZ) {
                    grid.setVoxel(ix, iy, iz, false);
                    it.remove();
                }
            }
        }

        // e.g. 250 already-empty voxels in a 1000-voxel box give 25.0; a box of zero volume gives
        // 0.
        return (swept > 0) ? (alreadyEmpty * 100.0 / swept) : 0.0;
    }

    /**
     * Returns the parameter range from the first to the last sampled time at which the bit touches
     * filled stock, or an empty result when it never does; the grid is not changed.
     */
    public TrimResult trimSegment(SparseVoxelGrid grid,
                                  ToolPosition startPos,
                                  ToolPosition endPos,
                                  BitGeometry geometry) {
        return contactRange(grid, startPos, endPos, geometry, false);
    }

    /**
     * True as soon as any sample touches filled stock; the query stops at the first hit.
     */
    public boolean intersectsSegment(SparseVoxelGrid grid,
                                     ToolPosition startPos,
                                     ToolPosition endPos,
                                     BitGeometry geometry) {
        return contactRange(grid, startPos, endPos, geometry, true).intersects();
    }

    /**
     * Shared sampler for the trim and intersection queries, returning an empty result when any
     * argument is null. It only reads the grid, and its search box extends along the shaft by the
     * rest-machining safety margin.
     */
    private TrimResult contactRange(SparseVoxelGrid grid,
                                    ToolPosition startPos,
                                    ToolPosition endPos,
                                    BitGeometry geometry,
                                    boolean firstOnly) {
        if (grid == null || startPos == null || endPos == null || geometry == null) {
            return TrimResult.empty();
        }

        double maxRadius = geometry.getMaxRadiusMm();
        double flute = Math.max(0.0, geometry.getFluteLengthMm());
        double cutDepth = Math.max(0.0, geometry.getCuttingDepthMm());
        double effectiveReach = effectiveReach(geometry, flute, cutDepth);
        double coveredReach = effectiveReach + Math.max(0.0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM);
        RotaryToolSweep sweep = new RotaryToolSweep(startPos, endPos, maxRadius, effectiveReach, grid.getResolutionMm());

        double firstT = Double.POSITIVE_INFINITY;
        double lastT = Double.NEGATIVE_INFINITY;

        for (int i = 0; i <= sweep.steps; i++) {
            // Checked once per sample, so a long query can be cancelled by interrupting the
            // calling thread.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException("Rotary contact query cancelled");
            double t = (double) i / (double) sweep.steps;
            sweep.motion.stockAt(t, sweep.tip);
            double bRad = -Math.toRadians(sweep.motion.angleAt(t));
            double sinB = Math.sin(bRad), cosB = Math.cos(bRad);
            double tx = sweep.tip[0], ty = sweep.tip[1], tz = sweep.tip[2];
            // A tiny pad scaled by the coordinate sizes keeps voxels lying exactly on a box edge
            // from being lost to rounding.
            double pad = 1.0e-9 * Math.max(1.0, Math.abs(tx) + Math.abs(ty) + Math.abs(tz) + coveredReach + maxRadius);
            // Per-sample box: the shaft runs from the tip along (sinB, 0, cosB) for coveredReach,
            // widened across by maxRadius; e.g. at B = 0, x spans tx ± maxRadius and z spans tz to
            // tz + coveredReach.
            int minX = grid.clampIndexX(tx + Math.min(0.0, coveredReach * sinB) - maxRadius * Math.abs(cosB) - pad);
            int maxX = grid.clampIndexX(tx + Math.max(0.0, coveredReach * sinB) + maxRadius * Math.abs(cosB) + pad);
            int minY = grid.clampIndexY(ty - maxRadius - pad);
            int maxY = grid.clampIndexY(ty + maxRadius + pad);
            int minZ = grid.clampIndexZ(tz + Math.min(0.0, coveredReach * cosB) - maxRadius * Math.abs(sinB) - pad);
            int maxZ = grid.clampIndexZ(tz + Math.max(0.0, coveredReach * cosB) + maxRadius * Math.abs(sinB) + pad);
            boolean contact = false;
            // The contact flag ends the y and x loops early once a touching voxel is found; the
            // inner break ends the z loop.
            for (int iy = minY; iy <= maxY && !contact; iy++) {
                for (int ix = minX; ix <= maxX && !contact; ix++) {
                    for (int iz = minZ; iz <= maxZ; iz++) {
                        if (!grid.getVoxel(ix, iy, iz)) continue;
                        double[] c = grid.indexToPoint(ix, iy, iz);
                        double r = radiusSquaredForPrecomp(geometry, c, tx, ty, tz, sinB, cosB, effectiveReach);
                        if (r >= 0.0 && distanceSquaredToShaftPrecomp(c, tx, ty, tz, sinB, cosB) <= r) {
                            contact = true;
                            break;
                        }
                    }
                }
            }
            if (contact) {
                // For an intersection query the first touching sample is enough.
                if (firstOnly) return new TrimResult(t, t);
                firstT = Math.min(firstT, t);
                // Samples run in increasing t, so the last hit seen is the latest one.
                lastT = t;
            }
        }

        return firstT == Double.POSITIVE_INFINITY ? TrimResult.empty() : new TrimResult(firstT, lastT);
    }
    /**
     * Squared perpendicular distance from p to the ray that starts at apex and runs along the
     * shaft for angle bAngleDeg; points behind the apex give Double.MAX_VALUE, so they never pass
     * a radius test.
     */
    private double distanceSquaredToShaft(double[] p, double[] apex, double bAngleDeg) {
        // Shaft direction rotates about Y
        double bRad = -Math.toRadians(bAngleDeg);
        double cosB = Math.cos(bRad);
        double sinB = Math.sin(bRad);
        double ux = sinB, uy = 0, uz = cosB;

        double vx = p[0] - apex[0];
        double vy = p[1] - apex[1];
        double vz = p[2] - apex[2];

        // Projection of p onto the unit axis, which has no Y part.
        double t = vx * ux + vy * uy + vz * uz;
        if (t < 0) {
            // Point is 'behind' the apex
            return Double.MAX_VALUE;
        }

        double cx = apex[0] + t * ux;
        double cy = apex[1] + t * uy;
        double cz = apex[2] + t * uz;

        double dx = p[0] - cx;
        double dy = p[1] - cy;
        double dz = p[2] - cz;

        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * For a voxel at world point p, return the radius² of the bit cross-section
     * at that voxel's depth along the shaft axis, if the depth lies within
     * [0, maxDepth] (extended by the rest-machining safety margin).
     * Returns -1 if the voxel is outside the shaft depth range.
     *
     * For V-bit: radius from the V-bit profile at that depth.
     * For ball nose: spherical radius below the ball centre, else the max radius.
     * Otherwise: always the max radius.
     */
    private double radiusSquaredFor(BitGeometry bitGeometry, double[] p, double[] apex, double bAngleDeg, double maxDepth) {
        double bRad = -Math.toRadians(bAngleDeg);
        double cosB = Math.cos(bRad);
        double sinB = Math.sin(bRad);
        double ux = sinB, uz = cosB;

        double vx = p[0] - apex[0];
        double vy = p[1] - apex[1];
        double vz = p[2] - apex[2];

        // depth along shaft axis (positive = above tip)
        double depth = vx * ux + vz * uz;
        if (depth < 0) return -1;
        double maxRadius = bitGeometry.getMaxRadiusMm();
        double safetyMargin = Math.max(0.0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM);
        double mutableMaxDepth = maxDepth;
        // The margin raises the depth limit only for depths inside it, so a depth up to maxDepth
        // plus the margin is accepted.
        if (safetyMargin > 0 && depth <= maxDepth + safetyMargin) {
            mutableMaxDepth = maxDepth + safetyMargin;
        }
        if (depth > mutableMaxDepth) return -1;

        double r;
        if (bitGeometry.getType() == BitGeometry.Type.V_BIT) {
            r = bitGeometry.radiusAtHeight(depth);
        } else if (bitGeometry.getType() == BitGeometry.Type.BALL_NOSE && depth < maxRadius) {
            r = Math.sqrt(Math.max(0, 2.0 * maxRadius * depth - depth * depth));
        } else {
            r = maxRadius;
        }
        return r * r;
    }

    /**
     * Same distance as distanceSquaredToShaft, but with the tip and the sine and cosine passed in;
     * since the axis has no Y part, the closest axis point keeps y = ty.
     */
    private double distanceSquaredToShaftPrecomp(double[] p, double tx, double ty, double tz, double sinB, double cosB) {
        double vx = p[0] - tx;
        double vy = p[1] - ty;
        double vz = p[2] - tz;
        double t = vx * sinB + vz * cosB;
        if (t < 0) return Double.MAX_VALUE;
        double cx = tx + t * sinB;
        double cz = tz + t * cosB;
        double dx = p[0] - cx;
        double dy = p[1] - ty;
        double dz = p[2] - cz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Same rule as radiusSquaredFor, but the tip and the sine and cosine of the negated B angle
     * are passed in, so each sample computes them once for all voxels.
     */
    private double radiusSquaredForPrecomp(BitGeometry bitGeometry, double[] p, double tx, double ty, double tz, double sinB, double cosB, double maxDepth) {
        double vx = p[0] - tx;
        double vy = p[1] - ty;
        double vz = p[2] - tz;
        double depth = vx * sinB + vz * cosB;
        if (depth < 0) return -1;
        double maxRadius = bitGeometry.getMaxRadiusMm();
        double safetyMargin = Math.max(0.0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM);
        double mutableMaxDepth = maxDepth;
        if (safetyMargin > 0 && depth <= maxDepth + safetyMargin) {
            mutableMaxDepth = maxDepth + safetyMargin;
        }
        if (depth > mutableMaxDepth) return -1;
        double r;
        if (bitGeometry.getType() == BitGeometry.Type.V_BIT) {
            r = bitGeometry.radiusAtHeight(depth);
        } else if (bitGeometry.getType() == BitGeometry.Type.BALL_NOSE && depth < maxRadius) {
            // Inside the ball, the cross-section is a circle of the sphere centred maxRadius above
            // the tip; e.g. maxRadius 3 and depth 1 give r squared = 6 - 1 = 5.
            r = Math.sqrt(Math.max(0, 2.0 * maxRadius * depth - depth * depth));
        } else {
            r = maxRadius;
        }
        return r * r;
    }

    /**
     * Cutting depth along the shaft is the larger of the cutting depth and the depth the tip shape
     * itself needs: the body start height for a V-bit with a positive angle, or the ball radius
     * for a ball nose. E.g. a ball nose of radius 3 with cutting depth 2 gives 3. The flute
     * argument does not enter the result.
     */
    private double effectiveReach(BitGeometry bitGeometry, double flute, double cutDepth) {
        double workingTipDepth = 0.0;
        if (bitGeometry.getType() == BitGeometry.Type.V_BIT) {
            double ang = bitGeometry.getAngleRad();
            if (ang > 0) {
                workingTipDepth = bitGeometry.bodyStartHeight();
            }
        } else if (bitGeometry.getType() == BitGeometry.Type.BALL_NOSE) {
            workingTipDepth = bitGeometry.getMaxRadiusMm();
        }
        return Math.max(0.0, Math.max(cutDepth, workingTipDepth));
    }

    /**
     * Parameter in [0, 1] of the point on segment ab closest to p; a zero-length segment gives 0.
     */
    private double closestParamOnSegment(double[] a, double[] b, double[] p) {
        double abx = b[0]-a[0], aby = b[1]-a[1], abz = b[2]-a[2];
        double lenSq = abx*abx + aby*aby + abz*abz;
        if (lenSq == 0) return 0;
        double t = ((p[0]-a[0])*abx + (p[1]-a[1])*aby + (p[2]-a[2])*abz) / lenSq;
        return Math.max(0.0, Math.min(1.0, t));
    }

    /**
     * Point a fraction t of the way from a to b, component by component.
     */
    private double[] lerp(double[] a, double[] b, double t) {
        return new double[]{
            a[0] + (b[0]-a[0])*t,
            a[1] + (b[1]-a[1])*t,
            a[2] + (b[2]-a[2])*t
        };
    }

    /**
     * Called once per segment by applyToolpath with a 1-based count and the empty percentage from
     * removeSegment.
     */
    public interface ProgressListener {
        void onProgress(int segmentsDone, int totalSegments, double emptyPercent);
    }

    /**
     * Outcome of a contact query: whether the bit touched stock, plus the first and last touching
     * sample parameters, each in [0, 1] along the segment; the empty result sets both to 0.
     */
    public static final class TrimResult {
        private final boolean intersects;
        private final double startT;
        private final double endT;

        private TrimResult(boolean intersects, double startT, double endT) {
            this.intersects = intersects;
            this.startT = startT;
            this.endT = endT;
        }

        private TrimResult(double startT, double endT) {
            this(true, startT, endT);
        }

        public static TrimResult empty() {
            return new TrimResult(false, 0.0, 0.0);
        }

        public boolean intersects() {
            return intersects;
        }

        public double getStartT() {
            return startT;
        }

        public double getEndT() {
            return endT;
        }
    }
}
