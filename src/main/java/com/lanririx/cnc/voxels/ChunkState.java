/*
 * Occupancy summary of one grid chunk; removal skips EMPTY chunks.
 */
package com.lanririx.cnc.voxels;

public enum ChunkState {
    EMPTY,
    MIXED,
    FULL
}
