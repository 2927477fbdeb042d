/*
 * Callback receiving one voxel's integer grid indices, as VoxelChunk.forEachFilled supplies them.
 */
package com.lanririx.cnc.voxels;

@FunctionalInterface
public interface VoxelConsumer {
    void accept(int ix, int iy, int iz);
}
