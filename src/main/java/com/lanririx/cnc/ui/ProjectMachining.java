/*
 * Holds the stock material and ordered operations chosen in the machining step, then writes them
 * into the project state. Each operation is built by `propose`: strategy starting values, then
 * machining defaults, then any Material Library preset on top. An operation is flagged as needing
 * settings when no preset matched. `applyTo` replaces every existing strategy slot, so list order
 * becomes slot order.
 */
package com.lanririx.cnc.ui;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Proposed, reviewable process choices before they become project state. */
record ProjectMachining(String material, List<Operation> operations) {
    ProjectMachining {
        Objects.requireNonNull(material);
        // The copy freezes the order so later edits to the caller's list cannot reorder the
        // proposal; `List.copyOf` also rejects null entries.
        operations = List.copyOf(operations);
    }

    record Operation(StrategyType type,
                     String bitLabel,
                     Map<String, Double> parameters,
                     boolean settingsRequired) {
        Operation {
            // `Map.copyOf` rejects null keys or values, so every parameter must already carry a
            // number.
            parameters = Map.copyOf(parameters);
        }
    }

    static StrategySlotConfig startingSettings(StrategyType type) {
        // The slot index 1 is a placeholder; the slot only carries starting parameter values into
        // `propose`.
        StrategySlotConfig slot = new StrategySlotConfig(1, type);
        StrategyPresets.apply(slot, type, java.util.List.of());
        if (type == StrategyType.LONGITUDINAL_ROUGHING) {
            slot.setStepoverMm(1.0);
            slot.setDepthOfCutMm(1.0);
            slot.setApproachAllowanceMm(0.5);
        }
        return slot;
    }

    static Operation propose(MaterialLibrary library, String material, StrategyType type,
                             BitSetting bit, AppSettings settings) {
        StrategySlotConfig slot = startingSettings(type);
        slot.applyMachiningDefaults(settings);
        // Preset values are written after the defaults, so for any key both define, the library
        // value wins.
        MaterialLibrary.Preset preset = library.resolve(material, type, bit);
        if (preset != null) {
            preset.values().forEach((parameter, value) ->
                    slot.getParameters().put(parameter.key, value));
        }
        return new Operation(type, bit.getLabel(), slot.getParameters(), preset == null);
    }

    void applyTo(MainWindowState state) {
        state.setStockMaterial(material);
        // Iterating over a copy keeps removal from modifying the list being walked.
        for (StrategySlotConfig previous : java.util.List.copyOf(state.getStrategySlots())) {
            state.removeStrategySlot(previous);
        }
        for (Operation operation : operations) {
            StrategySlotConfig slot = state.addStrategySlot(operation.type());
            slot.setBitLabel(operation.bitLabel());
            // Clearing first drops whatever values `addStrategySlot` filled in, so the slot holds
            // exactly the proposed parameters.
            slot.getParameters().clear();
            slot.getParameters().putAll(operation.parameters());
            slot.setSettingsRequired(operation.settingsRequired());
        }
    }
}
