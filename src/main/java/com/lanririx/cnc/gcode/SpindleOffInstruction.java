/*
 * Represents M5, the spindle stop; it adds nothing beyond the base fields.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class SpindleOffInstruction extends AbstractInstruction {
    public SpindleOffInstruction(int lineNumber, String comment, Map<Character, Double> parameters) {
        super("M5", lineNumber, comment, parameters);
    }
}
