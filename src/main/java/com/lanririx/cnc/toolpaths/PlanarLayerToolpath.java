/*
 * Turns a planner's operation list into one ordered list of tool positions, cutting planar raster
 * layers at rotary angles while tracking the remaining material, so that moves are only emitted
 * where stock is left. generate walks the RASTER_XY_AT_ANGLE operations and rebuilds the clearance
 * and surface data whenever the angle changes. It then either rasters the layer or runs a
 * longitudinal finishing pass, optionally adds crest passes, and ends with a retract and a final
 * flush. Every move goes through append, which carves the stock (voxel rest state or
 * per-orientation dexel map) and records executed cuts, and then through publish, which stores the
 * pose. flush hands positions to the segment listener in batches. For indexed layers, trial copies
 * emit the raster order and a reordered one, and the one that is no slower and leaves the same
 * stock is committed.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.SpeedProfile;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveProcessStock;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.SweptStockQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.ToDoubleBiFunction;

final class PlanarLayerToolpath {
    /**
     * Safety margin added to a clearance height before a move is accepted at a level; with z =
     * 5.0, a raw height of 4.99 gives 5.01 > 5.0, so that segment is not cut.
     */
    private static final double PLANNING_GUARD_MM = 0.02;

    private final PlanningContextV2 ctx;
    private final RotaryClearanceEnvelope envelope;
    private final RestMachiningState material;
    private final BitGeometry geometry;
    private final SweptStockQuery finishingStock;
    /**
     * Stays null until finishCrests has run, so crestSummary() returns null for plans without
     * crest passes.
     */
    private LongitudinalCrestSummary crestSummary;
    /**
     * Not final because it is rebuilt after each committed voxel layer and for every trial copy;
     * in stock-map mode it wraps a lambda that reads the current stockMap field at call time.
     */
    private IndexedLinkClearance links;
    private final RotaryLinkClearance rotationLinks;
    private final ToolpathProgressListener progress;
    private final ToolpathSegmentListener segments;
    /**
     * The emitted path in order; it is both the result of generate and the source of flush
     * batches, trial timing and trial seeding.
     */
    private final List<ToolPosition> positions = new ArrayList<>();
    /**
     * Holds cutting moves already emitted in direction-independent form, so contactRuns returns
     * nothing for a sweep that was already cut in either direction.
     */
    private final Set<CutSweep> executedCuts = new HashSet<>();
    private final IndexedClearanceGeometry clearance;
    /**
     * Computed once, on the first indexed orientation, and then reused for every angle.
     */
    private double[][] surfaceTriangles;
    /**
     * Rebuilt on each angle change; its computed span count is added to surfaceSpans before it is
     * replaced.
     */
    private IndexedFixedSurface fixedSurface;
    private final double safeZ;
    private final double safetyRetract, pitch;
    /**
     * batchStart is the index of the first position not yet flushed, batchIndex numbers the
     * batches, and opIndex is the operation being emitted, which is stored in each batch.
     */
    private int batchStart, batchIndex, opIndex;
    /**
     * Starts as NaN, and NaN never equals any angle, so the first raster operation always triggers
     * orientation setup.
     */
    private double currentAngle = Double.NaN;
    private final SpeedProfile speeds;
    /**
     * trial is true only in copies made by the private constructor; those skip lineage recording
     * and flushing.
     */
    private final boolean orderZones, trial, mergeNearby;
    /**
     * Counters for the zone-order comparison in indexedLayer, reported through orderingStatistics
     * and the stock-map log line.
     */
    private int comparedLayers, selectedLayers, stockFallbacks;
    private double rasterSeconds, selectedSeconds;
    /**
     * Statistics for the routing edits tried in improveLayer; printed only when improveRouting is
     * on.
     */
    private int routingLayers, routingSelected, routingEvaluations;
    private double routingSaved;
    private final int routingWorkerCount;
    private RoutingCostBatch routingWorkers;
    private final int preparationWorkerCount;
    private RoutingCostBatch preparationWorkers;
    private int preparedRows, preparedRuns;
    private long preparationNanos, surfaceSpans, trialNanos;
    /**
     * All three require indexed strategy, the stock-map setting and adaptive process stock;
     * drivenFeed adds roughing and stockBoundedFinishing adds finishing, so they are never true
     * together.
     */
    private final boolean useStockMap, drivenFeed, stockBoundedFinishing;
    private IndexedDexelMap stockMap;
    /**
     * Index into positions from which finishOrientation carves the voxel stock for the current
     * orientation.
     */
    private int orientationStart;
    /**
     * Depths below a pose over which the stock map checks contact for cutting and for travel; both
     * are set by initializeMapReach.
     */
    private double contactReach, travelReach;
    private int mapOrientations;
    /**
     * Either system property turns on the cut-block routing edits and the INDEXED_ROUTING log
     * line.
     */
    private final boolean improveRouting = Boolean.getBoolean("cnc.experimental.indexedRouting")
            || Boolean.getBoolean("cnc.experimental.sharedRouting");
    /**
     * Block size passed to the stock map when top-of-stock blocks are built for a stock-bounded
     * layer.
     */
    private static final int BOUND_BLOCK = 4;
    /**
     * Both are reset on each angle change; finishingPass counts passes at that angle and
     * finishingDone stops further passes once a stock-bounded pass emits nothing.
     */
    private int finishingPass;
    private boolean finishingDone;
    /**
     * NaN until the first raster; leg samples at this level, and the surface-link path in emitCut
     * is skipped while it is NaN.
     */
    private double layerZ = Double.NaN;
    private IndexedDexelMap.TopBlocks layerBlocks;
    private long mapExtractNanos, mapCarveNanos;
    private static final double MAP_LINK_MARGIN_MM = 0.001;
    private static final double MAP_LINK_STEP_MM = 0.1;
    /**
     * In stock-bounded finishing, runs on the second and later passes at an angle are skipped when
     * they would remove less than this depth.
     */
    static final double MIN_LATER_PASS_DEPTH_MM = 0.03;

    /**
     * Uses the speed profile resolved from the configuration and turns zone ordering on.
     */
    PlanarLayerToolpath(PlanningContextV2 ctx, ToolpathProgressListener progress, ToolpathSegmentListener segments) {
        this(ctx, progress, segments, SpeedProfile.resolve(ctx.getConfig(), null), true);
    }

    PlanarLayerToolpath(PlanningContextV2 ctx, ToolpathProgressListener progress, ToolpathSegmentListener segments,
                        SpeedProfile speeds, boolean orderZones) {
        this(ctx, progress, segments, speeds, orderZones, null);
    }

    /**
     * Only this constructor builds fresh state; the stock is taken from the context's rest state
     * when it has one, otherwise a full cylinder of the stock's radius and length is built.
     */
    PlanarLayerToolpath(PlanningContextV2 ctx, ToolpathProgressListener progress, ToolpathSegmentListener segments,
                        SpeedProfile speeds, boolean orderZones, Integer processWorkers) {
        this.ctx = ctx;
        // The profile is copied before air-cut speed is set to cutting speed, so the caller's
        // profile is left unchanged and air moves inside cuts are timed at cutting speed.
        this.speeds = speeds.copy();
        this.speeds.setAirCutSpeed(speeds.getCuttingSpeed());
        this.orderZones = orderZones;
        this.trial = false;
        this.mergeNearby = false;
        this.progress = progress;
        this.segments = segments;
        StockDefinition stock = ctx.getStock();
        envelope = new RotaryClearanceEnvelope(ctx.getStl(), ctx.getTransformSettings(), ctx.getTool(),
                ctx.getConfig().getApproachAllowanceMm(), stock, ctx.getFixtureSettings());
        StrategyType strategy = ctx.getConfig().getStrategyType();
        boolean longitudinal = strategy != null && strategy.isLongitudinal();
        // Only longitudinal strategies use a retract; for them it must be finite and positive, or
        // construction fails.
        safetyRetract = longitudinal ? ctx.getConfig().getSafetyRetractMm() : 0;
        if (longitudinal && (!Double.isFinite(safetyRetract) || safetyRetract <= 0))
            throw new IllegalArgumentException("Safety retract must be finite and positive");
        double globalZ = envelope.safeTravelZ(stock.getRadiusMm());
        // Longitudinal travel height adds any retract beyond 5 mm and rounds up to 0.0001 mm; with
        // globalZ 30.00001 and retract 8 this is ceil(330000.1)/10000 = 33.0001.
        safeZ = longitudinal
                ? Math.ceil((globalZ + Math.max(0.0, safetyRetract - 5.0)) * 10000) / 10000.0
                : globalZ;
        // Sample spacing is the finer of the projection resolution and the stepover, floored at
        // 0.1; resolution 0.05 with stepover 0.5 gives 0.1.
        pitch = Math.max(0.1, Math.min(ctx.getProjection().getResolution(), ctx.getConfig().getStepoverMm()));
        // A non-null processWorkers overrides the configured counts; routing workers need
        // improveRouting and preparation workers need zone ordering, and both need an indexed
        // strategy.
        routingWorkerCount = improveRouting && StrategyType.isIndexed(ctx.getConfig().getStrategyType())
                ? processWorkers == null ? RoutingCostBatch.configuredWorkers() : processWorkers : 0;
        preparationWorkerCount = orderZones && StrategyType.isIndexed(ctx.getConfig().getStrategyType())
                ? processWorkers == null ? configuredPreparationWorkers() : processWorkers : 0;
        // generate opens one worker batch sized to the larger count and shares it between both
        // phases, so two different non-zero counts are rejected.
        if (routingWorkerCount > 0 && preparationWorkerCount > 0
                && routingWorkerCount != preparationWorkerCount)
            throw new IllegalArgumentException(
                    "Routing and preparation phases must reuse the same worker count");
        clearance = new IndexedClearanceGeometry(envelope, pitch, longitudinal,
                routingWorkerCount > 0 || preparationWorkerCount > 0);
        geometry = MachiningToolGeometry.of(ctx.getTool(), ctx.getConfig(), stock.getLengthMm());
        if (ctx.getRestState() != null && ctx.getRestState().getStock() != null) {
            material = ctx.getRestState();
        } else {
            SparseVoxelGrid grid = new SparseVoxelGrid(stock.getVoxelSizeMm(), 2 * stock.getRadiusMm(), stock.getLengthMm(), 2 * stock.getRadiusMm());
            material = new RestMachiningState(grid);
            material.initializeCylindricalStock(stock.getRadiusMm(), stock.getLengthMm());
        }
        // The dexel stock map is used only when the stock is an AdaptiveProcessStock; otherwise
        // all stock queries go to the voxel rest state.
        useStockMap = StrategyType.isIndexed(ctx.getConfig().getStrategyType())
                && ctx.getConfig().isIndexedStockMap()
                && material.getStock() instanceof AdaptiveProcessStock;
        drivenFeed = useStockMap && strategy == StrategyType.INDEXED_ROUGHING;
        stockBoundedFinishing = useStockMap && strategy == StrategyType.INDEXED_FINISHING;
        if (useStockMap) {
            initializeMapReach();
            links = mapLinks();
        } else {
            // Voxel mode checks link clearance against the rest-state stock and passes the safety
            // retract.
            links = new IndexedLinkClearance(material.getStock(), geometry, safeZ, this::requiredHeight, safetyRetract);
        }
        // Only longitudinal strategies get a rotation-aware link; linkHeight falls back to links
        // when this is null.
        rotationLinks = longitudinal ? new RotaryLinkClearance(material.getStock(), geometry, safeZ) : null;
        // Only longitudinal finishing gets this swept-stock test, and its presence makes generate
        // run finishLongitudinalPass instead of raster.
        finishingStock = strategy == StrategyType.LONGITUDINAL_FINISHING
                ? new SweptStockQuery(material.getStock(), geometry) : null;
    }

    /**
     * The tip allowance is the ball radius for a ball nose, the body start height for a V-bit, and
     * zero otherwise; the reach is the larger of it and the cutting depth, plus the stock's shaft
     * extension.
     */
    private void initializeMapReach() {
        double tip = geometry.getType() == BitGeometry.Type.BALL_NOSE ? geometry.getMaxRadiusMm()
                : geometry.getType() == BitGeometry.Type.V_BIT ? geometry.bodyStartHeight() : 0;
        double extension = material.getStock().profile().shaftExtensionMm();
        contactReach = Math.max(geometry.getCuttingDepthMm(), tip) + extension;
        // Travel reach uses the travel tool derived for safeZ, so links are checked against a
        // reach that can differ from the cutting reach.
        travelReach = Math.max(IndexedLinkClearance.travelTool(geometry, safeZ).getCuttingDepthMm(), tip) + extension;
    }

    /**
     * The lambda reads the stockMap field each time it is called, so links built here follow the
     * map after beginOrientation or a layer commit replaces it.
     */
    private IndexedLinkClearance mapLinks() {
        return new IndexedLinkClearance((lift, to) -> stockMap.intersects(lift, to, travelReach), safeZ,
                this::requiredHeight, MAP_LINK_MARGIN_MM, MAP_LINK_STEP_MM);
    }

    /**
     * Trial copy: it has no listeners and no worker counts, zone ordering is off and trial is
     * true, so publish records no lineage and flush does nothing while it emits into its own
     * positions.
     */
    private PlanarLayerToolpath(PlanarLayerToolpath source, boolean mergeNearby) {
        this.ctx = source.ctx;
        this.envelope = source.envelope;
        this.clearance = source.clearance;
        this.geometry = source.geometry;
        this.safeZ = source.safeZ;
        this.safetyRetract = source.safetyRetract;
        this.pitch = source.pitch;
        this.speeds = source.speeds;
        this.progress = null;
        this.segments = null;
        this.orderZones = false;
        this.trial = true;
        this.mergeNearby = mergeNearby;
        this.routingWorkerCount = 0;
        this.preparationWorkerCount = 0;
        this.useStockMap = source.useStockMap;
        this.drivenFeed = source.drivenFeed;
        this.stockBoundedFinishing = source.stockBoundedFinishing;
        this.finishingPass = source.finishingPass;
        this.layerZ = source.layerZ;
        this.layerBlocks = source.layerBlocks;
        this.fixedSurface = source.fixedSurface;
        // In map mode trials change only their own copied stockMap, so the material is shared; in
        // voxel mode it is copied, because append carves material directly.
        this.material = useStockMap ? source.material : source.material.copy();
        this.executedCuts.addAll(source.executedCuts);
        if (useStockMap) {
            stockMap = source.stockMap.copy();
            stockMap.exactSweep = source.stockMap.exactSweep;
            contactReach = source.contactReach;
            travelReach = source.travelReach;
            // Rebuilt, not copied, so the clearance lambda reads the trial's own map copy rather
            // than the source's.
            links = mapLinks();
        } else {
            links = new IndexedLinkClearance(material.getStock(), geometry, safeZ, this::requiredHeight);
        }
        // With rotationLinks null, linkHeight in a trial always uses links.
        this.rotationLinks = null;
        this.finishingStock = null;
        // Seeds the trial with a copy of the source's current pose so that its first link starts
        // from where the real path stands; indexedLayer skips this seed when it commits.
        if (!source.positions.isEmpty()) positions.add(new ToolPosition(source.last()));
    }

    record PreparationStatistics(int rows, int runs) {
    }

    PreparationStatistics preparationStatistics() {
        return new PreparationStatistics(preparedRows, preparedRuns);
    }

    /**
     * Totals gathered by indexedLayer across all layers, in the order that Statistics takes them.
     */
    IndexedZoneOrder.Statistics orderingStatistics() {
        return new IndexedZoneOrder.Statistics(comparedLayers, selectedLayers, stockFallbacks,
                rasterSeconds, selectedSeconds);
    }

    /**
     * The single entry point; it processes each operation at most once, so call it once per
     * instance.
     */
    List<ToolPosition> generate(PlannerV2 planner) {
        try (RoutingCostBatch workers = RoutingCostBatch.open(
                Math.max(routingWorkerCount, preparationWorkerCount))) {
            routingWorkers = this.routingWorkerCount > 0 ? workers : null;
            preparationWorkers = this.preparationWorkerCount > 0 ? workers : null;
            checkCancelled();
            // With no material there is nothing to cut, so an empty immutable list is returned
            // without building a plan.
            if (material.getStock().isEmpty()) return List.of();
            if (progress != null) progress.onStageChanged("planning");
            List<OpV2> ops = planner.buildPlan(ctx).getOps();
            // Crest tracks are kept only for longitudinal finishing with crest passes on and at
            // least two operations, because finishCrests reads base[1].
            LongitudinalCrestSurvey.Track[] baseTracks =
                    finishingStock != null && ctx.getConfig().isLongitudinalCrestPasses() && ops.size() >= 2
                            ? new LongitudinalCrestSurvey.Track[ops.size()] : null;
            if (progress != null) {
                progress.onStageChanged("emitting");
                progress.onPlanBuilt(ops.size());
            }
            for (opIndex = 0; opIndex < ops.size(); opIndex++) {
                checkCancelled();
                if (progress != null) progress.onOpProcessed(opIndex, ops.size());
                OpV2 op = ops.get(opIndex);
                // Other operation types are skipped.
                if (op.getType() == OpTypeV2.RASTER_XY_AT_ANGLE) {
                    double angle = ((Number) op.getParam("angle")).doubleValue();
                    // Work below runs only when the rotation changes: the clearance cache is
                    // dropped, a new stock map is extracted, and the finishing counters are reset.
                    if (angle != currentAngle) {
                        clearance.clear();
                        currentAngle = angle;
                        if (useStockMap) beginOrientation(angle);
                        finishingPass = 0;
                        finishingDone = false;
                        if (StrategyType.isIndexed(ctx.getConfig().getStrategyType())) {
                            if (fixedSurface != null) surfaceSpans += fixedSurface.computedSpans();
                            if (surfaceTriangles == null) surfaceTriangles = IndexedFixedSurface.original(ctx);
                            // The fixture settings are copied before resolve, so the context's own
                            // settings are not changed.
                            FixtureSettings fixtures = ctx.getFixtureSettings() == null
                                    ? FixtureSettings.empty() : ctx.getFixtureSettings().copy();
                            fixtures.resolve(ctx.getStl(), ctx.getTransformSettings(), ctx.getStock());
                            fixtures.requireResolved();
                            fixedSurface = new IndexedFixedSurface(surfaceTriangles, angle, geometry,
                                    ctx.getConfig().getApproachAllowanceMm(),
                                    FixtureGeometry.sections(fixtures, ctx.getStock()));
                        }
                    }
                    // The non-longitudinal branch: once a stock-bounded finishing pass adds no
                    // positions, later raster operations at that angle are skipped until the angle
                    // changes.
                    if (finishingStock == null) {
                        if (!finishingDone) {
                            int before = positions.size();
                            raster(op, angle);
                            if (stockBoundedFinishing && positions.size() == before) finishingDone = true;
                            finishingPass++;
                            flush(false);
                        }
                    } else {
                        if (baseTracks != null) baseTracks[opIndex] = new LongitudinalCrestSurvey.Track(angle);
                        finishLongitudinalPass(op, angle, baseTracks == null ? null : baseTracks[opIndex]);
                        flush(false);
                    }
                }
            }
            if (progress != null) progress.onOpProcessed(ops.size(), ops.size());
            if (baseTracks != null && !positions.isEmpty()) {
                // The first operation's target Z is used as the crest passes' lowest level.
                double minZ = ((Number) ops.getFirst().getParam("targetZ")).doubleValue();
                finishCrests(baseTracks, minZ);
            }
            if (!positions.isEmpty()) {
                ToolPosition last = last();
                // Ends every non-empty path with a non-cutting lift to safeZ above the last
                // position.
                append(p(last.x, last.y, safeZ, last.axisRot, false, 12));
            }
            // Carves the voxel stock for the last orientation, after the final lift, so the lift
            // is included.
            if (useStockMap) finishOrientation();
            // finish = true sends whatever is left, even below 500 positions.
            flush(true);
            if (improveRouting && routingLayers > 0) {
                System.out.println("INDEXED_ROUTING layers=" + routingLayers
                        + " selected=" + routingSelected + " evaluations=" + routingEvaluations
                        + " nominalSavedSeconds=" + routingSaved);
            }
            // Diagnostics go to standard output only when preparation workers are in use.
            if (preparationWorkerCount > 0) {
                if (fixedSurface != null) surfaceSpans += fixedSurface.computedSpans();
                if (useStockMap) System.out.println("INDEXED_STOCK_MAP orientations=" + mapOrientations
                        + " extractSeconds=" + mapExtractNanos / 1e9 + " carveSeconds=" + mapCarveNanos / 1e9
                        + " comparedLayers=" + comparedLayers + " sortedLayers=" + selectedLayers
                        + " stockFallbacks=" + stockFallbacks);
                System.out.println("INDEXED_PREPARATION workers=" + preparationWorkerCount
                        + " rows=" + preparedRows + " runs=" + preparedRuns
                        + " surfaceSpans=" + surfaceSpans
                        + " preparationSeconds=" + preparationNanos / 1e9
                        + " layerTrialSeconds=" + trialNanos / 1e9);
            }
            return positions;
        } catch (RuntimeException e) {
            if (segments != null) segments.onSegmentsCleared();
            throw e;
        } finally {
            routingWorkers = null;
            preparationWorkers = null;
        }
    }

    /**
     * Emits each segment of the longitudinal profile across the Y bounds that still meets stock,
     * and records emitted segments in the crest track when one is given.
     */
    private void finishLongitudinalPass(OpV2 op, double angle, LongitudinalCrestSurvey.Track trace) {
        Bounds2DV2 bounds = (Bounds2DV2) op.getParam("bounds");
        double minZ = ((Number) op.getParam("targetZ")).doubleValue();
        LongitudinalFinishingProfile profile = new LongitudinalFinishingProfile(envelope, angle,
                ctx.getConfig().getLongitudinalToleranceMm(), minZ);
        profile.forEachSegment(bounds.yMin, bounds.yMax, (start, end) -> {
            if (finishingStock.intersects(start, end)) {
                emitCut(start, end, false);
                if (trace != null) trace.add(start, end);
            }
        });
    }

    LongitudinalCrestSummary crestSummary() {
        return crestSummary;
    }

    /**
     * For each band a rotation between base tracks is measured, and profile segments over its
     * portions are cut only where the survey says they improve the result; each band's cuts are
     * registered before the next band is measured.
     */
    private void finishCrests(LongitudinalCrestSurvey.Track[] base, double minZ) {
        StockDefinition stock = ctx.getStock();
        double target = ctx.getConfig().getLongitudinalCrestTargetMm();
        // The sign of the second base track's angle sets whether the survey turns by plus or minus
        // 360 degrees.
        double turn = Math.copySign(360.0, base[1].angle);
        LongitudinalCrestSurvey survey = new LongitudinalCrestSurvey(envelope, geometry,
                stock.getRadiusMm(), stock.getLengthMm(), material.getStock().profile().shaftExtensionMm(),
                target, base, turn);
        var bands = new LongitudinalCrestSurvey.Band[base.length];
        if (progress != null) progress.onStageChanged("longitudinal.crests");
        // Progress has two steps per band: the first half covers measuring and cutting, the second
        // covers summarizing.
        if (progress != null) progress.onPlanBuilt(2 * bands.length);
        int portions = 0;
        for (int band = 0; band < bands.length; band++) {
            checkCancelled();
            if (progress != null) progress.onOpProcessed(band, 2 * bands.length);
            var measured = survey.measure(band);
            bands[band] = measured;
            var actual = new LongitudinalCrestSurvey.Track(survey.middle(band));
            // Each band cuts at its own middle angle, so the clearance cache from the previous
            // angle is dropped.
            clearance.clear();
            LongitudinalFinishingProfile profile = new LongitudinalFinishingProfile(envelope,
                    actual.angle, ctx.getConfig().getLongitudinalToleranceMm(), minZ);
            for (var portion : measured.portions()) {
                var candidate = new LongitudinalCrestSurvey.Track(actual.angle);
                profile.forEachSegment(portion.start(), portion.end(), candidate::add);
                if (!candidate.cuts.isEmpty() && measured.improves(portion, candidate)) {
                    int previous = actual.cuts.size();
                    for (var cut : candidate.cuts) emitCrestCut(cut.start(), cut.end(), actual);
                    // A portion is counted only when at least one of its candidate cuts still met
                    // stock and was emitted.
                    if (actual.cuts.size() > previous) portions++;
                }
            }
            survey.register(band, actual);
            flush(false);
        }
        var counts = new LongitudinalCrestSurvey.Counts();
        for (int band = 0; band < bands.length; band++) {
            if (progress != null) progress.onOpProcessed(bands.length + band, 2 * bands.length);
            bands[band].summarize(counts);
        }
        if (progress != null) progress.onOpProcessed(2 * bands.length, 2 * bands.length);
        crestSummary = new LongitudinalCrestSummary(target, portions, counts.initiallyAtTarget,
                counts.initiallyAbove, counts.loweredToTarget, counts.loweredStillAbove,
                counts.undetermined);
    }

    /**
     * The stock test is repeated at emission time because earlier crest cuts in the same band may
     * already have removed the material.
     */
    private void emitCrestCut(ToolPosition start, ToolPosition end, LongitudinalCrestSurvey.Track actual) {
        checkCancelled();
        if (finishingStock.intersects(start, end)) {
            emitCut(start, end, false);
            actual.add(start, end);
        }
    }

    /**
     * Builds one planar layer: rows spaced by stepover across the bounds and samples spaced by
     * pitch along each row, with every other row reversed unless the operation is unidirectional.
     */
    private void raster(OpV2 op, double angle) {
        // Uses the stock-bounded bounds and Z only when the operation provides a stockBoundedZ;
        // otherwise the nominal target is used.
        boolean bounded = stockBoundedFinishing && op.getParam("stockBoundedZ") != null;
        Bounds2DV2 bounds = (Bounds2DV2) op.getParam(bounded ? "stockBoundedBounds" : "bounds");
        boolean alongX = op.getParam("direction") == RasterDirectionV2.ALONG_X;
        double z = ((Number) op.getParam(bounded ? "stockBoundedZ" : "targetZ")).doubleValue();
        double step = ((Number) op.getParam("stepover")).doubleValue();
        boolean unidirectional = Boolean.TRUE.equals(op.getParam("unidirectional"));
        // A layer at or above the stock radius can touch no material, so it is skipped, and layerZ
        // is left unchanged.
        if (z >= ctx.getStock().getRadiusMm()) return;
        layerZ = z;
        // Top-of-stock blocks are built only for stock-bounded layers; a null value makes
        // surfaceBound fall back to the full map.
        layerBlocks = bounded ? stockMap.topBlocks(BOUND_BLOCK) : null;
        double rowMin = alongX ? bounds.yMin : bounds.xMin;
        double rowMax = alongX ? bounds.yMax : bounds.xMax;
        double from = alongX ? bounds.xMin : bounds.yMin;
        double to = alongX ? bounds.xMax : bounds.yMax;
        // Sample coordinates along a row include both ends, while row positions do not.
        List<Double> axis = coordinates(from, to, pitch, true);
        List<Double> rows = coordinates(rowMin, rowMax, step, false);
        List<IndexedZoneOrder.Run> layer = new ArrayList<>();
        // Preparation workers exist only with zone ordering on an indexed strategy, so collecting
        // every run into the layer here matches the sequential branch for that case.
        if (preparationWorkers != null) {
            long started = System.nanoTime();
            List<List<IndexedZoneOrder.Run>> prepared = preparationWorkers.map(rows.size(),
                    index -> rowRuns(axis, rows.get(index), z, angle, alongX,
                            index % 2 != 0 && !unidirectional));
            for (List<IndexedZoneOrder.Run> row : prepared) layer.addAll(row);
            preparedRows += rows.size();
            preparationNanos += System.nanoTime() - started;
        } else for (int index = 0; index < rows.size(); index++) {
            List<IndexedZoneOrder.Run> runs = rowRuns(axis, rows.get(index), z, angle, alongX,
                    index % 2 != 0 && !unidirectional);
            for (IndexedZoneOrder.Run run : runs) {
                // Without ordering, runs are cut at once, and a lateral link between them is
                // allowed only for bidirectional rasters.
                if (orderZones && StrategyType.isIndexed(ctx.getConfig().getStrategyType())) layer.add(run);
                else cut(run.start(), run.end(), !unidirectional);
            }
        }
        if (!layer.isEmpty()) indexedLayer(layer);
    }

    /**
     * Returns the lowest allowed tip height between two poses; each call forks the fixed-surface
     * query, so rows prepared in parallel get separate queries.
     */
    private ToDoubleBiFunction<ToolPosition, ToolPosition> surfaceBound(IndexedDexelMap.TopBlocks blocks) {
        var query = fixedSurface.fork();
        if (!stockBoundedFinishing) return query::height;
        var map = stockMap;
        double depth = ctx.getConfig().getDepthOfCutMm();
        return (a, b) -> {
            double surface = query.height(a, b);
            // When the stock top is within one depth of cut above the surface, the surface
            // decides; with surface 2, depth 1 and top 2.8, 1.8 ≤ 2 and 2 is returned.
            if (blocks != null && blocks.upper(a, b) - depth <= surface) return surface;
            // Otherwise the tip is kept within one depth of cut below the stock, and never below
            // the surface.
            double limited = blocks != null ? blocks.depthLimitedTip(a, b, depth, surface)
                    : map.depthLimitedTip(a, b, depth);
            return Math.max(surface, limited);
        };
    }

    /**
     * Tries to reach a nearby start by following the surface in two axis-aligned legs instead of
     * lifting; returns null when neither corner order works or when the lifted link is faster.
     */
    private List<ToolPosition> surfaceLink(ToolPosition last, ToolPosition start) {
        ToolPosition a = SnapmakerMotionModel.commandPosition(last);
        ToolPosition b = SnapmakerMotionModel.commandPosition(start);
        var model = new SnapmakerMotionModel(ctx.getStock());
        List<ToolPosition> best = null;
        double bestSeconds = Double.POSITIVE_INFINITY;
        // Tries X first and then Y first; each order is timed from the real last pose through its
        // path and into start, and the faster one is kept.
        for (boolean xFirst : new boolean[]{true, false}) {
            ToolPosition corner = new ToolPosition(a);
            if (xFirst) corner.x = b.x;
            else corner.y = b.y;
            var path = new ArrayList<ToolPosition>();
            // A leg with no surface run, or one the surface certification rejects with an
            // exception, removes that corner order.
            try {
                if (!leg(a, corner, path) || !leg(corner, b, path)) continue;
            } catch (IllegalArgumentException | IllegalStateException rejected) {
                continue;
            }
            double seconds = 0;
            ToolPosition previous = last;
            for (var q : path) {
                seconds += model.evaluate(previous, q, speeds, false).seconds();
                previous = q;
            }
            seconds += model.evaluate(previous, start, speeds, false).seconds();
            if (seconds < bestSeconds) {
                bestSeconds = seconds;
                best = path;
            }
            // When the two poses share X or Y, both orders give the same path, so the second is
            // not tried.
            if (a.x == b.x || a.y == b.y) break;
        }
        if (best == null) return null;
        double linkZ = linkHeight(last, start);
        var up = p(last.x, last.y, linkZ, last.axisRot, false, 0);
        var over = p(start.x, start.y, linkZ, start.axisRot, false, 0);
        double lifted = model.evaluate(last, up, speeds, false).seconds()
                + model.evaluate(up, over, speeds, false).seconds()
                + model.evaluate(over, start, speeds, true).seconds();
        // A tie keeps the surface path.
        return bestSeconds <= lifted ? best : null;
    }

    /**
     * Adds cutting poses that follow the surface along one axis-aligned leg; it returns true with
     * nothing added when the leg has zero length, and false when the profile yields no run.
     */
    private boolean leg(ToolPosition from, ToolPosition to, List<ToolPosition> path) {
        if (from.x == to.x && from.y == to.y) return true;
        boolean alongX = from.y == to.y;
        double f = alongX ? from.x : from.y, t = alongX ? to.x : to.y;
        double lo = Math.min(f, t), hi = Math.max(f, t);
        // With a length of 0.25 and pitch 0.1, n = 3, giving samples at lo, lo + 0.083, lo + 0.167
        // and exactly hi.
        int n = Math.max(1, (int) Math.ceil((hi - lo) / pitch));
        var samples = new ArrayList<ToolPosition>(n + 1);
        for (int i = 0; i <= n; i++) {
            double c = i == n ? hi : lo + (hi - lo) * i / n;
            samples.add(alongX ? p(c, from.y, layerZ, from.axisRot, true, 28)
                    : p(from.x, c, layerZ, from.axisRot, true, 28));
        }
        var runs = IndexedSurfaceProfile.build(samples, layerZ, false, surfaceBound(null),
                clearance::certifySurface);
        if (runs.isEmpty()) return false;
        // A leg toward lower coordinates walks the runs and their endpoints backwards, so poses
        // are added in travel order.
        boolean reverse = f > t;
        for (int i = 0; i < runs.size(); i++) {
            var run = runs.get(reverse ? runs.size() - 1 - i : i);
            ToolPosition first = reverse ? run.end() : run.start();
            ToolPosition second = reverse ? run.start() : run.end();
            if (i == 0) path.add(cutPose(first));
            path.add(cutPose(second));
        }
        return true;
    }

    /**
     * Copies a pose and marks it as a cutting move with origin 20.
     */
    private static ToolPosition cutPose(ToolPosition q) {
        ToolPosition r = new ToolPosition(q);
        r.isCutting = true;
        r.origin = 20;
        return r;
    }

    /**
     * Splits one row into cuttable runs, reversed as a whole and per run when reverse is set.
     */
    private List<IndexedZoneOrder.Run> rowRuns(List<Double> axis, double row, double z, double angle,
                                               boolean alongX, boolean reverse) {
        checkCancelled();
        StrategyType strategy = ctx.getConfig().getStrategyType();
        if (StrategyType.isIndexed(strategy)) {
            var samples = new ArrayList<ToolPosition>(axis.size());
            for (double coordinate : axis) {
                samples.add(alongX
                        ? p(coordinate, row, z, angle, true, 28)
                        : p(row, coordinate, z, angle, true, 28));
            }
            // Indexed rows are cut along the surface profile, which applies the finishing mode,
            // the current layer's stock blocks and the clearance certification.
            List<IndexedZoneOrder.Run> surface = IndexedSurfaceProfile.build(samples, z,
                    strategy == StrategyType.INDEXED_FINISHING, surfaceBound(layerBlocks),
                    clearance::certifySurface);
            if (!reverse) return surface;
            ArrayList<IndexedZoneOrder.Run> reversed = new ArrayList<>(surface.size());
            for (int i = surface.size() - 1; i >= 0; i--) {
                reversed.add(new IndexedZoneOrder.Run(surface.get(i).end(), surface.get(i).start()));
            }
            return reversed;
        }
        // Non-indexed rows join neighbouring sample segments that clear the layer by the guard;
        // with samples 0, 1, 2, 3 where only 1 to 2 is blocked, the runs are 0→1 and 2→3.
        ArrayList<IndexedZoneOrder.Run> runs = new ArrayList<>();
        ToolPosition runStart = null, runEnd = null;
        for (int i = 1; i < axis.size(); i++) {
            checkCancelled();
            ToolPosition a = alongX ? p(axis.get(i - 1), row, z, angle, true, 27)
                    : p(row, axis.get(i - 1), z, angle, true, 27);
            ToolPosition b = alongX ? p(axis.get(i), row, z, angle, true, 28)
                    : p(row, axis.get(i), z, angle, true, 28);
            if (rawHeight(a, b) + PLANNING_GUARD_MM <= z) {
                if (runStart == null) runStart = a;
                runEnd = b;
            } else if (runStart != null) {
                runs.add(new IndexedZoneOrder.Run(runStart, runEnd));
                runStart = null;
            }
        }
        if (runStart != null) runs.add(new IndexedZoneOrder.Run(runStart, runEnd));
        if (!reverse) return runs;
        ArrayList<IndexedZoneOrder.Run> reversed = new ArrayList<>(runs.size());
        for (int i = runs.size() - 1; i >= 0; i--)
            reversed.add(new IndexedZoneOrder.Run(runs.get(i).end(), runs.get(i).start()));
        return reversed;
    }

    /**
     * Narrows the raster runs to where they touch stock, then tries a nearest-next order against
     * raster order and commits whichever trial wins.
     */
    private void indexedLayer(List<IndexedZoneOrder.Run> raster) {
        ArrayList<IndexedZoneOrder.Run> fragments = new ArrayList<>();
        List<List<IndexedZoneOrder.Run>> contacts;
        if (preparationWorkers == null) {
            contacts = new ArrayList<>(raster.size());
            for (var run : raster) contacts.add(contactRuns(run.start(), run.end()));
        } else {
            long started = System.nanoTime();
            contacts = preparationWorkers.map(raster.size(),
                    index -> contactRuns(raster.get(index).start(), raster.get(index).end()));
            preparedRuns += raster.size();
            preparationNanos += System.nanoTime() - started;
        }
        for (var runs : contacts) fragments.addAll(runs);
        // In map mode the contact fragments are emitted as they are; in voxel mode the raw runs go
        // to cut, which finds contact again as the stock changes.
        List<IndexedZoneOrder.Run> direct = useStockMap ? fragments : raster;
        // With fewer than two fragments there is nothing to reorder, so the trials are skipped.
        if (fragments.size() < 2) {
            emitAll(direct);
            return;
        }
        // The ordering starts from the current pose, or from the first fragment on an empty path,
        // and the stepover is passed as its tolerance only in map mode.
        List<IndexedZoneOrder.Run> nearby = IndexedZoneOrder.nearby(fragments,
                positions.isEmpty() ? fragments.get(0).start() : last(),
                useStockMap ? ctx.getConfig().getStepoverMm() : 0.0);
        if (nearby.equals(fragments)) {
            emitAll(direct);
            return;
        }
        // Both trials start from the same copied state; only the candidate may merge nearby
        // starts.
        var baseline = new PlanarLayerToolpath(this, false);
        var candidate = new PlanarLayerToolpath(this, true);
        if (preparationWorkers == null) {
            baseline.emitAll(raster);
            candidate.emitAll(nearby);
        } else {
            long started = System.nanoTime();
            // The two trials are independent copies, so they can run as two parallel tasks.
            preparationWorkers.map(2, index -> {
                if (index == 0) baseline.emitAll(raster);
                else candidate.emitAll(nearby);
                return null;
            });
            trialNanos += System.nanoTime() - started;
        }
        // When the trials end at different poses, the candidate also moves to the baseline's end,
        // so both are timed to the same place.
        if (!baseline.positions.isEmpty() && !candidate.positions.isEmpty()
                && !samePose(baseline.last(), candidate.last())) {
            candidate.emitCut(baseline.last(), baseline.last(), false);
        }
        double baseCost = baseline.seconds(), candidateCost = candidate.seconds();
        comparedLayers++;
        rasterSeconds += baseCost;
        // The candidate must be faster by more than 1e-8 seconds, so a tie keeps raster order.
        boolean faster = candidateCost + 1e-8 < baseCost;
        // Without the stock map, a faster order is only taken when it leaves exactly the same stock.
        boolean preservesRemoval = !faster || useStockMap
                || candidate.leavesNoMoreStockThan(baseline)
                && baseline.leavesNoMoreStockThan(candidate);
        if (faster && !preservesRemoval) stockFallbacks++;
        PlanarLayerToolpath selected = faster && preservesRemoval ? candidate : baseline;
        if (selected == candidate) selectedLayers++;
        selectedSeconds += selected == candidate ? candidateCost : baseCost;
        // Cut-run routing edits are only tried on voxel stock.
        if (improveRouting && !useStockMap) selected = improveLayer(selected);
        // The trial's first position is the seed copy of this path's last pose, so it is skipped
        // unless the path was empty.
        int from = positions.isEmpty() ? 0 : 1;
        // The winner's stock is taken over as it is, since its moves already carved it.
        if (useStockMap) {
            stockMap = selected.stockMap;
        } else {
            material.commitTransferFrom(selected.material);
        }
        executedCuts.clear();
        executedCuts.addAll(selected.executedCuts);
        // Voxel-mode links are rebuilt after the commit so that link clearance uses the stock as
        // it now stands.
        if (!useStockMap) links = new IndexedLinkClearance(material.getStock(), geometry, safeZ, this::requiredHeight);
        for (int i = from; i < selected.positions.size(); i++) {
            checkCancelled();
            // publish rather than append: the stock was already carved by the trial, and append
            // would carve it again.
            publish(selected.positions.get(i));
            flush(false);
        }
    }

    /**
     * Reads the preparation worker count from a system property; 0 is the default, and any value
     * other than 0, 1, 2 or 4 is rejected.
     */
    static int configuredPreparationWorkers() {
        int count = Integer.getInteger("cnc.experimental.indexedPreparationWorkers", 0);
        if (count != 0 && count != 1 && count != 2 && count != 4)
            throw new IllegalArgumentException(
                    "Experimental preparation workers must be 0, 1, 2 or 4");
        return count;
    }

    private void emitAll(List<IndexedZoneOrder.Run> runs) {
        for (var run : runs) cut(run.start(), run.end(), true);
    }

    /**
     * Splits the chosen layer into blocks of consecutive non-zero cutting moves, lets CutRouting
     * reorder them by link time, replays the new order, and keeps it only if it is faster and
     * leaves the same stock.
     */
    private PlanarLayerToolpath improveLayer(PlanarLayerToolpath reference) {
        ArrayList<CutBlock> blocks = new ArrayList<>();
        List<ToolPosition> current = null;
        for (int i = 1; i < reference.positions.size(); i++) {
            ToolPosition a = reference.positions.get(i - 1), b = reference.positions.get(i);
            if (a.isCutting && b.isCutting && !samePose(a, b)) {
                if (current == null) {
                    current = new ArrayList<>();
                    current.add(a);
                }
                current.add(b);
            } else if (current != null) {
                blocks.add(new CutBlock(List.copyOf(current)));
                current = null;
            }
        }
        if (current != null) blocks.add(new CutBlock(List.copyOf(current)));
        // Fewer than three blocks leave too little to reorder, and an empty path has no start pose
        // for the cost of the first link.
        if (blocks.size() < 3 || positions.isEmpty()) return reference;

        var result = CutRouting.improve(blocks,
                block -> routingCost(last(), block.start()),
                (previous, next) -> routingCost(previous.end(), next.start()),
                routingWorkers);
        routingLayers++;
        routingEvaluations += result.evaluations();
        if (result.acceptedEdits() == 0) return reference;

        PlanarLayerToolpath candidate = new PlanarLayerToolpath(this, false);
        for (var block : result.blocks()) {
            checkCancelled();
            // A zero-length cut at the block's start lets emitCut build the link from the previous
            // block; the remaining poses are appended, which carves the trial's stock.
            candidate.emitCut(block.start(), block.start(), false);
            for (int i = 1; i < block.poses().size(); i++)
                candidate.append(new ToolPosition(block.poses().get(i)));
        }
        // The candidate is made to end where the reference ends, so their times are compared over
        // the same span.
        if (!samePose(candidate.last(), reference.last()))
            candidate.emitCut(reference.last(), reference.last(), false);
        var selection = CutRouting.select(reference, candidate, PlanarLayerToolpath::seconds,
                (base, changed) -> changed.leavesNoMoreStockThan(base)
                        && base.leavesNoMoreStockThan(changed));
        if (selection.decision() == CutRouting.Decision.IMPROVED) {
            routingSelected++;
            routingSaved += selection.savedSeconds();
        }
        return selection.plan();
    }

    private record CutBlock(List<ToolPosition> poses) {
        ToolPosition start() {
            return poses.get(0);
        }

        ToolPosition end() {
            return poses.get(poses.size() - 1);
        }
    }

    /**
     * Prices a lifted link: up to the higher endpoint or clearance height plus one cell diagonal,
     * rounded up to 0.1 mm and capped at safeZ; then across and down.
     */
    private double routingCost(ToolPosition from, ToolPosition to) {
        double margin = Math.sqrt(3) * material.getStock().profile().initialCellSizeMm() + 0.001;
        // With endpoints at z 4.0, a required height of 4.23 and cell size 0.5, the margin is
        // 0.867 and the lift is ceil(50.97)/10 = 5.1.
        double height = Math.min(safeZ, Math.ceil(
                (Math.max(Math.max(from.z, to.z), requiredHeight(from, to)) + margin) * 10.0) / 10.0);
        ToolPosition up = p(from.x, from.y, height, from.axisRot, false, 0);
        ToolPosition across = p(to.x, to.y, height, to.axisRot, false, 0);
        ToolPosition approach = p(to.x, to.y, to.z, to.axisRot, false, 0);
        var model = new SnapmakerMotionModel(ctx.getStock());
        return model.evaluate(from, up, speeds, false).seconds()
                + model.evaluate(up, across, speeds, false).seconds()
                + model.evaluate(across, approach, speeds, false).seconds();
    }

    /**
     * Sums the motion model's time over every consecutive pair of positions; it is used to compare
     * trials.
     */
    private double seconds() {
        var model = new SnapmakerMotionModel(ctx.getStock());
        double seconds = 0;
        for (int i = 1; i < positions.size(); i++) {
            checkCancelled();
            seconds += model.evaluate(positions.get(i - 1), positions.get(i), speeds, false).seconds();
        }
        return seconds;
    }

    /**
     * Tested both ways by callers, so the two stocks must be equal for a change to be accepted.
     */
    private boolean leavesNoMoreStockThan(PlanarLayerToolpath baseline) {
        if (useStockMap) return stockMap.isSubsetOf(baseline.stockMap);
        return material.getStock().isSubsetOf(baseline.material.getStock());
    }

    /**
     * Returns the parts of a move that touch stock; a sweep already cut gives nothing.
     */
    private List<IndexedZoneOrder.Run> contactRuns(ToolPosition start, ToolPosition end) {
        if (executedCuts.contains(CutSweep.of(start, end))) return List.of();
        // A move that changes height is kept whole when it touches stock, and dropped otherwise.
        if (start.z != end.z) {
            boolean touches = useStockMap ? stockMap.removes(start, end)
                    : new SweptStockQuery(material.getStock(), geometry).intersects(start, end);
            return touches ? List.of(new IndexedZoneOrder.Run(start, end)) : List.of();
        }
        boolean alongX = start.y == end.y;
        // Contact ranges are walked backwards for moves toward lower coordinates, so the runs keep
        // the move's direction.
        boolean reverse = alongX ? start.x > end.x : start.y > end.y;
        var ranges = useStockMap ? stockMap.contactRanges(start, end)
                : IndexedStockQuery.contactRanges(material.getStock(), start, end, geometry);
        var runs = new ArrayList<IndexedZoneOrder.Run>(ranges.size());
        for (int i = 0; i < ranges.size(); i++) {
            checkCancelled();
            var range = ranges.get(reverse ? ranges.size() - 1 - i : i);
            ToolPosition a = SnapmakerMotionModel.commandPosition(start);
            ToolPosition b = SnapmakerMotionModel.commandPosition(end);
            if (alongX) {
                a.x = reverse ? range.to() : range.from();
                b.x = reverse ? range.from() : range.to();
            } else {
                a.y = reverse ? range.to() : range.from();
                b.y = reverse ? range.from() : range.to();
            }
            // Each shortened run is certified against the clearance of the full move before it is
            // used.
            clearance.certifyRestriction(start, end, a, b);
            runs.add(new IndexedZoneOrder.Run(a, b));
        }
        return runs;
    }

    /**
     * Emits only the parts of a move that still remove material; allowLateralCut permits linking
     * from the previous cut without lifting.
     */
    private void cut(ToolPosition start, ToolPosition end, boolean allowLateralCut) {
        checkCancelled();
        if (StrategyType.isIndexed(ctx.getConfig().getStrategyType())) {
            for (var run : contactRuns(start, end)) {
                checkCancelled();
                ToolPosition a = run.start(), b = run.end();
                // In stock-bounded finishing, later passes skip runs whose deepest removal is
                // under MIN_LATER_PASS_DEPTH_MM.
                if (stockBoundedFinishing && finishingPass > 0
                        && stockMap.removal(a, b).maxDepthMm() < MIN_LATER_PASS_DEPTH_MM) continue;
                // Contact is checked again because runs emitted earlier in this loop may already
                // have removed this material.
                if (contactRuns(a, b).isEmpty()) continue;
                emitCut(a, b, allowLateralCut);
            }
            return;
        }
        if (!IndexedStockQuery.intersects(material.getStock(), start, end, geometry)) return;
        emitCut(start, end, allowLateralCut);
    }

    /**
     * Links from the current pose to start, then cuts to end; the link chosen is the first that
     * applies among continuing in place, a direct lateral cut, a raised cutting step-over, a
     * surface link, and a full lift.
     */
    private void emitCut(ToolPosition start, ToolPosition end, boolean allowLateralCut) {
        // The first move of a path starts from a non-cutting pose at X 0, Y 0, safeZ and rotation
        // 0.
        if (positions.isEmpty()) append(p(0, 0, safeZ, 0, false, 1));
        ToolPosition last = last();
        // Longitudinal finishing continues without a link when the tool is already cutting above
        // the start's X, Y and rotation.
        if (finishingStock != null && last.isCutting && last.x == start.x && last.y == start.y && last.axisRot == start.axisRot) {
            append(p(start.x, start.y, start.z, start.axisRot, true, 27));
            append(p(end.x, end.y, end.z, end.axisRot, true, 28));
            flush(false);
            return;
        }
        if (StrategyType.isIndexed(ctx.getConfig().getStrategyType()) && samePose(last, start)) {
            append(p(start.x, start.y, start.z, start.axisRot, true, 27));
            append(p(end.x, end.y, end.z, end.axisRot, true, 28));
            flush(false);
            return;
        }
        double distance = Math.hypot(last.x - start.x, last.y - start.y);
        // Starts count as adjacent at the same rotation and level within 1.5 stepovers, or within
        // two pitches when merging; with stepover 1 and pitch 0.1 the limit is 1.5 mm.
        boolean adjacent = last.axisRot == start.axisRot
                && Math.abs(last.z - start.z) < 1e-9
                && distance <= Math.max(ctx.getConfig().getStepoverMm() * 1.5, mergeNearby ? 2.0 * pitch : 0.0);
        double linkZ = Double.NaN;
        boolean direct = allowLateralCut && adjacent
                && requiredHeight(last, start) + PLANNING_GUARD_MM <= start.z;
        // When merging, a lateral move is kept only if it is no slower than lifting, crossing and
        // plunging.
        if (direct && mergeNearby) {
            linkZ = linkHeight(last, start);
            ToolPosition a = p(last.x, last.y, linkZ, last.axisRot, false, 0);
            ToolPosition b = p(start.x, start.y, linkZ, start.axisRot, false, 0);
            var model = new SnapmakerMotionModel(ctx.getStock());
            double raised = model.evaluate(last, a, speeds, false).seconds()
                    + model.evaluate(a, b, speeds, false).seconds()
                    + model.evaluate(b, start, speeds, true).seconds();
            direct = model.evaluate(last, start, speeds, false).seconds() <= raised;
        }
        // Tolerates the guard's level difference and accepts the lateral move when it removes the
        // same stock as the raised link would.
        if (!direct && allowLateralCut && StrategyType.isIndexed(ctx.getConfig().getStrategyType())
                && last.axisRot == start.axisRot
                && Math.abs(last.z - start.z) <= 0.020000001
                && distance <= Math.max(ctx.getConfig().getStepoverMm() * 1.5,
                mergeNearby ? 2.0 * pitch : 0.0)
                && requiredHeight(last, start) <= Math.min(last.z, start.z)) {
            if (Double.isNaN(linkZ)) linkZ = linkHeight(last, start);
            direct = useStockMap ? stockMap.sameRemovalAsRaised(last, start, linkZ)
                    : IndexedLinkEquivalence.preservesStock(material, geometry, last, start, linkZ);
        }
        // Step over to the next start at the higher of the two levels while cutting,
        // when that path clears the surface.
        if (!direct && useStockMap && allowLateralCut
                && StrategyType.isIndexed(ctx.getConfig().getStrategyType())
                && last.axisRot == start.axisRot && distance <= ctx.getConfig().getStepoverMm() * 1.5
                && Math.abs(last.z - start.z) <= ctx.getConfig().getDepthOfCutMm()) {
            double high = Math.max(last.z, start.z);
            ToolPosition raised = p(last.x, last.y, high, last.axisRot, true, 20);
            ToolPosition above = p(start.x, start.y, high, start.axisRot, true, 20);
            if (requiredHeight(raised, above) + PLANNING_GUARD_MM <= high) {
                append(raised);
                append(above);
                append(p(start.x, start.y, start.z, start.axisRot, true, 20));
                append(p(start.x, start.y, start.z, start.axisRot, true, 27));
                append(p(end.x, end.y, end.z, end.axisRot, true, 28));
                flush(false);
                return;
            }
        }
        // In stock-bounded finishing, follow the surface to a nearby start
        // instead of lifting, when that is no slower.
        if (!direct && stockBoundedFinishing && allowLateralCut
                && last.isCutting && !Double.isNaN(layerZ)
                && SnapmakerMotionModel.commandPosition(last).axisRot
                == SnapmakerMotionModel.commandPosition(start).axisRot
                && distance > 0 && distance <= geometry.getMaxRadiusMm()) {
            List<ToolPosition> link = surfaceLink(last, start);
            if (link != null) {
                for (var q : link) append(q);
                append(p(start.x, start.y, start.z, start.axisRot, true, 27));
                append(p(end.x, end.y, end.z, end.axisRot, true, 28));
                flush(false);
                return;
            }
        }
        // A direct link is a single cutting move; otherwise the tool lifts, crosses and plunges as
        // non-cutting moves with origins 40, 41 and 16.
        if (direct) {
            append(p(start.x, start.y, start.z, start.axisRot, true, 20));
        } else {
            if (Double.isNaN(linkZ)) linkZ = linkHeight(last, start);
            append(p(last.x, last.y, linkZ, last.axisRot, false, 40));
            append(p(start.x, start.y, linkZ, start.axisRot, false, 41));
            append(p(start.x, start.y, start.z, start.axisRot, false, 16));
        }
        append(p(start.x, start.y, start.z, start.axisRot, true, 27));
        append(p(end.x, end.y, end.z, end.axisRot, true, 28));
        flush(false);
    }

    /**
     * Between different rotations on a longitudinal path, the link height starts from the higher
     * endpoint plus the larger of the retract and one cell diagonal, and never goes below the
     * clearance height.
     */
    private double linkHeight(ToolPosition from, ToolPosition to) {
        ToolPosition a = SnapmakerMotionModel.commandPosition(from);
        ToolPosition b = SnapmakerMotionModel.commandPosition(to);
        if (rotationLinks != null && a.axisRot != b.axisRot) {
            double margin = Math.max(safetyRetract,
                    Math.sqrt(3) * material.getStock().profile().initialCellSizeMm() + 0.001);
            double floor = Math.max(Math.max(a.z, b.z) + margin, requiredHeight(a, b));
            return rotationLinks.height(a, b, floor);
        }
        return links.height(from, to);
    }

    /**
     * Adds one pose and applies its move to the stock; a repeat of the last pose with the same
     * cutting state is dropped.
     */
    private void append(ToolPosition next) {
        if (!positions.isEmpty()) {
            ToolPosition previous = last();
            if (samePose(previous, next) && previous.isCutting == next.isCutting) return;
            // In driven-feed roughing, cutting moves are split at air gaps, and each piece is
            // classified, carved and has its feed reduced from the volume it removed.
            if (drivenFeed && previous.isCutting && next.isCutting) {
                for (var at : airBreaks(previous, next)) {
                    classifyFeed(last(), at);
                    loadFeed(last(), at, applyToMap(last(), at));
                    publish(at);
                }
                classifyFeed(last(), next);
                loadFeed(last(), next, applyToMap(last(), next));
            } else if (stockBoundedFinishing && previous.isCutting && next.isCutting
                    && SnapmakerMotionModel.commandPosition(previous).axisRot == stockMap.axisRot()
                    && SnapmakerMotionModel.commandPosition(next).axisRot == stockMap.axisRot()) {
                classifyFeed(previous, next);
                applyToMap(previous, next);
            } else if (useStockMap) applyToMap(last(), next);
            else material.applyMove(previous, next, geometry);
            // Indexed cutting moves are recorded so that contactRuns can skip repeating them.
            if (StrategyType.isIndexed(ctx.getConfig().getStrategyType())
                    && previous.isCutting && next.isCutting)
                executedCuts.add(CutSweep.of(previous, next));
        }
        publish(next);
    }

    /**
     * Adds a pose without touching the stock; an exact repeat of the last pose, cutting state
     * included, is dropped.
     */
    private void publish(ToolPosition next) {
        if (!positions.isEmpty()) {
            ToolPosition previous = last();
            if (previous.x == next.x && previous.y == next.y && previous.z == next.z
                    && previous.axisRot == next.axisRot
                    && previous.isCutting == next.isCutting) return;
            if (!trial) {
                next.trace = ctx.getSegmentLineageTrace();
                // Outside trials, the incoming segment is recorded in the lineage trace under a
                // label built from the mode and from whether the move cuts or links.
                next.incomingSegmentId = next.trace.record(previous, next, "EMITTER",
                        (finishingStock != null ? "longitudinal.finishing."
                                : rotationLinks != null ? "longitudinal.layer." : "indexed.layer.")
                        + (next.isCutting ? "cut" : "link"), new int[0]);
            }
        }
        positions.add(next);
    }

    /**
     * Sends positions not yet sent once 500 have built up, or any two or more when finish is set.
     */
    private void flush(boolean finish) {
        if (trial) return;
        if (positions.size() - batchStart < 2 || !finish && positions.size() - batchStart < 500) return;
        if (segments != null) {
            var batch = new SegmentBatchV2(batchIndex);
            batch.addSegment(new LogicalSegmentV2(batchIndex, opIndex, positions.subList(batchStart, positions.size())));
            segments.onSegmentBatch(batch);
        }
        batchIndex++;
        // The next batch starts at the last position sent, so consecutive batches share an
        // endpoint and join into one continuous path.
        batchStart = positions.size() - 1;
        if (progress != null) progress.onSegmentsEmitted(batchIndex, batchIndex);
    }

    double requiredHeight(ToolPosition a, ToolPosition b) {
        return clearance.requiredHeight(a, b);
    }

    private double rawHeight(ToolPosition a, ToolPosition b) {
        return clearance.rawHeight(a, b);
    }

    private static List<Double> coordinates(double from, double to, double step, boolean includeEnds) {
        return IndexedClearanceGeometry.coordinates(from, to, step, includeEnds);
    }

    /**
     * Carves the previous orientation into the voxel stock, then extracts a fresh map from it at
     * the new angle.
     */
    private void beginOrientation(double angle) {
        finishOrientation();
        long started = System.nanoTime();
        stockMap = IndexedDexelMap.extract(material.getStock(), angle, geometry, mapPixel(), contactReach);
        // Exact sweeps are used only for stock-bounded finishing.
        stockMap.exactSweep = stockBoundedFinishing;
        mapExtractNanos += System.nanoTime() - started;
        mapOrientations++;
        orientationStart = Math.max(0, positions.size() - 1);
    }

    /**
     * A stepover of 0.3 with finest cell 0.1 gives 0.1, and a non-finite or zero stepover falls
     * back to the finest cell.
     */
    private double mapPixel() {
        // Half the stepover, capped by the finest stock cell and floored at 0.02 mm.
        double finest = material.getStock().profile().minimumSizeMm();
        double row = ctx.getConfig().getStepoverMm() / 2;
        return Math.max(0.02,
                Math.min(finest, Double.isFinite(row) && row > 0 ? row : finest));
    }

    /**
     * Lifts to safeZ if the path is still low at this map's rotation, then carves every move since
     * the orientation started into the voxel stock.
     */
    private void finishOrientation() {
        if (stockMap == null || positions.isEmpty()) return;
        ToolPosition last = last();
        if (SnapmakerMotionModel.commandPosition(last).axisRot == stockMap.axisRot()
                && last.z < safeZ) {
            append(p(last.x, last.y, safeZ, last.axisRot, false, 40));
            flush(false);
        }
        long started = System.nanoTime();
        material.applyFinalPathByFixedBRuns(positions.subList(orientationStart, positions.size()), geometry, null);
        mapCarveNanos += System.nanoTime() - started;
        // The last position becomes the start of the next range, so the move that links into the
        // next orientation is carved too.
        orientationStart = positions.size() - 1;
    }

    /**
     * feedClass is 1 for a move on the map's rotation that removes nothing, and 0 otherwise.
     */
    private void classifyFeed(ToolPosition previous, ToolPosition next) {
        ToolPosition a = SnapmakerMotionModel.commandPosition(previous);
        ToolPosition b = SnapmakerMotionModel.commandPosition(next);
        next.feedClass = a.axisRot == stockMap.axisRot() && b.axisRot == stockMap.axisRot()
                && stockMap.removesNothing(previous, next) ? (byte) 1 : 0;
    }

    /**
     * Only moves that remove material and are not air get a reduced feed, and only when the ratio
     * is below 1.
     */
    private void loadFeed(ToolPosition previous, ToolPosition next, IndexedDexelMap.Removal removed) {
        if (next.feedClass != 0 || removed.volumeMm3() <= 0) return;
        ToolPosition a = SnapmakerMotionModel.commandPosition(previous);
        ToolPosition b = SnapmakerMotionModel.commandPosition(next);
        double length = Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y)
                + (b.z - a.z) * (b.z - a.z));
        double ratio = loadedFeedRatio(removed.volumeMm3(), length, ctx.getConfig().getStepoverMm(),
                ctx.getConfig().getDepthOfCutMm(), 2.0 * geometry.getMaxRadiusMm());
        if (ratio < 1.0) next.setLoadedFeed(ratio);
    }

    // Feed is reduced once the removed volume per length, relative to
    // stepover x depth, exceeds the trigger.
    static final double MIN_AIR_PIECE_MM = 1.0;
    /**
     * Feed is never cut below 35 % of nominal.
     */
    static final double LOADED_FEED_FLOOR = 0.35;
    /**
     * The trigger is the smaller of 2.0 and 0.9 times diameter over stepover.
     */
    static final double LOADED_TRIGGER_MAX = 2.0, LOADED_TRIGGER_SLOT_SHARE = 0.9;

    static double loadedFeedRatio(double volumeMm3, double lengthMm, double stepoverMm,
                                  double depthMm, double diameterMm) {
        // Written as a negation so that NaN or non-positive inputs also give the full ratio of
        // 1.0.
        if (!(lengthMm > 0 && stepoverMm > 0 && depthMm > 0 && volumeMm3 > 0)) return 1.0;
        double load = volumeMm3 / lengthMm / (stepoverMm * depthMm);
        double trigger = Math.min(LOADED_TRIGGER_MAX, LOADED_TRIGGER_SLOT_SHARE * diameterMm / stepoverMm);
        // Volume 30 over length 10, with stepover 1 and depth 1, gives load 3; with diameter 6 the
        // trigger is min(2, 5.4) = 2, so the ratio is max(0.35, 0.333) = 0.35.
        return load > trigger ? Math.max(LOADED_FEED_FLOOR, 1.0 / load) : 1.0;
    }

    // Splits an axis-aligned cutting move on the map's axis at air gaps of at
    // least MIN_AIR_PIECE_MM between material ranges.
    private List<ToolPosition> airBreaks(ToolPosition previous, ToolPosition next) {
        ToolPosition a = SnapmakerMotionModel.commandPosition(previous);
        ToolPosition b = SnapmakerMotionModel.commandPosition(next);
        // Only level moves along exactly one axis on the map's rotation are split.
        if (a.axisRot != stockMap.axisRot() || b.axisRot != stockMap.axisRot()
                || a.z != b.z || (a.x != b.x) == (a.y != b.y)) return List.of();
        boolean alongX = a.y == b.y;
        double from = alongX ? a.x : a.y, to = alongX ? b.x : b.y;
        double lower = Math.min(from, to), upper = Math.max(from, to);
        if (upper - lower < MIN_AIR_PIECE_MM) return List.of();
        var breaks = new ArrayList<Double>();
        double cursor = lower;
        // With a move from 0 to 10 and material at 2–3 and 3.5–6, the breaks are 2 and 6, because
        // the 0.5 gap is under 1 mm and the trailing 4 mm is not.
        for (IndexedStockQuery.Range range : stockMap.materialRanges(previous, next)) {
            if (range.from() - cursor >= MIN_AIR_PIECE_MM) {
                if (cursor > lower) breaks.add(cursor);
                if (range.from() < upper) breaks.add(range.from());
            }
            cursor = Math.max(cursor, range.to());
        }
        if (upper - cursor >= MIN_AIR_PIECE_MM && cursor > lower) breaks.add(cursor);
        // Breaks are reversed for a move toward lower coordinates so that they follow the
        // direction of travel.
        if (from > to) Collections.reverse(breaks);
        var points = new ArrayList<ToolPosition>(breaks.size());
        for (double at : breaks) {
            // Each break copies the end pose and changes only the split coordinate.
            ToolPosition point = new ToolPosition(b);
            if (alongX) point.x = at;
            else point.y = at;
            points.add(point);
        }
        return points;
    }

    /**
     * Carves a move into the stock map; a move that rotates is allowed only above the stock
     * radius, where it removes nothing.
     */
    private IndexedDexelMap.Removal applyToMap(ToolPosition previous, ToolPosition next) {
        ToolPosition a = SnapmakerMotionModel.commandPosition(previous);
        ToolPosition b = SnapmakerMotionModel.commandPosition(next);
        if (a.axisRot == b.axisRot) return stockMap.applyMove(previous, next);
        if (Math.min(a.z, b.z) < ctx.getStock().getRadiusMm())
            throw new IllegalStateException("Height-map Indexed rotation must stay above the stock");
        return IndexedDexelMap.Removal.NONE;
    }

    /**
     * Hands this planner's remaining stock to the shared rest state.
     */
    void transferStockTo(RestMachiningState shared) {
        shared.commitTransferFrom(material);
    }

    FinalPathCheck finalCheck() {
        return clearance.check(safeZ, finishingStock != null);
    }

    private ToolPosition last() {
        return positions.get(positions.size() - 1);
    }

    /**
     * isCutting is ignored here; append and publish compare it separately where it matters.
     */
    private static boolean samePose(ToolPosition a, ToolPosition b) {
        return a.x == b.x && a.y == b.y && a.z == b.z && a.axisRot == b.axisRot;
    }

    /**
     * A cut keyed by its command-position endpoints, ordered by X, then Y, then Z, so a move and
     * its reverse give equal keys.
     */
    private record CutSweep(double x0, double y0, double z0, double b0, double x1, double y1, double z1, double b1) {
        static CutSweep of(ToolPosition from, ToolPosition to) {
            ToolPosition a = SnapmakerMotionModel.commandPosition(from);
            ToolPosition b = SnapmakerMotionModel.commandPosition(to);
            if (a.x > b.x || (a.x == b.x && (a.y > b.y || (a.y == b.y && a.z > b.z)))) {
                ToolPosition swap = a;
                a = b;
                b = swap;
            }
            return new CutSweep(a.x, a.y, a.z, a.axisRot, b.x, b.y, b.z, b.axisRot);
        }
    }

    /**
     * Checks the interrupt flag without clearing it and throws an unchecked exception, which
     * generate turns into a cleared segment listener.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Planar planning cancelled");
    }

    /**
     * Builds a fresh pose; origin is an integer tag that tells which emitting step made it.
     */
    private static ToolPosition p(double x, double y, double z, double b, boolean cut, int origin) {
        ToolPosition p = new ToolPosition();
        p.x = x;
        p.y = y;
        p.z = z;
        p.axisRot = b;
        p.isCutting = cut;
        p.origin = origin;
        return p;
    }
}
