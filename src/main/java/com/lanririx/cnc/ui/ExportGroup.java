/*
 * Holds the toolpaths exported together for one bit, each with its own speed profile at the same
 * list index, plus non-blank strategy summaries. The first toolpath added fixes the group's
 * machine configuration, and every later toolpath must match it.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExportGroup {
    /**
     * Falls back to the default until a toolpath has been added.
     */
    public MachineConfiguration getMachineConfiguration() { return machineConfiguration == null ? MachineConfiguration.DEFAULT : machineConfiguration; }

    private final int groupIndex;
    private final String bitLabel;
    private MachineConfiguration machineConfiguration;
    private final List<ToolpathData> toolpaths = new ArrayList<>();
    private final List<SpeedProfile> speedProfiles = new ArrayList<>();
    private final List<String> strategySummaries = new ArrayList<>();

    public ExportGroup(int groupIndex, String bitLabel) {
        this.groupIndex = groupIndex;
        this.bitLabel = bitLabel;
    }

    public int getGroupIndex() { return groupIndex; }
    public String getBitLabel() { return bitLabel; }
    public void addToolpath(ToolpathData toolpath) { addToolpath(toolpath, new SpeedProfile()); }

    /**
     * Null or empty toolpaths are skipped without error. A configuration mismatch throws before
     * anything is stored, which keeps the toolpath and speed lists the same length.
     */
    public void addToolpath(ToolpathData toolpath, SpeedProfile speeds) {
        if (toolpath == null || toolpath.isEmpty()) {
            return;
        }

        if (machineConfiguration != null && !machineConfiguration.equals(toolpath.getMachineConfiguration())) {
            throw new IllegalArgumentException("Toolpaths use different machine conventions. Run Process again.");
        }
        machineConfiguration = toolpath.getMachineConfiguration();

        toolpaths.add(toolpath);
        speedProfiles.add(speeds.copy());
    }

    /**
     * The index is the toolpath's position in getToolpaths, and each call returns a fresh copy.
     */
    public SpeedProfile getSpeedProfile(int index) {
        return speedProfiles.get(index).copy();
    }

    public List<ToolpathData> getToolpaths() {
        return Collections.unmodifiableList(toolpaths);
    }

    public void addStrategySummary(String summary) {
        if (summary != null && !summary.isBlank()) {
            strategySummaries.add(summary);
        }
    }

    public List<String> getStrategySummaries() {
        return Collections.unmodifiableList(strategySummaries);
    }
}
