/*
 * Turns strategy slot configurations into ToolpathData objects by driving a ToolpathBuilder per
 * call. Every populateToolpath overload funnels into the nine-argument version, filling missing
 * context with null. That version picks or creates a builder for the slot's strategy type and
 * configures it from speedDefaults and the call arguments. It attaches a segment listener that
 * streams generated positions into the target toolpath, runs the builder, then detaches per-call
 * settings. Batch generation simply loops the single-slot form over enabled slots.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.LogicalSegmentV2;
import com.lanririx.cnc.toolpaths.SegmentBatchV2;
import com.lanririx.cnc.toolpaths.ToolpathBuilder;
import com.lanririx.cnc.toolpaths.ToolpathProgressListener;
import com.lanririx.cnc.toolpaths.ToolpathSegmentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Executes machining strategy slots and emits slot-scoped {@link ToolpathData}.
 */
public class StrategyExecutor {
    private final ToolpathBuilder toolpathBuilder;
    /**
     * The defaults start as a fresh AppSettings and can be replaced but never set to null, so
     * later reads need no null check.
     */
    private AppSettings speedDefaults = new AppSettings();
    /** Sets the defaults for process workers, machine configuration and speed profiles. */
    public void setSpeedDefaults(AppSettings settings) { speedDefaults = Objects.requireNonNull(settings, "settings"); }

    public StrategyExecutor() {
        // Without a preset builder, every populate call creates one from the slot.
        this(null);
    }

    public StrategyExecutor(ToolpathBuilder toolpathBuilder) {
        this.toolpathBuilder = toolpathBuilder;
    }

    /**
     * Generates toolpaths for enabled slot configurations.
     *
     * <p>Disabled and null slots are ignored. Each enabled slot maps to a
     * {@link ToolpathData} instance.
     *
     * @param slots slot configurations to evaluate
     * @return generated slot toolpaths in input order
     */
    public List<ToolpathData> generateToolpaths(List<StrategySlotConfig> slots) {
        List<ToolpathData> toolpaths = new ArrayList<>();
        // A null list yields an empty, mutable list instead of an error.
        if (slots == null) {
            return toolpaths;
        }

        for (StrategySlotConfig slot : slots) {
            // Skipped slots leave no placeholder, so result positions line up only with the
            // enabled slots.
            if (slot == null || !slot.isEnabled()) {
                continue;
            }
            // Batch generation uses the context-free form: no stock, model, bit, rest state or
            // fixtures, and a default transformation.
            toolpaths.add(generateToolpath(slot));
        }

        return toolpaths;
    }

    /**
     * Generates one toolpath for a single configured slot.
     *
     * @param slot slot configuration
     * @return populated tool path wrapper with a human-readable label
     */
    public ToolpathData generateToolpath(StrategySlotConfig slot) {
        ToolpathData toolpath = new ToolpathData();
        // A fresh default transformation is passed in place of null, so the builder always
        // receives a transformation object.
        populateToolpath(toolpath, slot, null, null, new StlTransformSettings(), null, null);
        return toolpath;
    }

    /**
     * Generates one toolpath for a slot with stock context.
     *
     * @param slot slot configuration
     * @param stock stock definition
     * @return populated tool path wrapper with a human-readable label
     */
    public ToolpathData generateToolpath(StrategySlotConfig slot, StockDefinition stock) {
        ToolpathData toolpath = new ToolpathData();
        populateToolpath(toolpath, slot, stock, null, new StlTransformSettings(), null, null);
        return toolpath;
    }

    /**
     * Generates one toolpath for a slot with optional stock/model context.
     *
     * @param slot slot configuration
     * @param stock stock definition
     * @param model STL model payload
     * @param transformSettings model transform settings
     * @return populated tool path wrapper with a human-readable label
     */
    public ToolpathData generateToolpath(StrategySlotConfig slot,
                                         StockDefinition stock,
                                         StlModel model,
                                         StlTransformSettings transformSettings) {
        ToolpathData toolpath = new ToolpathData();
        populateToolpath(toolpath, slot, stock, model, transformSettings, null, null);
        return toolpath;
    }

    /**
     * Generates one toolpath for a slot with stock/model and resolved bit context.
     *
     * @param slot slot configuration
     * @param stock stock definition
     * @param model STL model payload
     * @param transformSettings model transform settings
     * @param bitSetting resolved bit setting for this slot
     * @return populated tool path wrapper with a human-readable label
     */
    public ToolpathData generateToolpath(StrategySlotConfig slot,
                                         StockDefinition stock,
                                         StlModel model,
                                         StlTransformSettings transformSettings,
                                         BitSetting bitSetting) {
        ToolpathData toolpath = new ToolpathData();
        populateToolpath(toolpath, slot, stock, model, transformSettings, bitSetting, null);
        return toolpath;
    }

    /**
     * Fills a caller-owned toolpath instance with generated content for a slot.
     *
     * @param toolpath target tool path wrapper
     * @param slot slot configuration
     * @param stock stock definition
     * @param model STL model payload
     * @param transformSettings model transform settings
     * @param bitSetting resolved bit setting for this slot
     */
    public void populateToolpath(ToolpathData toolpath,
                                 StrategySlotConfig slot,
                                 StockDefinition stock,
                                 StlModel model,
                                 StlTransformSettings transformSettings,
                                 BitSetting bitSetting) {
        // These overloads only supply null for the trailing rest state, progress listener and
        // fixture settings.
        populateToolpath(toolpath, slot, stock, model, transformSettings, bitSetting, null);
    }

