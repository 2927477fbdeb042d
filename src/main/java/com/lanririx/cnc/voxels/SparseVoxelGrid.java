/*
 * Holds stock material as boolean voxels grouped into cube-shaped chunks, keeping only chunks that
 * hold filled voxels, and maps between millimeter positions and voxel indices centered on X and Z,
 * with Y starting at zero. Each voxel change raises the grid revision, marks the chunk as changed
 * for the next snapshot, and stamps surface revisions on that chunk and on any neighbor chunk
 * whose face it touches. snapshot copies only the changed chunks into a long-lived frozen map, so
 * one snapshot after another reuses the chunk copies that did not change. The cleanup passes
 * flood-fill over a flat index ix + iy*nx + iz*nx*ny to delete stray fragments, and surface
 * sampling returns the centers of filled voxels that have an empty or outside face neighbor.
 */
package com.lanririx.cnc.voxels;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Sparse voxel grid stored in cubic chunks (8x8x8 by default).
 * Coordinates in millimeters, model xyz, where Y up.
 */
public class SparseVoxelGrid {

  public static final double MIN_RESOLUTION_MM = 0.1;
  /**
   * Caps the chunk count per axis so chunk coordinates fit the 21-bit fields that packKey packs
   * and unpackY/unpackZ mask.
   */
  private static final long MAX_CHUNKS_PER_AXIS = 2_097_152L;

  private final double resolutionMm;
  private final double maxXmm;
  private final double maxYmm;
  private final double maxZmm;
  private final int chunkSize;

  /**
   * Voxel counts per axis, each ceil(extent / resolution) as computed by cellCount.
   */
  private final int nx;
  private final int ny;
  private final int nz;

  /**
   * Half the extent on the negative side centers X and Z on the origin, while Y is not offset.
   */
  private final double minX;
  private final double minZ;

  /**
   * Only chunks that contain filled voxels, because setVoxel drops a chunk once its state becomes
   * EMPTY.
   */
  private final Map<Long, VoxelChunk> chunks = new HashMap<>();
  /**
   * Per chunk key, the grid revision at the last voxel change inside that chunk or on a face it
   * shares with a neighbor.
   */
  private final Map<Long, Long> surfaceRevisions = new HashMap<>();
  /**
   * Keys edited since the last snapshot. These include chunks that were removed, so that snapshot
   * can drop their frozen copies.
   */
  private final Set<Long> changedChunks = new HashSet<>();
  /**
   * Chunk copies used by snapshots, kept up to date chunk by chunk instead of being rebuilt.
   */
  private final Map<Long, VoxelChunk> frozenChunks = new HashMap<>();
  private final long sourceId = VoxelSnapshot.nextSourceId();
  /**
   * Increases once for each voxel whose value actually changes, and never for writes that change
   * nothing.
   */
  private long revision;
  private VoxelSnapshot lastSnapshot;

  /** Creates a complete copy without sharing mutable chunk arrays. */
  public SparseVoxelGrid copy() {
    return copy(false);
  }

  /**
   * Creates a cancellable copy. The current thread's interruption flag is checked before each chunk
   * is copied; an interrupted copy throws {@link CancellationException}.
   */
  public SparseVoxelGrid copyInterruptibly() {
    return copy(true);
  }

  private SparseVoxelGrid copy(boolean interruptible) {
    SparseVoxelGrid result =
        new SparseVoxelGrid(resolutionMm, maxXmm, maxYmm, maxZmm, chunkSize);
    // Each chunk is duplicated through its own copy method, so the two grids never edit the same
    // chunk object.
    for (Map.Entry<Long, VoxelChunk> entry : chunks.entrySet()) {
      if (interruptible && Thread.currentThread().isInterrupted()) {
        throw new CancellationException("Stock copy cancelled");
      }
      result.chunks.put(entry.getKey(), entry.getValue().copy());
    }
    // The copy keeps the revision number but starts with no cached snapshot, so its first snapshot
    // call always builds one.
    result.revision = revision;
    result.surfaceRevisions.putAll(surfaceRevisions);
    // Every chunk is marked changed because the copy's frozen map starts empty, so its first
    // snapshot must freeze all chunks.
    result.changedChunks.addAll(chunks.keySet());
    return result;
  }

