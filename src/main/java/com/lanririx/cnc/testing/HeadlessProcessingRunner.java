/*
 * Rebuilds a project's toolpaths without a window. It opens the project file, applies it to a
 * fresh MainWindowState together with the stored app settings, and loads the referenced STL. It
 * then runs every enabled strategy slot in order against one shared rest-machining state. Each new
 * toolpath is linked to the ones before it at a per-slot clearance height. The grouped toolpaths
 * are returned in an immutable ProcessingResult. Every missing input (path, STL, enabled slots,
 * stock) is reported as an IOException rather than a partial result.
 */
package com.lanririx.cnc.testing;

import com.lanririx.cnc.stl.StlLoader;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.ParallelMoveGrouper;
import com.lanririx.cnc.toolpaths.ToolpathConnections;
import com.lanririx.cnc.ui.AppSettings;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.MainWindowState;
import com.lanririx.cnc.ui.ProjectFileCodec;
import com.lanririx.cnc.ui.ProjectPersistenceService;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SettingsStore;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategyExecutor;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.voxels.SparseVoxelGrid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeadlessProcessingRunner {
    private final ProjectPersistenceService projectPersistenceService = new ProjectPersistenceService();
    private final StrategyExecutor strategyExecutor = new StrategyExecutor();
    private final StlLoader stlLoader = new StlLoader();
    private final SettingsStore settingsStore = new SettingsStore();

    public ProcessingResult process(Path projectPath) throws IOException {
        if (projectPath == null) {
            throw new IOException("Project file path is required.");
        }
        ProjectFileCodec.ProjectData data = projectPersistenceService.openProject(projectPath);
        MainWindowState state = new MainWindowState();
        AppSettings settings = settingsStore.load();
        strategyExecutor.setSpeedDefaults(settings);
        projectPersistenceService.applyProjectData(state, data, settings);

        // The STL path is read from the raw project data, so a blank or absent path fails here
        // before any file access.
        if (data.getStlPath() == null || data.getStlPath().isBlank()) {
            throw new IOException("Project is missing STL path: " + projectPath);
        }

        File stlFile = new File(data.getStlPath());
        if (!stlFile.exists()) {
            throw new IOException("STL file not found: " + stlFile.getAbsolutePath());
        }
        StlModel model = stlLoader.load(stlFile);
        state.setStlModel(model, stlFile.getName(), stlFile.getAbsolutePath());

        // Order follows the project's slot order and null slots are skipped. This same list is
        // later passed to connectPrevious and ParallelMoveGrouper, so its order must match the
        // order of the toolpaths list.
        List<StrategySlotConfig> enabledSlots = new ArrayList<>();
        for (StrategySlotConfig slot : state.getStrategySlots()) {
            if (slot != null && slot.isEnabled()) enabledSlots.add(slot);
        }
        if (enabledSlots.isEmpty()) {
            throw new IOException("Project has no enabled strategy slots: " + projectPath);
        }

        StockDefinition stock = state.getStockDefinition();
        if (stock == null) {
            throw new IOException("Project has no stock definition: " + projectPath);
        }

        // One RestMachiningState instance is handed to every slot's populateToolpath. It is null
        // when the stock has a non-positive radius or length.
        RestMachiningState restState = buildRestMachiningState(enabledSlots, stock);
        List<ToolpathData> toolpaths = new ArrayList<>();
        List<BitSetting> bitSettings = settings.getBits();
        for (StrategySlotConfig slot : enabledSlots) {
            ToolpathData toolpath = new ToolpathData();
            BitSetting bitSetting = resolveBitSettingForSlot(bitSettings, slot);
            strategyExecutor.populateToolpath(toolpath, slot, stock, model, state.getStlTransformSettings(), bitSetting, restState, null, state.getFixtureSettings());
            // Clearance is recomputed per slot because it depends on that slot's approach
            // allowance.
            double safeZ = ToolpathConnections.clearanceZ(model, state.getStlTransformSettings(), stock, state.getFixtureSettings(), slot.getApproachAllowanceMm());
            // connectPrevious sees only the toolpaths built so far, not the current one. The
            // toolpath it returns, not the one populated above, is what gets stored.
            toolpath = ToolpathConnections.connectPrevious(enabledSlots, toolpaths, slot, toolpath, safeZ);
            toolpaths.add(toolpath);
        }
        // The result holds the output of ParallelMoveGrouper rather than the raw per-slot list,
        // plus a copy of the transform settings taken from state.
        return new ProcessingResult(projectPath, state.getProjectName(), stock, model, state.getStlTransformSettings().copy(),
                enabledSlots, bitSettings, ParallelMoveGrouper.group(enabledSlots, toolpaths));
    }

    /**
     * Returns the bit whose label equals the slot's label exactly. When the label is blank or has
     * no match, it returns the first configured bit. For example, slot label "6mm" against bits
     * ["3mm", "4mm"] yields "3mm". It returns null only when there are no bits, no bit list or no
     * slot.
     */
    private BitSetting resolveBitSettingForSlot(List<BitSetting> bitSettings, StrategySlotConfig slot) {
        if (slot == null || bitSettings == null) {
            return null;
        }
        String bitLabel = slot.getBitLabel();
        if (bitLabel != null && !bitLabel.isBlank()) {
            for (BitSetting bit : bitSettings) {
                if (bitLabel.equals(bit.getLabel())) {
                    return bit;
                }
            }
        }
        return bitSettings.isEmpty() ? null : bitSettings.get(0);
    }

    /**
     * Builds a voxel grid spanning diameter × length × diameter and fills it as cylindrical stock.
     * The voxel size is floored at 0.1. For example, radius 20, length 100 and voxel 0.05 give
     * resolution 0.1 and a 40 × 100 × 40 grid. Non-positive dimensions return null instead of a
     * grid.
     */
    private RestMachiningState buildRestMachiningState(List<StrategySlotConfig> slots, StockDefinition stock) {
        if (slots == null || stock == null) {
            return null;
        }
        double radius = stock.getRadiusMm();
        double length = stock.getLengthMm();
        if (radius <= 0.0 || length <= 0.0) {
            return null;
        }
        double resolution = Math.max(stock.getVoxelSizeMm(), 0.1);
        SparseVoxelGrid grid = new SparseVoxelGrid(resolution, radius * 2.0, length, radius * 2.0);
        RestMachiningState restState = new RestMachiningState(grid);
        restState.initializeCylindricalStock(radius, length);
        return restState;
    }

    /**
     * Immutable snapshot of one processing run. A null name becomes "". Each list is copied into
     * an unmodifiable list, and a null list becomes empty, so getters never return null lists. The
     * other references are stored as given.
     */
    public static class ProcessingResult {
        private final Path projectPath;
        private final String projectName;
        private final StockDefinition stockDefinition;
        private final StlModel stlModel;
        private final StlTransformSettings stlTransformSettings;
        private final List<StrategySlotConfig> strategySlots;
        private final List<BitSetting> bitSettings;
        private final List<ToolpathData> toolpaths;

        public ProcessingResult(Path projectPath, String projectName, StockDefinition stockDefinition,
                                StlModel stlModel, StlTransformSettings stlTransformSettings,
                                List<StrategySlotConfig> strategySlots, List<BitSetting> bitSettings,
                                List<ToolpathData> toolpaths) {
            this.projectPath = projectPath;
            this.projectName = projectName == null ? "" : projectName;
            this.stockDefinition = stockDefinition;
            this.stlModel = stlModel;
            this.stlTransformSettings = stlTransformSettings;
            this.strategySlots = strategySlots == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(strategySlots));
            this.bitSettings = bitSettings == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(bitSettings));
            this.toolpaths = toolpaths == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(toolpaths));
        }

        public Path getProjectPath() {
            return projectPath;
        }

        public String getProjectName() {
            return projectName;
        }

        public StockDefinition getStockDefinition() {
            return stockDefinition;
        }

        public StlModel getStlModel() {
            return stlModel;
        }

        public StlTransformSettings getStlTransformSettings() {
            return stlTransformSettings;
        }

        public List<StrategySlotConfig> getStrategySlots() {
            return strategySlots;
        }

        public List<BitSetting> getBitSettings() {
            return bitSettings;
        }

        public List<ToolpathData> getToolpaths() {
            return toolpaths;
        }
    }
}
