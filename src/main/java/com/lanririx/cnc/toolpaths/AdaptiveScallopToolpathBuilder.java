/*
 * Builds scallop finishing for one strategy slot, using either a surface-guided generator or the
 * scallop generator depending on the slot's finishing version. It first validates the slot and the
 * required model, stock and tool. It then opens a worker batch for the generator's preparation,
 * replaces the builder's data with the generated positions, and attaches that generator's summary
 * or coverage and final check. The generator used is kept in a field so the getters can report its
 * results afterwards.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.FinishingVersion;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ValidationUtil;

import java.util.List;

/** Builder for scallop finishing. */
public final class AdaptiveScallopToolpathBuilder extends ToolpathBuilder {
    private ScallopFinishing finishing;
    private SurfaceGuidedFinishing guided;

    @Override
    public StrategyType getStrategyType() {
        return StrategyType.ADAPTIVE_SCALLOP_FINISHING;
    }

    @Override
    protected void buildToolpathInternal() {
        StrategySlotConfig slot = getSlot();
        // All slot validation errors are joined with spaces into one exception, thrown before any
        // builder state is touched.
        List<String> errors = ValidationUtil.validateStrategySlots(List.of(slot));
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join(" ", errors));
        }
        if (getModel() == null || getStock() == null || getBitSetting() == null) {
            throw new IllegalArgumentException("Scallop finishing requires an STL, stock and tool");
        }
        // Both generators are reset so the getters never report results from an earlier build that
        // used the other version.
        finishing = null;
        guided = null;
        // A null worker count is passed as 0. The try-with-resources closes the batch after
        // generation, including on the early return and when an exception is thrown.
        try (RoutingCostBatch workers = RoutingCostBatch.open(getProcessWorkers() == null
                ? 0 : getProcessWorkers())) {
            if (slot.getFinishingVersion() == FinishingVersion.SURFACE_GUIDED) {
                guided = new SurfaceGuidedFinishing(getModel(), getTransformSettings(),
                        getStock(), slot, getBitSetting(), getFixtureSettings(), getRestState(),
                        getMachineConfiguration(), getProgressListener(), getSegmentListener());
                guided.setPreparationWorkers(workers);
                List<ToolPosition> positions = guided.generate();
                // The data is cleared first so it holds only this build's positions.
                getData().clear();
                getData().addAll(positions);
                getData().setSurfaceFinishingSummary(guided.summary());
                getData().setFinalCheck(guided.finalCheck());
                return;
            }
            finishing = new ScallopFinishing(getModel(), getTransformSettings(), getStock(), slot,
                    getBitSetting(), getFixtureSettings(), getRestState(),
                    getMachineConfiguration(), getProgressListener(), getSegmentListener());
            finishing.setPreparationWorkers(workers);
            List<ToolPosition> positions = finishing.generate();
            getData().clear();
            getData().addAll(positions);
            getData().setScallopCoverage(finishing.coverage());
            getData().setFinalCheck(finishing.finalCheck());
        }
    }

    public SurfaceFinishingSummary getSurfaceSummary() {
        return guided == null ? null : guided.summary();
    }

    /**
     * Returns null before a build or after a surface-guided build; getRemainingTriangles returns
     * an empty list in the same cases.
     */
    public ScallopCoverage getCoverage() { return finishing == null ? null : finishing.coverage(); }

    public List<double[]> getRemainingTriangles() {
        return finishing == null ? List.of() : finishing.remainingTriangles();
    }
}
