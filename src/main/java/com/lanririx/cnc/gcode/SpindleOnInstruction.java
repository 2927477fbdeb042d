/*
 * Represents an M3 or M4 spindle start; the direction picks the mnemonic and the S word gives the
 * speed.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class SpindleOnInstruction extends AbstractInstruction {
    private final Direction direction;
    private final Double speed;

    public enum Direction {
        CLOCKWISE,
        COUNTER_CLOCKWISE
    }

    public SpindleOnInstruction(Direction direction, int lineNumber, String comment, Map<Character, Double> parameters) {
        // Any direction but CLOCKWISE, null included, becomes M4.
        super(direction == Direction.CLOCKWISE ? "M3" : "M4", lineNumber, comment, parameters);
        this.direction = direction;
        // Speed is null when the line has no S word.
        this.speed = parameters.get('S');
    }

    public Direction getDirection() {
        return direction;
    }

    public Double getSpeed() {
        return speed;
    }
}
