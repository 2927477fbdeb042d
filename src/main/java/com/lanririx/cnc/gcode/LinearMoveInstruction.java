/*
 * Represents a G1 linear move, copying the X, Y, Z endpoint and the F feed rate out of the
 * parameter map at construction.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class LinearMoveInstruction extends AbstractInstruction {
    private final Double x;
    private final Double y;
    private final Double z;
    private final Double feedRate;

    public LinearMoveInstruction(int lineNumber, String comment, Map<Character, Double> parameters) {
        super("G1", lineNumber, comment, parameters);
        // An absent letter leaves its field null, so callers must tell "not given" apart from
        // zero. A null map throws here.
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
