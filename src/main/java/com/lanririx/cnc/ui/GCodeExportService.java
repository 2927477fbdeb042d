/*
 * Turns resolved strategy and toolpath bindings into per-bit G-code programs. groups walks the
 * bindings in order and opens a new ExportGroup whenever the bit label changes. It also requires
 * every binding to share one machine configuration. buildGcodeLines then emits the provenance
 * header, absolute millimetre mode, a clearance-first approach and each toolpath's planned
 * motions, summing their durations. It ends with a stop that relabels B to drop whole turns. The
 * summed seconds go to SnapmakerGcodeHeader.prepend, so the timing header is built only after the
 * body is known.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serializes resolved toolpaths into project G-code:
 * grouped by consecutive bit changes, with provenance comments + concrete G-code.
 */
public class GCodeExportService {

    /** Group a window state's strategies + results by bit. */
    public List<ExportGroup> buildExportGroups(MainWindowState state, AppSettings defaults) {
        return groups(ToolpathBindings.resolve(state, defaults));
    }

    /** Group a flat strategy + toolpath list by bit. */
    public List<ExportGroup> buildExportGroups(List<StrategySlotConfig> slots,
                                               List<ToolpathData> toolpaths) {
        // The flat variant resolves with an empty third list and default AppSettings, so settings
        // from a window state never apply here.
        return groups(ToolpathBindings.resolve(slots, toolpaths, List.of(), new AppSettings()));
    }

    /**
     * Group numbers start at 1 and follow the order in which the groups are created.
     */
    private List<ExportGroup> groups(List<ToolpathBindings.Binding> bindings) {
        List<ExportGroup> groups = new ArrayList<>();
        ExportGroup current = null;
        MachineConfiguration captured = null;
        for (ToolpathBindings.Binding binding : bindings) {
            StrategySlotConfig slot = binding.strategy();
            MachineConfiguration machine = binding.toolpath().getMachineConfiguration();
            // Configurations are compared with equals against the previous binding, so one
            // mismatch anywhere aborts the whole export.
            if (captured != null && !captured.equals(machine)) {
                throw new IllegalArgumentException(
                        "Toolpaths use different machine conventions. Run Process again.");
            }
            captured = machine;
            // Groups come from consecutive runs only, so bits A, B, A give three groups numbered
            // 1, 2 and 3, and two null labels count as the same bit.
            if (current == null || !sameBit(current.getBitLabel(), slot.getBitLabel())) {
                current = new ExportGroup(groups.size() + 1, slot.getBitLabel());
                groups.add(current);
            }
            // Speeds are stored in step with the toolpaths and read back by index through
            // getSpeedProfile(i).
            current.addToolpath(binding.toolpath(), binding.speeds());
            current.addStrategySummary(buildStrategySummary(slot));
        }
        return groups;
    }

    /**
     * A null group still gets a usable name, with index 1 and the "unknown_bit" label.
     */
    public String buildExportFileName(String projectName, ExportGroup group) {
        if (group == null) {
            return GCodeExportUtil.buildExportFileName(projectName, 1, "unknown_bit");
        }
        return GCodeExportUtil.buildExportFileName(projectName, group.getGroupIndex(), group.getBitLabel());
    }

    public List<String> buildHeaderLines(String projectName,
                                         StockDefinition stock,
                                         String stlFileName,
                                         AxisPermutationPreset axisPermutation,
                                         ExportGroup group) {
        List<String> lines = new ArrayList<>();
        lines.add("; Project: " + safe(projectName, "Unnamed Project"));
        if (stock != null) {
            lines.add(String.format(Locale.ROOT, "; Stock: radius=%.2fmm length=%.2fmm",
                    stock.getRadiusMm(), stock.getLengthMm()));
        } else {
            lines.add("; Stock: radius=unknown length=unknown");
        }
        lines.add("; STL: " + safe(stlFileName, "Unknown STL"));
        String axisLabel = axisPermutation == null ? "Identity" : axisPermutation.getLabel();
        lines.add("; Axis Permutation: " + axisLabel);
        String bitLabel = group == null ? "Unknown Bit" : safe(group.getBitLabel(), "Unknown Bit");
        lines.add("; Bit: " + bitLabel);
        if (group == null || group.getStrategySummaries().isEmpty()) {
            lines.add("; Strategies: Unknown");
        } else {
            lines.add("; Strategies: " + String.join(", ", group.getStrategySummaries()));
        }
        lines.add("; Action: Install bit - " + bitLabel);
        lines.add("; Run files in numbered order. Set the work origin before the first file.");
        lines.add("; At a tool change, recalibrate the new tip Z in the SAME work frame; preserve X/Y and B phase.");
        return lines;
    }

