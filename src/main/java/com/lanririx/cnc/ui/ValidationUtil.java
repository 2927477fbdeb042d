/*
 * Checks project name, stock size, strategy slots and bit labels without changing them.
 * Single-value checks return the first message or null. The slot check gathers every message into
 * a list in slot order. For each enabled slot it checks bit selection and presence in the bit
 * library, the V-bit rule and settings confirmation. It then runs validateRotaryParameters, which
 * appends each rule's message rather than stopping, so one slot can add several entries.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for validating project configurations.
 * All methods are pure with no side effects, returning null on success or an error message string on failure.
 */
public final class ValidationUtil {

    private ValidationUtil() {
        // Prevent instantiation
    }

    /**
     * Validates the project name.
     *
     * @param name the project name to validate
     * @return null if valid, or an error message string if invalid
     */
    public static String validateProjectName(String name) {
        // Whitespace-only names are rejected as well as null and empty ones.
        if (name == null || name.trim().isEmpty()) {
            return "Project name is required.";
        }
        return null;
    }

    /**
     * Validates the stock definition.
     *
     * @param stock the stock definition to validate
     * @return null if valid, or an error message string if invalid
     */
    public static String validateStock(com.lanririx.cnc.ui.StockDefinition stock) {
        if (stock == null) {
            return "Stock definition is required.";
        }
        if (stock.getRadiusMm() <= 0) {
            return "Stock radius must be greater than 0.";
        }
        if (stock.getLengthMm() <= 0) {
            return "Stock length must be greater than 0.";
        }
        return null;
    }

    /**
     * Validates the list of strategy slot configurations.
     *
     * @param slots the list of strategy slots to validate
     * @return a list of error messages; empty list if all valid
     */
    public static List<String> validateStrategySlots(List<com.lanririx.cnc.ui.StrategySlotConfig> slots) {
        // Passing null for the bit list skips every check that needs the library.
        return validateStrategySlots(slots, null);
    }

    static List<String> validateStrategySlots(List<com.lanririx.cnc.ui.StrategySlotConfig> slots,
                                              List<BitSetting> bits) {
        List<String> errors = new ArrayList<>();

        // A null or empty list returns at once with this single message, so no per-slot checks
        // run.
        if (slots == null || slots.isEmpty()) {
            errors.add("At least one strategy slot is required.");
            return errors;
        }

        boolean hasEnabled = false;
        for (com.lanririx.cnc.ui.StrategySlotConfig slot : slots) {
            // Null and disabled slots are skipped entirely and do not count toward the enabled
            // requirement.
            if (slot == null || !slot.isEnabled()) {
                continue;
            }
            hasEnabled = true;

            String bitLabel = slot.getBitLabel();
            if (bitLabel == null || bitLabel.trim().isEmpty()) {
                errors.add("Slot " + slot.getSlotIndex() + " requires a bit selection.");
            } else if (bits != null && bits.stream().noneMatch(bit -> bitLabel.equals(bit.getLabel()))) {
                errors.add("Slot " + slot.getSlotIndex() + ": bit “" + bitLabel
                        + "” is missing from Bit Library. Select a replacement.");
            }

            if (bits != null && slot.getStrategyType() == StrategyType.RIDGE_VALLEY_FINISHING) {
                // The V-bit rule applies only when the label is found in the library. A missing
                // bit is already reported above.
                bits.stream().filter(bit -> bit.getLabel().equals(bitLabel)).findFirst()
                        .ifPresent(bit -> {
                            if (bit.getType() != SimulationSettings.ToolType.V_BIT) {
                                errors.add("Ridge & Valley Finishing requires a V-bit.");
                            }
                        });
            }

            // Reported for every enabled slot whose settings are still flagged as unconfirmed,
            // whatever its strategy.
            if (slot.isSettingsRequired()) {
                errors.add("Slot " + slot.getSlotIndex()
                        + " requires confirmed cutting settings. Review it in Strategies.");
            }

            validateRotaryParameters(slot, errors);
        }

        // Reached when no slot is enabled, possibly making this the only message in the list.
        if (!hasEnabled) {
            errors.add("Enable at least one strategy slot.");
        }

        return errors;
    }

