/*
 * Holds the editable state of one open project: the project file, the loaded STL model with its
 * cached name, path, triangle count and bounds, and the voxel size, simulation, stock, transform,
 * stock-fit and fixture settings, strategy slots and generated toolpaths. The three settings
 * objects are final and are updated in place by copying fields, so references handed out by their
 * getters stay current. Strategy slots always carry a 1-based slot index equal to their list
 * position after every add, remove or move. Processed slot indices, with the slot objects captured
 * when they were set, let callers tell whether the toolpaths still match the current slot list.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MainWindowState {
    private Path projectFile;
    private StlModel stlModel;
    private String stlFileName = "";
    private String stlFilePath = "";
    private int stlTriangleCount = 0;
    /**
     * Stays zero until a model is set; setStlModel replaces both arrays together.
     */
    private float[] stlMinBounds = new float[]{0, 0, 0};
    private float[] stlMaxBounds = new float[]{0, 0, 0};
    private double voxelSizeMm = 1.0;
    private ProjectSimulationSettings simulationSettings = ProjectSimulationSettings.defaults();
    private StockDefinition stockDefinition;
    private String stockMaterial = "";
    /**
     * Final so the instance is never swapped; setStlTransformSettings copies values into it
     * instead.
     */
    private final StlTransformSettings stlTransformSettings = new StlTransformSettings();
    private final StockFitSettings stockFitSettings = new StockFitSettings();
    private final FixtureSettings fixtureSettings = new FixtureSettings();

    private final List<StrategySlotConfig> strategySlots = new ArrayList<>();
    private final List<ToolpathData> toolpaths = new ArrayList<>();
    /**
     * Parallel to processedSlotSources: entry i in both lists describes the same processed slot.
     */
    private final List<Integer> processedSlotIndices = new ArrayList<>();
    /**
     * May hold null where no slot had the recorded index at the time it was set.
     */
    private final List<StrategySlotConfig> processedSlotSources = new ArrayList<>();

    /**
     * A new project starts with slots 1 to 3, two indexed roughing and one parallel finishing, and
     * only slot 1 is enabled.
     */
    public MainWindowState() {
        strategySlots.add(new StrategySlotConfig(1, StrategyType.INDEXED_ROUGHING));
        strategySlots.add(new StrategySlotConfig(2, StrategyType.INDEXED_ROUGHING));
        strategySlots.add(new StrategySlotConfig(3, StrategyType.PARALLEL_FINISHING));
        strategySlots.get(1).setEnabled(false);
        strategySlots.get(2).setEnabled(false);
    }

    String getStockMaterial() {
        return stockMaterial;
    }

    /**
     * Null is rejected; the empty string is the default when no material is chosen.
     */
    void setStockMaterial(String material) {
        stockMaterial = Objects.requireNonNull(material);
    }

    public Path getProjectFile() {
        return projectFile;
    }

    public ProjectSimulationSettings getSimulationSettings() {
        return simulationSettings;
    }

    public void setSimulationSettings(ProjectSimulationSettings settings) {
        simulationSettings = Objects.requireNonNull(settings);
    }

    /**
     * Null is allowed and makes the project report itself as "Untitled".
     */
    public void setProjectFile(Path file) {
        projectFile = file;
    }

    public String getProjectFileName() {
        return projectFile == null ? "Untitled" : projectFile.getFileName().toString();
    }

    /**
     * Only the last extension is stripped, and only when the dot is not the first character:
     * "part.v2.cnc" gives "part.v2", while ".cnc" and "Untitled" stay unchanged.
     */
    public String getProjectName() {
        String name = getProjectFileName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public StlModel getStlModel() {
        return stlModel;
    }

    /**
     * The file name also serves as the stored path.
     */
    public void setStlModel(StlModel stlModel, String stlFileName) {
        setStlModel(stlModel, stlFileName, stlFileName);
    }

    public void setStlFilePath(String stlFilePath) {
        this.stlFilePath = stlFilePath == null ? "" : stlFilePath;
    }

    /**
     * Null names and paths become empty strings, and a null model resets the count and bounds to
     * zero, so these getters never return null.
     */
    public void setStlModel(StlModel stlModel, String stlFileName, String stlFilePath) {
        this.stlModel = stlModel;
        this.stlFileName = stlFileName == null ? "" : stlFileName;
        this.stlFilePath = stlFilePath == null ? "" : stlFilePath;
        if (stlModel != null) {
            this.stlTriangleCount = stlModel.triangleCount();
            this.stlMinBounds    = stlModel.getMinBounds();
            this.stlMaxBounds    = stlModel.getMaxBounds();
        } else {
            this.stlTriangleCount = 0;
            this.stlMinBounds    = new float[]{0, 0, 0};
            this.stlMaxBounds    = new float[]{0, 0, 0};
        }
    }

    public String getStlFileName() { return stlFileName; }
    public String getStlFilePath() { return stlFilePath; }
    public int getStlTriangleCount() { return stlTriangleCount; }
    public float[] getStlMinBounds() { return stlMinBounds; }
    public float[] getStlMaxBounds() { return stlMaxBounds; }

    public StockDefinition getStockDefinition() { return stockDefinition; }
    public void setStockDefinition(StockDefinition stockDefinition) { this.stockDefinition = stockDefinition; }

    public double getVoxelSizeMm() { return voxelSizeMm; }
    public void setVoxelSizeMm(double voxelSizeMm) { this.voxelSizeMm = voxelSizeMm; }

    public AxisPermutationPreset getAxisPermutation() { return stlTransformSettings.getAxisPermutation(); }
    public void setAxisPermutation(AxisPermutationPreset axisPermutation) {
        stlTransformSettings.setAxisPermutation(axisPermutation);
    }

    public StlTransformSettings getStlTransformSettings() { return stlTransformSettings; }

    /**
     * Null resets to neutral values: identity axes, scale 1, no flip or alignment and zero
     * translation on every axis.
     */
    public void setStlTransformSettings(StlTransformSettings settings) {
        if (settings == null) {
            stlTransformSettings.setAxisPermutation(AxisPermutationPreset.IDENTITY);
            stlTransformSettings.setUniformScale(1.0);
            stlTransformSettings.setFlipY(false);
            stlTransformSettings.setAlignTail(false);
            stlTransformSettings.setAlignAxis(false);
            stlTransformSettings.setTranslateY(0);
            stlTransformSettings.setTranslateX(0);
            stlTransformSettings.setTranslateZ(0);
            return;
        }
        stlTransformSettings.setAxisPermutation(settings.getAxisPermutation());
        stlTransformSettings.setUniformScale(settings.getUniformScale());
        stlTransformSettings.setFlipY(settings.isFlipY());
        stlTransformSettings.setAlignTail(settings.isAlignTail());
        stlTransformSettings.setAlignAxis(settings.isAlignAxis());
        stlTransformSettings.setTranslateY(settings.getTranslateY());
        stlTransformSettings.setTranslateX(settings.getTranslateX());
        stlTransformSettings.setTranslateZ(settings.getTranslateZ());
    }

    public StockFitSettings getStockFitSettings() { return stockFitSettings; }

    /**
     * Copies into the existing instance rather than replacing it.
     */
    public void setStockFitSettings(StockFitSettings settings) {
        stockFitSettings.copyFrom(settings);
    }

    /**
     * Resolves the fixture against the current model, transform and stock on every call, so the
     * returned object reflects the latest geometry and is changed by the call itself.
     */
    public FixtureSettings getFixtureSettings() {
        fixtureSettings.resolve(stlModel, stlTransformSettings, stockDefinition);
        return fixtureSettings;
    }

    /**
     * Null restores an enabled fixture with no chuck reserve and fresh head and tail definitions;
     * otherwise head and tail are copied so later edits to the argument do not leak in.
     */
    public void setFixtureSettings(FixtureSettings settings) {
        if (settings == null) {
            fixtureSettings.setEnabled(true);
            fixtureSettings.setChuckReserveMm(0);
            fixtureSettings.setHead(new FixtureDefinition());
            fixtureSettings.setTail(new FixtureDefinition());
            return;
        }
        fixtureSettings.setEnabled(settings.isEnabled());
        fixtureSettings.setChuckReserveMm(settings.getChuckReserveMm());
        fixtureSettings.setHead(settings.getHead() == null ? new FixtureDefinition() : settings.getHead().copy());
        fixtureSettings.setTail(settings.getTail() == null ? new FixtureDefinition() : settings.getTail().copy());
    }

    /**
     * A read-only view, so all changes go through the methods below and always trigger
     * renumbering.
     */
    public List<StrategySlotConfig> getStrategySlots() { return Collections.unmodifiableList(strategySlots); }

    public StrategySlotConfig addStrategySlot(StrategyType type) {
        // A null type falls back to indexed roughing; the new slot takes the next index after the
        // current last one.
        var strategy = type == null ? StrategyType.INDEXED_ROUGHING : type;
        var slot = new StrategySlotConfig(strategySlots.size() + 1, strategy);
        strategySlots.add(slot);
        reindexStrategySlots();
        return slot;
    }

    public void removeStrategySlot(StrategySlotConfig slot) {
        if (slot == null) {
            return;
        }
        // After removal, renumbering closes the gap: removing slot 2 of three turns the old slot 3
        // into slot 2.
        strategySlots.remove(slot);
        reindexStrategySlots();
    }

    /**
     * Index 0 and out-of-range indices are ignored; with slots A, B, C, index 2 yields A, C, B and
     * C becomes slot 2.
     */
    public void moveStrategySlotUp(int index) {
        if (index <= 0 || index >= strategySlots.size()) {
            return;
        }
        var slot = strategySlots.remove(index);
        strategySlots.add(index - 1, slot);
        reindexStrategySlots();
    }

    /**
     * The last index and out-of-range indices are ignored, since there is nothing below to swap
     * with.
     */
    public void moveStrategySlotDown(int index) {
        if (index < 0 || index >= strategySlots.size() - 1) {
            return;
        }
        var slot = strategySlots.remove(index);
        strategySlots.add(index + 1, slot);
        reindexStrategySlots();
    }

    private void reindexStrategySlots() {
        for (int i = 0; i < strategySlots.size(); i++) {
            strategySlots.get(i).setSlotIndex(i + 1);
        }
    }

    public List<ToolpathData> getToolpaths() { return Collections.unmodifiableList(toolpaths); }
    /**
     * Copies the elements into the internal list, so later changes to the argument list do not
     * affect this state; null just clears.
     */
    public void setToolpaths(List<ToolpathData> newToolpaths) {
        if (newToolpaths != null) newToolpaths = new ArrayList<>(newToolpaths);
        toolpaths.clear();
        if (newToolpaths != null) {
            toolpaths.addAll(newToolpaths);
        }
    }

    public List<Integer> getProcessedSlotIndices() { return Collections.unmodifiableList(processedSlotIndices); }
    /**
     * For each index, records whichever slot currently carries that index, or null when none does;
     * this needs to run while the slot numbering still matches the one used to generate the
     * toolpaths.
     */
    public void setProcessedSlotIndices(List<Integer> indices) {
        if (indices != null) indices = new ArrayList<>(indices);
        processedSlotIndices.clear();
        processedSlotSources.clear();
        if (indices != null) {
            processedSlotIndices.addAll(indices);
            for (Integer index : indices) {
                processedSlotSources.add(strategySlots.stream()
                        .filter(slot -> index != null && slot.getSlotIndex() == index)
                        .findFirst().orElse(null));
            }
        }
    }

    /**
     * True for an empty list; false once any recorded slot is missing, was removed or was
     * renumbered. For example, after processing slot 2, removing slot 1 renumbers that slot to 1
     * and this returns false.
     */
    public boolean hasCurrentProcessedSlotSources() {
        for (int i = 0; i < processedSlotSources.size(); i++) {
            var source = processedSlotSources.get(i);
            if (source == null || !strategySlots.contains(source)
                    || source.getSlotIndex() != processedSlotIndices.get(i)) {
                return false;
            }
        }
        return true;
    }
}
