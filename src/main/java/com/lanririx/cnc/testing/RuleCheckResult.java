/*
 * Immutable outcome of one rule evaluation. A null rule id or null details are stored as empty
 * strings, so callers can concatenate them without null checks.
 */
package com.lanririx.cnc.testing;

public class RuleCheckResult {
    private final String ruleId;
    private final boolean passed;
    private final String details;

    public RuleCheckResult(String ruleId, boolean passed, String details) {
        this.ruleId = ruleId == null ? "" : ruleId;
        this.passed = passed;
        this.details = details == null ? "" : details;
    }

    public String getRuleId() {
        return ruleId;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getDetails() {
        return details;
    }
}
