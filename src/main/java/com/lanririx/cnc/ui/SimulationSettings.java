/*
 * Holds stock, voxel and single-tool dimensions plus an overlay flag in final fields set once at
 * construction and exposed only through getters. Shared default constants live here too, along
 * with the ToolType enum that bit records and predefined tools use to classify cutters.
 */
package com.lanririx.cnc.ui;

/** Immutable snapshot of stock, tool, and overlay settings. */
public class SimulationSettings {
  public static final double DEFAULT_INDEX_STEP_DEG = 90.0;
  public static final double DEFAULT_APPROACH_ALLOWANCE_MM = 0.1;

  public static final double DEFAULT_DEPTH_OF_CUT_MM = 1.0;
  public static final double DEFAULT_MAX_REACH_DEPTH_MM = 20.0;
  public static final double DEFAULT_STEPOVER_MM = 0.1;
  public static final double DEFAULT_TOOLPATH_FAR_TRANSPARENCY_PERCENT = 80.0;

  /**
   * Cutter family of a bit. The predefined Snapmaker tools all use V_BIT, and the project
   * snapshot's Bit record carries this type.
   */
  public enum ToolType {
    BALL_NOSE,
    FLAT_END,
    V_BIT
  }

  public static final StrategySlotConfig.RotaryAxis DEFAULT_ROTARY_AXIS =
      StrategySlotConfig.RotaryAxis.Y;
  private final double stockDiameter;
  private final double stockLength;
  private final double voxelSize;
  private final double toolDiameter;
  private final ToolType toolType;
  private final double toolAngleDeg;
  private final double fluteLength;
  private final String toolLabel;
  private final boolean overlayEnabled;

  /**
   * Stores every argument as given, with no range or sign checks. Only the tool label is
   * normalized: null becomes an empty string, so getToolLabel never returns null.
   */
  public SimulationSettings(
      double stockDiameter,
      double stockLength,
      double voxelSize,
      double toolDiameter,
      ToolType toolType,
      double toolAngleDeg,
      double fluteLength,
      String toolLabel,
      boolean overlayEnabled) {
    this.stockDiameter = stockDiameter;
    this.stockLength = stockLength;
    this.voxelSize = voxelSize;
    this.toolDiameter = toolDiameter;
    this.toolType = toolType;
    this.toolAngleDeg = toolAngleDeg;
    this.fluteLength = fluteLength;
    this.toolLabel = toolLabel == null ? "" : toolLabel;
    this.overlayEnabled = overlayEnabled;
  }

  public double getStockDiameter() {
    return stockDiameter;
  }

  public double getStockLength() {
    return stockLength;
  }

  public double getVoxelSize() {
    return voxelSize;
  }

  public double getToolDiameter() {
    return toolDiameter;
  }

  public ToolType getToolType() {
    return toolType;
  }

  public double getToolAngleDeg() {
    return toolAngleDeg;
  }

  public double getFluteLength() {
    return fluteLength;
  }

  public String getToolLabel() {
    return toolLabel;
  }

  public boolean isOverlayEnabled() {
    return overlayEnabled;
  }
}
