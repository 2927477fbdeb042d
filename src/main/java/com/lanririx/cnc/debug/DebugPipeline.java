/*
 * Runs a fixed set of toolpath debug scenarios and packages the result for display. buildToolpaths
 * picks a DebugPlanSpec and a model (a generated cube, the STL of the most recently opened
 * project, or none) and builds a PlanningContextV2 with fixed roughing defaults. It then applies
 * per-test overrides and either runs the voxel cut test or feeds the planner's ops through
 * emitter, safety filter and rest updater in runPipeline. Every path returns a DebugRunResult
 * holding one ToolpathData, its positions, the model and the transform settings. No state is kept
 * between calls: each run builds its own context, grid and pipeline components.
 */
package com.lanririx.cnc.debug;

import com.lanririx.cnc.stl.StlLoader;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.DefaultOpEmitterV2;
import com.lanririx.cnc.toolpaths.EmitResultV2;
import com.lanririx.cnc.toolpaths.ExecContextV2;
import com.lanririx.cnc.toolpaths.HeightMapCacheV2;
import com.lanririx.cnc.toolpaths.NoOpSafetyFilterV2;
import com.lanririx.cnc.toolpaths.OpEmitterV2;
import com.lanririx.cnc.toolpaths.OpV2;
import com.lanririx.cnc.toolpaths.PlanV2;
import com.lanririx.cnc.toolpaths.PlannerV2;
import com.lanririx.cnc.toolpaths.PlanningContextV2;
import com.lanririx.cnc.toolpaths.RestUpdaterV2;
import com.lanririx.cnc.toolpaths.SafetyFilterV2;
import com.lanririx.cnc.toolpaths.StlSafetyFilterV2;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.toolpaths.VoxelRestUpdaterV2;
import com.lanririx.cnc.ui.AppSettings;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.ProjectFileCodec;
import com.lanririx.cnc.ui.ProjectPersistenceService;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SettingsStore;
import com.lanririx.cnc.ui.SimulationSettings;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds debug toolpaths for a fixed set of test scenarios.
 */
public class DebugPipeline {
    /**
     * Selects a scenario. The CUBE tests use a generated 15 mm cube centred at (5, 5, 5), and the
     * RECENT_STL tests use the first recent project from SettingsStore. The PLAN tests use no
     * model, and VOXEL_TOOL_CUT bypasses the planning pipeline.
     */
    public enum DebugTest {
        PLAN1,
        PLAN2,
        EMITTER_CUBE,
        EMITTER_CUBE_SAFETY,
        EMITTER_CUBE_SAFETY_ALLOWANCE_2,
        EMITTER_CUBE_SAFETY_REST,
        EMITTER_CUBE_SAFETY_REST_2ANGLES,
        EMITTER_RECENT_STL_SAFETY_ALLOWANCE_2,
        EMITTER_RECENT_STL_SAFETY_REST_2ANGLES,
        VOXEL_TOOL_CUT
    }

