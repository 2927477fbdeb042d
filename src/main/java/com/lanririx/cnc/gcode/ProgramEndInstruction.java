/*
 * Marks a program end. The parser passes in M2 or M30 as the mnemonic, so both codes share this
 * type.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class ProgramEndInstruction extends AbstractInstruction {
    public ProgramEndInstruction(String mnemonic, int lineNumber, String comment, Map<Character, Double> parameters) {
        super(mnemonic, lineNumber, comment, parameters);
    }
}
