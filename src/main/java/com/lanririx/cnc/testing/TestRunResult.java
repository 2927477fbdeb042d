/*
 * Tracks one test run. It starts RUNNING with a start time, collects project results in the order
 * they are added, and moves to COMPLETED or FAILED with a completion time when marked. The
 * per-status counts are recomputed from the list on every call.
 */
package com.lanririx.cnc.testing;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestRunResult {
    public enum Status {
        RUNNING,
        COMPLETED,
        FAILED
    }

    private final String id;
    private final Instant startedAt;
    /**
     * Stays null until markCompleted or markFailed is called.
     */
    private Instant completedAt;
    private Status status;
    private final List<ProjectResult> projectResults = new ArrayList<>();

    public TestRunResult(String id) {
        this.id = id == null ? "" : id;
        this.startedAt = Instant.now();
        this.status = Status.RUNNING;
    }

    public String getId() {
        return id;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getCompletedAt() {
        return completedAt;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Neither mark method checks the current status, so a later call overwrites both the status
     * and the completion time.
     */
    public void markCompleted() {
        this.status = Status.COMPLETED;
        this.completedAt = Instant.now();
    }

    public void markFailed() {
        this.status = Status.FAILED;
        this.completedAt = Instant.now();
    }

    public java.util.List<ProjectResult> getProjectResults() {
        return Collections.unmodifiableList(projectResults);
    }

    public void addProjectResult(ProjectResult result) {
        if (result != null) {
            projectResults.add(result);
        }
    }

    public int getTotalProjects() {
        return projectResults.size();
    }

    /**
     * ProjectResult status is never null, so the passed, failed and error counts always add up to
     * getTotalProjects.
     */
    public int getPassedProjects() {
        return (int) projectResults.stream().filter(r -> r.getStatus() == ProjectResult.Status.PASSED).count();
    }

    public int getFailedProjects() {
        return (int) projectResults.stream().filter(r -> r.getStatus() == ProjectResult.Status.FAILED).count();
    }

    public int getErrorProjects() {
        return (int) projectResults.stream().filter(r -> r.getStatus() == ProjectResult.Status.ERROR).count();
    }
}
