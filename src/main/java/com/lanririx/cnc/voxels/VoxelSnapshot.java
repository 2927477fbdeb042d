/*
 * Holds a read-only occupancy grid split into cubic chunks keyed by packed chunk coordinates, plus
 * a surface revision per chunk. The constructor copies the bound arrays and maps, so later edits
 * by the caller do not show through. Voxel lookups find the chunk by dividing by chunkSize and the
 * cell by the remainder.
 */
package com.lanririx.cnc.voxels;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** Immutable voxel grid and chunk payloads for one source revision. */
public final class VoxelSnapshot {
    /**
     * Shared by every snapshot in the process; incrementAndGet makes ids unique across threads,
     * starting at 1.
     */
    private static final AtomicLong SOURCES = new AtomicLong();
    private final long sourceId;
    private final long revision;
    private final double resolution;
    private final int nx;
    private final int ny;
    private final int nz;
    private final int chunkSize;
    private final double[] min;
    private final double[] max;
    private final Map<Long, VoxelChunk> chunks;
    private final Map<Long, Long> surfaceRevisions;

    static long nextSourceId() {
        return SOURCES.incrementAndGet();
    }

    VoxelSnapshot(long sourceId, long revision, double resolution, int nx, int ny, int nz, int chunkSize,
            double[] min, double[] max, Map<Long, VoxelChunk> chunks, Map<Long, Long> versions) {
        this.sourceId = sourceId; this.revision = revision; this.resolution = resolution;
        this.nx = nx; this.ny = ny; this.nz = nz; this.chunkSize = chunkSize;
        this.min = min.clone(); this.max = max.clone();
        this.chunks = Map.copyOf(chunks); this.surfaceRevisions = Map.copyOf(versions);
    }

    public long sourceId() { return sourceId; }
    public long revision() { return revision; }
    public int getNx() { return nx; }
    public int getNy() { return ny; }
    public int getNz() { return nz; }
    public double resolution() { return resolution; }
    public int chunkSize() { return chunkSize; }
    public double[] minBounds() { return min.clone(); }
    public double[] maxBounds() { return max.clone(); }
    public Set<Long> chunkKeys() { return chunks.keySet(); }
    /**
     * Chunks with no recorded revision report 0.
     */
    public long surfaceRevision(long key) { return surfaceRevisions.getOrDefault(key, 0L); }

    /** Packs chunk coordinates into one key: x above bit 42, y in bits 21-41, z in the low 21 bits. */
    public static long key(int x, int y, int z) {
        // Example: key(1, 2, 3) = 2^42 + 2·2^21 + 3, and chunkY/chunkZ read back 2 and 3; y and z
        // round-trip only within 0 to 2^21−1.
        return ((long) x << 42)
                | ((long) y << 21)
                | z;
    }

    public static int chunkX(long key) { return (int) (key >> 42); }
    public static int chunkY(long key) { return (int) ((key >> 21) & 0x1F_FFFFL); }
    public static int chunkZ(long key) { return (int) (key & 0x1F_FFFFL); }

    public boolean getVoxel(int x, int y, int z) {
        // Indices outside the grid count as empty rather than throwing.
        if (x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz) return false;
        // Example with chunkSize 16: x = 35 maps to chunk 2, local cell 3; a missing chunk means
        // all its voxels are empty.
        VoxelChunk chunk = chunks.get(key(x / chunkSize, y / chunkSize, z / chunkSize));
        return chunk != null && chunk.get(x % chunkSize, y % chunkSize, z % chunkSize);
    }

    /** Voxel center in the source coordinate frame. */
    public double[] point(int x, int y, int z) {
        // Example: min 0 and resolution 0.5 put voxel 2 at 1.25.
        return new double[] {
            min[0] + (x + 0.5) * resolution,
            min[1] + (y + 0.5) * resolution,
            min[2] + (z + 0.5) * resolution
        };
    }

    public void forEachFilled(long key, VoxelConsumer consumer) {
        VoxelChunk chunk = chunks.get(key);
        // Passes the chunk's first global voxel index, rebuilt from the key.
        if (chunk != null) chunk.forEachFilled(chunkX(key) * chunkSize, chunkY(key) * chunkSize,
                chunkZ(key) * chunkSize, consumer);
    }
}