  /** Estimates the memory required by {@link #copy()}. */
  public long estimatedCopyBytes() {
    // Fixed overhead of 512 bytes, plus 320 bytes and one byte per voxel for each chunk, plus 128
    // bytes per surface entry. For example, 100 chunks of size 8 give 512 + 100 * 832 = 83,712
    // bytes before surface entries.
    return 512L
        + chunks.size() * (320L + (long) chunkSize * chunkSize * chunkSize)
        + surfaceRevisions.size() * 128L;
  }

  public boolean isEmpty() {
    return chunks.isEmpty();
  }

  /**
   * Promotes only chunks changed since the last snapshot, so a capture costs in proportion to the
   * edited chunks rather than a deep copy of the whole grid. Returns the cached snapshot when
   * nothing has changed.
   */
  public VoxelSnapshot snapshot() {
    // The cache stays valid because revision changes only when a voxel really changes.
    if (lastSnapshot != null && lastSnapshot.revision() == revision) return lastSnapshot;
    for (long key : changedChunks) {
      VoxelChunk source = chunks.get(key);
      // A chunk removed from the grid after being emptied is also removed from the frozen map.
      if (source == null) frozenChunks.remove(key);
      else frozenChunks.put(key, source.copy());
    }
    changedChunks.clear();
    Map<Long, Long> versions = new HashMap<>();
    for (long key : frozenChunks.keySet()) versions.put(key, surfaceRevisions.get(key));
    lastSnapshot = new VoxelSnapshot(sourceId, revision, resolutionMm, nx, ny, nz, chunkSize,
        getMinBounds(), getMaxBounds(), frozenChunks, versions);
    return lastSnapshot;
  }

  /** Records the current revision as the surface revision of a chunk that lies inside the grid. */
  private void invalidateSurface(int cx, int cy, int cz) {
    // Neighbor coordinates passed from setVoxel can be -1 or one past the last chunk, and this
    // check rejects both. With chunkSize 8 and nx 20, chunks 0 to 2 pass (2*8 = 16 < 20) and chunk
    // 3 fails (24).
    if (cx >= 0 && cy >= 0 && cz >= 0
        && cx * chunkSize < nx && cy * chunkSize < ny && cz * chunkSize < nz)
      surfaceRevisions.put(packKey(cx, cy, cz), revision);
  }

  public SparseVoxelGrid(double resolutionMm, double maxXmm, double maxYmm, double maxZmm, int chunkSize) {
    if (!Double.isFinite(resolutionMm) || resolutionMm < MIN_RESOLUTION_MM)
      throw new IllegalArgumentException("Resolution must be finite and at least 0.1 mm.");
    // Checks that chunkSize³ fits in an int by dividing instead of multiplying, so the check
    // itself never overflows.
    if (chunkSize <= 0 || (long) chunkSize * chunkSize > Integer.MAX_VALUE / chunkSize)
      throw new IllegalArgumentException("Chunk size must be positive and its voxel count must fit in an int.");
    int cellsX = cellCount(maxXmm, resolutionMm, chunkSize, "X");
    int cellsY = cellCount(maxYmm, resolutionMm, chunkSize, "Y");
    int cellsZ = cellCount(maxZmm, resolutionMm, chunkSize, "Z");
    // Same division-based overflow check for the total cell count. cellCount already rejects
    // counts below 1, so cellsZ is never zero here.
    if ((long) cellsX * cellsY > Integer.MAX_VALUE / cellsZ)
      throw new IllegalArgumentException("Voxel grid exceeds " + Integer.MAX_VALUE
          + " cells. Increase the voxel size or reduce the stock dimensions.");
    this.resolutionMm = resolutionMm;
    this.maxXmm = maxXmm;
    this.maxYmm = maxYmm;
    this.maxZmm = maxZmm;
    this.chunkSize = chunkSize;
    this.nx = cellsX;
    this.ny = cellsY;
    this.nz = cellsZ;
    this.minX = -maxXmm / 2.0;
    this.minZ = -maxZmm / 2.0;
  }

  /** Computes one axis without narrowing. Very high-resolution configurations fail before indexing. */
  private static int cellCount(double extentMm, double resolutionMm, int chunkSize, String axis) {
    if (!Double.isFinite(extentMm) || extentMm <= 0.0)
      throw new IllegalArgumentException("Voxel grid " + axis + " dimension must be finite and positive.");
    // Rounding up counts a partial voxel at the far edge. For example, 25 mm at 0.3 mm gives
    // 83.33, which becomes 84 cells.
    double count = Math.ceil(extentMm / resolutionMm);
    // Bounds are checked on the double before the int cast, so an oversized axis throws instead of
    // wrapping around.
    if (count < 1d || count > Integer.MAX_VALUE
        || Math.ceil(count / chunkSize) > MAX_CHUNKS_PER_AXIS) {
      throw new IllegalArgumentException("Voxel grid " + axis + " dimension exceeds supported indexing."
          + " Increase the voxel size or reduce the stock dimensions.");
    }
    return (int) count;
  }

