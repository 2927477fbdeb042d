/*
 * Immutable axis-aligned rectangle in a pass's planning plane, given by its X and Y ranges.
 */
package com.lanririx.cnc.toolpaths;

public class Bounds2DV2 {
   public final double xMin;
   public final double xMax;
   public final double yMin;
   public final double yMax;

   /**
    * Stores every argument as given; a degenerate range (min equal to max) is allowed.
    */
   public Bounds2DV2(double xMin, double xMax, double yMin, double yMax) {
      this.xMin = xMin;
      this.xMax = xMax;
      this.yMin = yMin;
      this.yMax = yMax;
   }
}
