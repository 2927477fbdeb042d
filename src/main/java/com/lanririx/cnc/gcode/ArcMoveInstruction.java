/*
 * Represents a G2 or G3 arc move. The direction picks the mnemonic, and the X/Y/Z endpoint, the
 * I/J/K centre offsets and the F feed rate are read from the parameter map once, at construction.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class ArcMoveInstruction extends AbstractInstruction {
    private final Direction direction;
    private final Double x;
    private final Double y;
    private final Double z;
    private final Double i;
    private final Double j;
    private final Double k;
    private final Double feedRate;

    public enum Direction {
        CLOCKWISE,
        COUNTER_CLOCKWISE
    }

    public ArcMoveInstruction(Direction direction, int lineNumber, String comment, Map<Character, Double> parameters) {
        // Any direction other than CLOCKWISE, null included, yields G3.
        super(direction == Direction.CLOCKWISE ? "G2" : "G3", lineNumber, comment, parameters);
        this.direction = direction;
        // Each field is null when its letter is absent from the line. The map must be non-null:
        // the base constructor accepts null, but these lookups would then throw
        // NullPointerException.
        this.x = parameters.get('X');
        this.y = parameters.get('Y');
        this.z = parameters.get('Z');
        this.i = parameters.get('I');
        this.j = parameters.get('J');
        this.k = parameters.get('K');
        this.feedRate = parameters.get('F');
    }

    public Direction getDirection() {
        return direction;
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

    public Double getI() {
        return i;
    }

    public Double getJ() {
        return j;
    }

    public Double getK() {
        return k;
    }

    public Double getFeedRate() {
        return feedRate;
    }
}
