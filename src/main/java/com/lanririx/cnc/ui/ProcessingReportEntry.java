/*
 * Holds one strategy's row of the report: its labels, its surface summaries, a speed profile, and
 * motion totals. addMotion accumulates each planned motion into per-kind distances and durations,
 * plus overall totals, rotary degrees, a reference distance and motion counts. The setters let the
 * distance and duration fields be assigned directly, clamped at zero, without touching the others.
 * Cut time share is derived from the accumulated durations when it is read.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.LongitudinalCrestSummary;
import com.lanririx.cnc.toolpaths.RidgeValleySummary;
import com.lanririx.cnc.toolpaths.ScallopCoverage;
import com.lanririx.cnc.toolpaths.SurfaceFinishingSummary;

/**
 * Per-strategy processing time & distance breakdown (XYZ workspace axes plus the
 * separate rotary axis in degrees).
 */
public class ProcessingReportEntry {

    private LongitudinalCrestSummary longitudinalCrestSummary;
    private RidgeValleySummary ridgeValleySummary;
    private SurfaceFinishingSummary surfaceFinishingSummary;
    private ScallopCoverage scallopCoverage;

    public LongitudinalCrestSummary getLongitudinalCrestSummary() { return longitudinalCrestSummary; }
    public void setLongitudinalCrestSummary(LongitudinalCrestSummary value) { longitudinalCrestSummary = value; }

    public RidgeValleySummary getRidgeValleySummary() { return ridgeValleySummary; }
    public void setRidgeValleySummary(RidgeValleySummary value) { ridgeValleySummary = value; }

    public SurfaceFinishingSummary getSurfaceFinishingSummary() { return surfaceFinishingSummary; }
    public void setSurfaceFinishingSummary(SurfaceFinishingSummary value) { surfaceFinishingSummary = value; }

    public ScallopCoverage getScallopCoverage() { return scallopCoverage; }
    public void setScallopCoverage(ScallopCoverage value) { scallopCoverage = value; }

    public SpeedProfile getSpeeds() { return speeds.copy(); }
    /**
     * Calls copy() on the value, so a null profile throws.
     */
    public void setSpeeds(SpeedProfile value) { speeds = value.copy(); }

    public double getRotaryDegrees() { return rotaryDegrees; }
    public double getReferenceDistance() { return referenceDistance; }
    public int getMotionCount() { return motionCount; }
    public int getCutMotionCount() { return cutMotionCount; }
    /**
     * Fraction of nominal time spent cutting. For example, 30 s cutting out of 40 s total gives
     * 0.75. It is NaN when nothing was accumulated, so a zero-time entry shows no share rather
     * than 0.
     */
    public double getCutTimeShare() { return durationTotal > 0 ? durationCutting / durationTotal : Double.NaN; }
    /** Nominal duration spent in lift and safe motions. */
    public double getNonCutDuration() { return durationLiftUp + durationLiftDown + durationSafe; }

    /**
     * Example: a CUT of 10 mm in 2 s followed by a SAFE of 5 mm in 0.5 s gives distanceTotal 15,
     * durationTotal 2.5, motionCount 2 and cutMotionCount 1. Rotary degrees and reference distance
     * are added for every kind.
     */
    public void addMotion(SnapmakerMotionModel.Motion motion) {
        // A motion of exactly zero seconds is dropped entirely, including its distance, rotary
        // degrees and count. Negative seconds are not filtered.
        if (motion.seconds() == 0) return;
        rotaryDegrees += motion.rotaryDegrees();
        referenceDistance += motion.referenceMm();
        motionCount++;
        switch (motion.kind()) {
            case CUT -> { distanceCutting += motion.xyzMm(); durationCutting += motion.seconds(); cutMotionCount++; }
            case LIFT_UP -> { distanceLiftUp += motion.xyzMm(); durationLiftUp += motion.seconds(); }
            case LIFT_DOWN -> { distanceLiftDown += motion.xyzMm(); durationLiftDown += motion.seconds(); }
            case SAFE -> { distanceSafe += motion.xyzMm(); durationSafe += motion.seconds(); }
            // A kind outside these four still adds to the totals and motionCount, so the per-kind
            // sums can fall short of distanceTotal and durationTotal.
            default -> {}
        }
        distanceTotal += motion.xyzMm();
        durationTotal += motion.seconds();
    }

