/*
 * Holds the settings of one strategy slot: position, enabled flag, strategy type, bit label and a
 * map of numeric parameters. Every option lives in that map as a Double. Flags are stored as 0 or
 * 1 and the rotary axis as its enum ordinal. Getters fall back to a fixed default when a key is
 * absent. The constructor and setStrategyType seed type-specific values. setStepoverMm picks its
 * key from the current type, so set the type before the stepover. getParameters exposes the live
 * map, and writes through it bypass these encodings.
 */
package com.lanririx.cnc.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration for a single slot in the machining strategy chain panel.
 * Holds the strategy type, enabled state, bit assignment, and per-strategy parameters map.
 */
public class StrategySlotConfig {

    /** Rotary axis representation. */
    public enum RotaryAxis { X, Y, Z }

    /** Keys for the parameters map. */
    /* Milling direction used by cutting strategies. */
    public static final String KEY_MILLING_DIRECTION = "millingDirection";

    /* Indexed rotation offset in degrees. */
    public static final String KEY_INDEX_OFFSET_DEG = "indexOffsetDeg";

    /* Bit spindle speed in revolutions per minute. */
    public static final String KEY_RPM = "rpm";

    /* Rotary advance step for indexed strategies, in degrees. */
    public static final String KEY_INDEX_STEP_DEG = "indexStepDeg";

    /* Gap left between the aligned stock boundary and standard surface approaches. */
    public static final String KEY_APPROACH_ALLOWANCE_MM = "approachAllowanceMm";

    /* Rotating axis around which this strategy will index when rotary mode is active. */
    public static final String KEY_ROTARY_AXIS = "rotaryAxis";

    /* Axial depth-of-cut density for surface cutters. */
    public static final String KEY_DEPTH_OF_CUT = "depthOfCut";

    /* Cutter reach below the aligned stock boundary for longitudinal and shape cutting. */
    public static final String KEY_MAX_REACH_DEPTH_MM = "maxReachDepthMm";

    /* Pass-to-pass spacing. */
    public static final String KEY_STEPOVER_MM = "stepover";

    /* Ridge/Valley detail detector selection. */
    public static final String KEY_DETAIL_DETECT_SHARP = "detailDetectSharp";

    /* Ridge/Valley detail detector selection. */
    public static final String KEY_DETAIL_DETECT_ROUNDED = "detailDetectRounded";

    /* Ridge/Valley detail finishing path stepover; kept separate from 3D Adaptive. */
    public static final String KEY_DETAIL_STEPOVER_MM = "detailStepoverMm";

    /* Ridge/Valley additional offset passes. */
    public static final String KEY_DETAIL_EXTRA_PASSES = "detailExtraPasses";

    /* Ridge/Valley algorithm selector: 0 = exact, 1 = smooth envelope. */
    public static final String KEY_DETAIL_ALGORITHM = "detailAlgorithm";

    /* Angular samples for Ridge/Valley's smooth-envelope algorithm. */
    public static final String KEY_DETAIL_ANGLES = "detailAngles";

    /* Use one aligned stock map for compatible indexed surface strategies. */
    public static final String KEY_INDEXED_STOCK_MAP = "indexedStockMap";

    /* 3D Adaptive / Detail Finishing version selector. */
    public static final String KEY_FINISHING_VERSION = "finishingVersion";

    /* Target maximum scallop height for 3D Adaptive finishing. */
    public static final String KEY_SCALLOP_HEIGHT_MM = "scallopHeightMm";

    /* Radius of the ball-nose contact tool. */
    public static final String KEY_CONTACT_SIZE_MM = "contactSizeMm";

    /* Indexed longitudinal tolerance. */
    public static final String KEY_LONGITUDINAL_TOLERANCE_MM = "longitudinalToleranceMm";

    /* Opt-in crest-targeted recovery passes for longitudinal indexed strategies. */
    public static final String KEY_LONGITUDINAL_CREST_PASSES = "longitudinalCrestPasses";

