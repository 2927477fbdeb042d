/*
 * Clears the voxels that a cutting tool sweeps through between consecutive toolpath positions, in
 * two timed phases per segment. Preparation scans the clamped index box of a RotaryToolSweep,
 * drops voxels outside its radial band around the Y axis, and stores each filled voxel as a
 * candidate linked into a per-chunk Block. Removal steps through the sweep's poses, builds two
 * axis-aligned boxes around the shaft, rejects whole blocks and single points outside both, and
 * tests the rest against the tool profile before unlinking hits and clearing them in the grid.
 * Counters and scratch arrays live on the instance and persist between calls.
 */
package com.lanririx.cnc.voxels;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.AppLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Removes swept tool volume through a sparse candidate index.
 *
 * <p>Candidates are grouped per chunk and rejected per pose with shaft
 * envelopes; poses without a usable envelope test every remaining
 * candidate exactly.</p>
 */
public final class SpatialToolpathRemoval extends ToolpathRemoval {
    /**
     * Candidate store reused by every segment; it is cleared at the start of each preparation
     * phase, but its arrays keep their grown capacity.
     */
    private final Candidates filled = new Candidates();
    /**
     * Optional external cancel flag; with null, only thread interruption cancels.
     */
    private final BooleanSupplier cancelled;
    /**
     * Counters and timings accumulate over every segment for the life of the instance and are
     * never reset.
     */
    private long rejectedBlocks;
    private long preciseTests;
    private long fallbackPoses;
    private long preparationNanos;
    private long removalNanos;
    /**
     * Scratch boxes laid out as {minX, maxX, minY, maxY, minZ, maxZ} and rewritten for every pose:
     * low covers the shaft from the tip to exactNearTip, high covers it from there to the full
     * reach. Because they are instance state, calls on one instance must not overlap.
     */
    private final double[] low = new double[6];
    private final double[] high = new double[6];

    public SpatialToolpathRemoval() {
        this(null);
    }

