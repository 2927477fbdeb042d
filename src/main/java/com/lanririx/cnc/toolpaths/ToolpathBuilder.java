/*
 * Turns either a strategy slot with its stock, STL model and bit, or a list of parsed G-code
 * instructions, into ToolpathData. forSlot and forStrategy choose a concrete subclass.
 * populateToolpath stores its inputs in instance fields, builds a voxel projection and a polar
 * height map, then calls the subclass's buildToolpathInternal, which reads those fields through
 * protected getters and emits moves through addSegmentLimited, addSegmentRestAware and safeMoveTo.
 * Every emitted move first passes a lead-in check that adds a lift-and-travel sequence while the
 * data is still empty. When a rest-machining grid is present, cutting moves are trimmed to the
 * stock that remains and then carved from that grid. Each populateToolpath call overwrites the
 * fields, so a builder holds the context of one build at a time.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.gcode.ArcMoveInstruction;
import com.lanririx.cnc.gcode.CoordinateModeInstruction;
import com.lanririx.cnc.gcode.GCodeFileReader;
import com.lanririx.cnc.gcode.GCodeInstruction;
import com.lanririx.cnc.gcode.LinearMoveInstruction;
import com.lanririx.cnc.gcode.RapidMoveInstruction;
import com.lanririx.cnc.gcode.SetPositionInstruction;
import com.lanririx.cnc.gcode.UnitModeInstruction;
import com.lanririx.cnc.geom.PolarHeightMap;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.AppSettings;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.MachineConfiguration;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SettingsStore;
import com.lanririx.cnc.ui.SpeedProfile;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.ui.ToolpathUtilities;
import com.lanririx.cnc.ui.UniformProcessStock;
import com.lanririx.cnc.ui.VoxelProjection;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * Builds {@link ToolpathData} from a {@link com.lanririx.cnc.ui.StrategySlotConfig}
 * by delegating to a strategy-specific implementation.
 */
public abstract class ToolpathBuilder {
    /**
     * Resampling step, in millimetres, used when replaying G-code: a 10 mm straight move becomes
     * ten 1 mm sub-segments.
     */
    private static final double DEFAULT_GCODE_PATH_STEP = 1.0;
    /**
     * Nominal tool-axis clearance above the current stock envelope.
     */
    private static final double INITIAL_CLEARANCE_MM = 5.0;

    /**
     * Written into every ToolpathData that populateToolpath fills; the setter below rejects null,
     * so this field is never null.
     */
    private MachineConfiguration machineConfiguration = MachineConfiguration.DEFAULT;

    public void setMachineConfiguration(MachineConfiguration machineConfiguration) {
        // Fails fast on null, so populateToolpath can hand the value to
        // data.setMachineConfiguration without a null check.
        this.machineConfiguration = Objects.requireNonNull(machineConfiguration, "machineConfiguration");
    }

    protected MachineConfiguration getMachineConfiguration() {
        return machineConfiguration;
    }

    /**
     * Allowed values: null, 0, 1, 2 or 4.
     */
    private Integer processWorkers;

    public void setProcessWorkers(Integer value) {
        // The Integer is unboxed for each comparison. Null is accepted and means no explicit
        // worker count, and any value outside 0, 1, 2 and 4 (3, for example) throws before the
        // field changes.
        if (value != null && value != 0 && value != 1 && value != 2 && value != 4)
            throw new IllegalArgumentException("Process workers must be 0, 1, 2 or 4");
        this.processWorkers = value;
    }

    protected Integer getProcessWorkers() {
        return processWorkers;
    }

    // ── Contract fields ──────────────────────────────────────────────
    private double maxSegmentLength = Double.POSITIVE_INFINITY;
    /**
     * Radius of the stock envelope used for the lead-in height and for safe-move lifts.
     * populateToolpath sets it, and fromInstructions resets it to 0, so a replay's lead-in starts
     * at the origin.
     */
    private double stockRadiusMm = 0.0;
    /**
     * Built anew by each populateToolpath call. When it is null, cutting segments are emitted
     * unchanged instead of being trimmed against a voxel grid.
     */
    private RestMachiningContext restContext;
    private RestMachiningState restState;
    /**
     * The ToolpathData being filled by the current build; subclasses reach it through getData.
     */
    private ToolpathData data;
    private StrategySlotConfig slot;
    private VoxelProjection.Projection projection;
    private StockDefinition stock;
    private StlModel model;
    private StlTransformSettings transformSettings;
    private BitSetting bitSetting;
    /**
     * Null when no STL model was given; computeSafeZForMove then falls back to a lift based only
     * on the endpoints and the stock radius.
     */
    private PolarHeightMap polarMap;
    /** Optional progress listener. */
    private ToolpathProgressListener progressListener;
    /** Optional streamed-segment sink. */
    private ToolpathSegmentListener segmentListener;
    /**
     * Starts as the empty settings and is never null, because setFixtureSettings maps null back to
     * empty().
     */
    private FixtureSettings fixtureSettings = FixtureSettings.empty();
    /**
     * Null means no explicit profile; getMovementSpeeds then derives speeds from the current slot.
     */
    private SpeedProfile speedProfile;

    public void setSpeedProfile(SpeedProfile speedProfile) {
        // Stores copy() of the profile rather than the caller's object, and stores null as is.
        this.speedProfile = speedProfile == null ? null : speedProfile.copy();
    }

    /** Returns a copy of the configured speeds, or speeds resolved from the slot when none are set. */
    protected SpeedProfile getMovementSpeeds() {
        // With no profile set, this resolves against the slot and a fresh default AppSettings on
        // every call, so it needs populateToolpath to have set the slot first.
        return speedProfile == null ? SpeedProfile.resolve(slot, new AppSettings()) : speedProfile.copy();
    }

    /**
     * Resolves the concrete builder for a slot from its strategy type.
     */
    public static ToolpathBuilder forSlot(StrategySlotConfig slot) {
        // A null slot throws NullPointerException here, because its strategy type is read before
        // any dispatch.
        return forStrategy(slot.getStrategyType());
    }

