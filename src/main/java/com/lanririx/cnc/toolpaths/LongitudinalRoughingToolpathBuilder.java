/*
 * Plugs LongitudinalRoughingPlanner into the rotary indexed builder, passing the builder's machine
 * configuration so the index sign follows the machine.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.StrategyType;

/** Longitudinal roughing with the rotary axis along Y. */
public final class LongitudinalRoughingToolpathBuilder
        extends RotaryIndexedToolpathBuilderV2 {
    @Override
    public StrategyType getStrategyType() {
        return StrategyType.LONGITUDINAL_ROUGHING;
    }

    @Override
    protected PlannerV2 createPlanner() {
        return new LongitudinalRoughingPlanner(getMachineConfiguration());
    }
}
