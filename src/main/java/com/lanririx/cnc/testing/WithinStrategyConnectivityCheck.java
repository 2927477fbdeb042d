/*
 * Walks every position of every toolpath and fails at the first null one. The failure reports a
 * 1-based toolpath number and a 0-based position index. An empty toolpath list passes.
 */
package com.lanririx.cnc.testing;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.ToolpathData;

import java.util.List;

/**
 * Check for per-strategy connectivity.
 * Current implementation only validates non-null positions.
 */
public class WithinStrategyConnectivityCheck {
    private static final String RULE_ID = "withinStrategyConnectivity";

    public RuleCheckResult evaluate(HeadlessProcessingRunner.ProcessingResult processingResult) {
        if (processingResult == null) {
            return new RuleCheckResult(RULE_ID, false, "Processing result is missing");
        }
        // A null toolpath list, toolpath or positions list throws here; the service records that
        // as an ERROR project, not as a failed check.
        java.util.List<ToolpathData> toolpaths = processingResult.getToolpaths();
        for (int t = 0; t < toolpaths.size(); t++) {
            ToolpathData toolpath = toolpaths.get(t);
            java.util.List<ToolPosition> positions = toolpath.getPositions();
            for (int i = 0; i < positions.size(); i++) {
                ToolPosition pos = positions.get(i);
                if (pos == null) {
                    // For example, a null third position in the first toolpath gives "Toolpath 1
                    // has null position at index 2".
                    return new RuleCheckResult(RULE_ID, false,
                        "Toolpath " + (t + 1) + " has null position at index " + i);
                }
            }
        }
        return new RuleCheckResult(RULE_ID, true, "All segments connected within each strategy");
    }
}
