/*
 * Represents a G0 rapid move with optional X, Y, Z targets and F, each read once from the
 * parameter map.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class RapidMoveInstruction extends AbstractInstruction {
    private final Double x;
    private final Double y;
    private final Double z;
    private final Double feedRate;

    public RapidMoveInstruction(int lineNumber, String comment, Map<Character, Double> parameters) {
        super("G0", lineNumber, comment, parameters);
        // A missing letter leaves its field null. The map must be non-null, because these lookups
        // run after the base copy.
        this.x = parameters.get('X');
        this.y = parameters.get('Y');
        this.z = parameters.get('Z');
        this.feedRate = parameters.get('F');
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

    public Double getFeedRate() {
        return feedRate;
    }
}
