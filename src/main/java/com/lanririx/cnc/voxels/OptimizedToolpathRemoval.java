/*
 * Carves the tool's swept volume out of a voxel grid, one pair of consecutive tool positions at a
 * time. For each cutting segment, a RotaryToolSweep supplies the motion, sample count, bounding
 * box and radial shell. Filled voxels inside those bounds are gathered once into a candidate
 * buffer. The motion is then sampled from start to end, and each candidate is cleared as soon as
 * it falls inside the cutter at any sample. The buffer is an instance field reused by every call,
 * so one instance must not run two removals at once.
 */
package com.lanririx.cnc.voxels;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.AppLauncher;

import java.util.Arrays;
import java.util.List;

public final class OptimizedToolpathRemoval extends ToolpathRemoval {

    /**
     * Cleared at the start of every segment and grown by doubling, so its arrays keep their
     * largest capacity across segments.
     */
    private final Candidates filled = new Candidates();

    @Override
    public void applyToolpath(SparseVoxelGrid grid, List<ToolPosition> positions,
                              BitGeometry bitGeometry) {
        applyToolpath(grid, positions, bitGeometry, null);
    }

    @Override
    public void applyToolpath(SparseVoxelGrid grid, List<ToolPosition> positions,
                              BitGeometry bitGeometry, ProgressListener progressListener) {
        // A null list or a single position gives zero segments. Progress is reported once per
        // segment, with 0 percent for segments that cut nothing.
        int totalSegments = positions == null ? 0 : Math.max(0, positions.size() - 1);
        for (int i = 0; i < totalSegments; i++) {
            double emptyPercent = 0.0;
            ToolPosition a = positions.get(i);
            ToolPosition b = positions.get(i + 1);
            // Both endpoints must be cutting; a segment with either end not cutting removes
            // nothing.
            if (a.isCutting && b.isCutting) {
                emptyPercent = removeSegment(grid, a, b, bitGeometry);
            }
            if (progressListener != null) {
                progressListener.onProgress(i + 1, totalSegments, emptyPercent);
            }
        }
    }