    /**
     * Maps the test to a spec and model, then runs it. A null test matches no branch and yields an
     * empty result with no toolpaths. A recent-project test whose STL cannot be loaded yields one
     * empty, labelled toolpath.
     */
    public DebugRunResult buildToolpaths(DebugTest test) {
        List<ToolpathData> toolpaths = new ArrayList<>();
        DebugPlanSpec spec = null;
        StlModel stlModel = null;
        StlTransformSettings stlTransformSettings = new StlTransformSettings();
        StockDefinition stock = null;
        com.lanririx.cnc.ui.VoxelRenderData voxelData = null;
        // Every spec's stepover is 5.0 except the two REST cube tests and the recent REST test at
        // 1.0. Only those REST tests set extraPassAtZero, and only the 2ANGLES tests set
        // restrictToTwoAngles.
        if (test == DebugTest.PLAN1) {
            spec = new DebugPlanSpec("Plan 1", 0.0, DebugPlanSpec.Mode.PLAN, 5.0, false, false);
        } else if (test == DebugTest.PLAN2) {
            spec = new DebugPlanSpec("Plan 2", 90.0, DebugPlanSpec.Mode.PLAN, 5.0, false, false);
        } else if (test == DebugTest.EMITTER_CUBE) {
            spec = new DebugPlanSpec("Emitter: Cube", 90.0, DebugPlanSpec.Mode.EMITTER, 5.0, false, false);
            // Size 15 around centre 5 gives bounds from -2.5 to 12.5 on every axis.
            stlModel = buildCubeModel(5.0, 5.0, 5.0, 15.0);
        } else if (test == DebugTest.EMITTER_CUBE_SAFETY) {
            spec = new DebugPlanSpec("Emitter: Cube + Safety", 90.0, DebugPlanSpec.Mode.EMITTER, 5.0, false, false);
            stlModel = buildCubeModel(5.0, 5.0, 5.0, 15.0);
        } else if (test == DebugTest.EMITTER_CUBE_SAFETY_ALLOWANCE_2) {
            spec = new DebugPlanSpec("Emitter: Cube + Safety (allowance 2mm)", 90.0, DebugPlanSpec.Mode.EMITTER, 5.0, false, false);
            stlModel = buildCubeModel(5.0, 5.0, 5.0, 15.0);
        } else if (test == DebugTest.EMITTER_CUBE_SAFETY_REST) {
            spec = new DebugPlanSpec("Emitter: Cube + Safety + Rest", 90.0, DebugPlanSpec.Mode.EMITTER, 1.0, true, false);
            stlModel = buildCubeModel(5.0, 5.0, 5.0, 15.0);
        } else if (test == DebugTest.EMITTER_CUBE_SAFETY_REST_2ANGLES) {
            spec = new DebugPlanSpec("Emitter: Cube + Safety + Rest (0/90, doc=1mm)", 90.0, DebugPlanSpec.Mode.EMITTER, 1.0, true, true);
            stlModel = buildCubeModel(5.0, 5.0, 5.0, 15.0);
        } else if (test == DebugTest.EMITTER_RECENT_STL_SAFETY_ALLOWANCE_2) {
            spec = new DebugPlanSpec("Emitter: Recent STL + Safety (allowance 2mm)", 90.0, DebugPlanSpec.Mode.EMITTER, 5.0, false, false);
            // Both recent-project tests also take transform settings and stock from the project,
            // so buildContext sizes the stock from it instead of the 20 mm radius default.
            RecentProjectData recent = loadRecentProjectStl();
            stlModel = recent.stlModel;
            stlTransformSettings = recent.transformSettings;
            stock = recent.stock;
        } else if (test == DebugTest.EMITTER_RECENT_STL_SAFETY_REST_2ANGLES) {
            spec = new DebugPlanSpec("Emitter: Recent STL + Safety + Rest (0/90, doc=1mm)", 90.0, DebugPlanSpec.Mode.EMITTER, 1.0, true, true);
            RecentProjectData recent = loadRecentProjectStl();
            stlModel = recent.stlModel;
            stlTransformSettings = recent.transformSettings;
            stock = recent.stock;
        } else if (test == DebugTest.VOXEL_TOOL_CUT) {
            spec = new DebugPlanSpec("Voxel: tool cut", 0.0, DebugPlanSpec.Mode.EMITTER, 5.0, false, false);
        }
        if (spec == null) {
            return new DebugRunResult(toolpaths, List.of(), null, new StlTransformSettings(), null);
        }

        ToolpathData data = new ToolpathData();
        data.setLabel(spec.label);
        // Without a model these tests stop here, returning the labelled but empty toolpath so the
        // caller still has one entry to show.
        if ((test == DebugTest.EMITTER_RECENT_STL_SAFETY_ALLOWANCE_2
                || test == DebugTest.EMITTER_RECENT_STL_SAFETY_REST_2ANGLES) && stlModel == null) {
            toolpaths.add(data);
            return new DebugRunResult(toolpaths, new ArrayList<>(data.getPositions()), null, stlTransformSettings, null);
        }

        // Overrides must follow buildContext, which always sets depth of cut 2.0 and stepover 5.0.
        // For example, the 2ANGLES tests end with depth 1.0, while EMITTER_CUBE_SAFETY_REST keeps
        // 2.0.
        PlanningContextV2 ctx = buildContext(stlModel, stlTransformSettings, stock);
        if (test == DebugTest.EMITTER_CUBE_SAFETY_ALLOWANCE_2) {
            ctx.getConfig().setApproachAllowanceMm(2.0);
        }
        if (test == DebugTest.EMITTER_RECENT_STL_SAFETY_ALLOWANCE_2) {
            ctx.getConfig().setApproachAllowanceMm(2.0);
        }
        if (test == DebugTest.EMITTER_CUBE_SAFETY_REST_2ANGLES
                || test == DebugTest.EMITTER_RECENT_STL_SAFETY_REST_2ANGLES) {
            ctx.getConfig().setDepthOfCutMm(1.0);
        }

        // The voxel test reads only the tool and config from the context, so its result carries no
        // STL model and the stock built by buildContext goes unused.
        if (test == DebugTest.VOXEL_TOOL_CUT) {
            DebugVoxelResult voxelResult = runVoxelCutTest(ctx);
            voxelData = voxelResult.voxelData;
            data.addAll(voxelResult.displayPositions);
            toolpaths.add(data);
            return new DebugRunResult(toolpaths, new ArrayList<>(data.getPositions()), null, stlTransformSettings, voxelData);
        }

        PlannerV2 planner = new DebugPlanner(spec);
        OpEmitterV2 emitter = new DefaultOpEmitterV2();
        // Voxel rest tracking is used only for the three REST tests; every other test reaching
        // here gets DebugRestUpdater.
        RestUpdaterV2 restUpdater = (test == DebugTest.EMITTER_CUBE_SAFETY_REST
                || test == DebugTest.EMITTER_CUBE_SAFETY_REST_2ANGLES
                || test == DebugTest.EMITTER_RECENT_STL_SAFETY_REST_2ANGLES)
                ? new VoxelRestUpdaterV2()
                : new DebugRestUpdater();
        // Of the tests reaching here, only PLAN1, PLAN2 and EMITTER_CUBE get NoOpSafetyFilterV2;
        // all others pass moves through StlSafetyFilterV2.
        SafetyFilterV2 safety = (test == DebugTest.EMITTER_CUBE_SAFETY
                || test == DebugTest.EMITTER_CUBE_SAFETY_ALLOWANCE_2
                || test == DebugTest.EMITTER_CUBE_SAFETY_REST
                || test == DebugTest.EMITTER_CUBE_SAFETY_REST_2ANGLES
                || test == DebugTest.EMITTER_RECENT_STL_SAFETY_ALLOWANCE_2
                || test == DebugTest.EMITTER_RECENT_STL_SAFETY_REST_2ANGLES)
                ? new StlSafetyFilterV2()
                : new NoOpSafetyFilterV2();

        // positions is rebuilt from data after addAll, so it reflects what ToolpathData holds
        // rather than the raw pipeline list.
        List<ToolPosition> rawPositions = runPipeline(planner, emitter, restUpdater, safety, ctx);
        data.addAll(rawPositions);
        List<ToolPosition> positions = new ArrayList<>(data.getPositions());
        toolpaths.add(data);
        return new DebugRunResult(toolpaths, positions, stlModel, stlTransformSettings, voxelData);
    }