  public SparseVoxelGrid(double resolutionMm, double maxXmm, double maxYmm, double maxZmm) {
    this(resolutionMm, maxXmm, maxYmm, maxZmm, 8);
  }

  public double getResolutionMm() {
    return resolutionMm;
  }

  public double getMaxXmm() {
    return maxXmm;
  }

  public double getMaxYmm() {
    return maxYmm;
  }

  public double getMaxZmm() {
    return maxZmm;
  }

  public int getChunkSize() {
    return chunkSize;
  }

  public double getMinX() {
    return minX;
  }

  public double getMinZ() {
    return minZ;
  }

  public int getNx() {
    return nx;
  }

  public int getNy() {
    return ny;
  }

  public int getNz() {
    return nz;
  }

  /**
   * Out-of-range indices and absent chunks both read as empty. Because indices are non-negative
   * here, / and % split them cleanly into chunk and local parts.
   */
  public boolean getVoxel(int ix, int iy, int iz) {
    if (!inBounds(ix, iy, iz)) return false;
    int cx = ix / chunkSize;
    int cy = iy / chunkSize;
    int cz = iz / chunkSize;
    VoxelChunk chunk = chunks.get(packKey(cx, cy, cz));
    if (chunk == null) return false;
    int lx = ix % chunkSize;
    int ly = iy % chunkSize;
    int lz = iz % chunkSize;
    return chunk.get(lx, ly, lz);
  }

  public void setVoxel(int ix, int iy, int iz, boolean filled) {
    // Writes outside the grid are ignored without any error.
    if (!inBounds(ix, iy, iz)) return;
    int cx = ix / chunkSize;
    int cy = iy / chunkSize;
    int cz = iz / chunkSize;
    long key = packKey(cx, cy, cz);

    VoxelChunk chunk = chunks.get(key);
    if (chunk == null) {
      // Clearing a voxel in an absent chunk is a no-op, so no empty chunk is allocated.
      if (!filled) return;
      chunk = new VoxelChunk(chunkSize, ChunkState.EMPTY);
      chunks.put(key, chunk);
    }

    int lx = ix % chunkSize;
    int ly = iy % chunkSize;
    int lz = iz % chunkSize;
    // A write that changes nothing returns before the revision bump, so the cached snapshot stays
    // valid.
    if (chunk.get(lx, ly, lz) == filled) return;
    chunk.set(lx, ly, lz, filled);
    revision++;
    changedChunks.add(key);
    invalidateSurface(cx, cy, cz);
    // A voxel on a chunk face changes the neighbor's exposed surface, so the neighbor is stamped
    // too. For example, lx == 0 also stamps chunk cx - 1.
    if (lx == 0) invalidateSurface(cx - 1, cy, cz);
    if (lx == chunkSize - 1) invalidateSurface(cx + 1, cy, cz);
    if (ly == 0) invalidateSurface(cx, cy - 1, cz);
    if (ly == chunkSize - 1) invalidateSurface(cx, cy + 1, cz);
    if (lz == 0) invalidateSurface(cx, cy, cz - 1);
    if (lz == chunkSize - 1) invalidateSurface(cx, cy, cz + 1);

    // Runs after the key is added to changedChunks, so the next snapshot sees the removal and
    // drops its frozen copy.
    if (chunk.getState() == ChunkState.EMPTY) chunks.remove(key);
  }

  /**
   * Chunk coordinates are not bounds-checked, and any absent key reports EMPTY.
   */
  public ChunkState getChunkState(int cx, int cy, int cz) {
    VoxelChunk chunk = chunks.get(packKey(cx, cy, cz));
    return chunk == null ? ChunkState.EMPTY : chunk.getState();
  }

  /**
   * Returns the voxel center. With resolution 0.5 and minX -50, ix 0 maps to x = -49.75.
   */
  public double[] indexToPoint(int ix, int iy, int iz) {
    double x = minX + (ix + 0.5) * resolutionMm;
    double y = (iy + 0.5) * resolutionMm;
    double z = minZ + (iz + 0.5) * resolutionMm;
    return new double[] { x, y, z };
  }