    public SpatialToolpathRemoval(BooleanSupplier cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * workingBytes is the candidate arrays' capacity plus a fixed 192 bytes per block at the peak
     * block count, not a measured heap size.
     */
    public record Statistics(
            long rejectedBlocks,
            long preciseTests,
            long fallbackPoses,
            long workingBytes,
            long preparationNanos,
            long removalNanos
    ) { }

    /** @return cumulative work counters, working memory and phase timing */
    public Statistics statistics() {
        return new Statistics(rejectedBlocks, preciseTests, fallbackPoses,
                filled.capacityBytes(), preparationNanos, removalNanos);
    }

    /**
     * Polls both the thread's interrupt flag and the optional supplier. The exception aborts
     * mid-segment, so voxels already cleared stay cleared.
     */
    private void checkCancelled() {
        if (Thread.currentThread().isInterrupted()
                || cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException("Simulation cancelled");
        }
    }

    @Override
    public void applyToolpath(SparseVoxelGrid grid, List<ToolPosition> positions, BitGeometry bitGeometry) {
        applyToolpath(grid, positions, bitGeometry, null);
    }

    @Override
    public void applyToolpath(SparseVoxelGrid grid, List<ToolPosition> positions,
                              BitGeometry bitGeometry, ToolpathRemoval.ProgressListener listener) {
        // N positions give N-1 segments, and null or a single position gives none. A segment cuts
        // only when both of its ends are cutting; otherwise the listener still gets a call with 0
        // percent.
        int total = positions == null ? 0 : Math.max(0, positions.size() - 1);
        for (int i = 0; i < total; i++) {
            checkCancelled();
            double emptyPercent = 0.0;
            ToolPosition previous = positions.get(i);
            ToolPosition current = positions.get(i + 1);
            if (previous.isCutting && current.isCutting) {
                emptyPercent = removeSegment(grid, previous, current, bitGeometry);
            }
            if (listener != null) {
                listener.onProgress(i + 1, total, emptyPercent);
            }
        }
    }

    /**
     * Returns a percentage: empty voxels found during preparation (in-band empty voxels plus
     * skipped empty-chunk runs) over all voxels of the clamped index box. Out-of-band voxels count
     * only in the denominator, so a 10x10x10 box with 250 such voxels gives 25.0.
     */
    private double removeSegment(SparseVoxelGrid grid, ToolPosition start, ToolPosition end, BitGeometry tool) {
        long preparationStart = System.nanoTime();
        checkCancelled();
        double toolRadius = tool.getMaxRadiusMm();
        double fluteLength = Math.max(0.0, tool.getFluteLengthMm());
        double commandedReach = Math.max(0.0, tool.getCuttingDepthMm());
        double reach = effectiveReach(tool, fluteLength, commandedReach);
        RotaryToolSweep sweep = new RotaryToolSweep(
                start, end, toolRadius, reach, grid.getResolutionMm());
        int samples = sweep.steps;
        double minX = sweep.minX;
        double maxX = sweep.maxX;
        double minY = sweep.minY;
        double maxY = sweep.maxY;
        double minZ = sweep.minZ;
        double maxZ = sweep.maxZ;

        double resolution = grid.getResolutionMm();
        // Lower bound for the near-tip box length below, so a zero resolution still yields a
        // positive guard.
        double guard = Math.max(resolution, 0.000001);

        int minIX = grid.clampIndexX(minX);
        int maxIX = grid.clampIndexX(maxX);
        int minIY = grid.clampIndexY(minY);
        int maxIY = grid.clampIndexY(maxY);
        int minIZ = grid.clampIndexZ(minZ);
        int maxIZ = grid.clampIndexZ(maxZ);
        // Index ranges are inclusive, and the long cast before multiplying keeps large boxes from
        // overflowing int.
        long boundedVoxels = (long) (maxIX - minIX + 1) * (maxIY - minIY + 1) * (maxIZ - minIZ + 1);
        long emptyVoxels = 0;
        double innerSq = sweep.innerReachSq;
        double outerSq = sweep.outerReachSq;
        int chunkSize = grid.getChunkSize();
        filled.clear();

        // The scan runs y, then x, then z, which fixes the order in which candidates and their
        // slot indices are appended.
        for (int iy = minIY; iy <= maxIY; iy++) {
            for (int ix = minIX; ix <= maxIX; ix++) {
                checkCancelled();
                for (int iz = minIZ; iz <= maxIZ; iz++) {
                    if ((iz & 1023) == 0) {
                        checkCancelled();
                    }
                    // The chunk state is looked up only at a voxel whose three indices are all
                    // chunk-aligned. An EMPTY chunk then skips only the rest of that column's z
                    // run inside the chunk, up to maxIZ, and counts those voxels as empty;
                    // other columns of the same chunk are still scanned voxel by voxel.
                    if (ix % chunkSize == 0 && iy % chunkSize == 0 && iz % chunkSize == 0) {
                        ChunkState chunkState = grid.getChunkState(
                                ix / chunkSize, iy / chunkSize, iz / chunkSize);
                        if (chunkState == ChunkState.EMPTY) {
                            int zEnd = Math.min(iz + chunkSize - 1, maxIZ);
                            emptyVoxels += zEnd - iz + 1;
                            iz = zEnd;
                            continue;
                        }
                    }
                    double[] point = grid.indexToPoint(ix, iy, iz);
                    // Squared distance from the Y axis. A non-positive inner or outer bound
                    // disables that side of the band test.
                    double radialSq = point[0] * point[0] + point[2] * point[2];
                    if (innerSq > 0 && radialSq < innerSq || outerSq > 0 && radialSq > outerSq) {
                        continue;
                    }
                    if (!grid.getVoxel(ix, iy, iz)) {
                        emptyVoxels++;
                    } else {
                        // The linear id is ix + nx*(iy + ny*iz): with nx=10 and ny=20, voxel
                        // (3,4,5) becomes 3 + 10*(4 + 100) = 1043, and it is decoded again after
                        // removal.
                        filled.add(ix + grid.getNx() * (iy + grid.getNy() * iz),
                                point[0], point[1], point[2],
                                ix / chunkSize, iy / chunkSize, iz / chunkSize);
                    }
                }
            }
        }
        preparationNanos += System.nanoTime() - preparationStart;
        long removalStart = System.nanoTime();

        // Counts candidates still linked in some block; the pose loop stops as soon as this
        // reaches zero.
        int remaining = filled.size;
        int nx = grid.getNx();
        int ny = grid.getNy();
        double reachMargin = Math.max(0.0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM);
        double coreReach = reach + reachMargin;
        // Splitting the shaft into a near-tip box and a far box hugs an inclined shaft more
        // tightly than one box would. The split sits at twice the tool radius or four guards,
        // whichever is larger, but never beyond the reach plus margin.
        double exactNearTip = Math.min(coreReach, Math.max(2.0 * toolRadius, 4.0 * guard));
        for (int i = 0; i <= samples && remaining > 0; i++) {
            checkCancelled();
            // With zero samples only the start pose at progress 0 is used; otherwise poses run
            // from 0 to 1 inclusive.
            double progress = samples == 0 ? 0.0 : i / (double) samples;
            sweep.motion.stockAt(progress, sweep.tip);
            double originX = sweep.tip[0];
            double originY = sweep.tip[1];
            double originZ = sweep.tip[2];
            // The shaft points along (sine, 0, cosine) in the XZ plane, built from the negated
            // sweep angle; every envelope and exact test below uses this pair.
            double angle = -Math.toRadians(sweep.motion.angleAt(progress));
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);

            // Both boxes must be finite and valid, and a V-bit angle must lie in [0, 180).
            // Otherwise the pose counts as a fallback pose, where every remaining candidate gets
            // the exact test.
            boolean hasEnvelopes = envelope(low, originX, originY, originZ, sine, cosine,
                    0, exactNearTip, toolRadius) && envelope(high, originX, originY,
                    originZ, sine, cosine, exactNearTip, coreReach, toolRadius)
                    && (tool.getType() != BitGeometry.Type.V_BIT
                    || tool.getAngleDeg() >= 0 && tool.getAngleDeg() < 180);
            if (!hasEnvelopes) {
                fallbackPoses++;
            }
            int removed = 0;
            for (Block block : filled.blocks) {
                checkCancelled();
                // A block whose list has been fully unlinked has first = -1 and is skipped without
                // counting as rejected.
                if (block.first < 0) {
                    continue;
                }
                if (hasEnvelopes && !block.intersects(low) && !block.intersects(high)) {
                    rejectedBlocks++;
                    continue;
                }
                int previous = -1;
                int pointCount = 0;
                int candidate = block.first;
                while (candidate >= 0) {
                    if ((pointCount++ & 1023) == 0) {
                        checkCancelled();
                    }
                    int nextCandidate = filled.next[candidate];
                    double px = filled.x[candidate];
                    double py = filled.y[candidate];
                    double pz = filled.z[candidate];
                    boolean cut = false;
                    // A cheap per-point box test comes before the exact profile test; only points
                    // inside at least one box reach preciseTests.
                    if (hasEnvelopes && !contains(low, px, py, pz) && !contains(high, px, py, pz)) {
                        previous = candidate;
                        candidate = nextCandidate;
                        continue;
                    }
                    preciseTests++;
                    // A negative squared radius means the point lies behind the tip or beyond the
                    // reach, so it is never cut.
                    double radiusSq = radiusSquaredForPrecomp(tool, px, py, pz,
                            originX, originY, originZ, sine, cosine, reach);
                    if (radiusSq >= 0
                            && distanceSquaredToShaftPrecomp(px, py, pz, originX, originY, originZ, sine, cosine)
                            <= radiusSq) {
                        cut = true;
                    }
                    // Hits are unlinked in place while previous stays on the last kept candidate,
                    // so the list remains intact. block.last is left alone because nothing is
                    // appended after preparation.
                    if (cut) {
                        filled.hits[removed++] = candidate;
                        if (previous < 0) {
                            block.first = nextCandidate;
                        } else {
                            filled.next[previous] = nextCandidate;
                        }
                    } else {
                        previous = candidate;
                    }
                    candidate = nextCandidate;
                }
            }
            // hits collects indices block by block; sorting them by slot index restores the y, x,
            // z scan order of preparation for the grid writes.
            Arrays.sort(filled.hits, 0, removed);
            for (int j = 0; j < removed; j++) {
                if ((j & 1023) == 0) {
                    checkCancelled();
                }
                int encoded = filled.ids[filled.hits[j]];
                // This inverts the id encoding: for nx=10 and ny=20, id 1043 gives z = 1043/200 =
                // 5, y = (1043/10) % 20 = 4 and x = 1043 % 10 = 3.
                int zIndex = encoded / (nx * ny);
                int yIndex = (encoded / nx) % ny;
                int xIndex = encoded % nx;
                grid.setVoxel(xIndex, yIndex, zIndex, false);
            }
            remaining -= removed;
        }
        removalNanos += System.nanoTime() - removalStart;
        return boundedVoxels > 0 ? emptyVoxels * 100.0 / boundedVoxels : 0.0;
    }

