package com.lanririx.cnc.gcode;

import java.util.Map;

/**
 * Common contract for every parsed G-Code instruction.
 */
public interface GCodeInstruction {

    /**
     * @return the high level mnemonic (e.g. {@code G1}, {@code M3}).
     */
    String getMnemonic();

    /**
     * @return the instruction parameters keyed by their character identifier.
     *         Values are normalised to {@link Double}.
     */
    Map<Character, Double> getParameters();

    /**
     * @return optional inline comment associated with the instruction or
     *         {@code null} when no comment was present.
     */
    String getComment();

    /**
     * @return one-based line number in the original G-Code file.
     */
    int getLineNumber();
}