  public double[] getMinBounds() {
    return new double[] { minX, 0.0, minZ };
  }

  public double[] getMaxBounds() {
    return new double[] { minX + maxXmm, maxYmm, minZ + maxZmm };
  }

  public List<double[]> computeSurfacePoints(int maxPoints) {
    List<double[]> points = new ArrayList<>(Math.min(maxPoints, 20000));

    // The stride is about the cube root of the budget per axis. With maxPoints 8000 (cube root 20)
    // and nx 200, strideX is 10.
    int strideX = Math.max(1, (int) Math.ceil(nx / Math.cbrt(maxPoints)));
    int strideY = Math.max(1, (int) Math.ceil(ny / Math.cbrt(maxPoints)));
    int strideZ = Math.max(1, (int) Math.ceil(nz / Math.cbrt(maxPoints)));

    for (int ix = 0; ix < nx && points.size() < maxPoints; ix += strideX) {
      for (int iy = 0; iy < ny && points.size() < maxPoints; iy += strideY) {
        for (int iz = 0; iz < nz && points.size() < maxPoints; iz += strideZ) {
          if (isSurface(ix, iy, iz)) {
            points.add(indexToPoint(ix, iy, iz));
          }
        }
      }
    }

    // If the strided pass falls short of the budget, scans every voxel not already visited by the
    // strided pass in x, y, z order and appends surface points until maxPoints is reached.
    if (points.size() < maxPoints) {
      for (int ix = 0; ix < nx; ix++) {
        for (int iy = 0; iy < ny; iy++) {
          for (int iz = 0; iz < nz; iz++) {
            if (ix % strideX == 0 && iy % strideY == 0 && iz % strideZ == 0) continue;
            if (isSurface(ix, iy, iz)) {
              points.add(indexToPoint(ix, iy, iz));
              if (points.size() >= maxPoints) {
                return points;
              }
            }
          }
        }
      }
    }
    return points;
  }

  public int toIndexX(double x) {
    // floor, not truncation, so a point just below minX maps to -1 rather than 0. The result is
    // not range-checked, and the clamp variants pin it into the grid.
    return (int) Math.floor((x - minX) / resolutionMm);
  }

  public int toIndexY(double y) {
    return (int) Math.floor(y / resolutionMm);
  }

  public int toIndexZ(double z) {
    return (int) Math.floor((z - minZ) / resolutionMm);
  }

  public int clampIndexX(double x) {
    return clamp(toIndexX(x), 0, nx - 1);
  }

  public int clampIndexY(double y) {
    return clamp(toIndexY(y), 0, ny - 1);
  }

  public int clampIndexZ(double z) {
    return clamp(toIndexZ(z), 0, nz - 1);
  }

  public void forEachFilledVoxel(VoxelConsumer consumer) {
    if (consumer == null) throw new IllegalArgumentException("consumer must not be null");
    // Visit order follows HashMap iteration and is unspecified. Each key is unpacked and scaled by
    // chunkSize to the chunk's global base index.
    for (var entry : chunks.entrySet()) {
      long key = entry.getKey();
      VoxelChunk chunk = entry.getValue();

      int cx = unpackX(key);
      int cy = unpackY(key);
      int cz = unpackZ(key);

      int baseX = cx * chunkSize;
      int baseY = cy * chunkSize;
      int baseZ = cz * chunkSize;

      chunk.forEachFilled(baseX, baseY, baseZ, consumer);
    }
  }

  private boolean inBounds(int ix, int iy, int iz) {
    return ix >= 0 && ix < nx && iy >= 0 && iy < ny && iz >= 0 && iz < nz;
  }

  /**
   * A filled voxel counts as surface if any of its six face neighbors is empty or lies outside the
   * grid.
   */
  private boolean isSurface(int ix, int iy, int iz) {
    if (!getVoxel(ix, iy, iz)) return false;
    int[][] neighbors = {
        {-1, 0, 0}, {1, 0, 0},
        {0, -1, 0}, {0, 1, 0},
        {0, 0, -1}, {0, 0, 1}
    };
    for (int[] n : neighbors) {
      int nxk = ix + n[0];
      int nyk = iy + n[1];
      int nzk = iz + n[2];
      if (!inBounds(nxk, nyk, nzk)) return true;
      if (!getVoxel(nxk, nyk, nzk)) return true;
    }
    return false;
  }

