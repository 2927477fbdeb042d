/*
 * Immutable holder for one indexed raster pass: its area bounds, stepover, target and approach
 * heights, raster direction, sample pitch and zig-zag flag.
 */
package com.lanririx.cnc.toolpaths;

public class IndexedPassV2 {
   public final Bounds2DV2 bounds;
   public final double stepover;
   public final double targetZ;
   public final double approachZ;
   public final RasterDirectionV2 direction;
   public final double samplePitch;
   public final boolean zigZag;

   /**
    * Stores every argument as given, with no validation or copying of bounds.
    */
   public IndexedPassV2(Bounds2DV2 bounds, double stepover, double targetZ,
         double approachZ, RasterDirectionV2 direction,
         double samplePitch, boolean zigZag) {
      this.bounds = bounds;
      this.stepover = stepover;
      this.targetZ = targetZ;
      this.approachZ = approachZ;
      this.direction = direction;
      this.samplePitch = samplePitch;
      this.zigZag = zigZag;
   }
}