    /* Maximum unremoved crest height inserted by crest-targeted longitudinal recovery. */
    public static final String KEY_LONGITUDINAL_CREST_TARGET_MM = "longitudinalCrestTargetMm";

    /** Minimum indexed longitudinal resolution. */
    public static final double MIN_LONGITUDINAL_TOLERANCE_MM = 0.001;

    /* Strategy-specific safety retract height. */
    public static final String KEY_SAFETY_RETRACT_MM = "safetyRetractMm";

    /* Default safety retract height. */
    public static final double DEFAULT_SAFETY_RETRACT_MM = 5.0;

    /**
     * Prefixes the path label built when cached results are restored.
     */
    private int slotIndex;
    private boolean enabled;
    /**
     * Chooses which keys the stepover accessors use and which defaults setStrategyType seeds.
     */
    private StrategyType strategyType;
    /**
     * Matched by equality against bit labels when caching signatures are built; null is allowed.
     */
    private String bitLabel;

    /** Open-ended key-value map for per-strategy parameters (Milling Direction, Depth of Cut, RPM, etc.). */
    private final Map<String, Double> parameters = new HashMap<>();
    /**
     * Kept inside the parameter map, so it shows up through getParameters, unlike presetPending,
     * which is a plain field.
     */
    private static final String KEY_SETTINGS_REQUIRED = "settingsRequired";
    private boolean presetPending;

        /** Creates a new slot config. */
    public StrategySlotConfig(int slotIndex, StrategyType type) {
        this.slotIndex = slotIndex;
        // Runs first so the type-specific defaults are seeded before the generic ones below.
        setStrategyType(type);
        this.enabled = true;
        // Default rotary axis to the global simulation default
        setRotaryAxis(SimulationSettings.DEFAULT_ROTARY_AXIS);
        setIndexStepDeg(90.0);
        setApproachAllowanceMm(0.1);
        setDepthOfCutMm(1.0);
        setMaxReachDepthMm(20.0);
        // Ridge/Valley already has its detail stepover seeded by setStrategyType. 3D Adaptive
        // stores no stepover, and getStepoverMm falls back to 0.1.
        if (type != StrategyType.ADAPTIVE_SCALLOP_FINISHING
                && type != StrategyType.RIDGE_VALLEY_FINISHING)
            setStepoverMm(0.1);
    }

