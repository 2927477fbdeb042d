/*
 * Resets a strategy slot's parameters to defaults for a strategy type while keeping its captured
 * speed and rpm values, then picks a matching bit from the configured bits. apply builds a fresh
 * slot of the new type, copies the captured keys into it and swaps the slot's parameter map
 * contents. It then sets type-specific index step, air-cut speed, stepover, depth and allowance
 * through the roughing and finishing helpers.
 */
package com.lanririx.cnc.ui;

import java.util.List;

/** Default parameter presets for each strategy type. */
public final class StrategyPresets {
    /** Cutting parameters kept when a preset is applied. */
    private static final List<String> CAPTURED_KEYS = List.of(
            "cuttingSpeed",
            "liftUpSpeed",
            "liftDownSpeed",
            "safeMoveSpeed",
            "rpm");

    private StrategyPresets() {
    }

    /** Replaces a slot's parameters with the preset for the given type, keeping the captured cutting settings. */
    public static void apply(StrategySlotConfig slot, StrategyType type, List<BitSetting> bits) {
        // A null slot or type leaves the slot untouched.
        if (slot == null || type == null) return;
        // Carry the captured cutting settings across the strategy change; everything else is reset.
        StrategySlotConfig fresh = new StrategySlotConfig(slot.getSlotIndex(), type);
        for (String key : CAPTURED_KEYS) {
            // Each captured value must be a Double or absent; a missing key is simply not copied.
            Double value = slot.getParameters().get(key);
            if (value != null) fresh.getParameters().put(key, value);
        }
        // Clearing and refilling keeps the slot's own map instance while replacing its content
        // with what a new StrategySlotConfig starts with plus the captured values.
        slot.getParameters().clear();
        slot.getParameters().putAll(fresh.getParameters());
        slot.setStrategyType(type);
        switch (type) {
            case INDEXED_ROUGHING -> {
                roughing(slot, bits);
                slot.setIndexStepDeg(90);
                slot.setAirCutSpeed(1200);
            }
            case INDEXED_FINISHING -> {
                finishing(slot, bits, 0.1);
                slot.setIndexStepDeg(45);
                slot.setAirCutSpeed(2400);
            }
            case PARALLEL_ROUGHING -> roughing(slot, bits);
            case PARALLEL_FINISHING -> finishing(slot, bits, 0.2);
            // Other types get only the fresh parameters and captured values; bit, stepover and the
            // other fields stay as they were.
            default -> { }
        }
    }

    private static void roughing(StrategySlotConfig slot, List<BitSetting> bits) {
        selectBit(slot, bits, SimulationSettings.ToolType.FLAT_END);
        slot.setStepoverMm(1.0);
        slot.setDepthOfCutMm(1.0);
        slot.setApproachAllowanceMm(0.5);
    }

    /**
     * Stepover comes from the caller, 0.1 mm for indexed and 0.2 mm for parallel finishing, with
     * zero approach allowance; depth of cut is left unchanged.
     */
    private static void finishing(StrategySlotConfig slot, List<BitSetting> bits, double stepoverMm) {
        selectBit(slot, bits, SimulationSettings.ToolType.V_BIT);
        slot.setStepoverMm(stepoverMm);
        slot.setApproachAllowanceMm(0.0);
    }

    /**
     * Takes the first bit of the requested tool type; with no match or a null list the slot's bit
     * label is left unchanged.
     */
    private static void selectBit(StrategySlotConfig slot, List<BitSetting> bits,
                                  SimulationSettings.ToolType kind) {
        if (bits == null) return;
        for (BitSetting bit : bits) {
            if (bit != null && bit.getType() == kind) {
                slot.setBitLabel(bit.getLabel());
                return;
            }
        }
    }
}
