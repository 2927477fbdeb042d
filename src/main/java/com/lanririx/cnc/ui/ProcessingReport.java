/*
 * Holds the totals and per-entry results of one processing run, along with the machine
 * configuration and the fixed assumptions behind the time estimate. It derives cut time and cut
 * share from the entries and the stored total duration. Setters clamp or replace invalid input.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ProcessingReport {
    private MachineConfiguration machineConfiguration = MachineConfiguration.DEFAULT;


    public MachineConfiguration getMachineConfiguration(){return machineConfiguration;}

    /**
     * A null configuration is rejected with NullPointerException, so the getter never returns
     * null.
     */
    public void setMachineConfiguration(MachineConfiguration configuration){machineConfiguration = Objects.requireNonNull(configuration);}

    private String projectId = "";
    private long generatedAtEpochMillis = 0L;
    private final List<ProcessingReportEntry> entries = new ArrayList<>();
    private int unestimatedApproaches;
    private double referenceRadiusMm;

    public int getUnestimatedApproaches() { return unestimatedApproaches; }
    public void setUnestimatedApproaches(int value) { unestimatedApproaches = value; }
    public double getReferenceRadiusMm() { return referenceRadiusMm; }
    public void setReferenceRadiusMm(double value) { referenceRadiusMm = value; }
    /**
     * Identifies the motion-time model described by ASSUMPTIONS.
     */
    public static final String MODEL_ID = "SNAPMAKER_2_XYZB_V1";
    public static final String ASSUMPTIONS = "Nominal motion time, Snapmaker 2.0 XYZ/B; "
            + "stock-radius reference. Assumed CNC axis limits: X/Y 120 mm/s, Z 40 mm/s, "
            + "B 45 deg/s; rotary F cap 2400. Excludes acceleration, jerk, look-ahead, "
            + "initial approach per file, spindle start and tool changes. CUT is a planned "
            + "label, not measured material engagement.";

    public double getCutDuration(){return entries.stream().mapToDouble(ProcessingReportEntry::getDurationCutting).sum();}
    /**
     * The cut share is the summed cutting duration over the total, for example 30 over 120 gives
     * 0.25; it is NaN when the total is zero.
     */
    public double getCutTimeShare(){return totalDuration > 0 ? getCutDuration()/totalDuration : Double.NaN;}

    // Getters
    public String getProjectId() { return projectId; }
    public long getGeneratedAtEpochMillis() { return generatedAtEpochMillis; }
    /**
     * Callers get a read-only view; changes go through setEntries.
     */
    public List<ProcessingReportEntry> getEntries() { return Collections.unmodifiableList(entries); }
    public double getTotalDistance() { return totalDistance; }
    public double getTotalDuration() { return totalDuration; }

    // Setters
    public void setProjectId(String projectId) { this.projectId = projectId != null ? projectId : ""; }
    public void setGeneratedAtEpochMillis(long generatedAtEpochMillis) { this.generatedAtEpochMillis = Math.max(0, generatedAtEpochMillis); }
    /**
     * Copies the given elements into the owned list; null leaves the report with no entries.
     */
    public void setEntries(List<ProcessingReportEntry> entries) {
        if (entries != null) entries = new ArrayList<>(entries);
        this.entries.clear();
        if (entries != null) this.entries.addAll(entries);
    }
    /**
     * Negative totals are stored as zero, which keeps the cut share either NaN or non-negative.
     */
    public void setTotalDistance(double totalDistance) { this.totalDistance = Math.max(0, totalDistance); }
    public void setTotalDuration(double totalDuration) { this.totalDuration = Math.max(0, totalDuration); }

    private double totalDistance;
    private double totalDuration;
}