    /** Squared distance from the point to the shaft axis ray; points behind the tip are infinitely far. */
    private double distanceSquaredToShaftPrecomp(
            double px, double py, double pz,
            double tx, double ty, double tz,
            double sx, double sz
    ) {
        double dx = px - tx;
        double dy = py - ty;
        double dz = pz - tz;
        // Projects the offset onto the unit axis (sx, 0, sz). The closest axis point keeps the
        // tip's y because the axis has no y component.
        double axial = dx * sx + dz * sz;
        if (axial < 0) return Double.MAX_VALUE;
        double cx = tx + axial * sx;
        double cz = tz + axial * sz;
        double ex = px - cx;
        double ey = py - ty;
        double ez = pz - cz;
        return ex * ex + ey * ey + ez * ez;
    }

    /**
     * Returns the allowed squared cutter radius at the point's axial height above the tip, or -1
     * when the point is behind the tip or past the reach, which a positive clearance extends. A
     * ball nose below height r follows the sphere cap sqrt(2ra - a^2), so r=3 and a=1 give
     * sqrt(5), about 2.24 mm; a flat end keeps r throughout.
     */
    private double radiusSquaredForPrecomp(
            BitGeometry tool, double px, double py, double pz,
            double tx, double ty, double tz,
            double sx, double sz, double reach
    ) {
        double dx = px - tx;
        double dy = py - ty;
        double dz = pz - tz;
        double axial = dx * sx + dz * sz;
        if (axial < 0) return -1.0;

        double r = tool.getMaxRadiusMm();
        double clearanceMm = Math.max(0.0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM);
        double maxAxial = reach;
        if (clearanceMm > 0.0 && axial <= maxAxial + clearanceMm) {
            maxAxial = reach + clearanceMm;
        }
        if (axial > maxAxial) return -1.0;

        double radiusAtAxial = r;
        if (tool.getType() == BitGeometry.Type.V_BIT) {
            radiusAtAxial = tool.radiusAtHeight(axial);
        } else if (tool.getType() == BitGeometry.Type.BALL_NOSE && axial < r) {
            radiusAtAxial = Math.sqrt(Math.max(0.0, 2.0 * r * axial - axial * axial));
        }

        return radiusAtAxial * radiusAtAxial;
    }