    /**
     * Builds a fresh context per run: Y-axis indexed roughing with stepover 5.0 and depth 2.0, a
     * V-bit tool, and rest state on a 2.0 voxel grid sized to the stock. With no stock definition
     * the defaults give radius 20 and length 40, a grid of 40, 40, 40 and a safe start at Z 25.
     * Only radius and length are read from a given stock, and a non-positive value falls back to
     * its default.
     */
    private PlanningContextV2 buildContext(StlModel stlModel,
                                           StlTransformSettings transformSettings,
                                           StockDefinition stockDefinition) {
        StrategySlotConfig config = new StrategySlotConfig(0, StrategyType.INDEXED_ROUGHING);
        config.setRotaryAxis(StrategySlotConfig.RotaryAxis.Y);
        config.setStepoverMm(5.0);
        config.setDepthOfCutMm(2.0);

        BitSetting tool = new BitSetting("Debug", SimulationSettings.ToolType.V_BIT, 3.175, 60.0, 20.0);
        double stockRadius = 20.0;
        double stockLength = 40.0;
        if (stockDefinition != null) {
            stockRadius = stockDefinition.getRadiusMm() > 0.0 ? stockDefinition.getRadiusMm() : stockRadius;
            stockLength = stockDefinition.getLengthMm() > 0.0 ? stockDefinition.getLengthMm() : stockLength;
        }
        StockDefinition stock = new StockDefinition(stockRadius, stockLength);
        double diameter = stockRadius * 2.0;
        SparseVoxelGrid grid = new SparseVoxelGrid(2.0, diameter, stockLength, diameter);
        RestMachiningState restState = new RestMachiningState(grid);
        // Rest state starts filled as a cylinder of the chosen radius and length.
        restState.initializeCylindricalStock(stockRadius, stockLength);
        ToolPosition startSafe = new ToolPosition();
        startSafe.x = 0.0;
        startSafe.y = 0.0;
        // The safe start sits 5 mm above the stock radius, e.g. 25 for the default radius 20; the
        // same Z is also passed as the context's last argument.
        startSafe.z = stockRadius + 5.0;
        startSafe.axisRot = 0.0;
        startSafe.isCutting = false;

        return new PlanningContextV2(
                stlModel,
                tool,
                config,
                restState,
                stock,
                transformSettings == null ? new StlTransformSettings() : transformSettings.copy(),
                com.lanririx.cnc.ui.VoxelProjection.Projection.empty(1.0),
                new HeightMapCacheV2(),
                startSafe,
                null,
                FixtureSettings.empty(),
                startSafe.z);
    }

