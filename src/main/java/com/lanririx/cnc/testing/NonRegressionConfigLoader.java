/*
 * Reads a UTF-8 text file listing one project path per line and turns it into a
 * NonRegressionConfig. Blank lines and lines starting with # or // are skipped. Relative paths
 * resolve against the config file's own directory.
 */
package com.lanririx.cnc.testing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonRegressionConfigLoader {
    public NonRegressionConfig load(Path configPath) throws IOException {
        if (configPath == null) {
            throw new IOException("Configuration file path is required.");
        }
        if (!Files.exists(configPath)) {
            throw new IOException("Configuration file not found: " + configPath);
        }
        List<String> lines = Files.readAllLines(configPath, StandardCharsets.UTF_8);
        Path baseDir = configPath.toAbsolutePath().getParent();
        // The LinkedHashSet drops repeated paths while keeping first-seen order. For example,
        // relative lines "a/p.proj" and "./a/p.proj" normalize to the same path and appear once.
        Set<Path> projects = new LinkedHashSet<>();
        for (String raw : lines) {
            if (raw == null) {
                continue;
            }
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                continue;
            }
            Path candidate = Path.of(line);
            if (!candidate.isAbsolute() && baseDir != null) {
                candidate = baseDir.resolve(candidate).normalize();
            }
            projects.add(candidate);
        }
        // A file that exists but yields no paths after filtering counts as an error, not as an
        // empty run.
        if (projects.isEmpty()) {
            throw new IOException("No project files listed in configuration: " + configPath);
        }
        return new NonRegressionConfig(new ArrayList<>(projects));
    }
}
