/*
 * Lists the selectable strategy types, each with a display label, a family and a roughing flag.
 * All roughing constants are declared before the finishing ones, and the renderer's group headers
 * depend on that order. fromStored turns persisted constant names, including two legacy names,
 * back into constants, and toString supplies the label that combo boxes show.
 */
package com.lanririx.cnc.ui;

public enum StrategyType {
  INDEXED_ROUGHING("Indexed Roughing", Family.INDEXED, true),
  PARALLEL_ROUGHING("Parallel Roughing", Family.PARALLEL, true),
  LONGITUDINAL_ROUGHING("Longitudinal Roughing", Family.LONGITUDINAL, true),
  INDEXED_FINISHING("Indexed Finishing", Family.INDEXED, false),
  PARALLEL_FINISHING("Parallel Finishing", Family.PARALLEL, false),
  LONGITUDINAL_FINISHING("Longitudinal Finishing", Family.LONGITUDINAL, false),
  ADAPTIVE_SCALLOP_FINISHING("Scallop Finishing", Family.SCALLOP, false),
  RIDGE_VALLEY_FINISHING("Ridge & Valley Finishing", Family.RIDGE_VALLEY, false);

  /**
   * These legacy names do not say whether they meant roughing or finishing, so fromStored takes
   * that choice as a flag.
   */
  public static final String LEGACY_INDEXED = "ROTARY_INDEXED";
  public static final String LEGACY_PARALLEL = "ROTARY_PARALLEL";

  public enum Family { INDEXED, PARALLEL, LONGITUDINAL, SCALLOP, RIDGE_VALLEY }

  private final String label;
  private final Family family;
  private final boolean roughing;

  StrategyType(String label, Family family, boolean roughing) {
    this.label = label;
    this.family = family;
    this.roughing = roughing;
  }

  public String getLabel() {
    return label;
  }

  public Family getFamily() {
    return family;
  }

  public boolean isRoughing() {
    return roughing;
  }

  public boolean isFinishing() {
    return !roughing;
  }

  public boolean isIndexed() {
    return family == Family.INDEXED;
  }

  public boolean isParallel() {
    return family == Family.PARALLEL;
  }

  public boolean isLongitudinal() {
    return family == Family.LONGITUDINAL;
  }

  /**
   * Returns false for null or any non-StrategyType value, so a raw combo selection can be passed
   * directly.
   */
  public static boolean isIndexed(Object type) {
    return type instanceof StrategyType t && t.isIndexed();
  }

  public static boolean isParallel(Object type) {
    return type instanceof StrategyType t && t.isParallel();
  }

  public static boolean isLongitudinal(Object type) {
    return type instanceof StrategyType t && t.isLongitudinal();
  }

  public static boolean isLegacyName(String stored) {
    return LEGACY_INDEXED.equals(stored) || LEGACY_PARALLEL.equals(stored);
  }

  /**
   * Returns null for null, blank or unknown input rather than throwing. Input must match a
   * constant name exactly, not a label; e.g. "ROTARY_PARALLEL" with legacyFinishing true gives
   * PARALLEL_FINISHING.
   */
  public static StrategyType fromStored(String stored, boolean legacyFinishing) {
    if (stored == null || stored.isBlank()) {
      return null;
    }
    if (LEGACY_INDEXED.equals(stored)) {
      return legacyFinishing ? INDEXED_FINISHING : INDEXED_ROUGHING;
    }
    if (LEGACY_PARALLEL.equals(stored)) {
      return legacyFinishing ? PARALLEL_FINISHING : PARALLEL_ROUGHING;
    }
    try {
      return StrategyType.valueOf(stored);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  public String getRoleLabel() {
    return roughing ? "Roughing" : "Finishing";
  }

  @Override
  public String toString() {
    return label;
  }
}
