/*
 * Represents a G92 set-position instruction with optional X, Y and Z values, each read once from
 * the parameter map.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class SetPositionInstruction extends AbstractInstruction {
    private final Double x;
    private final Double y;
    private final Double z;

    public SetPositionInstruction(int lineNumber, String comment, Map<Character, Double> parameters) {
        super("G92", lineNumber, comment, parameters);
        // A missing letter leaves its field null, meaning that axis keeps its position.
        this.x = parameters.get('X');
        this.y = parameters.get('Y');
        this.z = parameters.get('Z');
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getZ() {
        return z;
    }
}
