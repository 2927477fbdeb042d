/*
 * Provides the built-in Snapmaker V-bit list. Every call builds new BitSetting objects, so
 * changing one never affects a later call, and vBit fills the shared fields and sets a flat tip of
 * the given diameter.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.voxels.VBitProfile;

import java.util.List;

/** Predefined Snapmaker V-bits. */
public final class SnapmakerTools {
  private SnapmakerTools() {
  }

  public static List<BitSetting> vBits() {
    return List.of(
        vBit("Snapmaker Carving V-bit 30°",
            "Carving V-bit 30", 30.0, 0.2, 5.5),
        vBit("Snapmaker Straight Groove V-bit 20°",
            "Straight Groove V-bit 20", 20.0, 0.3, 24.0));
  }

  private static BitSetting vBit(String label, String product, double angle,
      double tip, double flute) {
    BitSetting bit = new BitSetting(label, SimulationSettings.ToolType.V_BIT, 3.175, angle,
        flute, 0, 400, "Snapmaker", product);
    bit.setTipDiameterMm(tip);
    bit.setTipShape(VBitProfile.TipShape.FLAT);
    return bit;
  }
}