    /**
     * Reach is the larger of the commanded depth and the tool's own tip height: the body start
     * height for a V-bit with a positive angle, the radius for a ball nose, and zero otherwise. It
     * is never negative.
     */
    private double effectiveReach(BitGeometry tool, double fluteLength, double commandedReach) {
        double geometricReach = 0.0;
        if (tool.getType() == BitGeometry.Type.V_BIT) {
            double angleRad = tool.getAngleRad();
            if (angleRad > 0.0) {
                geometricReach = tool.bodyStartHeight();
            }
        } else if (tool.getType() == BitGeometry.Type.BALL_NOSE) {
            geometricReach = tool.getMaxRadiusMm();
        }
        return Math.max(0.0, Math.max(commandedReach, geometricReach));
    }

    /**
     * Fills out with an axis-aligned box around the shaft piece from axial distance inner to
     * outer, widened across the axis by radius*|cos| in x, radius*|sin| in z and the full radius
     * in y. With the tip at the origin, sine 0, cosine 1, inner 0, outer 10 and radius 3, this
     * gives x and y in [-3, 3] and z in [0, 10], each padded by epsilon.
     */
    private static boolean envelope(double[] out, double tipX, double tipY, double tipZ,
                                    double sine, double cosine, double inner, double outer, double radius) {
        if (!Double.isFinite(tipX + tipY + tipZ + sine + cosine + inner + outer + radius)
                || radius < 0 || inner < 0 || outer < inner) {
            return false;
        }
        // Padding scales with coordinate magnitude, and nextDown/nextUp then round each bound
        // outward so that rounding does not reject boundary points.
        double epsilon = 1e-9 * Math.max(1, Math.max(Math.abs(tipX), Math.max(Math.abs(tipY), Math.abs(tipZ))) + outer + radius);
        double horizontal = radius * Math.abs(cosine) + epsilon;
        double depth = radius * Math.abs(sine) + epsilon;
        out[0] = Math.nextDown(tipX + Math.min(inner * sine, outer * sine) - horizontal);
        out[1] = Math.nextUp(tipX + Math.max(inner * sine, outer * sine) + horizontal);
        out[2] = Math.nextDown(tipY - radius - epsilon);
        out[3] = Math.nextUp(tipY + radius + epsilon);
        out[4] = Math.nextDown(tipZ + Math.min(inner * cosine, outer * cosine) - depth);
        out[5] = Math.nextUp(tipZ + Math.max(inner * cosine, outer * cosine) + depth);
        return Double.isFinite(out[0] + out[1] + out[2] + out[3] + out[4] + out[5]);
    }