    public int getSlotIndex() { return slotIndex; }
    public void setSlotIndex(int slotIndex) { this.slotIndex = slotIndex; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public StrategyType getStrategyType() { return strategyType; }
    /**
     * Only adds keys that are absent, so switching types keeps earlier values and never removes
     * another type's keys.
     */
    public void setStrategyType(StrategyType strategyType) {
        this.strategyType = strategyType;
        if (strategyType == com.lanririx.cnc.ui.StrategyType.RIDGE_VALLEY_FINISHING) {
            // The detectors start both on, 0.1 mm detail stepover and no extra passes.
            parameters.putIfAbsent(KEY_DETAIL_DETECT_SHARP, 1.0);
            parameters.putIfAbsent(KEY_DETAIL_DETECT_ROUNDED, 1.0);
            parameters.putIfAbsent(KEY_DETAIL_STEPOVER_MM, 0.1);
            parameters.putIfAbsent(KEY_DETAIL_EXTRA_PASSES, 0.0);
        }
        // New 3D Adaptive slots are seeded with 1.0, so getFinishingVersion reports SURFACE_GUIDED
        // rather than the CURRENT fallback.
        if (strategyType == com.lanririx.cnc.ui.StrategyType.ADAPTIVE_SCALLOP_FINISHING)
            parameters.putIfAbsent(KEY_FINISHING_VERSION, 1.0);
    }

    boolean isSettingsRequired() {
        // True only for a stored value of exactly 1.0; absent reads as false.
        return parameters.getOrDefault(KEY_SETTINGS_REQUIRED, 0.0) == 1.0;
    }

    void setSettingsRequired(boolean required) {
        // Clearing removes the key instead of storing 0.
        if (required) parameters.put(KEY_SETTINGS_REQUIRED, 1.0);
        else parameters.remove(KEY_SETTINGS_REQUIRED);
    }

    /** Workflow-local preset mark. */
    public boolean isPresetPending() { return presetPending; }

    /** Sets the workflow-local preset mark. */
    public void setPresetPending(boolean presetPending) { this.presetPending = presetPending; }

    public String getBitLabel() { return bitLabel; }
    public void setBitLabel(String bitLabel) { this.bitLabel = bitLabel; }

    /**
     * Returns the live map, so callers can change any parameter directly.
     */
    public Map<String, Double> getParameters() { return parameters; }

    /* Reads the Milling Direction parameter. */
    public MillingDirection getMillingDirection() {
        double val = parameters.getOrDefault(KEY_MILLING_DIRECTION, 0.0);
        // Only an exact 1.0 means conventional; absent or any other value reads as climb.
        return (val == 1.0) ? MillingDirection.CONVENTIONAL : MillingDirection.CLIMB;
    }
    /* Persists the Milling Direction parameter (0=Climb, 1=Conventional). */
    public void setMillingDirection(MillingDirection direction) {
        parameters.put(KEY_MILLING_DIRECTION, direction == MillingDirection.CONVENTIONAL ? 1.0 : 0.0);
    }

    /** Indexed surface advance granularity. */
    public double getIndexStepDeg() { return getParameter(KEY_INDEX_STEP_DEG, 90.0); }
    public void setIndexStepDeg(double degrees) { parameters.put(KEY_INDEX_STEP_DEG, degrees); }

    /* Indexed rotation offset in degrees; defaults to 0. */
    public double getIndexOffsetDeg() { return getParameter(KEY_INDEX_OFFSET_DEG, 0.0); }
    public void setIndexOffsetDeg(double degrees) { parameters.put(KEY_INDEX_OFFSET_DEG, degrees); }

    /** Applies the default process speeds and spindle RPM from the settings. */
    public void applyMachiningDefaults(AppSettings settings) {
        // Sets four feeds and the spindle RPM but leaves the air-cut speed alone, so that keeps
        // its type-dependent default or its earlier value.
        setCuttingSpeed(settings.getCuttingSpeed());
        setLiftUpSpeed(settings.getLiftUpSpeed());
        setLiftDownSpeed(settings.getLiftDownSpeed());
        setSafeMoveSpeed(settings.getSafeMoveSpeed());
        parameters.put(KEY_RPM, settings.getSpindleRpm());
    }

    /** Aligned stock boundary clearance for strategies that leave a local approach/exit allowance. */
    public double getApproachAllowanceMm() { return getParameter(KEY_APPROACH_ALLOWANCE_MM, 0.1); }
    public void setApproachAllowanceMm(double millimetres) { parameters.put(KEY_APPROACH_ALLOWANCE_MM, millimetres); }

    /** Axial Z depth-of-cut density for surface cutters. */
    public double getDepthOfCutMm() { return getParameter(KEY_DEPTH_OF_CUT, 1.0); }
    public void setDepthOfCutMm(double millimetres) { parameters.put(KEY_DEPTH_OF_CUT, millimetres); }

    /** Maximum cutter reach depth. */
    public double getMaxReachDepthMm() { return getParameter(KEY_MAX_REACH_DEPTH_MM, 20.0); }
    public void setMaxReachDepthMm(double millimetres) { parameters.put(KEY_MAX_REACH_DEPTH_MM, millimetres); }

    /** Cutting depth for tool-geometry filtering: max reach for indexed, longitudinal and finishing strategies, depth of cut otherwise. */
    public double getEffectiveCuttingDepthMmForToolGeometry() {
        // Because && binds tighter than ||, the null check guards only isLongitudinal; an indexed
        // slot with 20 mm reach and 1 mm depth of cut returns 20.
        if (StrategyType.isIndexed(strategyType) || strategyType != null && strategyType.isLongitudinal()
                || strategyType == com.lanririx.cnc.ui.StrategyType.ADAPTIVE_SCALLOP_FINISHING
                || strategyType == com.lanririx.cnc.ui.StrategyType.RIDGE_VALLEY_FINISHING)
            return getMaxReachDepthMm();
        return getDepthOfCutMm();
    }

    /** Pass spacing used by 3D Adaptive and the 2D Ridge/Valley detail path. */
    public double getStepoverMm() {
        // Ridge/Valley reads its own detail key. After switching another type with a stored
        // stepover of 0.3 to Ridge/Valley, this returns the seeded 0.1, not 0.3.
        return strategyType == com.lanririx.cnc.ui.StrategyType.RIDGE_VALLEY_FINISHING
                ? getParameter(KEY_DETAIL_STEPOVER_MM, 0.1) : getParameter(KEY_STEPOVER_MM, 0.1);
    }
    public void setStepoverMm(double millimetres) {
        // Writes to whichever key matches the current type, so a stepover set before a type change
        // is not seen afterwards.
        parameters.put(strategyType == com.lanririx.cnc.ui.StrategyType.RIDGE_VALLEY_FINISHING
                ? KEY_DETAIL_STEPOVER_MM : KEY_STEPOVER_MM, millimetres);
    }

    /** Detector selection for Ridge/Valley finishing. */
    public boolean isDetailDetectSharp() { return getParameter(KEY_DETAIL_DETECT_SHARP, 1.0) == 1.0; }
    /**
     * Each detector counts as on only for exactly 1.0, and absent keys default to on.
     */
    public boolean isDetailDetectRounded() { return getParameter(KEY_DETAIL_DETECT_ROUNDED, 1.0) == 1.0; }
    public void setDetailDetectSharp(boolean enabled) { parameters.put(KEY_DETAIL_DETECT_SHARP, enabled ? 1.0 : 0.0); }
    public void setDetailDetectRounded(boolean enabled) { parameters.put(KEY_DETAIL_DETECT_ROUNDED, enabled ? 1.0 : 0.0); }
    public boolean hasValidDetailDetectors() {
        // Requires both values to be exactly 0 or 1 and at least one to be on; sharp 0 with
        // rounded 0 fails, as does sharp 1 with rounded 0.5.
        double sharp = getParameter(KEY_DETAIL_DETECT_SHARP, 1.0);
        double rounded = getParameter(KEY_DETAIL_DETECT_ROUNDED, 1.0);
        boolean sharpValid = sharp == 0.0 || sharp == 1.0;
        boolean roundedValid = rounded == 0.0 || rounded == 1.0;
        return sharpValid && roundedValid && (sharp == 1.0 || rounded == 1.0);
    }
    /** Additional offset passes for Ridge/Valley. */
    public int getDetailExtraPasses() { return (int) getParameter(KEY_DETAIL_EXTRA_PASSES, 0.0); }

    /** Ridge/Valley algorithm selector. */
    public boolean isDetailEnvelope() { return getParameter(KEY_DETAIL_ALGORITHM, 1.0) != 0.0; }
    /**
     * Any non-zero stored value reads as the envelope algorithm, and an absent key does too, since
     * its default is 1.0.
     */
    public void setDetailEnvelope(boolean enabled) {
        parameters.put(KEY_DETAIL_ALGORITHM, enabled ? 1.0 : 0.0);
    }

    /** Single-frame aligned map for compatible indexed surface operations. */
    public boolean isIndexedStockMap() { return getParameter(KEY_INDEXED_STOCK_MAP, 1.0) != 0.0; }
    /**
     * An absent key reads as enabled; only a stored 0 disables it.
     */
    public void setIndexedStockMap(boolean enabled) { parameters.put(KEY_INDEXED_STOCK_MAP, enabled ? 1.0 : 0.0); }

    /** Ridge/Valley angular samples. */
    public int getDetailAngles() { return (int) getParameter(KEY_DETAIL_ANGLES, 12.0); }

    /**
     * Stored as a double; the getter truncates back to int and defaults to 12 angles.
     */
    public void setDetailAngles(int angles) { parameters.put(KEY_DETAIL_ANGLES, (double) angles); }
    /** Stored value of the extra detail passes. */
    public double getDetailExtraPassesValue() { return getParameter(KEY_DETAIL_EXTRA_PASSES, 0.0); }
    /**
     * The int getter truncates a stored 2.7 to 2, while getDetailExtraPassesValue returns the raw
     * 2.7.
     */
    public void setDetailExtraPasses(int passes) { parameters.put(KEY_DETAIL_EXTRA_PASSES, (double) passes); }

    /**
     * Falls back to the 5.0 mm class default when no strategy-specific value is stored.
     */
    public double getSafetyRetractMm() { return getParameter(KEY_SAFETY_RETRACT_MM, DEFAULT_SAFETY_RETRACT_MM); }
    public void setSafetyRetractMm(double millimetres) { parameters.put(KEY_SAFETY_RETRACT_MM, millimetres); }

    /** Indexed longitudinal resolution. */
    public double getLongitudinalToleranceMm() {
        // Falls back to 0.02 mm; the stored value is returned as is, with no clamp to the minimum
        // constant.
        return getParameter(KEY_LONGITUDINAL_TOLERANCE_MM, 0.02);
    }

    /** Stores the indexed longitudinal resolution. */
    public void setLongitudinalToleranceMm(double millimetres) {
        parameters.put(KEY_LONGITUDINAL_TOLERANCE_MM, millimetres);
    }

    /** Opt-in crest-targeted passes for indexed longitudinal strategies. */
    public boolean isLongitudinalCrestPasses() {
        // Only an exact 1.0 enables it, so the removal in the setter reads back as false.
        return getParameter(KEY_LONGITUDINAL_CREST_PASSES, 0.0) == 1.0;
    }

    /** Stores the crest-recovery opt-in; disabling removes the parameter. */
    public void setLongitudinalCrestPasses(boolean enabled) {
        if (enabled) parameters.put(KEY_LONGITUDINAL_CREST_PASSES, 1.0);
        else parameters.remove(KEY_LONGITUDINAL_CREST_PASSES);
    }

    /** Default 0.02 mm Indexed crest target. */
    public double getLongitudinalCrestTargetMm() {
        // Falls back to 0.02 mm when no target is stored.
        return getParameter(KEY_LONGITUDINAL_CREST_TARGET_MM, 0.02);
    }

    public void setLongitudinalCrestTargetMm(double millimetres) {
        parameters.put(KEY_LONGITUDINAL_CREST_TARGET_MM, millimetres);
    }

    /** Reads the version selector for 3D Adaptive / Detail Finishing. */
    public FinishingVersion getFinishingVersion() {
        // Only an exact 1.0 maps to SURFACE_GUIDED; absent or any other value reads as CURRENT.
        return getParameter(KEY_FINISHING_VERSION, 0.0) == 1.0
                ? FinishingVersion.SURFACE_GUIDED
                : FinishingVersion.CURRENT;
    }

    /** Any version other than SURFACE_GUIDED is stored as CURRENT. */
    public void setFinishingVersion(FinishingVersion version) {
        if (version == FinishingVersion.SURFACE_GUIDED)
            parameters.put(KEY_FINISHING_VERSION, 1.0);
        else
            parameters.put(KEY_FINISHING_VERSION, 0.0);
    }

    /** Default 0.05 mm scallop height. */
    public double getScallopHeightMm() {
        // Falls back to 0.05 mm when no scallop height is stored.
        return getParameter(KEY_SCALLOP_HEIGHT_MM, 0.05);
    }
    public void setScallopHeightMm(double millimetres) {
        parameters.put(KEY_SCALLOP_HEIGHT_MM, millimetres);
    }

    /** Default 0.25 mm contact/tool radius. */
    public double getContactSizeMm() {
        // Falls back to 0.25 mm when no size is stored.
        return getParameter(KEY_CONTACT_SIZE_MM, 0.25);
    }
    public void setContactSizeMm(double millimetres) {
        parameters.put(KEY_CONTACT_SIZE_MM, millimetres);
    }

    /** Per-slot rotary axis; falls back to the simulation default. */
    public RotaryAxis getRotaryAxis() {
        Double stored = parameters.get(KEY_ROTARY_AXIS);
        if (stored == null) return SimulationSettings.DEFAULT_ROTARY_AXIS;
        // Rounds the stored ordinal, so 1.0 gives Y, while 3.0 or a negative value falls back to
        // the simulation default. Reordering RotaryAxis changes what stored values mean.
        int index = (int) Math.round(stored);
        RotaryAxis[] axes = RotaryAxis.values();
        return index >= 0 && index < axes.length ? axes[index] : SimulationSettings.DEFAULT_ROTARY_AXIS;
    }

    /** Stores this operation's independent rotary axis. */
    public void setRotaryAxis(RotaryAxis axis) {
        // A null axis is stored as the simulation default, so the map always holds a valid ordinal
        // after this call.
        RotaryAxis normalized = axis != null ? axis : SimulationSettings.DEFAULT_ROTARY_AXIS;
        parameters.put(KEY_ROTARY_AXIS, (double) normalized.ordinal());
    }

    /** Air-cut speed; the default depends on the strategy type. */
    public double getAirCutSpeed() {
        // The fallback is recomputed from the current strategy type on each call until a value is
        // stored.
        return getParameter("airCutSpeed", AppSettings.defaultAirCutSpeed(getStrategyType()));
    }

    public void setAirCutSpeed(double speedMmMin) {
        // Uses a literal key rather than a constant, so the getter and setter must keep the same
        // spelling.
        parameters.put("airCutSpeed", speedMmMin);
    }

    /** Cutting movement speed for post-processor feed (mm/min). Default 600. */
    public double getCuttingSpeed() { return getParameter("cuttingSpeed", 600.0); }
    /**
     * The feed keys here are also literal strings, shared only between each getter and its setter.
     */
    public void setCuttingSpeed(double speed) { parameters.put("cuttingSpeed", speed); }

    /** Vertical lift-up speed for post-processor Z-axis safety moves (mm/min). Default 900. */
    public double getLiftUpSpeed() { return getParameter("liftUpSpeed", 900.0); }
    public void setLiftUpSpeed(double speed) { parameters.put("liftUpSpeed", speed); }

    /**
     * Falls back to 600 mm/min when no value is stored.
     */
    public double getLiftDownSpeed() { return getParameter("liftDownSpeed", 600.0); }
    public void setLiftDownSpeed(double speed) { parameters.put("liftDownSpeed", speed); }

    /** Rapid positioning speed for post-processor X/Y/Z safety-plane moves (mm/min). Default 1200. */
    public double getSafeMoveSpeed() { return getParameter("safeMoveSpeed", 1200.0); }
    /**
     * Falls back to 1200 mm/min when no value is stored.
     */
    public void setSafeMoveSpeed(double speed) { parameters.put("safeMoveSpeed", speed); }

        /** Reads a config parameter with a fallback default. */
    private double getParameter(String key, double defaultValue) {
        Double value = parameters.get(key);
        // Only an absent key or a stored null triggers the fallback; a stored NaN or negative
        // value is returned unchanged.
        return value != null ? value : defaultValue;
    }

}
