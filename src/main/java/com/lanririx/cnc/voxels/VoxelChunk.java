/*
 * Stores occupancy for one cubic block of voxels. The block keeps no array while it is all empty
 * or all full, and a flat boolean array only in the mixed state. set moves between the states as
 * voxels change and keeps a filled count, so it can drop the array again once the block becomes
 * uniform. get and forEachFilled check the state first.
 */
package com.lanririx.cnc.voxels;

public class VoxelChunk {
    private final int size;
    private final int totalVoxels;
    private ChunkState state;
    private boolean[] voxels; // null only when state != MIXED
    /**
     * Number of filled voxels; reaching 0 or the total sends the chunk back to EMPTY or FULL.
     */
    private int filledCount;

    public VoxelChunk(int size, ChunkState initialState) {
        if (size <= 0) {
            throw new IllegalArgumentException("Chunk size must be positive.");
        }
        this.size = size;
        this.totalVoxels = size * size * size;
        this.state = initialState;
        if (initialState == ChunkState.MIXED) {
            this.voxels = new boolean[totalVoxels];
            this.filledCount = 0;
        } else if (initialState == ChunkState.FULL) {
            this.filledCount = totalVoxels;
        } else {
            this.filledCount = 0;
        }
    }

    /**
     * The cloned array means edits to the copy never reach this chunk.
     */
    VoxelChunk copy() {
        VoxelChunk result = new VoxelChunk(size, state);
        result.filledCount = filledCount;
        result.voxels = voxels == null ? null : voxels.clone();
        return result;
    }

    public int getSize() {
        return size;
    }

    public ChunkState getState() {
        return state;
    }

    /**
     * In a uniform state the coordinates are not read; in the mixed state they must lie in [0,
     * size).
     */
    public boolean get(int x, int y, int z) {
        if (state == ChunkState.EMPTY) {
            return false;
        }
        if (state == ChunkState.FULL) {
            return true;
        }
        return voxels[index(x, y, z)];
    }

    /**
     * A write that matches a uniform state returns at once; any other write first expands the
     * chunk into an array. E.g. clearing the one voxel of a FULL chunk of size 1 expands it,
     * brings the count to 0, and leaves it EMPTY.
     */
    public void set(int x, int y, int z, boolean filled) {
        if (state == ChunkState.EMPTY) {
            if (!filled) {
                return;
            }
            voxels = new boolean[totalVoxels];
            filledCount = 0;
            state = ChunkState.MIXED;
        } else if (state == ChunkState.FULL) {
            if (filled) {
                return;
            }
            voxels = new boolean[totalVoxels];
            for (int i = 0; i < voxels.length; i++) {
                voxels[i] = true;
            }
            filledCount = totalVoxels;
            state = ChunkState.MIXED;
        }

        int idx = index(x, y, z);
        boolean current = voxels[idx];
        if (current == filled) {
            return;
        }
        voxels[idx] = filled;
        filledCount += filled ? 1 : -1;
        // Dropping the array whenever the chunk becomes uniform keeps voxels null exactly when the
        // state is not MIXED.
        if (filledCount == 0) {
            state = ChunkState.EMPTY;
            voxels = null;
        } else if (filledCount == totalVoxels) {
            state = ChunkState.FULL;
            voxels = null;
        }
    }

    /**
     * Reports filled voxels with the base offset added, x fastest and z slowest; a null consumer
     * is rejected even when the chunk is empty.
     */
    public void forEachFilled(int baseX, int baseY, int baseZ, VoxelConsumer consumer) {
        if (consumer == null) {
            throw new IllegalArgumentException("consumer must not be null");
        }
        if (state == ChunkState.EMPTY) {
            return;
        }
        if (state == ChunkState.FULL) {
            for (int z = 0; z < size; z++) {
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        consumer.accept(baseX + x, baseY + y, baseZ + z);
                    }
                }
            }
            return;
        }
        for (int z = 0; z < size; z++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (voxels[index(x, y, z)]) {
                        consumer.accept(baseX + x, baseY + y, baseZ + z);
                    }
                }
            }
        }
    }

    private int index(int x, int y, int z) {
        // x varies fastest; e.g. size 4 and (1, 2, 3) give 3*16 + 2*4 + 1 = 57.
        return z * size * size + y * size + x;
    }
}