    /**
     * Resolves a builder for an explicit strategy type.
     */
    public static ToolpathBuilder forStrategy(StrategyType strategy) {
        // The four explicit strategies are tested before the isIndexed and isParallel group
        // checks, so they keep their dedicated builders even if those checks would also accept
        // them.
        if (strategy == StrategyType.RIDGE_VALLEY_FINISHING) {
            return new RidgeValleyToolpathBuilder();
        }
        if (strategy == StrategyType.ADAPTIVE_SCALLOP_FINISHING) {
            return new AdaptiveScallopToolpathBuilder();
        }
        if (strategy == StrategyType.LONGITUDINAL_ROUGHING) {
            return new LongitudinalRoughingToolpathBuilder();
        }
        if (strategy == StrategyType.LONGITUDINAL_FINISHING) {
            return new LongitudinalFinishingToolpathBuilder();
        }
        if (StrategyType.isIndexed(strategy)) {
            return new RotaryIndexedToolpathBuilderV2(strategy);
        }
        if (StrategyType.isParallel(strategy)) {
            return new RotaryParallelToolpathBuilder(strategy);
        }
        // Any strategy not matched above gets the no-argument rotary parallel builder, the same
        // one that createDefault returns.
        return new RotaryParallelToolpathBuilder();
    }

    /**
     * Creates the default rotary parallel builder.
     */
    public static ToolpathBuilder createDefault() {
        return new RotaryParallelToolpathBuilder();
    }

    /**
     * Computes the conservative first-phase safe clearance for a raw stock.
     */
    public static double defaultSafeClearanceZ(StockDefinition stock) {
        // A null stock or a negative radius counts as radius 0, so the clearance is never computed
        // below the axis.
        double stockRadiusMm = stock == null ? 0.0 : Math.max(0.0, stock.getRadiusMm());
        // A stock of radius 20 passes 25 as the requested height and 20 as the stock radius to the
        // shared resolver.
        return ToolpathUtilities.resolveSafeClearanceZ(stockRadiusMm + INITIAL_CLEARANCE_MM, stockRadiusMm);
    }

    /**
     * Which strategy this builder implements.
     */
    public abstract StrategyType getStrategyType();

    /**
     * Replays an existing G-code file into ToolpathData.
     */
    public ToolpathData fromFile(File gcodeFile) throws IOException {
        // Parses the whole file first and then replays it, so a read or parse error surfaces as an
        // IOException before any ToolpathData is built.
        List<GCodeInstruction> instructions = new GCodeFileReader().read(gcodeFile.toPath());
        return fromInstructions(instructions);
    }

    /**
     * Builds ToolpathData from parsed G-code instructions using the existing
     * replay logic (relative/absolute handling, resampling).
     */
    public ToolpathData fromInstructions(List<GCodeInstruction> instructions) {
        // Builds a new result rather than using the populateToolpath field, and takes no slot,
        // model or stock.
        ToolpathData data = new ToolpathData();
        // Resets state left from an earlier build. The lead-in then starts from radius 0, and
        // later addSegmentLimited calls are not subdivided.
        maxSegmentLength = Double.POSITIVE_INFINITY;
        stockRadiusMm = 0.0;
        restContext = null;

        double step = DEFAULT_GCODE_PATH_STEP;
        // Modal defaults until the program changes them: position at the origin, B at 0, absolute
        // coordinates, millimetres.
        double[] current = new double[]{0, 0, 0};
        double currentB = 0.0;
        CoordinateModeInstruction.Mode positionMode = CoordinateModeInstruction.Mode.ABSOLUTE;
        UnitModeInstruction.UnitMode unitMode = UnitModeInstruction.UnitMode.METRIC_MM;
        double unitScale = 1.0;

        for (GCodeInstruction instruction : instructions) {
            if (instruction instanceof UnitModeInstruction unit) {
                unitMode = unit.getUnitMode();
                // Inch programs are scaled to millimetres, so X1.0 becomes 25.4. B values go
                // through applyB, which does not scale them.
                unitScale = unitMode == UnitModeInstruction.UnitMode.IMPERIAL_INCH ? 25.4 : 1.0;
                continue;
            }

            if (instruction instanceof CoordinateModeInstruction coord) {
                positionMode = coord.getMode();
                continue;
            }

            // A set-position instruction moves the tracked position without emitting a move, so
            // later relative coordinates start from the new values.
            if (instruction instanceof SetPositionInstruction setPos) {
                current = applyTarget(current, setPos.getX(), setPos.getY(), setPos.getZ(), unitScale,
                        CoordinateModeInstruction.Mode.ABSOLUTE, true);
                // The B word is read from the raw parameter map because the instruction exposes
                // only X, Y and Z through getters.
                currentB = applyB(currentB, setPos.getParameters().get('B'), CoordinateModeInstruction.Mode.ABSOLUTE,
                        true);
                continue;
            }

            if (instruction instanceof LinearMoveInstruction move) {
                double[] target = applyTarget(current, move.getX(), move.getY(), move.getZ(), unitScale, positionMode,
                        false);
                double targetB = applyB(currentB, move.getParameters().get('B'), positionMode, false);
                // The move is resampled from the previous position to the new one, and the new
                // position becomes the start of the next instruction.
                addResampledSegments(data, current, currentB, target, targetB, step);
                current = target;
                currentB = targetB;
                continue;
            }

            // Rapid moves take the same path as linear moves, but the resampler passes false as
            // the cutting flag for every sub-segment.
            if (instruction instanceof RapidMoveInstruction rapid) {
                double[] target = applyTarget(current, rapid.getX(), rapid.getY(), rapid.getZ(), unitScale,
                        positionMode, false);
                double targetB = applyB(currentB, rapid.getParameters().get('B'), positionMode, false);
                addResampledSegments(data, current, currentB, target, targetB, step, false);
                current = target;
                currentB = targetB;
                continue;
            }

            // Only the arc's end point is used, taken from the X, Y and Z parameters, so the arc
            // is replayed as a straight resampled line from the current position.
            if (instruction instanceof ArcMoveInstruction arc) {
                double[] target = applyTarget(current, arc.getParameters().get('X'), arc.getParameters().get('Y'),
                        arc.getParameters().get('Z'), unitScale, positionMode, false);
                double targetB = applyB(currentB, arc.getParameters().get('B'), positionMode, false);
                addResampledSegments(data, current, currentB, target, targetB, step);
                current = target;
                currentB = targetB;
            }
        }

        // Instructions of any other type are skipped without changing the position or modes.
        return data;
    }

    /**
     * Convenience entry point when STL/transform context is not available.
     */
    public ToolpathData fromStrategy(StrategySlotConfig slot) {
        // No stock, model or bit, with default transform settings. populateToolpath still runs, so
        // resolveStockRadius must work from the projection alone.
        return fromStrategy(slot, null, null, new StlTransformSettings(), null);
    }

    /**
     * Entry point when only stock is available.
     */
    public ToolpathData fromStrategy(StrategySlotConfig slot, StockDefinition stock) {
        return fromStrategy(slot, stock, null, new StlTransformSettings(), null);
    }

