/*
 * Holds the mutable outcome of one project: a status plus failure reasons and rule-check results.
 * Both lists are only appended to and are exposed as read-only views.
 */
package com.lanririx.cnc.testing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectResult {
    public enum Status {
        PASSED,
        FAILED,
        ERROR
    }

    private final String projectPath;
    private Status status;
    private final List<String> failureReasons = new ArrayList<>();
    private final List<RuleCheckResult> ruleChecks = new ArrayList<>();

    public ProjectResult(String projectPath) {
        this.projectPath = projectPath == null ? "" : projectPath;
        // The status starts as PASSED, so a result whose status is never set reads as passing.
        this.status = Status.PASSED;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        // A null status is stored as ERROR, so getStatus never returns null.
        this.status = status == null ? Status.ERROR : status;
    }

    public java.util.List<String> getFailureReasons() {
        return Collections.unmodifiableList(failureReasons);
    }

    public void addFailureReason(String reason) {
        // Null or blank reasons are ignored; any other reason is stored with surrounding
        // whitespace trimmed.
        if (reason == null || reason.isBlank()) {
            return;
        }
        failureReasons.add(reason.trim());
    }

    public java.util.List<RuleCheckResult> getRuleChecks() {
        return Collections.unmodifiableList(ruleChecks);
    }

    public void addRuleCheck(RuleCheckResult result) {
        if (result != null) {
            ruleChecks.add(result);
        }
    }
}