    /**
     * Drives plan execution. The start safe position is recorded first. Each op's emitted
     * positions then pass through the safety filter, which may return zero, one or several
     * positions per move. Each surviving position is reported to the rest updater before it
     * becomes the last position. Emit results without a position are skipped. A null planner,
     * emitter or context returns an empty list, but safety and restUpdater are dereferenced
     * unconditionally and must be non-null.
     */
    private List<ToolPosition> runPipeline(PlannerV2 planner,
                                           OpEmitterV2 emitter,
                                           RestUpdaterV2 restUpdater,
                                           SafetyFilterV2 safety,
                                           PlanningContextV2 ctx) {
        List<ToolPosition> positions = new ArrayList<>();
        if (planner == null || emitter == null || ctx == null) {
            return positions;
        }
        PlanV2 plan = planner.buildPlan(ctx);
        // exec carries the last position that both the safety filter and the rest updater read, so
        // it must advance after each recorded move.
        ToolPosition lastPos = new ToolPosition(ctx.getStartSafePos());
        ExecContextV2 exec = new ExecContextV2(ctx, lastPos);
        positions.add(new ToolPosition(exec.getLastPos()));
        for (OpV2 op : plan.getOps()) {
            Iterator<EmitResultV2> it = emitter.emit(op, exec);
            while (it.hasNext()) {
                EmitResultV2 result = it.next();
                if (!result.hasPos()) {
                    continue;
                }
                ToolPosition rawNext = result.getPos();
                List<ToolPosition> filtered = safety.filter(exec.getLastPos(), rawNext, ctx);
                for (ToolPosition nextPos : filtered) {
                    // onMove must run before setLastPos so it sees this move's start and end; the
                    // safety filter likewise receives the last position as the move's start.
                    restUpdater.onMove(exec.getLastPos(), nextPos, ctx);
                    positions.add(new ToolPosition(nextPos));
                    exec.setLastPos(nextPos);
                }
            }
            // onOpEnd runs once per op after all its moves, even when the op emitted nothing.
            restUpdater.onOpEnd(op, ctx);
        }
        return positions;
    }

    /**
     * Per-test parameters handed to DebugPlanner; every value is fixed by the branches in
     * buildToolpaths.
     */
    static final class DebugPlanSpec {
        final String label;
        /**
         * 90.0 for every test except PLAN1 and VOXEL_TOOL_CUT, which use 0.0.
         */
        final double angle;
        final Mode mode;
        final double stepover;
        final boolean extraPassAtZero;
        final boolean restrictToTwoAngles;

        enum Mode {
            PLAN,
            EMITTER
        }

        DebugPlanSpec(String label, double angle, Mode mode, double stepover, boolean extraPassAtZero,
                      boolean restrictToTwoAngles) {
            this.label = label;
            this.angle = angle;
            this.mode = mode;
            this.stepover = stepover;
            this.extraPassAtZero = extraPassAtZero;
            this.restrictToTwoAngles = restrictToTwoAngles;
        }
    }

