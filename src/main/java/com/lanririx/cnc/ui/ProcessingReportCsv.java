/*
 * Serializes a processing report as quoted CSV text. It writes key/value header rows, then a
 * column header row, then one row per entry. After that come the report totals, and last the
 * optional per-entry summary rows. Every number goes through number() and every row through row(),
 * so formatting and quoting stay the same everywhere.
 */
package com.lanririx.cnc.ui;

import java.util.Locale;

/** Spreadsheet serialization for a processing report. */
public final class ProcessingReportCsv {
    private ProcessingReportCsv() {}

    /**
     * Entries are visited twice, once for the metric table and once for the summary rows. This
     * keeps the table contiguous. getMachineConfiguration() is dereferenced directly.
     */
    public static String format(ProcessingReport report) {
        StringBuilder csv = new StringBuilder();
        row(csv, "model", "SNAPMAKER_2_XYZB_V1");
        row(csv, "project", report.getProjectId());
        row(csv, "reference_radius_mm", number(report.getReferenceRadiusMm()));
        row(csv, "unestimated_initial_approaches", Integer.toString(report.getUnestimatedApproaches()));
        row(csv, "machine_conventions", report.getMachineConfiguration().description());
        row(csv, "assumptions", "Nominal motion time, Snapmaker 2.0 XYZ/B; stock-radius reference. "
                + "Assumed CNC axis limits: X/Y 120 mm/s, Z 40 mm/s, B 45 deg/s; rotary F cap 2400. "
                + "Excludes acceleration, jerk, look-ahead, initial approach per file, spindle start and tool changes. "
                + "CUT is a planned label, not measured material engagement.");
        // The column order here must match the value order of each entry row below. Adding a
        // column means changing both places.
        row(csv, "strategy_id", "strategy", "xyz_mm", "b_degrees", "reference_mm", "motions", "cut_motions",
                "cut_mm", "up_mm", "down_mm", "safe_mm", "cut_seconds", "up_seconds", "down_seconds", "safe_seconds",
                "total_seconds", "cut_time_share", "cut_speed_mm_min", "up_speed_mm_min", "down_speed_mm_min",
                "safe_speed_mm_min");
        for (ProcessingReportEntry entry : report.getEntries()) {
            SpeedProfile speeds = entry.getSpeeds();
            // The cut_time_share cell is empty when the entry has no duration, because
            // getCutTimeShare returns NaN and number() blanks non-finite values.
            row(csv, entry.getStrategyId(), entry.getStrategyLabel(), number(entry.getDistanceTotal()),
                    number(entry.getRotaryDegrees()), number(entry.getReferenceDistance()),
                    Integer.toString(entry.getMotionCount()), Integer.toString(entry.getCutMotionCount()),
                    number(entry.getDistanceCutting()), number(entry.getDistanceLiftUp()),
                    number(entry.getDistanceLiftDown()), number(entry.getDistanceSafe()),
                    number(entry.getDurationCutting()), number(entry.getDurationLiftUp()),
                    number(entry.getDurationLiftDown()), number(entry.getDurationSafe()),
                    number(entry.getDurationTotal()), number(entry.getCutTimeShare()),
                    number(speeds.getCuttingSpeed()), number(speeds.getLiftUpSpeed()),
                    number(speeds.getLiftDownSpeed()), number(speeds.getSafeMoveSpeed()));
        }
        row(csv, "total_xyz_mm", number(report.getTotalDistance()));
        row(csv, "total_nominal_seconds", number(report.getTotalDuration()));
        row(csv, "total_cut_time_share", number(report.getCutTimeShare()));
        // Summary rows appear only for summaries that are present. Each row carries the strategy
        // id so it can be matched back to its table row.
        for (ProcessingReportEntry entry : report.getEntries()) {
            if (entry.getRidgeValleySummary() != null)
                row(csv, "ridge_valley", entry.getStrategyId(), entry.getRidgeValleySummary().description());
            if (entry.getLongitudinalCrestSummary() != null)
                row(csv, "longitudinal_crests", entry.getStrategyId(), entry.getLongitudinalCrestSummary().description());
            if (entry.getSurfaceFinishingSummary() != null)
                row(csv, "surface_plan", entry.getStrategyId(), entry.getSurfaceFinishingSummary().description());
            if (entry.getScallopCoverage() != null)
                row(csv, "surface_contact", entry.getStrategyId(), entry.getScallopCoverage().description());
        }
        return csv.toString();
    }

    /**
     * Locale.ROOT forces a '.' decimal separator whatever the default locale is, and gives nine
     * fractional digits. For example, 1.5 becomes "1.500000000". NaN and infinities become an
     * empty field.
     */
    private static String number(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.9f", value) : "";
    }

    /**
     * Every field is quoted and inner quotes are doubled, so a"b becomes "a""b". A null field is
     * written as an empty quoted field. Rows end with '\n' only.
     */
    private static void row(StringBuilder csv, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) csv.append(',');
            String value = values[i] == null ? "" : values[i];
            csv.append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        csv.append('\n');
    }
}
