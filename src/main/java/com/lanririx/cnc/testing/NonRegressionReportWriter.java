/*
 * Sends a formatted report to a file as UTF-8, replacing any existing content, or prints it to
 * standard output when no path is given. A null report is written as empty text.
 */
package com.lanririx.cnc.testing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class NonRegressionReportWriter {
    public void write(TestRunResult result, String formattedReport, Path outputPath) throws IOException {
        if (formattedReport == null) {
            formattedReport = "";
        }
        if (outputPath == null) {
            System.out.println(formattedReport);
            return;
        }
        Files.writeString(outputPath, formattedReport, StandardCharsets.UTF_8);
    }
}
