/*
 * Supplies a material variant's root size, depth, band width, motion tolerances and shaft
 * extension, and derives ProcessStock.Precision's values from them.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.ui.ProcessStock;

/** Active simulator material variant. */
sealed interface MaterialPrecision extends ProcessStock.Precision
        permits AdaptiveProfile, ProcessStockProfile
{
    double rootSizeMm();

    int maxDepth();

    double bandMm();

    double fineMotionErrorMm();

    double coarseMotionErrorMm();

    @Override
    double shaftExtensionMm();

    @Override
    default double initialCellSizeMm()
    {
        return rootSizeMm();
    }

    @Override
    default int subdivisions()
    {
        return maxDepth();
    }

    @Override
    default double minimumSizeMm()
    {
        // scalb halves the root once per depth level, so a 2 mm root at depth 2 gives 0.5 mm.
        return Math.scalb(rootSizeMm(), -maxDepth());
    }
}
