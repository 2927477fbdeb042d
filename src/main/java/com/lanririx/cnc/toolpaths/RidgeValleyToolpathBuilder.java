/*
 * Runs Ridge & Valley finishing for one strategy slot and stores the result in the builder's data.
 * Inputs are checked first: slot validation, then presence of the model, stock and bit, then the
 * stock dimensions. A RidgeValleyFinishing object generates the positions, and its summary and
 * final check are stored after them. Any runtime failure clears the data before the error is
 * rethrown.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ValidationUtil;

import java.util.List;

public final class RidgeValleyToolpathBuilder extends ToolpathBuilder {
    @Override public StrategyType getStrategyType() { return StrategyType.RIDGE_VALLEY_FINISHING; }

    @Override protected void buildToolpathInternal() {
        // All validation messages are joined with single spaces into one exception message, so the
        // caller sees every problem at once.
        List<String> errors = ValidationUtil.validateStrategySlots(List.of(getSlot()));
        if (!errors.isEmpty()) throw new IllegalArgumentException(String.join(" ", errors));
        if (getModel() == null || getStock() == null || getBitSetting() == null)
            throw new IllegalArgumentException("Ridge & Valley requires an STL, stock and V-bit");
        StockDefinition stock = getStock();
        // isFinite rejects NaN and both infinities. The <= 0.0 test rejects zero and negative
        // sizes for radius, length and voxel size.
        if (!Double.isFinite(stock.getRadiusMm()) || stock.getRadiusMm() <= 0.0
                || !Double.isFinite(stock.getLengthMm()) || stock.getLengthMm() <= 0.0
                || !Double.isFinite(stock.getVoxelSizeMm()) || stock.getVoxelSizeMm() <= 0.0)
            throw new IllegalArgumentException("Finite positive stock dimensions and Process resolution required");
        try {
            RidgeValleyFinishing finishing = new RidgeValleyFinishing(getModel(), getTransformSettings(),
                    getStock(), getSlot(), getBitSetting(), getFixtureSettings(), getRestState(),
                    getProgressListener(), getSegmentListener());
            List<ToolPosition> positions = finishing.generate();
            // Clearing before addAll replaces positions from any earlier build instead of
            // appending to them.
            getData().clear(); getData().addAll(positions);
            getData().setRidgeValleySummary(finishing.summary());
            // The clear runs before the rethrow, so a failure during generation or summary does
            // not leave this run's positions in the data.
            getData().setFinalCheck(finishing.finalCheck());
        } catch (RuntimeException error) { getData().clear(); throw error; }
    }
}
