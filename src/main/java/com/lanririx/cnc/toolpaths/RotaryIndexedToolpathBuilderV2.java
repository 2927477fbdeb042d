/*
 * Plans rotary indexed roughing by building a PlanningContextV2 from the current settings and
 * running PlanarLayerToolpath with the planner from createPlanner. The resulting positions replace
 * the builder's ToolpathData. Planning works on a copy of the rest-machining state. The caller's
 * state receives the machined stock only after the final path check has been produced. Each build
 * resets the stored check, crest summary and statistics. Check and crest summary are set again
 * only on success. The two statistics are set right after generation. If setup or commit throws,
 * the segment listener is told its segments are cleared before the exception propagates.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.VoxelProjection;

import java.util.List;

/// New-engine rotary indexed roughing.
///
/// Planning uses [HeightMapCacheV2].
public class RotaryIndexedToolpathBuilderV2 extends ToolpathBuilder {

    /**
     * Fixed at construction, and checked there to be an indexed type.
     */
    private final StrategyType strategyType;
    /**
     * The results of the most recent buildToolpathPositions call. buildToolpathInternal and the
     * package accessors read them after a build.
     */
    private FinalPathCheck finalCheck;
    private LongitudinalCrestSummary crestSummary;
    private IndexedZoneOrder.Statistics orderingStatistics;
    private PlanarLayerToolpath.PreparationStatistics preparationStatistics;

    PlanarLayerToolpath.PreparationStatistics preparationStatistics() {
        return preparationStatistics;
    }
    /**
     * This is passed straight to PlanarLayerToolpath. Subclasses can override it to turn off zone
     * ordering.
     */
    protected boolean orderZones() {
        return true;
    }
    IndexedZoneOrder.Statistics orderingStatistics() { return orderingStatistics; }

    public RotaryIndexedToolpathBuilderV2() {
        this(StrategyType.INDEXED_ROUGHING);
    }

    public RotaryIndexedToolpathBuilderV2(StrategyType strategyType) {
        if (!StrategyType.isIndexed(strategyType)) {
            throw new IllegalArgumentException("Not an indexed type: " + strategyType);
        }
        this.strategyType = strategyType;
    }

    @Override
    public StrategyType getStrategyType() {
        return strategyType;
    }

    /**
     * The generate call uses this hook, so subclasses can swap the planner while keeping the
     * context setup and commit sequence.
     */
    protected PlannerV2 createPlanner() {
        return new RotaryIndexedPlannerV2();
    }

    @Override
    protected void buildToolpathInternal() {
        List<ToolPosition> positions = buildToolpathPositions(
                getModel(),
                getSlot(),
                getProjection(),
                getStock(),
                getTransformSettings(),
                getBitSetting(),
                getRestState());
        // Clearing first means the data holds only this build's positions, or none if the model,
        // stock or bit was missing.
        getData().clear();
        getData().addAll(positions);
        getData().setFinalCheck(finalCheck);
        getData().setLongitudinalCrestSummary(crestSummary);
    }

    /// Build rotary indexed roughing positions and, when a rest state is
    /// supplied, transfer the machined stock to it.
    public List<ToolPosition> buildToolpathPositions(StlModel model,
                                                       StrategySlotConfig slot,
                                                       VoxelProjection.Projection projection,
                                                       StockDefinition stock,
                                                       StlTransformSettings transform,
                                                       BitSetting bit,
                                                       RestMachiningState rest) {
        // Reset before the early return, so a skipped build never leaves results from an earlier
        // run.
        finalCheck = null;
        crestSummary = null;
        orderingStatistics = null;
        preparationStatistics = null;
        if (model == null || model.triangleCount() == 0 || stock == null || bit == null) {
            return List.of();
        }
        // Plan against a copy of the rest state; the caller's state is only
        // updated after the final check.
        PlanningContextV2 ctx;
        PlanarLayerToolpath planner;
        try {
            // A rest state without stock is treated like no rest state at all.
            RestMachiningState planningRest = (rest == null || rest.getStock() == null)
                    ? null : rest.copy();
            ToolPosition startPosition = new ToolPosition();
            // The start position's height is the connection clearance for this model, stock and
            // fixture. The same value is also handed to the context as its last argument.
            startPosition.z = ToolpathConnections.clearanceZ(
                    model, transform, stock,
                    getFixtureSettings(), slot.getApproachAllowanceMm());
            ctx = new PlanningContextV2(
                    model,
                    bit,
                    slot,
                    planningRest,
                    stock,
                    transform,
                    projection,
                    new HeightMapCacheV2(),
                    startPosition,
                    new IndexedHeightMapState(),
                    getFixtureSettings(),
                    startPosition.z);
            planner = new PlanarLayerToolpath(
                    ctx,
                    getProgressListener(),
                    getSegmentListener(),
                    getMovementSpeeds(),
                    orderZones(),
                    getProcessWorkers());
        } catch (RuntimeException e) {
            if (getSegmentListener() != null) getSegmentListener().onSegmentsCleared();
            throw e;
        }
        List<ToolPosition> positions = planner.generate(createPlanner());
        orderingStatistics = planner.orderingStatistics();
        preparationStatistics = planner.preparationStatistics();
        try {
            // The final check is obtained before any stock is transferred. If it throws, the
            // caller's rest state is not touched by this call.
            FinalPathCheck check = planner.finalCheck();
            if (rest != null) {
                if (getProgressListener() != null) {
                    getProgressListener().onStageChanged("committing");
                }
                planner.transferStockTo(rest);
            }
            // These fields are set only after the check and the transfer both succeed.
            finalCheck = check;
            crestSummary = planner.crestSummary();
            return positions;
        } catch (RuntimeException e) {
            if (getSegmentListener() != null) getSegmentListener().onSegmentsCleared();
            throw e;
        }
    }

}