  /** Keeps the component containing the filled voxel nearest the centroid and removes all other voxels. */
  public int removeDisconnectedVoxels() {
    return removeDisconnectedVoxels(null);
  }

  /**
   * Removes voxels disconnected from the component nearest the centroid, except voxels matched by
   * {@code protectedVoxels}, which stay filled.
   */
  public int removeDisconnectedVoxels(VoxelPredicate protectedVoxels) {
    // Grids over 500 million cells are left untouched and 0 is returned, which bounds the BitSet
    // sized to the whole grid.
    long totalCells = (long) nx * ny * nz;
    if (totalCells > 500_000_000L || totalCells <= 0L) return 0;

    // A null seed means the grid has no filled voxels, so nothing is removed.
    int[] seed = findCenterSeed();
    if (seed == null) return 0;

    int nxNy = nx * ny;
    int total = (int) totalCells;
    BitSet visited = new BitSet(total);
    ArrayDeque<Integer> queue = new ArrayDeque<>(1024);

    int seedIdx = seed[0] + seed[1] * nx + seed[2] * nxNy;
    visited.set(seedIdx);
    queue.add(seedIdx);

    // Breadth-first search over six-connected filled voxels, marking each visited index so it is
    // queued only once.
    while (!queue.isEmpty()) {
      int idx = queue.poll();
      int iz = idx / nxNy;
      int rem = idx % nxNy;
      int iy = rem / nx;
      int ix = rem % nx;

      if (ix > 0) tryEnqueue(ix - 1, iy, iz, nxNy, visited, queue);
      if (ix < nx - 1) tryEnqueue(ix + 1, iy, iz, nxNy, visited, queue);
      if (iy > 0) tryEnqueue(ix, iy - 1, iz, nxNy, visited, queue);
      if (iy < ny - 1) tryEnqueue(ix, iy + 1, iz, nxNy, visited, queue);
      if (iz > 0) tryEnqueue(ix, iy, iz - 1, nxNy, visited, queue);
      if (iz < nz - 1) tryEnqueue(ix, iy, iz + 1, nxNy, visited, queue);
    }

    // Removals are collected first and applied afterwards, because setVoxel can remove chunks from
    // the map that forEachFilledVoxel is iterating.
    List<int[]> toRemove = new ArrayList<>();
    forEachFilledVoxel((ix, iy, iz) -> {
      int idx = ix + iy * nx + iz * nxNy;
      if (!visited.get(idx) && (protectedVoxels == null || !protectedVoxels.test(ix, iy, iz)))
        toRemove.add(new int[] { ix, iy, iz });
    });

    for (int[] pos : toRemove) setVoxel(pos[0], pos[1], pos[2], false);

    // The count excludes protected voxels, which stay filled.
    return toRemove.size();
  }

  /**
   * Removes every connected component of filled voxels that has fewer than
   * {@code minVoxelCount} voxels.
   */
  public int removeSmallDisconnectedComponents(int minVoxelCount) {
    return removeSmallDisconnectedComponents(minVoxelCount, null);
  }

