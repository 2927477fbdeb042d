/*
 * Captures an immutable snapshot of the main window state and app settings that feed the
 * simulation. capture copies stock, alignment transform, fixtures, every strategy slot, every
 * configured bit and every toolpath into flat value lists and nested records. Record and list
 * equality compare component values, so two snapshots can be compared directly.
 * effectiveParameters prunes each slot's parameter map to the keys its strategy type uses, so
 * edits to irrelevant keys do not change the snapshot. captureInputs narrows a full capture to
 * enabled strategies and the bits they reference, with no toolpaths.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.voxels.VBitProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Snapshot of the project inputs that affect simulation results. */
record SimulationProjectContext(StlModel model, List<Object> stock, List<Object> alignment,
    List<Object> fixtures, List<SimulationProjectContext.Strategy> strategies,
    List<SimulationProjectContext.Bit> bits, List<SimulationProjectContext.Path> paths) {

  /**
   * Strategy, bit and path lists keep the order the getters return. That order takes part in
   * equality, so reordering slots gives an unequal snapshot even when the content is identical.
   */
  static SimulationProjectContext capture(MainWindowState state, AppSettings settings) {
    StockDefinition stock = state.getStockDefinition();
    StlTransformSettings transform = state.getStlTransformSettings();
    FixtureSettings fixtures = state.getFixtureSettings();

    List<Strategy> strategies = new ArrayList<>();
    for (StrategySlotConfig s : state.getStrategySlots()) {
      strategies.add(new Strategy(s.isEnabled(), s.getStrategyType(), s.getBitLabel(),
          effectiveParameters(s)));
    }

    List<Bit> bits = new ArrayList<>();
    for (BitSetting bit : settings.getBits()) {
      bits.add(new Bit(bit.getLabel(), bit.getType(), bit.getDiameter(), bit.getAngleDeg(),
          bit.getFluteLength(), bit.getSafeLengthAboveFlute(), bit.getTipDiameterMm(),
          bit.getTipShape()));
    }

    List<Path> paths = new ArrayList<>();
    for (ToolpathData path : state.getToolpaths()) {
      paths.add(new Path(path, path.getGeometryRevision()));
    }

    // Stock is the only group that may be missing, and a null stock definition gives an empty
    // list. The other groups are positional lists. List.of throws NullPointerException on any null
    // element, so every listed getter must return a non-null value.
    return new SimulationProjectContext(state.getStlModel(),
        stock == null ? List.of() : List.of(stock.getRadiusMm(), stock.getLengthMm(),
            stock.getVoxelSizeMm()),
        List.of(transform.getAxisPermutation(), transform.getUniformScale(),
            transform.isFlipY(), transform.isAlignTail(), transform.isAlignAxis(),
            transform.getTranslateX(), transform.getTranslateY(), transform.getTranslateZ()),
        List.of(fixtures.isEnabled(), fixtures.getChuckReserveMm(),
            fixtures.getHead().isEnabled(), fixtures.getTail().isEnabled(),
            fixtures.getHead().getLengthMm(), fixtures.getHead().getRadiusMm(),
            fixtures.getTail().getLengthMm(), fixtures.getTail().getRadiusMm(),
            fixtures.getHead().getConnection().stateKey(),
            fixtures.getTail().getConnection().stateKey()),
        List.copyOf(strategies), List.copyOf(bits), List.copyOf(paths));
  }

  /** Strategy parameters reduced to the values that apply to the slot's strategy type. */
  private static Map<String, Double> effectiveParameters(StrategySlotConfig slot) {
    // Starts from a mutable copy of the slot's raw parameters. It then removes keys the current
    // type ignores and inserts values held in dedicated slot fields, so those keys appear only for
    // types that use them. Later blocks can override earlier ones: ridge-valley finishing removes
    // depthOfCut and stepover whatever the earlier blocks did.
    Map<String, Double> values = new HashMap<>(slot.getParameters());
    if (slot.getStrategyType() == StrategyType.ADAPTIVE_SCALLOP_FINISHING) {
      values.remove("contactSizeMm");
      values.remove("stepover");
      // The finishing version is stored as its enum ordinal so it fits the Double-valued map, so
      // reordering that enum's constants changes the stored number.
      values.put("finishingVersion", (double) slot.getFinishingVersion().ordinal());
    }
    if (slot.getStrategyType() != StrategyType.ADAPTIVE_SCALLOP_FINISHING) {
      values.remove("finishingVersion");
    }
    if (slot.getStrategyType() != null && slot.getStrategyType().isLongitudinal()) {
      values.put("safetyRetractMm", slot.getSafetyRetractMm());
    } else {
      values.remove("safetyRetractMm");
    }
    if (slot.getStrategyType() == StrategyType.LONGITUDINAL_FINISHING) {
      values.put("longitudinalToleranceMm", slot.getLongitudinalToleranceMm());
      values.remove("depthOfCut");
    } else {
      values.remove("longitudinalToleranceMm");
    }
    // Crest keys are always cleared first, so stale raw values never survive. They come back only
    // for longitudinal finishing with crest passes on, and the flag is stored as 1.0.
    values.remove("longitudinalCrestPasses");
    values.remove("longitudinalCrestTargetMm");
    if (slot.getStrategyType() == StrategyType.LONGITUDINAL_FINISHING
        && slot.isLongitudinalCrestPasses()) {
      values.put("longitudinalCrestPasses", 1.0);
      values.put("longitudinalCrestTargetMm", slot.getLongitudinalCrestTargetMm());
    }
    if (StrategyType.isIndexed(slot.getStrategyType())) {
      values.put("indexOffsetDeg", slot.getIndexOffsetDeg());
      values.put("indexedStockMap", slot.isIndexedStockMap() ? 1.0 : 0.0);
    } else {
      values.remove("indexOffsetDeg");
      values.remove("indexedStockMap");
    }
    if (slot.getStrategyType() == StrategyType.RIDGE_VALLEY_FINISHING) {
      values.remove("stepover");
      values.put("detailDetectSharp", slot.isDetailDetectSharp() ? 1.0 : 0.0);
      values.put("detailDetectRounded", slot.isDetailDetectRounded() ? 1.0 : 0.0);
      values.put("detailStepoverMm", slot.getStepoverMm());
      values.put("detailExtraPasses", slot.getDetailExtraPassesValue());
      for (String key : List.of("depthOfCut", "indexStepDeg", "scallopHeightMm",
          "contactSizeMm", "millingDirection")) {
        values.remove(key);
      }
    } else {
      values.remove("detailDetectSharp");
      values.remove("detailDetectRounded");
      values.remove("detailExtraPasses");
      values.remove("detailStepoverMm");
    }
    // Map.copyOf returns an unmodifiable map and throws NullPointerException on any null key or
    // value, including null values carried over from the slot's raw parameters.
    return Map.copyOf(values);
  }

  /**
   * Keeps only enabled strategies, and for each one in order the first bit whose label equals the
   * strategy's bit label. A label matching no bit adds nothing, and strategies sharing a bit add
   * it twice. For example, enabled A and C both naming X, with disabled B naming Y, give bits [X,
   * X].
   */
  static SimulationProjectContext captureInputs(MainWindowState state, AppSettings settings) {
    SimulationProjectContext context = capture(state, settings);
    List<Strategy> active = context.strategies.stream().filter(Strategy::enabled).toList();
    List<Bit> used = new ArrayList<>();
    for (Strategy strategy : active) {
      context.bits.stream().filter(bit -> Objects.equals(bit.label(), strategy.bit()))
          .findFirst().ifPresent(used::add);
    }
    return new SimulationProjectContext(context.model, context.stock, context.alignment,
        context.fixtures, active, List.copyOf(used), List.of());
  }

  /**
   * Parameters are already pruned by effectiveParameters, so equal strategies may have differed in
   * keys their type ignores.
   */
  record Strategy(boolean enabled, StrategyType type, String bit,
      Map<String, Double> parameters) {
  }

  record Bit(String label, SimulationSettings.ToolType type, double diameter, double angle,
      double fluteLength, double safeLengthAboveFlute, double tipDiameterMm,
      VBitProfile.TipShape tipShape) {
  }

  /** A toolpath together with its geometry revision at capture time. */
  private record Path(ToolpathData source, long revision) {
  }
}
