/*
 * Holds the feed rate from a line that has an F word but no G, M or T command, under the mnemonic
 * F.
 */
package com.lanririx.cnc.gcode;

import java.util.Map;

public final class SetFeedRateInstruction extends AbstractInstruction {
    private final double feedRate;

    public SetFeedRateInstruction(int lineNumber, String comment, Map<Character, Double> parameters) {
        super("F", lineNumber, comment, parameters);
        // The field is primitive, so a missing F shows as NaN.
        this.feedRate = parameters.getOrDefault('F', Double.NaN);
    }

    public double getFeedRate() {
        return feedRate;
    }
}
