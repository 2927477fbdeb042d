/*
 * Builds the G-code file name of one export group from the project name, the group's 1-based
 * index and its bit label. Every character outside letters, digits, '-', '_' and '.' becomes '_',
 * so the name is safe on every file system and as an upload name, and the index keeps two groups
 * apart even when their labels clean up to the same text.
 */
package com.lanririx.cnc.ui;

/** File-name rules of the G-code export. */
final class GCodeExportUtil {
    private GCodeExportUtil() {
    }

    /**
     * Example: project "My part", group 2 and bit "Flat 3.175 mm" give
     * {@code My_part_T2_Flat_3.175_mm.cnc}. A blank project name becomes "project".
     */
    static String buildExportFileName(String projectName, int groupIndex, String bitLabel) {
        String project = clean(projectName);
        return (project.isEmpty() ? "project" : project) + "_T" + groupIndex + "_" + clean(bitLabel) + ".cnc";
    }

    private static String clean(String text) {
        if (text == null) return "";
        // Runs of unsafe characters collapse to one underscore; leading dots and underscores go,
        // so the name never starts hidden or with a separator.
        return text.strip().replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+|_+$", "");
    }
}