    /**
     * Full entry point with STL model and transform context.
     */
    public ToolpathData fromStrategy(StrategySlotConfig slot, StockDefinition stock, StlModel model,
                                     StlTransformSettings transformSettings, BitSetting bitSetting) {
        // Creates a fresh ToolpathData for each call; listeners and fixture settings come from
        // this builder's fields.
        ToolpathData data = new ToolpathData();
        populateToolpath(data, slot, stock, model, transformSettings, bitSetting);
        return data;
    }

    /**
     * Populates ToolpathData with a strategy-specific toolpath from a slot and STL model.
     */
    public void populateToolpath(ToolpathData data, StrategySlotConfig slot, StockDefinition stock,
                                 StlModel model, StlTransformSettings transformSettings, BitSetting bitSetting) {
        // Same as the seven-argument form with no rest-machining state, so no cutting move is
        // trimmed against a voxel grid.
        populateToolpath(data, slot, stock, model, transformSettings, bitSetting, null);
    }

    /**
     * Populates ToolpathData with a strategy-specific toolpath from a slot and STL model.
     */
    public void populateToolpath(ToolpathData data, StrategySlotConfig slot, StockDefinition stock,
                                 StlModel model, StlTransformSettings transformSettings, BitSetting bitSetting,
                                 RestMachiningState restState) {
        // A null target is ignored without touching any builder field.
        if (data == null) {
            return;
        }

        // The data is cleared and given the machine configuration before the slot check, so a null
        // slot still leaves empty data carrying the configuration.
        data.clear();
        data.setMachineConfiguration(machineConfiguration);
        if (slot == null) {
            return;
        }

        // These assignments are the contract that buildToolpathInternal reads through the
        // protected getters; they must all be set before that call.
        this.data = data;
        this.slot = slot;
        this.stock = stock;
        this.model = model;
        this.transformSettings = transformSettings == null ? new StlTransformSettings() : transformSettings;
        this.bitSetting = bitSetting;
        this.restState = restState;
        // The field is replaced by the result of copy() before resolve runs, then requireResolved
        // is called so the build cannot continue with unresolved fixture settings.
        this.fixtureSettings = fixtureSettings.copy();
        this.fixtureSettings.resolve(model, this.transformSettings, stock);
        this.fixtureSettings.requireResolved();

        // Voxel size sets the working resolution. It falls back to 1.0 when the stock is missing
        // or its voxel size is not positive, and is floored at 0.1, so 0.05 becomes 0.1.
        double resolution = 1.0;
        if (stock != null && stock.getVoxelSizeMm() > 0) {
            resolution = stock.getVoxelSizeMm();
        }
        resolution = Math.max(resolution, 0.1);

        Math.max(0.0, slot.getApproachAllowanceMm());
        // A depth of cut below the resolution is raised to it: a 0.05 mm depth with 0.1 mm voxels
        // gives 0.1. The same value sizes the rest-machining bit geometry.
        double effectiveDepthOfCut = Math.max(slot.getDepthOfCutMm(), resolution);

        RestMachiningContext previousContext = this.restContext;
        this.restContext = buildRestContext(restState, bitSetting, effectiveDepthOfCut);

        // The rotary axis is fixed to Y for the build; the projection, the polar map and the
        // safe-move helpers all assume Y.
        StrategySlotConfig.RotaryAxis rotaryAxis = StrategySlotConfig.RotaryAxis.Y;
        double zOffset = StlAlignmentUtil.computeTailOffsetY(model, this.transformSettings);
        VoxelProjection.Projection projection = new VoxelProjection().project(model, resolution, rotaryAxis,
                this.transformSettings);
        this.projection = projection;
        // The polar map uses the projection's resolution and angle step so that both sample the
        // model on the same grid.
        this.polarMap = model != null ? PolarHeightMap.buildPolarHeightMap(model.getVertices(),
                projection.getResolution(), projection.getAngleStepDeg(), rotaryAxis, this.transformSettings, zOffset, stock) : null;

        double stockRadius = resolveStockRadius(stock, projection);
        this.stockRadiusMm = Math.max(0.0, stockRadius);
        // Segments longer than the stock radius are later subdivided. With no positive radius the
        // limit is infinite and segments are left whole.
        this.maxSegmentLength = stockRadius > 0.0 ? stockRadius : Double.POSITIVE_INFINITY;

        // The subclass generates geometry here; everything after this line acts only on what it
        // added to data.
        buildToolpathInternal();

        // The fixture check runs only when something was generated and a stock exists, since the
        // chuck reserve needs the stock length and radius.
        if (!data.isEmpty() && stock != null) {
            com.lanririx.cnc.ui.FixtureGeometry.Section reserve =
                    com.lanririx.cnc.ui.FixtureGeometry.chuckReserve(fixtureSettings,
                            stock.getLengthMm(),
                            stock.getRadiusMm());
            if (reserve != null) {
                List<com.lanririx.cnc.ui.FixtureGeometry.Section> fixtureSections =
                        com.lanririx.cnc.ui.FixtureGeometry.sections(fixtureSettings, stock.getLengthMm());
                FinalPathCheck previousCheck = data.getFinalCheck();
                // Chains onto any check already stored in the data and uses half the bit diameter
                // as the tool radius.
                FixtureClearanceCheck check = new FixtureClearanceCheck(
                        reserve, fixtureSections, bitSetting.getDiameter() / 2.0,
                        previousCheck);

                // Runs over every position generated so far, then the result replaces the data's
                // final check.
                check.checkMounting(data.getPositions(), null);

                data.setFinalCheck(check);
            }
        }
    }

    /**
     * Subclasses implement this to generate the actual toolpath geometry
     * using the contract fields set up by populateToolpath.
     */
    protected abstract void buildToolpathInternal();

