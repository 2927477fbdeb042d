/*
 * Catch-all for lines with no recognised command. It keeps the mnemonic the parser gives, such as
 * 'G64' or '?', and all parameters.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class UnknownInstruction extends AbstractInstruction {
    public UnknownInstruction(String mnemonic, int lineNumber, String comment, Map<Character, Double> parameters) {
        super(mnemonic, lineNumber, comment, parameters);
    }
}