    public List<String> buildGcodeLines(String projectName,
                                        StockDefinition stock,
                                        String stlFileName,
                                        AxisPermutationPreset axisPermutation,
                                        ExportGroup group) {
        // The header list is copied so motion commands can be appended after it.
        List<String> lines = new ArrayList<>(buildHeaderLines(projectName, stock, stlFileName, axisPermutation, group));
        lines.add("");
        lines.add("G90");
        lines.add("G21");
        lines.add("; Motion model: SNAPMAKER_2_XYZB_V1");
        lines.add("; Nominal motion time, Snapmaker 2.0 XYZ/B; stock-radius reference. Assumed CNC axis limits: X/Y 120 mm/s, Z 40 mm/s, B 45 deg/s; rotary F cap 2400. Excludes acceleration, jerk, look-ahead, initial approach per file, spindle start and tool changes. CUT is a planned label, not measured material engagement.");
        lines.add("; Reference stock radius (mm): " + (stock == null ? "unknown" : formatNumber(stock.getRadiusMm())));
        lines.add("; Initial Z / XY / B approach has unknown duration and is excluded from the estimate.");
        lines.add("; Start with a calibrated tip and a clear vertical column; the clearance Z must be reachable.");
        lines.add("; Keep B as left by the previous file. Do not reset B to zero at an arbitrary orientation.");
        lines.add("M5 ; Keep spindle stopped during the initial positioning");
        MachineConfiguration machine = group == null ? MachineConfiguration.DEFAULT : group.getMachineConfiguration();
        lines.add("; Machine conventions: " + machine.description());
        lines.add("; B coordinates below use this machine mapping; geometry uses the retained internal frame.");
        SnapmakerMotionModel model = new SnapmakerMotionModel(stock);
        ToolPosition previous = null;
        double plannedSeconds = 0.0;
        // With no group or no toolpaths, only the stop commands and end marker are emitted, and
        // plannedSeconds stays 0.
        if (group != null && !group.getToolpaths().isEmpty()) {
            // Connection checks run before any motion line is written, so a gap aborts the file
            // rather than producing a partial program.
            validateConnections(group);
            ToolPosition first = SnapmakerMotionModel.commandPosition(group.getToolpaths().get(0).getPosition(0));
            // The first point's whole turns are subtracted from every B the program emits, so the
            // program starts with B in [-180, 180).
            double bOffset = wholeTurns(first.axisRot);
            appendInitialApproach(lines, group, stock, first, bOffset, model);
            lines.add(machine.spindle().command()
                    + " P100 ; Snapmaker spindle power percent; spindle start excluded from estimate");
            lines.add("; Begin planned toolpaths");
            for (int i = 0; i < group.getToolpaths().size(); i++) {
                ToolpathData path = group.getToolpaths().get(i);
                // previous is the raw last position of the preceding toolpath, and it is null for
                // the first one; the motion plan uses it to plan the move between toolpaths.
                plannedSeconds += appendToolpath(lines, path, group.getSpeedProfile(i), model, previous, bOffset, machine);
                previous = path.getPositions().get(path.getPositions().size() - 1);
            }
        }
        lines.add("M400 ; Finish all motion before stopping and relabelling B");
        lines.add("M5");
        // previous stays null when nothing was emitted, which skips the G92 relabel.
        if (previous != null) {
            // Relabel the final B without its whole turns so only the phase carries over.
            double lastB = SnapmakerMotionModel.commandPosition(previous).axisRot;
            // Example: a final B of 530 has 360 removed by wholeTurns, so B is relabelled from the
            // phase 170 (before machine mapping).
            lines.add("G92 B" + formatNumber(machine.toCommandB(lastB - wholeTurns(lastB)))
                    + " ; Remove whole turns only; no physical rotation, XYZ unchanged");
            lines.add("; Tool change: keep this clear pose and B phase; recalibrate only the new tip height.");
        }
        lines.add("; End of Snapmaker program");
        // The header receives the total planned seconds, which is why it is prepended only after
        // all motions are appended.
        return SnapmakerGcodeHeader.prepend(lines, stock, group, plannedSeconds);
    }

