/*
 * Records a G20 or G21 switch to inch or millimetre units; the unit picks the mnemonic.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class UnitModeInstruction extends AbstractInstruction {
    private final UnitMode unitMode;

    public enum UnitMode {
        METRIC_MM,
        IMPERIAL_INCH
    }

    public UnitModeInstruction(UnitMode unitMode, int lineNumber, String comment, Map<Character, Double> parameters) {
        // Anything but METRIC_MM, null included, yields G20.
        super(unitMode == UnitMode.METRIC_MM ? "G21" : "G20", lineNumber, comment, parameters);
        this.unitMode = unitMode;
    }

    public UnitMode getUnitMode() {
        return unitMode;
    }
}
