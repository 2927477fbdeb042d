/*
 * Records a G90 or G91 switch between absolute and incremental coordinates; the mode picks the
 * mnemonic.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class CoordinateModeInstruction extends AbstractInstruction {
    private final Mode mode;

    public enum Mode {
        ABSOLUTE,
        INCREMENTAL
    }

    public CoordinateModeInstruction(Mode mode, int lineNumber, String comment, Map<Character, Double> parameters) {
        // Anything but ABSOLUTE, null included, maps to G91.
        super(mode == Mode.ABSOLUTE ? "G90" : "G91", lineNumber, comment, parameters);
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }
}
