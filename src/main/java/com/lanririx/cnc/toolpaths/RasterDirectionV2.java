package com.lanririx.cnc.toolpaths;

/**
 * Raster direction for scanline-based strategies (used for coordinate assignment in
 * redundant segment detection).
 */
public enum RasterDirectionV2 {
    /** Scanlines run along X-axis (constant Y per line). */
    ALONG_X,
    /** Scanlines run along Y-axis (constant X per line). */
    ALONG_Y
}