    /**
     * Result handed to the caller. Transform settings are never null: null becomes default
     * settings and others are stored via copy(). stlModel and voxelData may be null.
     */
    static final class DebugRunResult {
        final List<ToolpathData> toolpaths;
        final List<ToolPosition> positions;
        final StlModel stlModel;
        final StlTransformSettings stlTransformSettings;
        final com.lanririx.cnc.ui.VoxelRenderData voxelData;

        DebugRunResult(List<ToolpathData> toolpaths,
                       List<ToolPosition> positions,
                       StlModel stlModel,
                       StlTransformSettings stlTransformSettings,
                       com.lanririx.cnc.ui.VoxelRenderData voxelData) {
            this.toolpaths = toolpaths;
            this.positions = positions;
            this.stlModel = stlModel;
            this.stlTransformSettings = stlTransformSettings == null ? new StlTransformSettings()
                    : stlTransformSettings.copy();
            this.voxelData = voxelData;
        }
    }

    /**
     * Model, transform and stock read from the most recent project; stlModel and stock are null
     * when no project or STL could be loaded.
     */
    private static final class RecentProjectData {
        final StlModel stlModel;
        final StlTransformSettings transformSettings;
        final StockDefinition stock;

        private RecentProjectData(StlModel stlModel,
                                  StlTransformSettings transformSettings,
                                  StockDefinition stock) {
            this.stlModel = stlModel;
            this.transformSettings = transformSettings == null ? new StlTransformSettings() : transformSettings.copy();
            this.stock = stock;
        }
    }

    /**
     * Only the first entry of the recent-projects list is used. An empty list, or any exception
     * from openProject, yields empty data instead of failing the test.
     */
    private RecentProjectData loadRecentProjectStl() {
        SettingsStore store = new SettingsStore();
        AppSettings settings = store.load();
        List<String> recent = settings.getRecentProjects();
        if (recent.isEmpty()) {
            return new RecentProjectData(null, new StlTransformSettings(), null);
        }
        Path projectPath = Paths.get(recent.get(0));
        ProjectPersistenceService service = new ProjectPersistenceService();
        ProjectFileCodec.ProjectData data;
        try {
            data = service.openProject(projectPath);
        } catch (Exception ex) {
            return new RecentProjectData(null, new StlTransformSettings(), null);
        }
        // Transform settings are rebuilt from the project's axis permutation, uniform scale, Y
        // flip and tail-alignment fields.
        StlTransformSettings transformSettings = new StlTransformSettings();
        transformSettings.setAxisPermutation(data.getAxisPermutation());
        transformSettings.setUniformScale(data.getStlUniformScale());
        transformSettings.setFlipY(data.isStlFlipY());
        transformSettings.setAlignTail(data.isStlAlignTail());
        // The stock voxel size is stored here, but buildContext reads only radius and length from
        // this definition.
        StockDefinition stock = new StockDefinition(
                data.getStockRadius(),
                data.getStockLength(),
                data.getStockVoxelSize());
        StlModel model = loadProjectStl(data, projectPath);
        return new RecentProjectData(model, transformSettings, stock);
    }

    /**
     * Resolves the project's STL path, first as given; if that file does not exist, it tries again
     * relative to the project file's directory, so a bare name next to the project is still found.
     * Returns null for a null project, a blank path, a missing file or any loader exception.
     */
    private StlModel loadProjectStl(ProjectFileCodec.ProjectData data, Path projectPath) {
        if (data == null || data.getStlPath().isBlank()) {
            return null;
        }
        File stlFile = new File(data.getStlPath());
        if (!stlFile.exists() && projectPath != null) {
            Path candidate = projectPath.getParent() == null
                    ? null
                    : projectPath.getParent().resolve(data.getStlPath());
            if (candidate != null) {
                stlFile = candidate.toFile();
            }
        }
        if (stlFile == null || !stlFile.exists()) {
            return null;
        }
        try {
            return new StlLoader().load(stlFile);
        } catch (Exception ex) {
            return null;
        }
    }

    private static final class DebugVoxelResult {
        final List<ToolPosition> displayPositions;
        final com.lanririx.cnc.ui.VoxelRenderData voxelData;

        private DebugVoxelResult(List<ToolPosition> displayPositions,
                                 com.lanririx.cnc.ui.VoxelRenderData voxelData) {
            this.displayPositions = displayPositions;
            this.voxelData = voxelData;
        }
    }

