/*
 * Holds the ordered project paths for a non-regression run. Null entries are dropped and the list
 * is exposed as an unmodifiable copy, so later changes to the input list do not affect it. A null
 * input gives an empty list.
 */
package com.lanririx.cnc.testing;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonRegressionConfig {
    private final List<Path> projectPaths;

    public NonRegressionConfig(List<Path> projectPaths) {
        List<Path> resolved = new ArrayList<>();
        if (projectPaths != null) {
            for (Path path : projectPaths) {
                if (path != null) {
                    resolved.add(path);
                }
            }
        }
        this.projectPaths = Collections.unmodifiableList(resolved);
    }

    public List<Path> getProjectPaths() {
        return projectPaths;
    }
}