    /**
     * This is null-safe equality, used so that unlabelled bits group together.
     */
    private boolean sameBit(String first, String second) {
        if (first == null && second == null) return true;
        if (first == null || second == null) return false;
        return first.equals(second);
    }

    private String buildStrategySummary(StrategySlotConfig slot) {
        String type = slot.getStrategyType() == null ? "Strategy" : slot.getStrategyType().getLabel();
        if (slot.getStrategyType() != null && slot.getStrategyType().isLongitudinal()) {
            type += " (" + slot.getMillingDirection() + ", +Y, arc step <= "
                    + formatNumber(slot.getStepoverMm()) + " mm";
            // Only finishing adds a tolerance; Double.toString prints it at full precision, unlike
            // the four decimals formatNumber gives the stepover.
            if (slot.getStrategyType() == StrategyType.LONGITUDINAL_FINISHING) {
                type += ", profile tolerance " + Double.toString(slot.getLongitudinalToleranceMm()) + " mm";
            }
            type += ")";
        }
        return slot.getSlotIndex() + ": " + type;
    }

    private double appendToolpath(List<String> lines,
                                  ToolpathData toolpath,
                                  SpeedProfile speeds,
                                  SnapmakerMotionModel model,
                                  ToolPosition previous,
                                  double bOffset,
                                  MachineConfiguration machine) {
        // A null or empty toolpath contributes no lines, not even its label comment, and zero
        // seconds.
        if (toolpath == null || toolpath.isEmpty()) return 0.0;
        // This is a one-element array because the lambda below cannot assign a local variable.
        double[] seconds = new double[] {0.0};
        String label = toolpath.getLabel();
        lines.add("");
        // Line breaks are flattened so the label stays inside one comment line and cannot start an
        // uncommented G-code line.
        lines.add("; Toolpath: " + safe(label, "Toolpath").replace('\n', ' ').replace('\r', ' '));
        if (toolpath.getRidgeValleySummary() != null) {
            lines.add("; " + toolpath.getRidgeValleySummary().description());
        }
        if (toolpath.getSurfaceFinishingSummary() != null) {
            lines.add("; " + toolpath.getSurfaceFinishingSummary().description());
        }
        if (toolpath.getScallopCoverage() != null) {
            lines.add("; " + toolpath.getScallopCoverage().description());
        }
        lines.add(String.format(Locale.ROOT,
                "; Speeds mm/min: cut=%.6f up=%.6f down=%.6f safe=%.6f",
                speeds.getCuttingSpeed(), speeds.getLiftUpSpeed(), speeds.getLiftDownSpeed(), speeds.getSafeMoveSpeed()));
        // This note appears only when some position has a non-zero feedClass; the air feed printed
        // is never below the cutting speed.
        if (toolpath.getPositions().stream().anyMatch(p -> p.feedClass != 0)) {
            lines.add(String.format(Locale.ROOT,
                    "; Material-driven feed mm/min: air=%.6f loaded=cut*ratio",
                    Math.max(speeds.getCuttingSpeed(), speeds.getAirCutSpeed())));
        }
        ToolpathMotionPlan.forEach(toolpath, speeds, model, previous, motion -> {
            // Zero-duration motions are dropped entirely, so they add neither a line nor time.
            if (motion.seconds() == 0.0) return;
            seconds[0] += motion.seconds();
            ToolPosition end = motion.end();
            // Every planned motion becomes a G1 with full XYZB and its own feed; B is shifted by
            // the group's bOffset before the machine mapping.
            lines.add(buildMove("G1", new double[]{end.x, end.y, end.z}, machine.toCommandB(end.axisRot - bOffset)) + " F" + formatFeed(motion.feed()));
        });
        return seconds[0];
    }