    private static boolean contains(double[] box, double x, double y, double z) {
        return x >= box[0] && x <= box[1] && y >= box[2] && y <= box[3] && z >= box[4] && z <= box[5];
    }

    /**
     * Holds one chunk's candidates as a singly linked list through Candidates.next, plus the
     * bounding box of every point ever added; unlinking points does not shrink that box.
     */
    private static final class Block {
        int first = -1;
        int last = -1;
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        boolean intersects(double[] box) {
            return minX <= box[1] && maxX >= box[0] && minY <= box[3] && maxY >= box[2] && minZ <= box[5] && maxZ >= box[4];
        }
    }

    /**
     * Stores candidates as parallel arrays indexed by slot: voxel id, next link and coordinates.
     * hits shares the same capacity and serves as per-pose scratch for cut slot indices.
     */
    private static final class Candidates {
        int size;
        int peakBlocks;
        int[] ids = new int[4096];
        int[] next = new int[4096];
        int[] hits = new int[4096];
        double[] x = new double[4096];
        double[] y = new double[4096];
        double[] z = new double[4096];
        private record ChunkCoordinate(int x, int y, int z) { }

        final HashMap<ChunkCoordinate, Block> byChunk = new HashMap<>();
        final ArrayList<Block> blocks = new ArrayList<>();

        void clear() {
            size = 0;
            byChunk.clear();
            blocks.clear();
        }

        long capacityBytes() {
            // Counts 36 bytes per slot: three int arrays plus three double arrays.
            return 36L * ids.length + 192L * peakBlocks;
        }

        void add(int id, double px, double py, double pz, int cx, int cy, int cz) {
            if (size == ids.length) {
                // All six parallel arrays grow together by doubling, and multiplyExact throws
                // instead of wrapping at int overflow.
                int newSize = Math.multiplyExact(ids.length, 2);
                ids = Arrays.copyOf(ids, newSize);
                next = Arrays.copyOf(next, newSize);
                hits = Arrays.copyOf(hits, newSize);
                x = Arrays.copyOf(x, newSize);
                y = Arrays.copyOf(y, newSize);
                z = Arrays.copyOf(z, newSize);
            }
            // A block is registered on the first candidate of its chunk; peakBlocks keeps the
            // largest block count seen over all segments.
            Block block = byChunk.computeIfAbsent(new ChunkCoordinate(cx, cy, cz), ignored -> {
                Block created = new Block();
                blocks.add(created);
                peakBlocks = Math.max(peakBlocks, blocks.size());
                return created;
            });
            ids[size] = id;
            next[size] = -1;
            x[size] = px;
            y[size] = py;
            z[size] = pz;
            if (block.first < 0) {
                block.first = size;
            } else {
                next[block.last] = size;
            }
            block.last = size;
            block.minX = Math.min(block.minX, px);
            block.maxX = Math.max(block.maxX, px);
            block.minY = Math.min(block.minY, py);
            block.maxY = Math.max(block.maxY, py);
            block.minZ = Math.min(block.minZ, pz);
            block.maxZ = Math.max(block.maxZ, pz);
            size++;
        }
    }
}
