/*
 * Builds a CNC header block for a G-code program and returns a new list of header lines followed
 * by the program. prepend first scans linear moves for per-axis bounds. It then writes fixed
 * machine fields, the tool head from the machine configuration or the default one, the stock
 * diameter, the bounds, and the feeds from the first toolpath's speed profile. Last, it back-fills
 * the total line count once the header length is known.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Builds the Snapmaker CNC header placed in front of an exported G-code program. */
final class SnapmakerGcodeHeader {
  private SnapmakerGcodeHeader() {
  }

  static List<String> prepend(List<String> program, StockDefinition stock,
      ExportGroup configuration, double estimatedTimeSeconds) {
    double[] current = new double[4];
    double[] min = new double[4];
    double[] max = new double[4];
    Arrays.fill(current, Double.NaN);
    Arrays.fill(min, Double.POSITIVE_INFINITY);
    Arrays.fill(max, Double.NEGATIVE_INFINITY);

    // Only lines starting with G0 or G1 are scanned. Text after the first semicolon is dropped,
    // and each word starting with uppercase X, Y, Z or B sets that axis. Positions are modal: G1
    // X1.5 Z-2 followed by G1 X3 counts Z as -2 on both lines. A malformed number makes
    // Double.parseDouble throw.
    for (String line : program) {
      if (!line.startsWith("G0 ") && !line.startsWith("G1 ")) {
        continue;
      }
      String body = line.split(";", 2)[0];
      for (String word : body.split("\\s+")) {
        int axis = "XYZB".indexOf(word.charAt(0));
        if (axis >= 0) {
          current[axis] = Double.parseDouble(word.substring(1));
        }
      }
      for (int axis = 0; axis < 4; axis++) {
        // Axes never set are still NaN and are skipped, so their min and max stay infinite and are
        // later reported as 0.
        if (Double.isFinite(current[axis])) {
          min[axis] = Math.min(min[axis], current[axis]);
          max[axis] = Math.max(max[axis], current[axis]);
        }
      }
    }

    ArrayList<String> lines = new ArrayList<>();
    lines.add(";Header Start");
    lines.add(";header_type: cnc");
    lines.add(";tool_head: "
        + (configuration == null ? MachineConfiguration.DEFAULT
            : configuration.getMachineConfiguration()).cncToolhead().identifier());
    lines.add(";machine: A350");
    lines.add(";gcode_flavor: marlin");
    lines.add(";renderMethod: line");
    lines.add(";max_power: 255");
    int countIndex = lines.size();
    lines.add(";file_total_lines: 0");
    lines.add(";estimated_time(s): " + number(estimatedTimeSeconds));
    lines.add(";is_rotate: true");
    lines.add(";diameter: " + number(stock == null ? 0 : 2 * stock.getRadiusMm()));
    for (int axis = 0; axis < 4; axis++) {
      char name = "xyzb".charAt(axis);
      lines.add(";max_" + name + "(mm): "
          + number(Double.isFinite(max[axis]) ? max[axis] : 0));
      lines.add(";min_" + name + "(mm): "
          + number(Double.isFinite(min[axis]) ? min[axis] : 0));
    }
    // With no configuration or no toolpaths, a default SpeedProfile supplies the feeds (600 work
    // and 2400 jog).
    SpeedProfile speed = configuration == null || configuration.getToolpaths().isEmpty()
        ? new SpeedProfile() : configuration.getSpeedProfile(0);
    lines.add(";work_speed(mm/minute): " + number(speed.getCuttingSpeed()));
    lines.add(";jog_speed(mm/minute): " + number(speed.getSafeMoveSpeed()));
    lines.add(";power(%): 0");
    lines.add(";work_size_x: 320");
    lines.add(";work_size_y: 350");
    lines.add(";origin: bottom-center");
    lines.add(";Header End");
    lines.add("");
    // The total counts header plus program lines. The header has 27 lines including the trailing
    // blank, so a 100-line program reports 127.
    lines.set(countIndex, ";file_total_lines: " + (lines.size() + program.size()));
    lines.addAll(program);
    return lines;
  }

  private static String number(double value) {
    // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is. Every value
    // gets six decimals, so 600 prints as 600.000000.
    return String.format(Locale.ROOT, "%.6f", value);
  }
}
