/*
 * Command-line entry point. It loads the configuration, runs the non-regression service, then
 * formats and writes the report. It exits with 0 when every project passed, 2 when any failed or
 * errored, and 1 for missing arguments or any exception.
 */
package com.lanririx.cnc.testing;

import java.nio.file.Path;

public class NonRegressionRunner {
    public static void main(String[] args) {
        if (args == null || args.length == 0) {
            printUsage();
            System.exit(1);
            return;
        }
        Path configPath = null;
        Path outputPath = null;
        // Only the first argument that is not an option becomes the config path; later ones are
        // ignored. "--output" takes the next argument only when one exists. So "cfg.txt --output"
        // ignores the trailing flag, while "--output" alone becomes the config path.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--output".equals(arg) && i + 1 < args.length) {
                outputPath = Path.of(args[++i]);
                continue;
            }
            if (configPath == null) {
                configPath = Path.of(arg);
            }
        }
        if (configPath == null) {
            printUsage();
            System.exit(1);
            return;
        }
        NonRegressionTestService service = new NonRegressionTestService();
        NonRegressionReportFormatter formatter = new NonRegressionReportFormatter();
        NonRegressionReportWriter writer = new NonRegressionReportWriter();
        try {
            TestRunResult result = service.run(configPath);
            String report = formatter.format(result);
            writer.write(result, report, outputPath);
            // Errors and failures share exit code 2, so callers can tell a completed run with
            // problems from a run that could not complete.
            boolean hasFailures = result.getFailedProjects() > 0 || result.getErrorProjects() > 0;
            System.exit(hasFailures ? 2 : 0);
        } catch (Exception ex) {
            System.err.println("Non-regression run failed: " + ex.getMessage());
            System.exit(1);
        }
    }

    private static void printUsage() {
        System.out.println("Usage: NonRegressionRunner <config-path> [--output <report-path>]");
    }
}
