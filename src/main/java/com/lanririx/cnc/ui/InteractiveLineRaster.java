/*
 * Rasterises anti-aliased thick line segments straight into the int pixel array of a
 * BufferedImage, scaling logical coordinates to pixels per axis. line clips the segment to the
 * image plus a stroke margin and swaps axes for steep lines so it always steps along the longer
 * one. For each step it spreads coverage over the pixels within half the stroke. blend then
 * composites each pixel over the existing colour and always stores an opaque result.
 */
package com.lanririx.cnc.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

final class InteractiveLineRaster {
  private final int[] pixels;
  private final int width;
  private final int height;
  private final double scaleX;
  private final double scaleY;

  InteractiveLineRaster(BufferedImage image, int logicalWidth, int logicalHeight) {
    // The image must be backed by a DataBufferInt or this cast throws; every write goes into the
    // image's own array.
    pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    width = image.getWidth();
    height = image.getHeight();
    // An image 800 pixels wide drawn for a logical width of 400 gives scaleX 2.
    scaleX = width / (double) logicalWidth;
    scaleY = height / (double) logicalHeight;
  }

  void line(double x0, double y0, double x1, double y1, float stroke, int argb) {
    x0 *= scaleX;
    x1 *= scaleX;
    y0 *= scaleY;
    y1 *= scaleY;
    // A NaN or infinite coordinate makes the sum non-finite, so such a segment draws nothing.
    if (!Double.isFinite(x0 + y0 + x1 + y1)) return;
    // Stroke width in pixels, floored at 0.1 so that a zero stroke still leaves a faint line.
    double edge = Math.max(0.1, stroke * Math.min(scaleX, scaleY));
    if (x0 > x1 || (x0 == x1 && y0 > y1)) {
      double t = x0;
      x0 = x1;
      x1 = t;
      t = y0;
      y0 = y1;
      y1 = t;
    }
    double dx = x1 - x0;
    double dy = y1 - y0;
    double first = 0;
    double last = 1;
    double margin = edge + 1;
    // Narrows the parameter range [first, last] of the segment to the image grown by margin on
    // every side, one axis at a time.
    for (int axis = 0; axis < 2; axis++) {
      double a = axis == 0 ? x0 : y0;
      double delta = axis == 0 ? dx : dy;
      double maximum = (axis == 0 ? width : height) + margin;
      // A segment parallel to this axis is either wholly outside or not limited by it.
      if (delta == 0) {
        if (a < -margin || a > maximum) return;
        continue;
      }
      // With x0 = -10, dx = 20, margin 2 and width 100, near = 0.4 and far = 5.6, so first becomes
      // 0.4 and last stays 1.
      double near = (-margin - a) / delta;
      double far = (maximum - a) / delta;
      first = Math.max(first, Math.min(near, far));
      last = Math.min(last, Math.max(near, far));
      if (first > last) return;
    }
    // The end point is computed first because the next lines move x0 and y0.
    x1 = x0 + last * dx;
    y1 = y0 + last * dy;
    x0 += first * dx;
    y0 += first * dy;
    // Transposing steep lines puts the major axis in x, so each column gets exactly one centre and
    // the line has no gaps.
    boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
    if (steep) {
      double t = x0;
      x0 = y0;
      y0 = t;
      t = x1;
      x1 = y1;
      y1 = t;
    }
    if (x0 > x1) {
      double t = x0;
      x0 = x1;
      x1 = t;
      t = y0;
      y0 = y1;
      y1 = t;
    }
    double length = x1 - x0;
    // A segment that clipped down to a point draws one pixel, with coverage equal to the stroke
    // width capped at 1.
    if (length < 1.0e-9) {
      blend(
          steep ? (int) Math.round(y0) : (int) Math.round(x0),
          steep ? (int) Math.round(x0) : (int) Math.round(y0),
          argb,
          Math.min(1, edge));
      return;
    }
    double slope = (y1 - y0) / length;
    // Vertical half-thickness: the stroke divided by the cosine of the slope angle; slope 1 with
    // edge 2 gives about 1.414.
    double half = edge * Math.sqrt(1 + slope * slope) / 2;
    int begin = Math.max(0, (int) Math.ceil(x0 - 0.5));
    int end = Math.min((steep ? height : width) - 1, (int) Math.floor(x1 + 0.5));
    for (int x = begin; x <= end; x++) {
      double y = y0 + (x - x0) * slope;
      // Fades the ends: the column at x0 gets 0.5, and columns a whole pixel inside the segment
      // get 1.
      double cap = Math.min(1, Math.min(x - x0 + 0.5, x1 - x + 0.5));
      int lo = Math.max(0, (int) Math.ceil(y - half - 0.5));
      int hi = Math.min((steep ? width : height) - 1, (int) Math.floor(y + half + 0.5));
      for (int v = lo; v <= hi; v++) {
        // Full coverage within half of the centre, falling linearly to zero over the last half
        // pixel.
        double coverage = Math.min(1, Math.max(0, half + 0.5 - Math.abs(v - y))) * cap;
        blend(steep ? v : x, steep ? x : v, argb, coverage);
      }
    }
  }

  private void blend(int x, int y, int argb, double coverage) {
    // The single-pixel path above is not range-checked, so bounds are enforced here.
    if (x < 0 || x >= width || y < 0 || y >= height) return;
    int alpha = (int) Math.round((argb >>> 24) * coverage);
    if (alpha <= 0) return;
    int index = y * width + x;
    if (alpha >= 0xff) {
      pixels[index] = argb;
      return;
    }
    int old = pixels[index];
    int inverse = 255 - alpha;
    // Adding 127 rounds the division by 255; the destination alpha is ignored.
    int red = ((argb >>> 16 & 0xff) * alpha + (old >>> 16 & 0xff) * inverse + 127) / 255;
    int green = ((argb >>> 8 & 0xff) * alpha + (old >>> 8 & 0xff) * inverse + 127) / 255;
    int blue = ((argb & 0xff) * alpha + (old & 0xff) * inverse + 127) / 255;
    pixels[index] = 0xff000000 | red << 16 | green << 8 | blue;
  }
}