  /** Removes small components, skipping voxels matched by {@code protectedVoxels}. */
  public int removeSmallDisconnectedComponents(int minVoxelCount, VoxelPredicate protectedVoxels) {
    long totalCells = (long) nx * ny * nz;
    // Same 500 million cell limit. The int label array needs 4 bytes per cell, which is 2 GB at
    // the limit.
    if (totalCells > 500_000_000L || totalCells <= 0L) return 0;

    int nxNy = nx * ny;
    int total = (int) totalCells;
    int[] componentId = new int[total];
    // Labels: -1 is an empty cell, -2 is filled but unlabeled, and 0 or above is a component
    // number.
    Arrays.fill(componentId, -1);

    List<List<int[]>> components = new ArrayList<>();

    forEachFilledVoxel((ix, iy, iz) -> {
      int idx = ix + iy * nx + iz * nxNy;
      componentId[idx] = -2; // filled, not yet labeled
    });

    int compIdx = 0;
    // Scanning in flat index order starts one breadth-first search from each filled voxel not yet
    // labeled, so every component is found exactly once.
    for (int startIdx = 0; startIdx < total; startIdx++) {
      if (componentId[startIdx] != -2) continue;

      List<int[]> component = new ArrayList<>();
      ArrayDeque<Integer> queue = new ArrayDeque<>(256);
      componentId[startIdx] = compIdx;
      queue.add(startIdx);

      while (!queue.isEmpty()) {
        int idx = queue.poll();
        int iz = idx / nxNy;
        int rem = idx % nxNy;
        int iy = rem / nx;
        int ix = rem % nx;
        component.add(new int[] { ix, iy, iz });

        if (ix > 0) tryLabel(ix - 1, iy, iz, nxNy, componentId, compIdx, queue);
        if (ix < nx - 1) tryLabel(ix + 1, iy, iz, nxNy, componentId, compIdx, queue);
        if (iy > 0) tryLabel(ix, iy - 1, iz, nxNy, componentId, compIdx, queue);
        if (iy < ny - 1) tryLabel(ix, iy + 1, iz, nxNy, componentId, compIdx, queue);
        if (iz > 0) tryLabel(ix, iy, iz - 1, nxNy, componentId, compIdx, queue);
        if (iz < nz - 1) tryLabel(ix, iy, iz + 1, nxNy, componentId, compIdx, queue);
      }

      components.add(component);
      compIdx++;
    }

    int removed = 0;
    for (List<int[]> comp : components) {
      // A component always has at least one voxel, so a minVoxelCount of 1 or less removes
      // nothing.
      if (comp.size() < minVoxelCount) {
        for (int[] pos : comp) {
          // Protected voxels stay filled and are not counted in the returned total.
          if (protectedVoxels != null && protectedVoxels.test(pos[0], pos[1], pos[2])) continue;
          setVoxel(pos[0], pos[1], pos[2], false);
          removed++;
        }
      }
    }

    return removed;
  }

  /**
   * Labels a voxel when it is queued, not when it is polled, so no index enters the queue twice.
   */
  private void tryLabel(int ix, int iy, int iz, int nxNy,
      int[] componentId, int compIdx, ArrayDeque<Integer> queue) {
    int idx = ix + iy * nx + iz * nxNy;
    if (componentId[idx] == -2) {
      componentId[idx] = compIdx;
      queue.add(idx);
    }
  }

  private void tryEnqueue(int ix, int iy, int iz, int nxNy,
      BitSet visited, ArrayDeque<Integer> queue) {
    int idx = ix + iy * nx + iz * nxNy;
    if (visited.get(idx) || !getVoxel(ix, iy, iz)) return;
    visited.set(idx);
    queue.add(idx);
  }

  /**
   * Single-element arrays hold the sums because the lambdas cannot assign local variables. The
   * centroid uses truncating integer division.
   */
  private int[] findCenterSeed() {
    long[] sumX = { 0 };
    long[] sumY = { 0 };
    long[] sumZ = { 0 };
    int[] count = { 0 };

    forEachFilledVoxel((ix, iy, iz) -> {
      sumX[0] += ix;
      sumY[0] += iy;
      sumZ[0] += iz;
      count[0]++;
    });

    if (count[0] == 0) return null;

    int cx = (int) (sumX[0] / count[0]);
    int cy = (int) (sumY[0] / count[0]);
    int cz = (int) (sumZ[0] / count[0]);

    // Returns the lowest filled voxel in the centroid's (cx, cz) column if that column contains
    // any filled voxel.
    for (int iy = 0; iy < ny; iy++) {
      if (getVoxel(cx, iy, cz)) return new int[] { cx, iy, cz };
    }

    int[][] best = { null };
    long[] bestDist = { Long.MAX_VALUE };

    // Otherwise picks the filled voxel at the smallest squared distance from the centroid, and on
    // ties keeps the first one visited.
    forEachFilledVoxel((ix, iy, iz) -> {
      long dx = ix - cx;
      long dy = iy - cy;
      long dz = iz - cz;
      long dist = dx * dx + dy * dy + dz * dz;
      if (dist < bestDist[0]) {
        bestDist[0] = dist;
        best[0] = new int[] { ix, iy, iz };
      }
    });

    return best[0];
  }

  private long packKey(int cx, int cy, int cz) {
    // cx takes the bits from 42 upward, cy bits 21 to 41, and cz the low 21 bits. For example, (1,
    // 2, 3) packs to 2^42 + 2·2^21 + 3.
    return ((long) cx << 42) | ((long) cy << 21) | cz;
  }

  private int unpackX(long key) {
    return (int) (key >> 42);
  }

  private int unpackY(long key) {
    return (int) ((key >> 21) & 0x1FFFFFL);
  }

  private int unpackZ(long key) {
    return (int) (key & 0x1FFFFFL);
  }

  private int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }
}
