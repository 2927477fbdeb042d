/*
 * Matches each generated toolpath, by position, to the strategy slot index that produced it, and
 * attaches a SpeedProfile. The state-based entry points first require the state to confirm that
 * its processed slot sources are still current. All entry points then share one private pass. That
 * pass rejects count mismatches, duplicate or missing identities, slots that are absent or
 * ambiguous, and null paths, raising IllegalArgumentException with messages meant for the user.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Pairs processed toolpaths with the strategy slots that produced them. */
public final class ToolpathBindings {
    /**
     * Speeds are resolved from the strategy and the defaults when the binding is created.
     */
    public record Binding(StrategySlotConfig strategy, ToolpathData toolpath,
                          SpeedProfile speeds) { }

    private ToolpathBindings() { }

    public static List<Binding> resolve(MainWindowState state, AppSettings defaults) {
        if (!state.hasCurrentProcessedSlotSources()) {
            throw new IllegalArgumentException("Processed strategies were reordered or replaced. Run Process again.");
        }
        return resolve(state.getStrategySlots(), state.getToolpaths(),
                state.getProcessedSlotIndices(), defaults);
    }

    /** Also keeps empty paths that carry a ridge/valley summary, for reports. */
    static List<Binding> resolveForReport(MainWindowState state, AppSettings defaults) {
        if (!state.hasCurrentProcessedSlotSources()) {
            throw new IllegalArgumentException("Processed strategies were reordered or replaced. Run Process again.");
        }
        return resolve(state.getStrategySlots(), state.getToolpaths(),
                state.getProcessedSlotIndices(), defaults, true);
    }

    public static List<Binding> resolve(List<StrategySlotConfig> slots, List<ToolpathData> paths,
                                        List<Integer> processedIndices, AppSettings defaults) {
        return resolve(slots, paths, processedIndices, defaults, false);
    }

    private static List<Binding> resolve(List<StrategySlotConfig> slots, List<ToolpathData> paths,
                                         List<Integer> processedIndices, AppSettings defaults,
                                         boolean diagnostics) {
        if (slots == null || paths == null) {
            throw new IllegalArgumentException("Strategies and toolpaths are required");
        }
        // With no paths, an empty list is returned before any identity or slot checks run.
        if (paths.isEmpty()) return List.of();
        List<Integer> identities = processedIndices == null ? List.of() : processedIndices;
        // With no recorded indices, each path is assumed to come from one enabled slot in list
        // order. If slots 0 and 2 are enabled and slot 1 is not, the identities are [0, 2].
        if (identities.isEmpty()) {
            identities = slots.stream().filter(slot -> slot != null && slot.isEnabled())
                    .map(StrategySlotConfig::getSlotIndex).toList();
        }
        if (identities.size() != paths.size()) {
            throw new IllegalArgumentException(
                    "Toolpaths no longer match their strategies. Run Process again.");
        }
        var seen = new HashSet<Integer>();
        var bindings = new ArrayList<Binding>();
        for (int i = 0; i < paths.size(); i++) {
            Integer index = identities.get(i);
            // `seen.add` returns false on a repeat, so identities [2, 2] fail on the second path.
            if (index == null || !seen.add(index)) {
                throw new IllegalArgumentException(
                        "Duplicate or missing processed strategy identity");
            }
            // Exactly one non-null slot must carry the index; none or two are both rejected.
            var matches = slots.stream()
                    .filter(candidate -> candidate != null && candidate.getSlotIndex() == index)
                    .toList();
            if (matches.size() != 1) {
                throw new IllegalArgumentException(
                        "Processed strategy is missing or ambiguous. Run Process again.");
            }
            StrategySlotConfig strategy = matches.get(0);
            ToolpathData toolpath = paths.get(i);
            if (toolpath == null) {
                throw new IllegalArgumentException(
                        "Missing generated path. Run Process again.");
            }
            // `&&` binds tighter than `||`. A path is kept only when its strategy is enabled and
            // the path is non-empty, or, in diagnostics mode, when it has a summary. Other paths
            // are skipped without error.
            if (strategy.isEnabled() && (!toolpath.isEmpty() || diagnostics
                    && toolpath.getRidgeValleySummary() != null)) {
                bindings.add(new Binding(strategy, toolpath,
                        SpeedProfile.resolve(strategy, defaults)));
            }
        }
        // The caller receives an unmodifiable list.
        return List.copyOf(bindings);
    }
}