    private double removeSegment(SparseVoxelGrid grid, ToolPosition a, ToolPosition b,
                                 BitGeometry bitGeometry) {
        double maxRadius = bitGeometry.getMaxRadiusMm();
        double fluteLength = Math.max(0.0, bitGeometry.getFluteLengthMm());
        double cuttingDepth = Math.max(0.0, bitGeometry.getCuttingDepthMm());
        // Depth along the tool axis, measured from the tip, within which voxels may be cut. It is
        // reused below as the axial cut-off in radiusSquaredForPrecomp.
        double contactReach = effectiveReach(bitGeometry, fluteLength, cuttingDepth);
        RotaryToolSweep sweep = new RotaryToolSweep(a, b, maxRadius, contactReach,
                grid.getResolutionMm());
        int steps = sweep.steps;
        double minX = sweep.minX;
        double maxX = sweep.maxX;
        double minY = sweep.minY;
        double maxY = sweep.maxY;
        double minZ = sweep.minZ;
        double maxZ = sweep.maxZ;

        double tolerance = Math.max(grid.getResolutionMm(), 1e-6);

        int ix0 = grid.clampIndexX(minX);
        int ix1 = grid.clampIndexX(maxX);
        int iy0 = grid.clampIndexY(minY);
        int iy1 = grid.clampIndexY(maxY);
        int iz0 = grid.clampIndexZ(minZ);
        int iz1 = grid.clampIndexZ(maxZ);

        // Number of voxels in the index box. The first factor is cast to long before multiplying,
        // so large boxes cannot overflow int; for example, 10×5×4 gives 200.
        long totalEligible = (long) (ix1 - ix0 + 1) * (iy1 - iy0 + 1) * (iz1 - iz0 + 1);
        long alreadyEmpty = 0;

        double innerReachSq = sweep.innerReachSq;
        double outerReachSq = sweep.outerReachSq;
        int chunkSize = grid.getChunkSize();
        filled.clear();
        // Z is the innermost loop so that a whole empty chunk's z-run can be skipped in a single
        // jump.
        for (int yi = iy0; yi <= iy1; yi++) {
            for (int xi = ix0; xi <= ix1; xi++) {
                for (int zi = iz0; zi <= iz1; zi += 1) {
                    // At a chunk corner, skip the rest of the z-run if the whole chunk is empty.
                    if ((xi % chunkSize == 0) && (yi % chunkSize == 0) && (zi % chunkSize == 0)) {
                        int chunkIx = xi / chunkSize;
                        int chunkIy = yi / chunkSize;
                        int chunkIz = zi / chunkSize;
                        ChunkState chunkState = grid.getChunkState(chunkIx, chunkIy, chunkIz);
                        if (chunkState == ChunkState.EMPTY) {
                            // The chunk check fires only when all three indices are chunk-aligned,
                            // so a box that starts mid-chunk never skips that first chunk. With
                            // chunkSize 16 and zi=32, an empty chunk sets zi to 47 (or iz1 if
                            // smaller), and the loop increment then moves on to 48.
                            int zEnd = Math.min(zi + chunkSize - 1, iz1);
                            alreadyEmpty += (zEnd - zi + 1);
                            zi = zEnd;
                            continue;
                        }
                    }

                    double[] p = grid.indexToPoint(xi, yi, zi);
                    // Squared distance from the rotary axis, using x and z only. Voxels outside
                    // the sweep's reachable shell are discarded without reading the grid, and a
                    // bound of -1 disables that side of the test.
                    double radialSq = p[0] * p[0] + p[2] * p[2];

                    if (innerReachSq > 0 && radialSq < innerReachSq) {
                        continue;
                    }
                    if (outerReachSq > 0 && radialSq > outerReachSq) {
                        continue;
                    }

                    if (!grid.getVoxel(xi, yi, zi)) {
                        alreadyEmpty++;
                        continue;
                    }
                    // The linear id is xi + nx*(yi + ny*zi). With nx=10 and ny=20, (3,4,5) maps to
                    // 1043, and the decode below recovers it: 1043%10=3, 104%20=4, 104/20=5.
                    filled.add(xi + grid.getNx() * (yi + grid.getNy() * zi),
                            p[0], p[1], p[2]);
                }
            }
        }
        int activeCount = filled.size;

        int nx = grid.getNx();
        int ny = grid.getNy();
        // Takes steps+1 samples with t running from 0 to 1 inclusive; when steps is 0 there is a
        // single sample at t=0. Sampling stops early once every candidate has been cleared.
        for (int step = 0; step <= steps; step++) {
            double t = (steps == 0) ? 0.0 : (double) step / steps;
            if (activeCount == 0) {
                break;
            }
            // stockAt writes the tip position into the sweep's shared tip array, which is
            // overwritten at every sample.
            sweep.motion.stockAt(t, sweep.tip);
            double cx = sweep.tip[0];
            double cy = sweep.tip[1];
            double cz = sweep.tip[2];
            double angleDeg = sweep.motion.angleAt(t);
            // The sine and cosine of the negated rotary angle are computed once per sample and
            // shared by both helper methods. Together they give the tool axis direction (sin, 0,
            // cos) in the x-z plane.
            double theta = -Math.toRadians(angleDeg);
            double cosT = Math.cos(theta);
            double sinT = Math.sin(theta);
            int remaining = 0;
            // In-place compaction: survivors are written back to the front of active and cleared
            // voxels are dropped, so each voxel is set to empty at most once per segment.
            for (int i = 0; i < activeCount; i++) {
                int candidateIndex = filled.active[i];
                double x = filled.x[candidateIndex];
                double y = filled.y[candidateIndex];
                double z = filled.z[candidateIndex];
                double requiredRadiusSq = radiusSquaredForPrecomp(
                        bitGeometry, x, y, z, cx, cy, cz, sinT, cosT, contactReach);
                // A negative value means the point is outside the tool's axial reach at this
                // sample, so it stays a candidate.
                if (requiredRadiusSq >= 0.0) {
                    double distanceSq = distanceSquaredToShaftPrecomp(
                            x, y, z, cx, cy, cz, sinT, cosT);
                    if (distanceSq <= requiredRadiusSq) {
                        // Decode the linear voxel id back into grid indices.
                        int id = filled.ids[candidateIndex];
                        int xi = id % nx;
                        int rem = id / nx;
                        int yi = rem % ny;
                        int zi = rem / ny;
                        grid.setVoxel(xi, yi, zi, false);
                        continue;
                    }
                }
                filled.active[remaining++] = candidateIndex;
            }
            activeCount = remaining;
        }

        // Share of box voxels that were already empty, whether skipped by chunk or read as empty.
        // For example, 50 of 200 gives 25.0, and an empty box gives 0.
        return (totalEligible > 0) ? (alreadyEmpty * 100.0 / totalEligible) : 0.0;
    }

