/*
 * Mutable editing copy of a MaterialLibrary in which names and field values are kept as raw text
 * that may be invalid while the user types. issue scans materials in order and reports the first
 * problem, and snapshot builds a new MaterialLibrary whose constructors validate everything again.
 * Preset rows that were never edited return their original Preset, so legacy presets pass through
 * unchanged.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

final class MaterialLibraryDraft {
    final List<MaterialRow> materials = new ArrayList<>();
    MaterialLibraryDraft(MaterialLibrary opened) { for (var material : opened.materials()) materials.add(new MaterialRow(material.name(), material.presets().stream().map(PresetRow::new).toList())); }
    MaterialRow addMaterial(String base) { var material = new MaterialRow(uniqueName(base), List.of()); materials.add(material); return material; }
    /**
     * Preset rows are copied through the copy constructor, so edits to the copy leave the original
     * material unchanged.
     */
    MaterialRow duplicate(MaterialRow material) { var copy = new MaterialRow(uniqueName(material.name.strip() + " copy"), material.presets.stream().map(PresetRow::new).toList()); materials.add(copy); return copy; }
    /**
     * Adds a counter until the name is free: if "Oak" and "Oak 2" exist, the result is "Oak 3".
     */
    private String uniqueName(String base) { var candidate = base; int number = 2; while (containsName(candidate, null)) candidate = base + " " + number++; return candidate; }
    private boolean containsName(String name, MaterialRow except) { var key = MaterialLibrary.key(name); return materials.stream().anyMatch(row -> row != except && MaterialLibrary.key(row.name).equals(key)); }
    /**
     * Returns null when the name is valid; the material itself is excluded from the duplicate
     * check.
     */
    String nameIssue(MaterialRow material) { try { MaterialLibrary.checkedName(material.name); } catch (IllegalArgumentException error) { return error.getMessage(); } return containsName(material.name, material) ? "This material name is already in use." : null; }
    Issue issue(List<MaterialLibrary.BitReference> bits) {
        // Name problems of a material are reported before any of its preset problems.
        for (var material : materials) { var problem = nameIssue(material); if (problem != null) return new Issue(material, null, null, problem); for (var row : material.presets) { var issue = presetIssue(material, row, bits); if (issue != null) return issue; } }
        return null;
    }
    Issue presetIssue(MaterialRow material, PresetRow row, List<MaterialLibrary.BitReference> bits) {
        // Unedited rows are skipped because they stand for the stored preset; edited rows need a
        // bit from the current bit list.
        if (!row.edited) return null; if (row.bit == null || !bits.contains(row.bit)) return new Issue(material, row, null, "Choose a bit from Bit Library.");
        if (material.presets.stream().anyMatch(other -> other != row && other.strategy == row.strategy && row.bit.equals(other.bit))) return new Issue(material, row, null, "This material already has a preset for this strategy and bit.");
        for (var field : MaterialLibrary.Parameter.forStrategy(row.strategy)) {
            // Blank optional fields are skipped; required fields are always checked, even when
            // blank.
            var raw = row.text.getOrDefault(field, ""); if (raw.isBlank() && !field.required) continue;
            var issue = ValidationFeedback.groupedPositive(raw, field.label); if (issue != null) return new Issue(material, row, field, issue); }
        // Every field may be valid yet none filled, which the library would reject for a regular
        // preset.
        return row.values().isEmpty() ? new Issue(material, row, MaterialLibrary.Parameter.CUTTING_FEED, "Enter at least one feed or spindle speed.") : null;
    }
    /**
     * The constructors throw IllegalArgumentException if problems remain, so call this after issue
     * returns null.
     */
    MaterialLibrary snapshot() { return new MaterialLibrary(materials.stream().map(row -> new MaterialLibrary.Material(row.name, row.presets.stream().map(PresetRow::snapshot).toList())).toList()); }
    record Issue(MaterialRow material, PresetRow preset, MaterialLibrary.Parameter parameter, String message) {}
    static final class MaterialRow { String name; final List<PresetRow> presets; MaterialRow(String name, List<PresetRow> presets) { this.name = name; this.presets = new ArrayList<>(presets); } @Override public String toString() { return name.strip().isEmpty() ? "Unnamed material" : name.strip(); } }
    static final class PresetRow {
        /**
         * source is null for rows created in the editor; edited decides whether snapshot rebuilds
         * the preset from the text.
         */
        private final MaterialLibrary.Preset source; StrategyType strategy; MaterialLibrary.BitReference bit; final Map<MaterialLibrary.Parameter, String> text = new EnumMap<>(MaterialLibrary.Parameter.class); boolean edited;
        PresetRow(MaterialLibrary.Preset source) { this.source = source; strategy = source.strategy(); bit = source.bit(); loadValues(source.values()); }
        PresetRow(PresetRow from) { source = from.source; strategy = from.strategy; bit = from.bit; text.putAll(from.text); edited = from.edited; }
        PresetRow(StrategyType strategy, MaterialLibrary.BitReference bit, Map<MaterialLibrary.Parameter, Double> values) { source = null; this.strategy = strategy; this.bit = bit; loadValues(values); edited = true; }
        /**
         * Clears the bit so the copy cannot duplicate the original's strategy and bit; the user
         * must pick a new one.
         */
        PresetRow duplicate() { var copy = new PresetRow(this); copy.bit = null; copy.edited = true; return copy; }
        /**
         * Fills only missing required fields with the strategy's starting values and keeps text
         * already typed; text for fields of the old strategy stays but values ignores it.
         */
        void changeStrategy(StrategyType type) { strategy = type; var defaults = ProjectMachining.startingSettings(type); for (var field : MaterialLibrary.Parameter.forStrategy(type)) if (field.required) text.putIfAbsent(field, Double.toString(field.read(defaults))); edited = true; }
        private void loadValues(Map<MaterialLibrary.Parameter, Double> values) { values.forEach((field, value) -> text.put(field, Double.toString(value))); }
        /**
         * Only fields of the current strategy are parsed, and blank text is left out.
         */
        Map<MaterialLibrary.Parameter, Double> values() { var values = new EnumMap<MaterialLibrary.Parameter, Double>(MaterialLibrary.Parameter.class); for (var field : MaterialLibrary.Parameter.forStrategy(strategy)) { var raw = text.getOrDefault(field, ""); if (!raw.isBlank()) values.put(field, UiNumbers.parseGrouped(raw)); } return values; }
        MaterialLibrary.Preset snapshot() { return edited ? new MaterialLibrary.Preset(strategy, bit, values()) : source; }
    }
}
