/*
 * Base for every parsed instruction. It stores the mnemonic, source line number, a normalised
 * comment and a parameter map, and serves them through the GCodeInstruction getters. Subclasses
 * pass their fixed or chosen mnemonic to this constructor and read typed fields from the same map
 * they hand in.
 */
package com.lanririx.cnc.gcode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

abstract class AbstractInstruction implements GCodeInstruction {
    private final String mnemonic;
    private final int lineNumber;
    private final String comment;
    private final Map<Character, Double> parameters;

    protected AbstractInstruction(String mnemonic, int lineNumber, String comment, Map<Character, Double> parameters) {
        this.mnemonic = Objects.requireNonNull(mnemonic, "mnemonic");
        this.lineNumber = lineNumber;
        // A blank or whitespace-only comment becomes null, so callers only need to test for null;
        // any other comment is trimmed.
        this.comment = comment == null || comment.isBlank() ? null : comment.trim();
        // Copies into an insertion-ordered map wrapped read-only. Later changes to the caller's
        // map don't show here, the caller's letter order is kept, and a null map gives an empty
        // one.
        Map<Character, Double> copy = new LinkedHashMap<>();
        if (parameters != null) {
            copy.putAll(parameters);
        }
        this.parameters = Collections.unmodifiableMap(copy);
    }

    @Override
    public String getMnemonic() {
        return mnemonic;
    }

    @Override
    public Map<Character, Double> getParameters() {
        return parameters;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }
}
