/*
 * Renders a TestRunResult as plain text. The header holds the run id, status, start time,
 * completion time when present, and the total, passed, failed and error counts. After it comes one
 * block per project with its path, status, failure reasons and rule checks. A null result gives a
 * fixed one-line message instead of a report.
 */
package com.lanririx.cnc.testing;

import java.util.List;

public class NonRegressionReportFormatter {
    public String format(TestRunResult result) {
        if (result == null) {
            return "No results available.";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Non-Regression Test Run ").append(result.getId()).append("\n");
        builder.append("Status: ").append(result.getStatus()).append("\n");
        builder.append("Started: ").append(result.getStartedAt()).append("\n");
        if (result.getCompletedAt() != null) {
            builder.append("Completed: ").append(result.getCompletedAt()).append("\n");
        }
        builder.append("Total Projects: ").append(result.getTotalProjects()).append("\n");
        builder.append("Passed: ").append(result.getPassedProjects())
                .append(" | Failed: ").append(result.getFailedProjects())
                .append(" | Errors: ").append(result.getErrorProjects())
                .append("\n\n");

        List<ProjectResult> projects = result.getProjectResults();
        for (ProjectResult project : projects) {
            builder.append("Project: ").append(project.getProjectPath()).append("\n");
            builder.append("Status: ").append(project.getStatus()).append("\n");
            // The reason and rule-check sections are omitted entirely when empty, so a passing
            // project with no checks shows only its path and status.
            if (!project.getFailureReasons().isEmpty()) {
                builder.append("Reasons:\n");
                for (String reason : project.getFailureReasons()) {
                    builder.append("- ").append(reason).append("\n");
                }
            }
            if (!project.getRuleChecks().isEmpty()) {
                builder.append("Rule Checks:\n");
                for (RuleCheckResult check : project.getRuleChecks()) {
                    builder.append("- ").append(check.getRuleId()).append(": ")
                            .append(check.isPassed() ? "PASS" : "FAIL");
                    // Details go in parentheses only when non-blank. For example: "-
                    // crossStrategyConnectivity: FAIL (Toolpath 1 end does not match toolpath 2
                    // start)".
                    if (check.getDetails() != null && !check.getDetails().isBlank()) {
                        builder.append(" (").append(check.getDetails()).append(")");
                    }
                    builder.append("\n");
                }
            }
            // The trailing blank line separates project blocks.
            builder.append("\n");
        }
        return builder.toString();
    }
}