    public void setProgressListener(ToolpathProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    protected ToolpathProgressListener getProgressListener() {
        return progressListener;
    }

    public void setSegmentListener(ToolpathSegmentListener segmentListener) {
        this.segmentListener = segmentListener;
    }

    protected ToolpathSegmentListener getSegmentListener() {
        return segmentListener;
    }

    /**
     * A positive stock radius wins. Otherwise the largest projected radius over all Y rows is
     * used, so rows of 12 and 18 give 18. A projection with no rows gives 0.
     */
    protected double resolveStockRadius(StockDefinition stock, VoxelProjection.Projection projection) {
        if (stock != null && stock.getRadiusMm() > 0) {
            return stock.getRadiusMm();
        }

        // Nothing here handles a null projection; callers always pass the one just built.
        double maxRadius = 0.0;
        for (int yi = 0; yi < projection.getYCount(); yi++) {
            maxRadius = Math.max(maxRadius, projection.getMaxRadiusForY(yi));
        }
        return maxRadius;
    }

    protected ToolpathData getData() {
        return data;
    }

    protected StrategySlotConfig getSlot() {
        return slot;
    }

    protected VoxelProjection.Projection getProjection() {
        return projection;
    }

    protected StockDefinition getStock() {
        return stock;
    }

    protected StlModel getModel() {
        return model;
    }

    protected StlTransformSettings getTransformSettings() {
        return transformSettings;
    }

    protected BitSetting getBitSetting() {
        return bitSetting;
    }

    protected com.lanririx.cnc.ui.RestMachiningState getRestState() {
        return restState;
    }

    protected FixtureSettings getFixtureSettings() {
        return fixtureSettings;
    }

    /**
     * Null resets to the empty settings; populateToolpath later resolves a copy for each build.
     */
    public void setFixtureSettings(FixtureSettings fixtureSettings) {
        this.fixtureSettings = fixtureSettings == null ? FixtureSettings.empty() : fixtureSettings;
    }

    protected double getMaxSegmentLength() {
        return maxSegmentLength;
    }

    /**
     * Writes the map as a grayscale image for inspection: one column per angle step and one row
     * per Y slice.
     */
    protected void exportPolarHeightMap(PolarHeightMap map) {
        int angles = map.getAngleCount();
        int ys = map.getYCount();
        if (angles <= 0 || ys <= 0) {
            return;
        }

        // Find max radius for normalization
        double maxR = 0.0;
        // Rows whose maximum radius is NaN are skipped. If no row is positive, the divisor becomes
        // 1.0 so the scaling below never divides by zero.
        for (int yi = 0; yi < ys; yi++) {
            double r = map.getMaxRadiusForY(yi);
            if (!Double.isNaN(r)) {
                maxR = Math.max(maxR, r);
            }
        }
        if (maxR <= 0.0) {
            maxR = 1.0;
        }

        BufferedImage image = new BufferedImage(angles, ys, BufferedImage.TYPE_BYTE_GRAY);
        var raster = image.getRaster();
        double stepDeg = map.getAngleStepDeg();
        for (int yi = 0; yi < ys; yi++) {
            for (int ai = 0; ai < angles; ai++) {
                double angleDeg = ai * stepDeg;
                double r = map.getRadiusAtOrNearest(yi, angleDeg);
                // Radius is scaled against the largest row radius and clamped to 0..1: with maxR
                // 20, a radius of 10 gives round(127.5) = 128. Missing samples are drawn black.
                int v = Double.isNaN(r) ? 0 : (int) Math.round(Math.max(0.0, Math.min(1.0, r / maxR)) * 255.0);
                raster.setSample(ai, yi, 0, v);
            }
        }

        try {
            // The image goes into the settings folder, which is created first if absent.
            Path dir = SettingsStore.getSettingsFolderPath();
            Files.createDirectories(dir);
            Path outPath = dir.resolve("polarheightmap.png");
            ImageIO.write(image, "png", outPath.toFile());
        } catch (IOException ignored) {
            // Best-effort debug export.
        }
    }

    /**
     * Rebuilds the projection and polar map from the given inputs rather than reading the
     * builder's fields, then reports one segment's geometry as a single line of key=value pairs
     * for diagnosis. Unlike populateToolpath, it uses the slot's own rotary axis.
     */
    public String buildSegmentDebugSummary(ToolPosition start, ToolPosition end,
                                           ToolpathData.SegmentKind kind,
                                           StrategySlotConfig slot,
                                           StockDefinition stock,
                                           StlModel model,
                                           StlTransformSettings transformSettings,
                                           BitSetting bitSetting,
                                           boolean restMachiningEnabled) {
        // These four inputs are required: the slot supplies depth and stepover, the model supplies
        // the map, and the end position supplies the angle.
        if (start == null || end == null || slot == null || model == null) {
            return "Debug: missing positions, slot, or STL.";
        }

        // Same resolution and depth rules as populateToolpath, so both paths produce comparable
        // numbers for the same stock.
        double resolution = 1.0;
        if (stock != null && stock.getVoxelSizeMm() > 0) {
            resolution = stock.getVoxelSizeMm();
        }
        resolution = Math.max(resolution, 0.1);

        double effectiveDepthOfCut = Math.max(slot.getDepthOfCutMm(), resolution);
        double approachAllowance = Math.max(0.0, slot.getApproachAllowanceMm());
        StrategySlotConfig.RotaryAxis rotaryAxis = slot.getRotaryAxis();
        StlTransformSettings safeSettings = transformSettings == null
                ? new StlTransformSettings()
                : transformSettings;
        double zOffset = StlAlignmentUtil.computeTailOffsetY(model, safeSettings);
        VoxelProjection.Projection projection = new VoxelProjection().project(model, resolution, rotaryAxis,
                safeSettings);
        PolarHeightMap polarMap = PolarHeightMap.buildPolarHeightMap(
                model.getVertices(),
                projection.getResolution(),
                projection.getAngleStepDeg(),
                rotaryAxis,
                safeSettings,
                zOffset,
                stock);
        if (polarMap.isEmpty()) {
            return "Debug: polar heightmap empty.";
        }

        double stockRadius = resolveStockRadius(stock, projection);
        // A 90 degree offset is applied for the Y axis only and is passed to the target and
        // clearance radius helpers.
        double rotationOffsetDeg = rotaryAxis == StrategySlotConfig.RotaryAxis.Y ? 90.0 : 0.0;
        double stepoverMm = Math.max(slot.getStepoverMm(), 1e-6);
        double axisRot = end.axisRot;
        // Maps rotation to axial travel at one stepover per turn: with minY −50, stepover 2 and
        // 720 degrees of rotation, desiredY is −46. Only the upper bound is clamped here;
        // clampYIndex bounds the index.
        double desiredY = polarMap.getMinY() + (axisRot / 360.0) * stepoverMm;
        if (desiredY > polarMap.getMaxY()) {
            desiredY = polarMap.getMaxY();
        }
        int desiredYIndex = polarMap.clampYIndex(desiredY);

        double currentAngleDeg = ToolpathUtilities.normalizeAngle(axisRot + rotationOffsetDeg);

        double[] currentPoint = new double[]{end.x, end.y, end.z};
        double[] startPoint = new double[]{start.x, start.y, start.z};
        // The end position is the one being diagnosed; its radius around the rotary axis feeds the
        // clearance calculation.
        double currentR = ToolpathUtilities.radiusForAxis(currentPoint[0], currentPoint[1], currentPoint[2], rotaryAxis);
        double mapR = polarMap.getRadiusAtOrAdjacent(desiredYIndex, currentAngleDeg);
        double targetR = com.lanririx.cnc.ui.ToolpathUtilities.targetRadiusAtAngle(
                polarMap,
                polarMap.getMinY(),
                polarMap.getMaxY(),
                stepoverMm,
                axisRot,
                approachAllowance,
                stockRadius,
                effectiveDepthOfCut,
                bitSetting,
                rotationOffsetDeg);

        double clearRadius = ToolpathUtilities.clearanceRadiusAtAngle(
                polarMap,
                polarMap.getMinY(),
                polarMap.getMaxY(),
                stepoverMm,
                axisRot,
                approachAllowance,
                stockRadius,
                currentR,
                effectiveDepthOfCut,
                bitSetting,
                rotationOffsetDeg);

        double startR = ToolpathUtilities.radiusForAxis(startPoint[0], startPoint[1], startPoint[2], rotaryAxis);
        // Despite its name, this is the angle of the segment's start point; deltaAngle below
        // measures the turn from it to the end point.
        double endAngle = ToolpathUtilities.angleForAxis(startPoint[0], startPoint[1], startPoint[2], rotaryAxis);
        double curAngle = ToolpathUtilities.angleForAxis(currentPoint[0], currentPoint[1], currentPoint[2], rotaryAxis);
        double curAxial = ToolpathUtilities.axisValue(currentPoint[0], currentPoint[1], currentPoint[2], rotaryAxis);
        int endYIndex = polarMap.clampYIndex(curAxial);
        int yCount = polarMap.getYCount();
        double minY = polarMap.getMinY();
        double maxY = polarMap.getMaxY();
        // The axial extent of the transformed STL vertices, reported next to the map's own Y range
        // so any mismatch shows up.
        double stlMinY = Double.POSITIVE_INFINITY;
        double stlMaxY = Double.NEGATIVE_INFINITY;
        for (float[] v : model.getVertices()) {
            float[] t = StlAlignmentUtil.apply(v, safeSettings, zOffset);
            double axial = ToolpathUtilities.axisValue(t[0], t[1], t[2], rotaryAxis);
            stlMinY = Math.min(stlMinY, axial);
            stlMaxY = Math.max(stlMaxY, axial);
        }
        // With no vertices the infinities are replaced by NaN, so the summary shows NaN rather
        // than infinite values.
        if (stlMinY == Double.POSITIVE_INFINITY || stlMaxY == Double.NEGATIVE_INFINITY) {
            stlMinY = Double.NaN;
            stlMaxY = Double.NaN;
        }
        double endATAngle = polarMap.getRadiusAtOrAdjacent(endYIndex, curAngle);
        int angleCount = polarMap.getAngleCount();
        double angleStep = polarMap.getAngleStepDeg();
        int rowSamples = 0;
        // Counts exact, non-NaN samples in the end row. A low count shows that
        // getRadiusAtOrAdjacent had to borrow values from neighbouring cells.
        for (int i = 0; i < angleCount; i++) {
            double backing = polarMap.getRadiusAt(endYIndex, i * angleStep);
            if (!Double.isNaN(backing)) {
                rowSamples++;
            }
        }
        // Inverse of the desiredY mapping: an axial position of −46 with minY −50 and stepover 2
        // gives 720 degrees, which normalizeAngle then reduces.
        double derivedAngle = ((curAxial - polarMap.getMinY()) / stepoverMm) * 360.0;
        double derivedAngleDeg = ToolpathUtilities.normalizeAngle(derivedAngle);
        double derivedMapR = polarMap.getRadiusAtOrAdjacent(endYIndex, derivedAngleDeg);
        double derivedTargetR = com.lanririx.cnc.ui.ToolpathUtilities.targetRadiusAtAngle(
                polarMap,
                polarMap.getMinY(),
                polarMap.getMaxY(),
                stepoverMm,
                derivedAngle,
                approachAllowance,
                stockRadius,
                effectiveDepthOfCut,
                bitSetting,
                rotationOffsetDeg);
        double derivedClearR = ToolpathUtilities.clearanceRadiusAtAngle(
                polarMap,
                polarMap.getMinY(),
                polarMap.getMaxY(),
                stepoverMm,
                derivedAngle,
                approachAllowance,
                stockRadius,
                currentR,
                effectiveDepthOfCut,
                bitSetting,
                rotationOffsetDeg);

        // A missing bit gives radius 0 and maximum depth 0, so only the depth of cut and the body
        // start depth set the depth range.
        double baseRadius = bitSetting == null ? 0.0 : Math.max(0.0, bitSetting.getDiameter() / 2.0);
        double bodyStartDepth = com.lanririx.cnc.ui.ToolpathUtilities.toolBodyStartDepth(bitSetting, baseRadius);
        double maxDepth = bitSetting == null ? 0.0
                : Math.max(0.0, bitSetting.getFluteLength() + bitSetting.getSafeLengthAboveFlute());
        // Since clampDepth is at least bodyStartDepth, fluteStart always equals bodyStartDepth.
        // For flute 20 mm, safe length 5, body start 3, depth of cut 1 and resolution 0.5, the
        // range runs from 3 to 25 in 44 slices.
        double clampDepth = Math.max(effectiveDepthOfCut, Math.max(bodyStartDepth, maxDepth));
        double fluteStart = Math.min(clampDepth, bodyStartDepth);
        double fluteLength = Math.max(0.0, clampDepth - fluteStart);
        int sliceCount = fluteLength > 0.0
                ? Math.max(1, (int) Math.ceil(fluteLength / Math.max(polarMap.getResolution(), 1e-6)))
                : 0;
        double fluteMinR = Double.NaN;
        double fluteMaxR = Double.NaN;
        double fluteMinRCur = Double.NaN;
        double fluteMaxRCur = Double.NaN;
        if (sliceCount > 0) {
            // The first slice depth, 3 + 22/44 = 3.5 in the example above, and the deepest slice,
            // 25, are each turned into a tool radius for sampling.
            double midDepth = fluteStart + fluteLength / sliceCount;
            double maxSliceDepth = fluteStart + fluteLength;
            double midToolRadius = com.lanririx.cnc.ui.ToolpathUtilities.toolRadiusAtDepth(
                    bitSetting,
                    baseRadius,
                    Math.max(1e-6, midDepth));
            double maxToolRadius = com.lanririx.cnc.ui.ToolpathUtilities.toolRadiusAtDepth(
                    bitSetting,
                    baseRadius,
                    Math.max(1e-6, maxSliceDepth));
            // The same two tool radii are sampled twice, once at the desired Y and
            // rotation-derived angle and once at the end point's actual axial position and angle.
            fluteMinR = com.lanririx.cnc.ui.ToolpathUtilities.maxRadiusAroundToolAt(
                    polarMap,
                    desiredY,
                    currentAngleDeg,
                    currentR,
                    midToolRadius);
            fluteMaxR = com.lanririx.cnc.ui.ToolpathUtilities.maxRadiusAroundToolAt(
                    polarMap,
                    desiredY,
                    currentAngleDeg,
                    currentR,
                    maxToolRadius);
            fluteMinRCur = com.lanririx.cnc.ui.ToolpathUtilities.maxRadiusAroundToolAt(
                    polarMap,
                    curAxial,
                    curAngle,
                    currentR,
                    midToolRadius);
            fluteMaxRCur = com.lanririx.cnc.ui.ToolpathUtilities.maxRadiusAroundToolAt(
                    polarMap,
                    curAxial,
                    curAngle,
                    currentR,
                    maxToolRadius);
        }

        // Folds the angle change into the signed range: a change of 350 degrees becomes −10.
        double deltaAngle = ToolpathUtilities.normalizeAngle(curAngle - endAngle);
        if (deltaAngle > 180.0) {
            deltaAngle -= 360.0;
        }
        double chordLift = 0.0;
        double adjustedR = currentR;
        // For cutting segments, the chord sagitta is added to the radius: r 20 and a 10 degree
        // turn give 20 × (1 − cos 5°) ≈ 0.076 mm.
        if (kind == ToolpathData.SegmentKind.CUT && currentR > 0.0) {
            double half = Math.toRadians(Math.abs(deltaAngle) * 0.5);
            chordLift = currentR * (1.0 - Math.cos(half));
            adjustedR = ToolpathUtilities.clampRadius(currentR + chordLift, stockRadius);
        }

        int debugPassIndex = 0;
        if (effectiveDepthOfCut > 1e-6) {
            // Estimates which depth pass the end point belongs to: stock radius 25, end radius 21
            // and depth 1 give pass 4.
            debugPassIndex = (int) Math.round((stockRadius - currentR) / effectiveDepthOfCut);
        }

        // Locale.ROOT keeps the decimal point fixed regardless of the default locale, so summaries
        // stay comparable across machines.
        String summary = String.format(
                Locale.ROOT,
                "Debug seg=%s axis=%s b=%.2f y=%.3f mapR=%.3f endY=%.3f endAng=%.2f endMapR=%.3f minY=%.3f maxY=%.3f stlMinY=%.3f stlMaxY=%.3f endIdx=%d yCount=%d rowSamples=%d fluteFirstR=%.3f fluteLastR=%.3f fluteFirstR_end=%.3f fluteLastR_end=%.3f dAngY=%.2f dMapR=%.3f dTargetR=%.3f dClearR=%.3f startR=%.3f endR=%.3f passIdx=%d dAng=%.2f chord=%.4f adjR=%.3f targetR=%.3f clearR=%.3f res=%.3f step=%.3f start=%s end=%s rest=%s startOrigin=%s endOrigin=%s",
                kind,
                rotaryAxis,
                axisRot,
                desiredY,
                mapR,
                curAxial,
                curAngle,
                endATAngle,
                minY,
                maxY,
                stlMinY,
                stlMaxY,
                endYIndex,
                yCount,
                rowSamples,
                fluteMinR,
                fluteMaxR,
                fluteMinRCur,
                fluteMaxRCur,
                derivedAngleDeg,
                derivedMapR,
                derivedTargetR,
                derivedClearR,
                startR,
                currentR,
                debugPassIndex,
                deltaAngle,
                chordLift,
                adjustedR,
                targetR,
                clearRadius,
                resolution,
                projection.getAngleStepDeg(),
                ToolpathUtilities.formatPoint(startPoint),
                ToolpathUtilities.formatPoint(currentPoint),
                restMachiningEnabled ? "on" : "off",
                ToolPosition.originLabel(start.origin),
                ToolPosition.originLabel(end.origin));

        String lineage = SegmentLineageTrace.describeForPosition(end);
        // Any lineage text for the end position is appended on its own line; null or blank lineage
        // leaves the summary alone.
        if (lineage != null && !lineage.isBlank()) {
            return summary + "\n" + lineage;
        }
        return summary;
    }

    protected void addResampledSegments(ToolpathData data,
                                        double[] start, double startB,
                                        double[] end, double endB, double step) {
        addResampledSegments(data, start, startB, end, endB, step, true);
    }

    private void addResampledSegments(ToolpathData data,
                                      double[] start, double startB,
                                      double[] end, double endB, double step, boolean isCutting) {
        // The step count uses whichever is longer, the straight-line distance or the arc swept by
        // the B change at the larger endpoint radius in the X–Z plane.
        double linearDist = ToolpathUtilities.distance(start, end);
        // B-axis contribution converted to arc length at the larger of the
        // two endpoint radii around the rotary axis.
        double rStart = Math.hypot(start[0], start[2]);
        double rEnd = Math.hypot(end[0], end[2]);
        double bDeltaDeg = Math.abs(endB - startB);
        double bDeltaRad = Math.toRadians(bDeltaDeg);
        double bArcDist = Math.max(rStart, rEnd) * bDeltaRad;
        double totalDist = Math.max(linearDist, bArcDist);
        // A pure 90 degree B turn at radius 10 sweeps about 15.71 mm, giving 16 sub-steps at step
        // 1. A zero-length move still yields one step, and the step is floored at 1e-6 to avoid
        // dividing by zero.
        int steps = (int) Math.max(1.0, Math.ceil(totalDist / Math.max(step, 1e-6)));
        double[] prevPoint = start;
        double prevB = startB;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double[] machinePoint = ToolpathUtilities.lerp(start, end, t);
            // B is interpolated with lerpAngle while X, Y and Z use linear lerp. Each piece goes
            // through the rest-aware path with the given cutting flag.
            double b = ToolpathUtilities.lerpAngle(startB, endB, t);
            addSegmentRestAware(data, prevPoint, prevB, machinePoint, b, isCutting);
            prevPoint = machinePoint;
            prevB = b;
        }
    }

