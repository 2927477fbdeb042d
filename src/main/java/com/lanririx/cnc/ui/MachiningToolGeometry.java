/*
 * Builds a BitGeometry from a BitSetting and a cutting depth, filling in defaults for a missing
 * bit, slot or flute length and clamping negative sizes to zero.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.voxels.BitGeometry;

/** Converts parameterised bit settings and a strategy depth cap to physical cutter geometry. */
public final class MachiningToolGeometry {
  private MachiningToolGeometry() {}

  public static BitGeometry of(BitSetting bit, StrategySlotConfig slot, double defaultFluteLength) {
    // Without a slot, the cutting depth is 1.0.
    return of(bit, slot == null ? 1.0 : slot.getEffectiveCuttingDepthMmForToolGeometry(), defaultFluteLength);
  }

  public static BitGeometry of(BitSetting bit, double cuttingDepth, double defaultFluteLength) {
    // A null bit is replaced with a built-in ball-nose default.
    if (bit == null) {
      bit =
          new BitSetting(
              "Default",
              com.lanririx.cnc.ui.SimulationSettings.ToolType.BALL_NOSE,
              3.175,
              0.0,
              17.0);
    }
    // A non-positive flute length falls back to defaultFluteLength. The type is mapped by enum
    // name, so valueOf throws if BitGeometry.Type lacks a matching constant.
    double flute = bit.getFluteLength() > 0 ? bit.getFluteLength() : defaultFluteLength;
    return new BitGeometry(
        BitGeometry.Type.valueOf(bit.getType().name()),
        Math.max(0, bit.getDiameter()),
        bit.getAngleDeg(),
        Math.max(0, flute),
        Math.max(0, cuttingDepth),
        bit.getTipDiameterMm(),
        bit.getTipShape());
  }
}
