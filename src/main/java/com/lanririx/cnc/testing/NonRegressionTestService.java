/*
 * Runs every configured project through headless processing and then simulation, applies three
 * rule checks to their outputs, and gathers the outcomes into one run record held by the registry.
 * run loads the config, starts a registered run, and calls runProject for each path in order. If
 * any project ends in anything other than PASSED, the whole run is marked FAILED; otherwise it is
 * marked COMPLETED. runProject never throws: a missing path, an absent file, or any exception from
 * the runners or checks becomes an ERROR result with a reason.
 */
package com.lanririx.cnc.testing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Orchestrates non-regression runs in headless mode.
 */
public class NonRegressionTestService {
    private final NonRegressionConfigLoader configLoader;
    private final HeadlessProcessingRunner processingRunner;
    private final HeadlessSimulationRunner simulationRunner;
    /**
     * The registry is created once per service, so runs from repeated run calls pile up in the
     * same in-memory store.
     */
    private final TestRunRegistry runRegistry;
    private final WithinStrategyConnectivityCheck withinStrategyCheck;
    private final CrossStrategyConnectivityCheck crossStrategyCheck;
    private final VoxelConnectivityCheck voxelConnectivityCheck;

    public NonRegressionTestService() {
        this.configLoader = new NonRegressionConfigLoader();
        this.processingRunner = new HeadlessProcessingRunner();
        this.simulationRunner = new HeadlessSimulationRunner();
        this.runRegistry = new TestRunRegistry();
        this.withinStrategyCheck = new WithinStrategyConnectivityCheck();
        this.crossStrategyCheck = new CrossStrategyConnectivityCheck();
        this.voxelConnectivityCheck = new VoxelConnectivityCheck();
    }

    public TestRunResult run(Path configPath) throws IOException {
        // The config is loaded before startRun, so if loading throws an IOException, no run is
        // registered.
        NonRegressionConfig config = configLoader.load(configPath);
        TestRunResult run = runRegistry.startRun();
        boolean anyFailures = false;

        // With no project paths the loop does nothing, and the run is still marked COMPLETED with
        // zero projects.
        for (Path projectPath : config.getProjectPaths()) {
            ProjectResult projectResult = runProject(projectPath);
            run.addProjectResult(projectResult);
            // Both FAILED and ERROR projects make the run fail.
            if (projectResult.getStatus() != ProjectResult.Status.PASSED) {
                anyFailures = true;
            }
        }

        if (anyFailures) {
            run.markFailed();
        } else {
            run.markCompleted();
        }
        return run;
    }

    private ProjectResult runProject(Path projectPath) {
        ProjectResult result = new ProjectResult(projectPath == null ? "" : projectPath.toString());
        if (projectPath == null) {
            result.setStatus(ProjectResult.Status.ERROR);
            result.addFailureReason("Project path is missing.");
            return result;
        }
        if (!Files.exists(projectPath)) {
            result.setStatus(ProjectResult.Status.ERROR);
            result.addFailureReason("Project file not found: " + projectPath);
            return result;
        }

        try {
            HeadlessProcessingRunner.ProcessingResult processingResult = processingRunner.process(projectPath);
            // Simulation takes the processing output, so it must run second; an exception from
            // either step skips all three checks.
            HeadlessSimulationRunner.SimulationResult simulationResult = simulationRunner.simulate(processingResult);

            java.util.List<RuleCheckResult> checks = new java.util.ArrayList<>();
            checks.add(withinStrategyCheck.evaluate(processingResult));
            checks.add(crossStrategyCheck.evaluate(processingResult));
            checks.add(voxelConnectivityCheck.evaluate(simulationResult));

            // Every check is recorded, not only the first failing one, so a project can carry
            // several reasons, e.g. "voxelConnectivity failed: Disconnected voxels detected: 3".
            boolean failed = false;
            for (RuleCheckResult check : checks) {
                result.addRuleCheck(check);
                if (!check.isPassed()) {
                    failed = true;
                    result.addFailureReason(check.getRuleId() + " failed: " + check.getDetails());
                }
            }
            result.setStatus(failed ? ProjectResult.Status.FAILED : ProjectResult.Status.PASSED);
        } catch (Exception ex) {
            result.setStatus(ProjectResult.Status.ERROR);
            // getMessage can be null, and addFailureReason drops null or blank text, so an ERROR
            // result may have no reason at all.
            result.addFailureReason(ex.getMessage());
        }
        return result;
    }
}