    /**
     * Squared distance from the point to the tool axis line through the tip. Points behind the tip
     * (negative projection) return MAX_VALUE so they never match. dy is taken straight from cy
     * because the axis has no y component.
     */
    private double distanceSquaredToShaftPrecomp(double px, double py, double pz,
                                                 double cx, double cy, double cz,
                                                 double sin, double cos) {
        double relX = px - cx;
        double relY = py - cy;
        double relZ = pz - cz;

        double projection = relX * sin + relZ * cos;
        if (projection < 0) {
            return Double.MAX_VALUE;
        }

        double axisX = cx + projection * sin;
        double axisZ = cz + projection * cos;

        double dx = px - axisX;
        double dy = py - cy;
        double dz = pz - axisZ;

        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Allowed squared radius at the point's axial height, or -1 when the point is behind the tip
     * or beyond reach. A positive margin always extends the cut-off to maxDepth+margin; with
     * maxDepth 5 and margin 0.2, a projection of 5.1 is accepted and 5.3 is rejected. V-bits use
     * their profile, a ball nose below R uses the sphere formula, and everything else uses the
     * full radius.
     */
    private double radiusSquaredForPrecomp(BitGeometry bitGeometry,
                                           double px, double py, double pz,
                                           double cx, double cy, double cz,
                                           double sin, double cos, double maxDepth) {
        double relX = px - cx;
        double relY = py - cy;
        double relZ = pz - cz;
        double projection = relX * sin + relZ * cos;
        if (projection < 0.0) {
            return -1.0;
        }
        double maxRadius = bitGeometry.getMaxRadiusMm();
        double margin = Math.max(0.0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM);
        double effectiveMaxDepth = maxDepth;
        if (margin > 0.0 && projection <= maxDepth + margin) {
            effectiveMaxDepth = maxDepth + margin;
        }
        if (projection > effectiveMaxDepth) {
            return -1.0;
        }
        double radius = maxRadius;
        if (bitGeometry.getType() == BitGeometry.Type.V_BIT) {
            radius = bitGeometry.radiusAtHeight(projection);
        } else if (bitGeometry.getType() == BitGeometry.Type.BALL_NOSE
                && projection < maxRadius) {
            radius = Math.sqrt(Math.max(0.0,
                    2.0 * maxRadius * projection - projection * projection));
        }
        return radius * radius;
    }

    /**
     * The larger of the cutting depth and the tip's contact height, never negative. The contact
     * height is bodyStartHeight for a V-bit with a positive angle, R for a ball nose, and 0
     * otherwise. For example, a 6 mm ball nose with depth 2 gives 3.
     */
    private double effectiveReach(BitGeometry bitGeometry, double fluteLength,
                                  double cuttingDepth) {
        double tipContact = 0.0;
        if (bitGeometry.getType() == BitGeometry.Type.V_BIT) {
            double angle = bitGeometry.getAngleRad();
            if (angle > 0.0) {
                tipContact = bitGeometry.bodyStartHeight();
            }
        } else if (bitGeometry.getType() == BitGeometry.Type.BALL_NOSE) {
            tipContact = bitGeometry.getMaxRadiusMm();
        }
        return Math.max(0.0, Math.max(cuttingDepth, tipContact));
    }

    /**
     * Parallel arrays indexed by insertion order. The active array holds indices of candidates
     * still filled, and the caller compacts it in place.
     */
    private static final class Candidates {
        int size;
        int[] ids = new int[4096];
        int[] active = new int[4096];
        double[] x = new double[4096];
        double[] y = new double[4096];
        double[] z = new double[4096];

        void clear() {
            size = 0;
        }

        void add(int id, double px, double py, double pz) {
            if (size == ids.length) {
                // multiplyExact throws ArithmeticException instead of wrapping to a negative
                // capacity.
                int newCapacity = Math.multiplyExact(ids.length, 2);
                ids = Arrays.copyOf(ids, newCapacity);
                active = Arrays.copyOf(active, newCapacity);
                x = Arrays.copyOf(x, newCapacity);
                y = Arrays.copyOf(y, newCapacity);
                z = Arrays.copyOf(z, newCapacity);
            }
            ids[size] = id;
            // Each new candidate starts out active, pointing at its own slot.
            active[size] = size;
            x[size] = px;
            y[size] = py;
            z[size] = pz;
            size++;
        }
    }
}