    /**
     * Fills a caller-owned toolpath instance with generated content for a slot.
     *
     * @param toolpath target tool path wrapper
     * @param slot slot configuration
     * @param stock stock definition
     * @param model STL model payload
     * @param transformSettings model transform settings
     * @param bitSetting resolved bit setting for this slot
     * @param restState optional rest-machining state from earlier slots
     */
    public void populateToolpath(ToolpathData toolpath, StrategySlotConfig slot, StockDefinition stock,
                                 StlModel model, StlTransformSettings transformSettings,
                                 BitSetting bitSetting, RestMachiningState restState) {
        populateToolpath(toolpath, slot, stock, model, transformSettings, bitSetting, restState, null);
    }

    /**
     * Fills a caller-owned toolpath instance and reports progress.
     *
     * @param toolpath target tool path wrapper
     * @param slot slot configuration
     * @param stock stock definition
     * @param model STL model payload
     * @param transformSettings model transform settings
     * @param bitSetting resolved bit setting for this slot
     * @param restState optional rest-machining state from earlier slots
     * @param progressListener optional progress callback
     */
    public void populateToolpath(ToolpathData toolpath, StrategySlotConfig slot, StockDefinition stock,
                                 StlModel model, StlTransformSettings transformSettings,
                                 BitSetting bitSetting, RestMachiningState restState,
                                 ToolpathProgressListener progressListener) {
        populateToolpath(toolpath, slot, stock, model, transformSettings,
                bitSetting, restState, progressListener, null);
    }

    /** Fills a target toolpath with optional progress and fixture settings. */
    public void populateToolpath(ToolpathData toolpath, StrategySlotConfig slot, StockDefinition stock,
                                 StlModel model, StlTransformSettings transformSettings,
                                 BitSetting bitSetting, RestMachiningState restState,
                                 ToolpathProgressListener progressListener,
                                 FixtureSettings fixtureSettings) {
        // A null target is a silent no-op; the slot, by contrast, must be non-null because its
        // strategy type is read next.
        if (toolpath == null) {
            return;
        }

        // The preset builder is reused only when its strategy type equals the slot's; otherwise
        // one is built for the slot.
        ToolpathBuilder builder = toolpathBuilder;
        if (builder == null || builder.getStrategyType() != slot.getStrategyType()) {
            builder = ToolpathBuilder.forSlot(slot);
        }
        // If no builder exists for the slot, the toolpath is left as it was and gets no label.
        if (builder == null) {
            return;
        }
        builder.setProcessWorkers(speedDefaults.getProcessWorkers());
        builder.setMachineConfiguration(speedDefaults.getMachineConfiguration());

        builder.setProgressListener(progressListener);
        // Output reaches the toolpath only through this listener, which appends each batch as the
        // builder emits it.
        builder.setSegmentListener(createSegmentListener(toolpath));
        builder.setFixtureSettings(fixtureSettings);
        // The speed profile comes from the slot together with the current defaults, so changing
        // the defaults affects later calls only.
        builder.setSpeedProfile(SpeedProfile.resolve(slot, speedDefaults));
        try {
            builder.populateToolpath(
                    toolpath,
                    slot,
                    stock,
                    model,
                    transformSettings,
                    bitSetting,
                    restState);
        } catch (RuntimeException ex) {
            // On failure the partly filled toolpath is emptied before the exception is rethrown,
            // so callers never see half a path.
            toolpath.clear(); throw ex;
        } finally { builder.setSegmentListener(null);
            builder.setFixtureSettings(null); builder.setSpeedProfile(null);
            builder.setProcessWorkers(null); builder.setProgressListener(null); }
        // The label is set only after a successful build.
        toolpath.setLabel(buildLabel(slot));
    }

    private String buildLabel(StrategySlotConfig slot) {
        // Missing parts fall back to placeholders; for example slot 3 with no type and no bit
        // label gives "3: Strategy — Bit: Unknown Bit".
        String type = slot.getStrategyType() == null ? "Strategy" : slot.getStrategyType().getLabel();
        String bit = slot.getBitLabel() == null ? "Unknown Bit" : slot.getBitLabel();
        return slot.getSlotIndex() + ": " + type + " — Bit: " + bit;
    }

    private ToolpathSegmentListener createSegmentListener(ToolpathData toolpath) {
        if (toolpath == null) {
            throw new IllegalArgumentException("toolpath must not be null");
        }
        // The listener captures the target toolpath and writes into it directly as batches arrive.
        return new ToolpathSegmentListener() {
            @Override
            public void onSegmentBatch(SegmentBatchV2 batch) {
                if (batch == null) {
                    throw new IllegalArgumentException("batch must not be null");
                }
                // Segment positions are appended in batch order, flattening the logical segments
                // into one position list.
                for (LogicalSegmentV2 segment : batch.getSegments()) {
                    toolpath.addAll(segment.getPositions());
                }
            }

            @Override
            public void onSegmentsCleared() {
                toolpath.clear();
            }
        };
    }
}