    /**
     * Validates that a bit label is unique in the given collection.
     *
     * @param label the label to check
     * @param bits the collection of existing bits
     * @param ignore a bit to skip in the check
     * @return null if the label is unique, or an error message string if not
     */
    public static String validateBitLabelUnique(String label, List<BitSetting> bits,
                                               BitSetting ignore) {
        // Uniqueness compares the label exactly as given, without trimming, so " a" and "a" are
        // different.
        if (label == null || label.trim().isEmpty()) {
            return "Bit label is required.";
        }

        if (bits == null) {
            return null;
        }

        for (BitSetting bit : bits) {
            // ignore is compared by identity, so a bit being edited does not collide with its own
            // current label.
            if (bit != null && bit != ignore && label.equals(bit.getLabel())) {
                return "Bit label must be unique.";
            }
        }

        return null;
    }

    private static void validateRotaryParameters(com.lanririx.cnc.ui.StrategySlotConfig slot, List<String> errors) {
        if (slot.getStrategyType() == StrategyType.ADAPTIVE_SCALLOP_FINISHING) {
            if (slot.getRotaryAxis() != com.lanririx.cnc.ui.StrategySlotConfig.RotaryAxis.Y) {
                errors.add(StrategyType.ADAPTIVE_SCALLOP_FINISHING.getLabel()
                        + " requires rotary axis Y.");
            }
            // NaN fails isFinite, so non-numeric targets are rejected along with those below 0.004
            // mm.
            if (!Double.isFinite(slot.getScallopHeightMm()) || slot.getScallopHeightMm() < 0.004) {
                errors.add("Crest target must be finite and at least 0.004 mm.");
            }
            if (!Double.isFinite(slot.getMaxReachDepthMm())) {
                errors.add("Maximum reach must be finite.");
            }
            if (!Double.isFinite(slot.getApproachAllowanceMm())) {
                errors.add("Allowance must be finite.");
            }
        }
        if (StrategyType.isIndexed(slot.getStrategyType())) {
            // The parameter is stored as a boxed Double and compared numerically after unboxing.
            // An absent value passes, as do 0.0 and 1.0.
            Double stockMap = slot.getParameters().get("indexedStockMap");
            if (stockMap != null && stockMap != 0 && stockMap != 1) {
                errors.add("Indexed stock model must be 0 (legacy) or 1 (height map).");
            }
        }

        if (slot.getStrategyType() == StrategyType.RIDGE_VALLEY_FINISHING) {
            if (!slot.hasValidDetailDetectors()) {
                errors.add("Select at least one Ridge & Valley detail detector (sharp or rounded).");
            }
            if (slot.getRotaryAxis() != com.lanririx.cnc.ui.StrategySlotConfig.RotaryAxis.Y) {
                errors.add("Ridge & Valley Finishing requires rotary axis Y.");
            }
            if (!Double.isFinite(slot.getStepoverMm()) || slot.getStepoverMm() <= 0) {
                errors.add("Detail stepover must be finite and positive.");
            }
            double passes = slot.getDetailExtraPassesValue();
            // Example: 2.5 fails because Math.rint gives 2.0, while 32.0 passes.
            if (!Double.isFinite(passes) || passes < 0 || passes > 32 || passes != Math.rint(passes)) {
                errors.add("Extra passes per side must be an integer from 0 to 32.");
            }
            Double algorithm = slot.getParameters().get("detailAlgorithm");
            if (algorithm != null && algorithm != 0 && algorithm != 1) {
                errors.add("Ridge & Valley algorithm must be 0 (contact tracking) or 1 (tool envelope).");
            }
            Double angles = slot.getParameters().get("detailAngles");
            // An absent value passes. Example: 90.0 passes, but 0.5 and 361 fail.
            if (angles != null && (!Double.isFinite(angles) || angles < 1 || angles > 360
                    || angles != Math.rint(angles))) {
                errors.add("Ridge & Valley angles must be an integer from 1 to 360.");
            }
            if (!Double.isFinite(slot.getMaxReachDepthMm())) {
                errors.add("Maximum reach must be finite.");
            }
            if (!Double.isFinite(slot.getApproachAllowanceMm())) {
                errors.add("Allowance must be finite.");
            }
        }

        // These checks run for every strategy type. A NaN compares false here, so non-finite
        // values are reported only by the strategy-specific blocks.
        double approachAllowance = slot.getApproachAllowanceMm();
        if (approachAllowance < 0) {
            errors.add("Slot " + slot.getSlotIndex() + " approach allowance must be zero or greater.");
        }
        double maxReachDepth = slot.getMaxReachDepthMm();
        // Parallel strategies are exempt from the positive-reach rule.
        if (!StrategyType.isParallel(slot.getStrategyType()) && maxReachDepth <= 0) {
            errors.add("Slot " + slot.getSlotIndex() + " maximum reach depth must be positive.");
        }

        // A null strategy type skips this block instead of failing on isLongitudinal.
        if (slot.getStrategyType() != null && slot.getStrategyType().isLongitudinal()) {
            if (!Double.isFinite(slot.getSafetyRetractMm()) || slot.getSafetyRetractMm() <= 0) {
                errors.add("Slot " + slot.getSlotIndex() + " safety retract must be finite and positive.");
            }
            if (slot.getRotaryAxis() != com.lanririx.cnc.ui.StrategySlotConfig.RotaryAxis.Y) {
                errors.add("Slot " + slot.getSlotIndex() + " "
                        + slot.getStrategyType().getLabel() + " requires axis Y.");
            }
            // Depth of cut matters only for longitudinal roughing.
            if (slot.getStrategyType() == StrategyType.LONGITUDINAL_ROUGHING
                    && (!Double.isFinite(slot.getDepthOfCutMm()) || slot.getDepthOfCutMm() <= 0)) {
                errors.add("Slot " + slot.getSlotIndex() + " depth of cut must be finite and positive.");
            }
            if (!Double.isFinite(slot.getStepoverMm()) || slot.getStepoverMm() <= 0) {
                errors.add("Slot " + slot.getSlotIndex() + " circumferential step must be finite and positive.");
            }
            if (!Double.isFinite(maxReachDepth)) {
                errors.add("Slot " + slot.getSlotIndex() + " maximum reach must be finite.");
            }
            if (!Double.isFinite(approachAllowance)) {
                errors.add("Slot " + slot.getSlotIndex() + " allowance must be finite.");
            }
        }
        if (slot.getStrategyType() == StrategyType.LONGITUDINAL_FINISHING
                && (!Double.isFinite(slot.getLongitudinalToleranceMm())
                || slot.getLongitudinalToleranceMm() < 0.001)) {
            errors.add("Profile tolerance must be finite and at least 0.001 mm.");
        }
        // The crest target is checked only when crest passes are turned on.
        if (slot.getStrategyType() == StrategyType.LONGITUDINAL_FINISHING
                && slot.isLongitudinalCrestPasses() && (!Double.isFinite(slot.getLongitudinalCrestTargetMm())
                || slot.getLongitudinalCrestTargetMm() <= 0)) {
            errors.add("Crest target must be finite and positive.");
        }
        if (StrategyType.isIndexed(slot.getStrategyType())) {
            double offset = slot.getIndexOffsetDeg();
            // The offset is half-open, so 0 passes and 360 fails, while the step below accepts 360
            // but not 0.
            if (!Double.isFinite(offset) || offset < 0 || offset >= 360) {
                errors.add("Slot " + slot.getSlotIndex()
                        + " index offset must be at least 0 and less than 360 degrees.");
            }
            double step = slot.getIndexStepDeg();
            if (!Double.isFinite(step) || step <= 0 || step > 360) {
                errors.add("Slot " + slot.getSlotIndex()
                        + " index step angle must be between 0 and 360 degrees.");
            }
        }
    }
}