    /**
     * Stand-alone cut check. It fills a 20 mm cube in a 0.2-resolution grid, sweeps the tool from
     * X 5 to X -5 at Y 5, Z 5 with rotation 180, and returns the resulting surface points. The
     * cube and the moves are placed 10 mm higher in Y inside the grid. The surface and bounds are
     * shifted back by the same 10 so the voxels line up with the unshifted display positions.
     */
    private DebugVoxelResult runVoxelCutTest(PlanningContextV2 ctx) {
        double resolution = 0.2;
        double gridSize = 40.0;
        SparseVoxelGrid grid = new SparseVoxelGrid(resolution, gridSize, gridSize, gridSize);
        double yOffset = 10.0;
        // fillCube applies the same offset, so the cube spans Y 0 to 20 in grid coordinates while
        // X and Z span -10 to 10.
        fillCube(grid, yOffset);

        ToolPosition worldPos = new ToolPosition();
        worldPos.x = 5.0;
        worldPos.y = 5.0;
        worldPos.z = 5.0;
        worldPos.axisRot = 180.0;
        worldPos.isCutting = true;

        ToolPosition endWorld = new ToolPosition();
        endWorld.x = -5.0;
        endWorld.y = 5.0;
        endWorld.z = 5.0;
        endWorld.axisRot = 180.0;
        endWorld.isCutting = true;

        ToolPosition shifted = new ToolPosition(worldPos);
        shifted.y = worldPos.y + yOffset;
        ToolPosition shiftedEnd = new ToolPosition(endWorld);
        shiftedEnd.y = endWorld.y + yOffset;
        // The tool comes from buildContext and the cutting depth from its config, which stays 2.0
        // because VOXEL_TOOL_CUT sets no override.
        BitGeometry geometry = toBitGeometry(ctx.getTool(), ctx.getConfig());
        // Without geometry the grid is left uncut and the full cube surface is returned.
        if (geometry != null) {
            new ToolpathRemoval().applyToolpath(grid, List.of(shifted, shiftedEnd), geometry);
        }
        List<double[]> surface = grid.computeSurfacePoints(20000);
        List<double[]> adjusted = new ArrayList<>(surface.size());
        for (double[] p : surface) {
            // Each point is moved down by yOffset, e.g. a grid point at Y 15 is shown at Y 5, the
            // height of the cutting moves.
            adjusted.add(new double[]{p[0], p[1] - yOffset, p[2]});
        }
        double[] min = grid.getMinBounds();
        double[] max = grid.getMaxBounds();
        double[] minAdj = new double[]{min[0], min[1] - yOffset, min[2]};
        double[] maxAdj = new double[]{max[0], max[1] - yOffset, max[2]};
        com.lanririx.cnc.ui.VoxelRenderData voxelData =
                new com.lanririx.cnc.ui.VoxelRenderData(adjusted, minAdj, maxAdj);
        // Display positions are the unshifted world moves, not the shifted ones applied to the
        // grid.
        return new DebugVoxelResult(List.of(worldPos, endWorld), voxelData);
    }

    /**
     * Marks every voxel whose point lies inside the 20 mm cube centred at (0, yOffset, 0), bounds
     * included.
     */
    private void fillCube(SparseVoxelGrid grid, double yOffset) {
        double half = 10.0;
        double minX = -half;
        double maxX = half;
        double minY = -half + yOffset;
        double maxY = half + yOffset;
        double minZ = -half;
        double maxZ = half;
        // Clamped indices give an inclusive candidate range that may contain border cells whose
        // points lie just outside the cube, so each point is tested again inside the loops.
        int ix0 = grid.clampIndexX(minX);
        int ix1 = grid.clampIndexX(maxX);
        int iy0 = grid.clampIndexY(minY);
        int iy1 = grid.clampIndexY(maxY);
        int iz0 = grid.clampIndexZ(minZ);
        int iz1 = grid.clampIndexZ(maxZ);
        for (int ix = ix0; ix <= ix1; ix++) {
            for (int iy = iy0; iy <= iy1; iy++) {
                for (int iz = iz0; iz <= iz1; iz++) {
                    double[] p = grid.indexToPoint(ix, iy, iz);
                    if (p[0] < minX || p[0] > maxX) {
                        continue;
                    }
                    if (p[1] < minY || p[1] > maxY) {
                        continue;
                    }
                    if (p[2] < minZ || p[2] > maxZ) {
                        continue;
                    }
                    grid.setVoxel(ix, iy, iz, true);
                }
            }
        }
    }