    /**
     * The labels never hold null, because the setters map null to "".
     */
    private String strategyId = "";
    private String strategyLabel = "";
    /**
     * addMotion accumulates into these fields without clamping. Only the setters apply Math.max(0,
     * …), which lets NaN through unchanged.
     */
    private double distanceCutting;
    private double distanceLiftUp;
    private double distanceLiftDown;
    private double distanceSafe;
    private double durationCutting;
    private double durationLiftUp;
    private double durationLiftDown;
    private double durationSafe;
    /**
     * The totals are kept separately from the per-kind fields. A direct setter on one does not
     * update the other, so nothing keeps them consistent after manual assignment.
     */
    private double distanceTotal;
    private double durationTotal;

    /**
     * Starts with a default profile so getSpeeds works before setSpeeds is ever called.
     */
    private SpeedProfile speeds = new SpeedProfile();
    private double rotaryDegrees;
    private double referenceDistance;
    private int motionCount;
    private int cutMotionCount;
    public String getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(String strategyId) {
        this.strategyId = strategyId == null ? "" : strategyId;
    }

    public String getStrategyLabel() {
        return strategyLabel;
    }

    public void setStrategyLabel(String strategyLabel) {
        this.strategyLabel = strategyLabel == null ? "" : strategyLabel;
    }

    public double getDistanceCutting() {
        return distanceCutting;
    }

    public void setDistanceCutting(double distanceCutting) {
        this.distanceCutting = Math.max(0, distanceCutting);
    }

    public double getDistanceLiftUp() {
        return distanceLiftUp;
    }

    public void setDistanceLiftUp(double distanceLiftUp) {
        this.distanceLiftUp = Math.max(0, distanceLiftUp);
    }

    public double getDistanceLiftDown() {
        return distanceLiftDown;
    }

    public void setDistanceLiftDown(double distanceLiftDown) {
        this.distanceLiftDown = Math.max(0, distanceLiftDown);
    }

    public double getDistanceSafe() {
        return distanceSafe;
    }

    public void setDistanceSafe(double distanceSafe) {
        this.distanceSafe = Math.max(0, distanceSafe);
    }

    public double getDurationCutting() {
        return durationCutting;
    }

    public void setDurationCutting(double durationCutting) {
        this.durationCutting = Math.max(0, durationCutting);
    }

    public double getDurationLiftUp() {
        return durationLiftUp;
    }

    public void setDurationLiftUp(double durationLiftUp) {
        this.durationLiftUp = Math.max(0, durationLiftUp);
    }

    public double getDurationLiftDown() {
        return durationLiftDown;
    }

    public void setDurationLiftDown(double durationLiftDown) {
        this.durationLiftDown = Math.max(0, durationLiftDown);
    }

    public double getDurationSafe() {
        return durationSafe;
    }

    public void setDurationSafe(double durationSafe) {
        this.durationSafe = Math.max(0, durationSafe);
    }

    public double getDistanceTotal() {
        return distanceTotal;
    }

    /**
     * Setting the total here replaces what addMotion accumulated and leaves the per-kind distances
     * unchanged.
     */
    public void setDistanceTotal(double distanceTotal) {
        this.distanceTotal = Math.max(0, distanceTotal);
    }

    public double getDurationTotal() {
        return durationTotal;
    }

    public void setDurationTotal(double durationTotal) {
        // Because this value feeds getCutTimeShare, a zero or clamped total makes the share NaN.
        this.durationTotal = Math.max(0, durationTotal);
    }
}
