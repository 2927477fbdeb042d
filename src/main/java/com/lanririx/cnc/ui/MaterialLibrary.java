/*
 * Immutable library of named materials, each holding cutting presets for a strategy and bit. The
 * nested record constructors validate on creation, so every instance has single-line, unique
 * material names and at most one bit-bound preset per strategy and bit within a material.
 * Parameter defines which cutting fields each strategy uses and how to read them from a strategy
 * slot. resolve looks up the stored preset for a material, strategy and bit.
 */
package com.lanririx.cnc.ui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

record MaterialLibrary(List<MaterialLibrary.Material> materials) {
    /**
     * Names are compared through key, so "Oak" and " oak " count as duplicates.
     */
    MaterialLibrary { materials = List.copyOf(materials); if (materials.stream().map(material -> key(material.name())).distinct().count() != materials.size()) throw new IllegalArgumentException("Material names must be unique."); }
    /**
     * Normalizes names for comparison: " Oak " and "oak" both give "oak".
     */
    static String key(String name) { return name.strip().toLowerCase(Locale.ROOT); }
    /**
     * Rejects blank names and any control character, such as a newline or tab, and returns the
     * stripped name.
     */
    static String checkedName(String name) { var clean = name.strip(); if (clean.isBlank() || clean.codePoints().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Enter a material name on a single line."); return clean; }
    /**
     * A non-blank name wins; otherwise the four known legacy IDs map to display names, and null or
     * any other ID gives the empty string.
     */
    static String projectMaterial(String legacyId, String name) {
        if (name != null && !name.isBlank()) return checkedName(name);
        if (legacyId == null) return "";
        return switch (legacyId) {
            case "SOFTWOOD" -> "Softwood"; case "HARDWOOD" -> "Hardwood"; case "STONE" -> "Stone"; case "CUSTOM" -> "Custom"; default -> ""; };
    }
    /**
     * Presets without a bit are left out of the uniqueness check, so several legacy presets may
     * share a strategy.
     */
    record Material(String name, List<Preset> presets) { Material { name = checkedName(name); presets = List.copyOf(presets); var keyed = presets.stream().filter(preset -> preset.bit() != null).map(Preset::key).toList(); if (keyed.stream().distinct().count() != keyed.size()) throw new IllegalArgumentException("This material already has a preset for the selected strategy and bit."); } @Override public String toString() { return name; } }
    /**
     * Matching needs the same tool type, the same label and an exactly equal diameter.
     */
    record BitReference(String label, SimulationSettings.ToolType type, double diameter) { BitReference { Objects.requireNonNull(type); if (label == null || label.isBlank() || !Double.isFinite(diameter) || diameter <= 0) throw new IllegalArgumentException("Choose a bit with a positive diameter from Bit Library."); } static BitReference from(BitSetting bit) { return new BitReference(bit.getLabel(), bit.getType(), bit.getDiameter()); } boolean matches(BitSetting bit) { return bit != null && bit.getType() == type && label.equals(bit.getLabel()) && diameter == bit.getDiameter(); } @Override public String toString() { return label; } }
    /**
     * Each constant carries a label for messages, a key into a slot's parameter map and whether a
     * value is required; STEPOVER and DETAIL_STEPOVER share a label but stay separate fields.
     */
    enum Parameter {
        STEPOVER("Stepover (mm)", "stepover", true), DETAIL_STEPOVER("Stepover (mm)", "detailStepoverMm", true),
        STEP_DOWN("Depth per layer (mm)", "depthOfCut", true), CUTTING_FEED("Cutting feed (mm/min)", "cuttingSpeed", false),
        PLUNGE_FEED("Plunge feed (mm/min)", "liftDownSpeed", false), SPINDLE_RPM("Spindle speed (rpm)", "rpm", false);
        final String label; final String key; final boolean required;
        Parameter(String label, String key, boolean required) { this.label = label; this.key = key; this.required = required; }
        /**
         * A missing optional value passes; a present value must be finite and greater than zero.
         */
        void validate(Double value) { if (value == null && !required) return; if (value == null || !Double.isFinite(value) || value <= 0) throw new IllegalArgumentException(label + " must be positive."); }
        /**
         * Spindle speed lives in the slot's parameter map and reads as 12000 when absent.
         */
        double read(StrategySlotConfig slot) { return switch (this) { case STEPOVER, DETAIL_STEPOVER -> slot.getStepoverMm(); case STEP_DOWN -> slot.getDepthOfCutMm(); case CUTTING_FEED -> slot.getCuttingSpeed(); case PLUNGE_FEED -> slot.getLiftDownSpeed(); case SPINDLE_RPM -> slot.getParameters().getOrDefault(key, 12_000.0); }; }
        /**
         * Strategies not listed here use the full field set, including depth per layer.
         */
        static List<Parameter> forStrategy(StrategyType type) { return switch (type) { case ADAPTIVE_SCALLOP_FINISHING -> List.of(CUTTING_FEED, PLUNGE_FEED, SPINDLE_RPM); case LONGITUDINAL_FINISHING -> List.of(STEPOVER, CUTTING_FEED, PLUNGE_FEED, SPINDLE_RPM); case RIDGE_VALLEY_FINISHING -> List.of(DETAIL_STEPOVER, CUTTING_FEED, PLUNGE_FEED, SPINDLE_RPM); default -> List.of(STEPOVER, STEP_DOWN, CUTTING_FEED, PLUNGE_FEED, SPINDLE_RPM); }; }
        /**
         * Captures only the fields used by the slot's own strategy.
         */
        static Map<Parameter, Double> capture(StrategySlotConfig slot) { var result = new EnumMap<Parameter, Double>(Parameter.class); for (var field : forStrategy(slot.getStrategyType())) result.put(field, field.read(slot)); return Map.copyOf(result); }
    }
    private record PresetKey(StrategyType strategy, BitReference bit) {}
    /**
     * legacySlot 0 marks a regular preset, which needs a bit and at least one value; a positive
     * legacy slot may lack both. Keys must belong to the strategy's fields, and every required
     * field must be present and positive.
     */
    record Preset(StrategyType strategy, BitReference bit, Map<Parameter, Double> values, int legacySlot) { Preset(StrategyType strategy, BitReference bit, Map<Parameter, Double> values) { this(strategy, bit, values, 0); } Preset { values = Map.copyOf(values); var fields = Parameter.forStrategy(strategy); if (!fields.containsAll(values.keySet())) throw new IllegalArgumentException("Use the cutting fields for this strategy."); for (var field : fields) field.validate(values.get(field)); if (legacySlot == 0 && bit == null) throw new IllegalArgumentException("Choose a bit from Bit Library."); if (legacySlot == 0 && values.isEmpty()) throw new IllegalArgumentException("Enter at least one cutting setting."); if (legacySlot < 0) throw new IllegalArgumentException("Invalid legacy preset ID."); } private PresetKey key() { return new PresetKey(strategy, bit); } @Override public String toString() { return strategy.getLabel() + " · " + (bit == null ? "Choose bit (legacy " + legacySlot + ")" : bit.label()); } }

    /**
     * Material names match case-insensitively; the first preset with the same strategy, a matching
     * bit and at least one value wins, and presets without a bit never match. Returns null when
     * none fits.
     */
    Preset resolve(String materialName, StrategyType strategy, BitSetting bit) {
        var name = key(materialName);
        return materials.stream().filter(material -> key(material.name()).equals(name)).flatMap(material -> material.presets().stream()).filter(preset -> preset.strategy() == strategy && preset.bit() != null && preset.bit().matches(bit) && !preset.values().isEmpty()).findFirst().orElse(null);
    }

    /**
     * Turns a failure to load the bundled library into an unchecked exception.
     */
    static MaterialLibrary defaults() { try { return MaterialLibraryStore.bundledDefaults(); } catch (IOException failure) { throw new UncheckedIOException("Could not load the initial Material Library.", failure); } }
}