    /**
     * Converts the UI tool setting to removal geometry. A null setting gives null, and a negative
     * diameter or flute length becomes 0. A null config or a negative depth of cut gives cutting
     * depth 0. The switch maps each of the three tool types one to one.
     */
    private BitGeometry toBitGeometry(BitSetting bitSetting, StrategySlotConfig config) {
        if (bitSetting == null) {
            return null;
        }
        BitGeometry.Type type = switch (bitSetting.getType()) {
            case BALL_NOSE -> BitGeometry.Type.BALL_NOSE;
            case V_BIT -> BitGeometry.Type.V_BIT;
            case FLAT_END -> BitGeometry.Type.FLAT_END;
        };
        double diameter = Math.max(0.0, bitSetting.getDiameter());
        double angleDeg = bitSetting.getAngleDeg();
        double fluteLength = Math.max(0.0, bitSetting.getFluteLength());
        double cuttingDepth = 0.0;
        if (config != null) {
            cuttingDepth = Math.max(0.0, config.getDepthOfCutMm());
        }
        return new BitGeometry(type, diameter, angleDeg, fluteLength, cuttingDepth,
                bitSetting.getTipDiameterMm(), bitSetting.getTipShape());
    }

    /**
     * Builds an axis-aligned cube as six quads, twelve triangles in total, each quad carrying its
     * outward face normal.
     */
    private StlModel buildCubeModel(double centerX, double centerY, double centerZ, double size) {
        double half = size * 0.5;
        float minX = (float) (centerX - half);
        float maxX = (float) (centerX + half);
        float minY = (float) (centerY - half);
        float maxY = (float) (centerY + half);
        float minZ = (float) (centerZ - half);
        float maxZ = (float) (centerZ + half);

        StlModel model = new StlModel();
        // Vertices run counter-clockwise seen from outside: on this +X face, (v2 - v1) x (v3 - v1)
        // points along (0,1,0) x (0,1,1) = (1,0,0), matching the normal.
        addQuad(model, new float[]{1f, 0f, 0f},
                new float[]{maxX, minY, minZ},
                new float[]{maxX, maxY, minZ},
                new float[]{maxX, maxY, maxZ},
                new float[]{maxX, minY, maxZ});
        addQuad(model, new float[]{-1f, 0f, 0f},
                new float[]{minX, minY, maxZ},
                new float[]{minX, maxY, maxZ},
                new float[]{minX, maxY, minZ},
                new float[]{minX, minY, minZ});
        addQuad(model, new float[]{0f, 1f, 0f},
                new float[]{minX, maxY, minZ},
                new float[]{minX, maxY, maxZ},
                new float[]{maxX, maxY, maxZ},
                new float[]{maxX, maxY, minZ});
        addQuad(model, new float[]{0f, -1f, 0f},
                new float[]{minX, minY, maxZ},
                new float[]{minX, minY, minZ},
                new float[]{maxX, minY, minZ},
                new float[]{maxX, minY, maxZ});
        addQuad(model, new float[]{0f, 0f, 1f},
                new float[]{minX, minY, maxZ},
                new float[]{maxX, minY, maxZ},
                new float[]{maxX, maxY, maxZ},
                new float[]{minX, maxY, maxZ});
        addQuad(model, new float[]{0f, 0f, -1f},
                new float[]{maxX, minY, minZ},
                new float[]{minX, minY, minZ},
                new float[]{minX, maxY, minZ},
                new float[]{maxX, maxY, minZ});

        return model;
    }

    /**
     * Splits quad v1-v2-v3-v4 along the v1-v3 diagonal into (v1, v2, v3) and (v1, v3, v4), keeping
     * the winding order and the shared normal.
     */
    private void addQuad(StlModel model, float[] normal, float[] v1, float[] v2, float[] v3, float[] v4) {
        model.addTriangle(normal, v1, v2, v3);
        model.addTriangle(normal, v1, v3, v4);
    }

}