    private void appendInitialApproach(List<String> lines, ExportGroup group, StockDefinition stock,
                                       ToolPosition first, double bOffset, SnapmakerMotionModel model) {
        SpeedProfile speeds = group.getSpeedProfile(0);
        // Clearance starts at the stock radius plus 5 mm when that is above the first point. For
        // example, radius 20 and first Z 10 give 25. It is then raised to every toolpath's start
        // and end Z.
        double safeZ = Math.max(first.z, stock == null ? first.z : stock.getRadiusMm() + 5.0);
        for (ToolpathData path : group.getToolpaths()) {
            safeZ = Math.max(safeZ, SnapmakerMotionModel.commandPosition(path.getPosition(0)).z);
            safeZ = Math.max(safeZ, SnapmakerMotionModel.commandPosition(path.getPosition(path.getPositions().size() - 1)).z);
        }
        // The clearance is passed through commandPosition at the first point's X, Y and B, so the
        // emitted Z is in the same command frame as first.
        safeZ = SnapmakerMotionModel.commandPosition(position(first.x, first.y, safeZ, first.axisRot)).z;
        lines.add("; Initial approach: Z only, XY at clearance, B at clearance, then Z only if needed");
        // Each approach feed is capped at 2400 mm/min.
        lines.add("G0 Z" + formatNumber(safeZ) + " F" + formatFeed(Math.min(2400.0, speeds.getLiftUpSpeed())));
        lines.add("G0 X" + formatNumber(first.x) + " Y" + formatNumber(first.y) + " F" + formatFeed(Math.min(2400.0, speeds.getSafeMoveSpeed())));
        // A one-degree B move at clearance is evaluated only to obtain the rotary feed for the B
        // positioning move below.
        SnapmakerMotionModel.Motion rotary = model.evaluate(position(first.x, first.y, safeZ, 0),
                position(first.x, first.y, safeZ, 1), speeds, true);
        lines.add("G0 B" + formatNumber(group.getMachineConfiguration().toCommandB(
                first.axisRot - bOffset)) + " F" + formatFeed(rotary.feed()));
        // The comparison is exact, so the final descent is skipped only when the first point
        // already sits at the computed clearance.
        if (first.z != safeZ) {
            lines.add("G0 Z" + formatNumber(first.z) + " F" + formatFeed(Math.min(2400.0, speeds.getLiftDownSpeed())));
        }
    }

    /**
     * Only x, y, z and axisRot are set; every other ToolPosition field keeps its default.
     */
    private static ToolPosition position(double x, double y, double z, double b) {
        ToolPosition p = new ToolPosition(); p.x = x; p.y = y; p.z = z; p.axisRot = b; return p;
    }

    /**
     * This is the multiple of 360 that leaves the angle in [-180, 180). For example, 190 gives
     * floor(370/360) = 1, so 360, leaving -170. An angle of -190 gives -360, leaving 170.
     */
    private static double wholeTurns(double angle) {
        return 360.0 * Math.floor((angle + 180.0) / 360.0);
    }

    /**
     * Each toolpath must start exactly where the previous one ends, by exact double equality on X,
     * Y, Z and B in command coordinates.
     */
    private static void validateConnections(ExportGroup group) {
        ToolPosition previous = null;
        for (ToolpathData path : group.getToolpaths()) {
            ToolPosition first = SnapmakerMotionModel.commandPosition(path.getPosition(0));
            if (previous != null && (previous.x != first.x || previous.y != first.y || previous.z != first.z
                    || previous.axisRot != first.axisRot)) {
                throw new IllegalArgumentException(
                        "Toolpaths are not explicitly connected. Run Process again before exporting.");
            }
            previous = SnapmakerMotionModel.commandPosition(path.getPosition(path.getPositions().size() - 1));
        }
    }

    /**
     * Feeds use six decimals and coordinates four; Locale.ROOT keeps '.' as the decimal separator
     * whatever the default locale.
     */
    private String formatFeed(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    private String buildMove(String code, double[] point, double bDegrees) {
        StringBuilder line = new StringBuilder(code);
        line.append(" X").append(formatNumber(point[0]));
        line.append(" Y").append(formatNumber(point[1]));
        line.append(" Z").append(formatNumber(point[2]));
        // B is a rotary axis in degrees; do not convert it to millimetres.
        line.append(" B").append(formatNumber(bDegrees));
        return line.toString();
    }

    private String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private String formatNumber(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
