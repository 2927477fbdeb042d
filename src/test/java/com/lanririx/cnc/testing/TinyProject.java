/*
 * Writes a 6 mm cube STL and a one-slot project (longitudinal roughing, flat end mill) that the
 * headless runners process in about a second.
 */
package com.lanririx.cnc.testing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class TinyProject {
    private TinyProject() {}

    /** Writes cube.stl and the project into dir; stlName lets a caller point at a missing STL. */
    public static Path write(Path dir, String projectName, String stlName) throws IOException {
        StringBuilder stl = new StringBuilder("solid cube\n");
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        for (int[] f : faces) {
            for (int[] t : new int[][] {{f[0], f[1], f[2]}, {f[0], f[2], f[3]}}) {
                stl.append("facet normal 0 0 0\nouter loop\n");
                for (int v : t) {
                    stl.append(String.format(Locale.ROOT, "vertex %d %d %d%n",
                            (v & 1) == 0 ? -3 : 3, (v & 2) == 0 ? -3 : 3, (v & 4) == 0 ? -3 : 3));
                }
                stl.append("endloop\nendfacet\n");
            }
        }
        Files.writeString(dir.resolve("cube.stl"), stl.append("endsolid cube\n"));
        Path project = dir.resolve(projectName);
        Files.writeString(project, String.join("\n",
                "stlPath=" + dir.resolve(stlName),
                "stockRadius=6.0", "stockLength=20.0", "stockVoxelSize=1.0",
                "stlAlignTail=true", "stlAlignAxis=true", "stlTranslateY=7.0",
                "slot0.enabled=true", "slot0.strategyType=LONGITUDINAL_ROUGHING",
                "slot0.bitLabel=Flat End Mill 3.175 mm", "slot0.param.stepover=1.0", ""));
        return project;
    }
}
