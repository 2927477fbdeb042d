/*
 * Represents a tool change. The parser supplies the tool number, -1 for an M6 line without a T
 * word, and the mnemonic, 'T<n>' for a leading T word or 'M6' for M6, so both forms share this
 * type.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class ToolChangeInstruction extends AbstractInstruction {
    private final int toolNumber;

    public ToolChangeInstruction(int lineNumber, String comment, Map<Character, Double> parameters, int toolNumber, String mnemonic) {
        super(mnemonic, lineNumber, comment, parameters);
        this.toolNumber = toolNumber;
    }

    public int getToolNumber() {
        return toolNumber;
    }
}