    protected void addSegmentLimited(ToolpathData data, double[] start, double[] end, double angleDeg) {
        addSegmentLimited(data, start, end, angleDeg, true);
    }

    protected void addSegmentLimited(ToolpathData data, double[] start, double[] end, double angleDeg, boolean isCutting) {
        if (data == null || start == null || end == null) {
            return;
        }
        // The lead-in check runs here, before any splitting, so the first piece of the first
        // segment follows the lift-and-travel sequence.
        checkToolpathInitialized(data, start, angleDeg);
        double maxLen = maxSegmentLength;
        double dist = ToolpathUtilities.distance(start, end);
        // A segment that fits the limit, or any segment when the limit is infinite or not
        // positive, is passed on whole.
        if (maxLen <= 0.0 || Double.isInfinite(maxLen) || dist <= maxLen) {
            addSegmentRestAware(data, start, end, angleDeg, isCutting);
            return;
        }
        // With stock radius 20 as the limit, a 50 mm segment splits into ceil(2.5) = 3 equal
        // pieces of about 16.7 mm, all at the same angle.
        int steps = (int) Math.max(1.0, Math.ceil(dist / maxLen));
        double[] prevPoint = start;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double[] point = ToolpathUtilities.lerp(start, end, t);
            addSegmentRestAware(data, prevPoint, point, angleDeg, isCutting);
            prevPoint = point;
        }
    }

    protected void addSegmentRestAware(ToolpathData data, double[] start, double[] end, double angleDeg, boolean isCutting) {
        addSegmentRestAware(data, start, angleDeg, end, angleDeg, isCutting);
    }

    /**
     * Emits one move. When a rest grid is present, a cutting move keeps as cutting only the part
     * that meets remaining stock, and that part is carved from the grid before returning, so later
     * segments see the stock already removed.
     */
    protected void addSegmentRestAware(ToolpathData data, double[] start, double startAngleDeg,
                                       double[] end, double endAngleDeg, boolean isCutting) {
        if (data == null || start == null || end == null) {
            return;
        }
        checkToolpathInitialized(data, start, startAngleDeg);

        RestMachiningContext context = this.restContext;
        // Non-cutting moves, and every move when rest machining is off, are added exactly as
        // requested and leave the grid untouched.
        if (!isCutting || context == null || context.grid == null || context.bitGeometry == null) {
            data.addMove(start, startAngleDeg, end, endAngleDeg, isCutting);
            return;
        }

        ToolPosition startPos = position(start, startAngleDeg, true);
        ToolPosition endPos = position(end, endAngleDeg, true);
        MachineMotion segment = new MachineMotion(startPos, endPos);

        ToolpathRemoval.TrimResult trim = context.removal.trimSegment(context.grid, startPos, endPos, context.bitGeometry);
        // A cutting move that touches no remaining stock is kept for its motion but marked
        // non-cutting.
        if (!trim.intersects()) {
            data.addMove(start, startAngleDeg, end, endAngleDeg, false);
            return;
        }

        // If the intersection has effectively zero width, the whole segment stays cutting and is
        // carved from end to end instead of being split into near-empty pieces.
        if ((trim.getEndT() - trim.getStartT()) <= 1e-9) {
            data.addMove(start, startAngleDeg, end, endAngleDeg, true);
            context.removal.applyToolpath(context.grid, List.of(startPos, endPos), context.bitGeometry);
            return;
        }

        // For trim parameters 0.25 and 0.75, the first quarter becomes a non-cutting move, the
        // middle half a cut, and the last quarter non-cutting.
        ToolPosition cutStart = segment.at(trim.getStartT());
        ToolPosition cutEnd = segment.at(trim.getEndT());

        if (trim.getStartT() > 0.0) {
            data.addMove(start, startAngleDeg, point(cutStart), cutStart.axisRot, false);
        }
        data.addMove(point(cutStart), cutStart.axisRot, point(cutEnd), cutEnd.axisRot, true);
        if (trim.getEndT() < 1.0) {
            data.addMove(point(cutEnd), cutEnd.axisRot, end, endAngleDeg, false);
        }

        // Only the trimmed cut interval is removed from the grid, matching the single cutting move
        // added above.
        context.removal.applyToolpath(context.grid, List.of(cutStart, cutEnd), context.bitGeometry);
    }

    private static ToolPosition position(double[] xyz, double rot, boolean isCutting) {
        ToolPosition pos = new ToolPosition();
        pos.x = xyz[0];
        pos.y = xyz[1];
        pos.z = xyz[2];
        pos.axisRot = rot;
        pos.isCutting = isCutting;
        return pos;
    }

    private static double[] point(ToolPosition pos) { return new double[]{pos.x, pos.y, pos.z}; }

    /**
     * Ignores radiusMm and delegates to the explicit-angle safeMoveTo.
     */
    protected void addSafeTransition(ToolpathData data, double[] start, double[] end,
                                     double startAngleDeg, double endAngleDeg, double radiusMm) {
        if (data == null || start == null || end == null) {
            return;
        }
        safeMoveTo(data, start, end, startAngleDeg, endAngleDeg);
    }

    /**
     * Derives both angles from the points' own positions around the Y axis.
     */
    protected void safeMoveTo(ToolpathData data, double[] start, double[] end) {
        double startAngle = ToolpathUtilities.angleForAxis(start[0], start[1], start[2],
                StrategySlotConfig.RotaryAxis.Y);
        double endAngle = ToolpathUtilities.angleForAxis(end[0], end[1], end[2], StrategySlotConfig.RotaryAxis.Y);
        safeMoveTo(data, start, end, startAngle, endAngle);
    }

    protected void safeMoveTo(ToolpathData data, double[] start, double[] end, double startAngle, double endAngle) {
        // The lift is a Z value; the travel runs at that Z while X and Y stay at their start
        // values until the horizontal leg.
        double lift = computeSafeZForMove(start, end);
        double[] safeStart = new double[]{start[0], start[1], lift};
        double[] safeEnd = new double[]{end[0], end[1], lift};
        // The climb and horizontal travel are skipped when start and end coincide. The final
        // descent is added whenever the lifted end differs from the end, and none of these legs
        // cuts.
        if (!ToolpathUtilities.pointsMatch(start, end)) {
            addSegmentLimited(data, start, safeStart, startAngle, false);
            addSegmentLimited(data, safeStart, safeEnd, endAngle, false);
        }
        if (!ToolpathUtilities.pointsMatch(safeEnd, end)) {
            addSegmentLimited(data, safeEnd, end, endAngle, false);
        }
    }

    private double computeSafeZForMove(double[] start, double[] end) {
        // Without a polar map the lift is 5 mm above the highest of the two endpoint Zs and the
        // stock radius.
        double stockRadius = Math.max(0.0, stockRadiusMm);
        PolarHeightMap map = polarMap;
        if (map == null || start == null || end == null) {
            return Math.max(Math.max(start[2], end[2]), stockRadius) + INITIAL_CLEARANCE_MM;
        }

        double dist = ToolpathUtilities.distance(start, end);
        double step = Math.max(map.getResolution(), 1e-6);
        // Samples the straight line at about the map resolution, capped at 200 steps: a 300 mm
        // move at 0.5 mm resolution gives 600, reduced to 200.
        int steps = (int) Math.max(1.0, Math.ceil(dist / step));
        steps = Math.min(200, steps);

        double maxR = 0.0;
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : (double) i / steps;
            double[] p = ToolpathUtilities.lerp(start, end, t);
            double axial = p[1];
            // Samples outside the map's Y range contribute nothing, so a move that stays entirely
            // off the model is lifted from the stock radius and endpoint heights alone.
            if (axial < map.getMinY() || axial > map.getMaxY()) {
                continue;
            }
            double angle = ToolpathUtilities.angleForAxis(p[0], p[1], p[2], StrategySlotConfig.RotaryAxis.Y);
            int yIndex = map.clampYIndex(axial);
            double r = map.getRadiusAtOrAdjacent(yIndex, angle);
            if (!Double.isNaN(r)) {
                maxR = Math.max(maxR, r);
            }
        }

        // The lift never drops below the stock radius or either endpoint's Z and always adds the 5
        // mm clearance: map peak 18, stock 20 and endpoints at 15 give 25.
        double liftBase = Math.max(maxR, stockRadius);
        liftBase = Math.max(liftBase, Math.max(start[2], end[2]));
        return liftBase + INITIAL_CLEARANCE_MM;
    }

    /**
     * Runs before any move is added. Once data holds a move it returns at once, so only the first
     * segment of a build or replay gets the lead-in.
     */
    private void checkToolpathInitialized(ToolpathData data, double[] firstPoint, double angleDeg) {
        if (data == null || firstPoint == null || !data.isEmpty()) {
            return;
        }

        // With stock radius 20 the lead-in goes (0,0,20) to (0,0,25), then across to the first
        // point's X and Y at Z 25, then down to the point itself.
        double stockRadius = Math.max(0.0, stockRadiusMm);
        // Lift clear of the stock before travelling to the first point.
        double safeZ = stockRadius + INITIAL_CLEARANCE_MM;

        double[] start = new double[]{0.0, 0.0, stockRadius};
        double[] safeStart = new double[]{0.0, 0.0, safeZ};
        double[] safeFirst = new double[]{firstPoint[0], firstPoint[1], safeZ};

        // Each leg is added only when its endpoints differ, so a first point already at the lifted
        // height skips the descent.
        if (!ToolpathUtilities.pointsMatch(start, safeStart)) {
            data.addMove(start, safeStart, angleDeg, false);
        }
        if (!ToolpathUtilities.pointsMatch(safeStart, safeFirst)) {
            data.addMove(safeStart, safeFirst, angleDeg, false);
        }
        if (!ToolpathUtilities.pointsMatch(safeFirst, firstPoint)) {
            data.addMove(safeFirst, firstPoint, angleDeg, false);
        }
    }

    /**
     * Rest machining is active only when the state, the bit, a UniformProcessStock, its grid and a
     * bit geometry are all present; any missing piece returns null, which disables trimming.
     */
    private RestMachiningContext buildRestContext(RestMachiningState state, BitSetting bitSetting, double stepover) {
        if (state == null || bitSetting == null) {
            return null;
        }
        if (!(state.getStock() instanceof UniformProcessStock)) {
            return null;
        }
        SparseVoxelGrid grid = state.getGrid();
        if (grid == null) {
            return null;
        }
        BitGeometry geometry = toBitGeometry(bitSetting, stepover);
        if (geometry == null) {
            return null;
        }
        return new RestMachiningContext(grid, state.getRemoval(), geometry);
    }

    /**
     * Converts the UI bit into voxel-removal geometry. The switch has no default, so it handles
     * only these three bit types. Diameter, flute length and the stepover argument are floored at
     * 0; populateToolpath passes the effective depth of cut as that argument.
     */
    private BitGeometry toBitGeometry(BitSetting bitSetting, double stepover) {
        if (bitSetting == null) {
            return null;
        }
        BitGeometry.Type type = switch (bitSetting.getType()) {
            case BALL_NOSE -> BitGeometry.Type.BALL_NOSE;
            case V_BIT -> BitGeometry.Type.V_BIT;
            case FLAT_END -> BitGeometry.Type.FLAT_END;
        };
        double diameter = Math.max(0.0, bitSetting.getDiameter());
        double angle = bitSetting.getAngleDeg();
        double flutePower = Math.max(0.0, bitSetting.getFluteLength());
        double stepoverSize = Math.max(0.0, stepover);
        return new BitGeometry(type, diameter, angle, flutePower, stepoverSize,
                bitSetting.getTipDiameterMm(), bitSetting.getTipShape());
    }

    /**
     * Groups the grid, the removal engine and the bit geometry so that addSegmentRestAware reads
     * one consistent set through a single field.
     */
    private static final class RestMachiningContext {
        private final SparseVoxelGrid grid;
        private final ToolpathRemoval removal;
        private final BitGeometry bitGeometry;

        private RestMachiningContext(SparseVoxelGrid grid, ToolpathRemoval removal, BitGeometry bitGeometry) {
            this.grid = grid;
            this.removal = removal;
            this.bitGeometry = bitGeometry;
        }
    }

    // ── G-code replay helpers ────────────────────────────────────────

    private double[] applyTarget(double[] current, Double x, Double y, Double z,
                                 double unitScale, CoordinateModeInstruction.Mode mode, boolean force) {
        double nx = current[0];
        double ny = current[1];
        double nz = current[2];

        // A missing axis word keeps the current value. computeComponent also returns the current
        // value for null, so a forced call changes only the axes that carry a value.
        if (x != null || force) {
            nx = computeComponent(current[0], x, unitScale, mode);
        }
        if (y != null || force) {
            ny = computeComponent(current[1], y, unitScale, mode);
        }
        if (z != null || force) {
            nz = computeComponent(current[2], z, unitScale, mode);
        }

        return new double[]{nx, ny, nz};
    }

    private double applyB(double current, Double bValue, CoordinateModeInstruction.Mode mode, boolean force) {
        // B values are added in incremental mode and replaced in absolute mode, and unit scale
        // never applies: B10 after B30 gives 40 incrementally or 10 absolutely.
        if (bValue == null && !force) return current;
        if (mode == CoordinateModeInstruction.Mode.INCREMENTAL) {
            return current + (bValue != null ? bValue : 0.0);
        } else {
            return bValue != null ? bValue : current;
        }
    }

    private double computeComponent(double current, Double value,
                                    double unitScale, CoordinateModeInstruction.Mode mode) {
        // A null word returns the current value unchanged. Otherwise the value is scaled to
        // millimetres and either added to the current value (incremental) or used as the new
        // position (absolute): X1 in inches gives current + 25.4 or 25.4.
        if (value == null) return current;
        if (mode == CoordinateModeInstruction.Mode.INCREMENTAL) {
            return current + (value * unitScale);
        } else {
            return value * unitScale;
        }
    }
}
