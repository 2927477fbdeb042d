/*
 * Yes-or-no test on one voxel, given by its integer grid indices.
 */
package com.lanririx.cnc.voxels;

@FunctionalInterface
public interface VoxelPredicate {
    boolean test(int ix, int iy, int iz);
}
