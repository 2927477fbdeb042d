/*
 * Checks that consecutive toolpaths in a processing result join up. The last position of each
 * toolpath must equal the first position of the next within EPSILON on x, y and z. The first pair
 * that is empty or mismatched ends the scan with a failing RuleCheckResult, naming the toolpaths
 * by 1-based number. A list of zero or one toolpath passes.
 */
package com.lanririx.cnc.testing;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.ToolpathData;

import java.util.List;

public class CrossStrategyConnectivityCheck {
    private static final double EPSILON = 1e-6;
    private static final String RULE_ID = "crossStrategyConnectivity";

    public RuleCheckResult evaluate(HeadlessProcessingRunner.ProcessingResult processingResult) {
        if (processingResult == null) {
            return new RuleCheckResult(RULE_ID, false, "Processing result is missing");
        }
        List<ToolpathData> toolpaths = processingResult.getToolpaths();
        // The loop stops at size - 1 so that i + 1 is always a valid index. With zero toolpaths
        // the bound is -1 and the body never runs.
        for (int i = 0; i < toolpaths.size() - 1; i++) {
            ToolpathData current = toolpaths.get(i);
            ToolpathData next = toolpaths.get(i + 1);
            List<ToolPosition> currentPositions = current.getPositions();
            List<ToolPosition> nextPositions = next.getPositions();
            if (currentPositions.isEmpty() || nextPositions.isEmpty()) {
                String detail = "Toolpath " + (i + 1) + " or " + (i + 2) + " has no positions";
                return new RuleCheckResult(RULE_ID, false, detail);
            }
            ToolPosition endPos = currentPositions.get(currentPositions.size() - 1);
            ToolPosition startPos = nextPositions.get(0);
            double[] end = new double[] { endPos.x, endPos.y, endPos.z };
            double[] start = new double[] { startPos.x, startPos.y, startPos.z };
            if (!pointsMatch(end, start)) {
                String detail = "Toolpath " + (i + 1) + " end does not match toolpath " + (i + 2) + " start";
                return new RuleCheckResult(RULE_ID, false, detail);
            }
        }
        return new RuleCheckResult(RULE_ID, true, "All strategies are connected in sequence");
    }

    private boolean pointsMatch(double[] a, double[] b) {
        // The tolerance is absolute per axis. Ends 0.0000005 apart match, while ends 0.00001 apart
        // on any one axis fail.
        if (a == null || b == null || a.length < 3 || b.length < 3) return false;
        return Math.abs(a[0] - b[0]) <= EPSILON
                && Math.abs(a[1] - b[1]) <= EPSILON
                && Math.abs(a[2] - b[2]) <= EPSILON;
    }
}
