/*
 * Maps world points to screen pixels plus a depth value: optional spin about the vertical axis,
 * then rotationX about x, then rotationY about y, then scale and offset. The screen y is inverted
 * because it grows downward.
 */
package com.lanririx.cnc.ui.rendering.geometry;

/** Toolkit-independent orbit camera. */
public record ViewportCamera(int width, int height, double centerX, double centerY,
        double scale, double rotationX, double rotationY, double panX, double panY,
        double spin) {

    /** Creates a camera without spin. */
    public ViewportCamera(int width, int height, double centerX, double centerY,
            double scale, double rotationX, double rotationY, double panX, double panY) {
        this(width, height, centerX, centerY, scale, rotationX, rotationY, panX, panY, 0.0);
    }

    /**
     * Places centerX at the viewport middle, then shifts by the pan.
     */
    public double offsetX() { return width / 2.0 - centerX * scale + panX; }
    /**
     * Plus rather than minus because the y axis is inverted on screen.
     */
    public double offsetY() { return height / 2.0 + centerY * scale + panY; }

    /** Returns screen x/y and view-space depth. */
    public double[] project(double x, double y, double z) {
        if (spin != 0.0) {
            // Rotate about the vertical axis before the orbit rotations.
            double theta = Math.toRadians(spin), cos = Math.cos(theta), sin = Math.sin(theta);
            double spunX = x * cos + z * sin;
            z = -x * sin + z * cos;
            x = spunX;
        }
        double xr = Math.toRadians(rotationX), yr = Math.toRadians(rotationY);
        double y1 = y * Math.cos(xr) - z * Math.sin(xr);
        double z1 = y * Math.sin(xr) + z * Math.cos(xr);
        double x2 = x * Math.cos(yr) + z1 * Math.sin(yr);
        double z2 = -x * Math.sin(yr) + z1 * Math.cos(yr);
        // Depth is the rotated z in world units, not scaled.
        return new double[] {offsetX() + x2 * scale, offsetY() - y1 * scale, z2};
    }
}
