/*
 * Builds the processing report by walking the toolpath bindings in order. Each binding becomes one
 * entry, and ToolpathMotionPlan fills that entry's motions. The report totals are then summed from
 * the entries. The last tool position of one toolpath is carried into the next as its starting
 * point, but only while the bit label stays the same. The first toolpath, and any toolpath after a
 * bit change, is counted as an unestimated approach instead.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Nominal processing-report calculation from the toolpaths resolved for the report. */
public class ProcessingReportCalculator {

    public ProcessingReport buildReport(MainWindowState state, AppSettings defaults) {
        // Returns null with no state or no toolpaths, so callers must handle a missing report.
        if (state == null || state.getToolpaths().isEmpty()) return null;
        List<ToolpathBindings.Binding> bindings = ToolpathBindings.resolveForReport(state, defaults);
        SnapmakerMotionModel model = new SnapmakerMotionModel(state.getStockDefinition());
        ProcessingReport report = new ProcessingReport();
        // Takes the machine configuration from the first binding, falling back to the defaults
        // when nothing resolved.
        report.setMachineConfiguration(bindings.isEmpty() ? defaults.getMachineConfiguration()
                : bindings.get(0).toolpath().getMachineConfiguration());
        report.setProjectId(state.getProjectName());
        report.setGeneratedAtEpochMillis(System.currentTimeMillis());
        report.setReferenceRadiusMm(state.getStockDefinition() == null ? 0 : state.getStockDefinition().getRadiusMm());
        List<ProcessingReportEntry> entries = new ArrayList<>();
        ToolPosition previous = null;
        String bit = null;
        for (ToolpathBindings.Binding binding : bindings) {
            // A bit change breaks the chain, so the next toolpath starts without a known previous
            // position.
            if (previous != null && !Objects.equals(bit, binding.strategy().getBitLabel())) previous = null;
            ProcessingReportEntry entry = new ProcessingReportEntry();
            entry.setStrategyId(Integer.toString(binding.strategy().getSlotIndex()));
            entry.setStrategyLabel(binding.toolpath().getLabel());
            entry.setScallopCoverage(binding.toolpath().getScallopCoverage());
            entry.setLongitudinalCrestSummary(binding.toolpath().getLongitudinalCrestSummary());
            entry.setSurfaceFinishingSummary(binding.toolpath().getSurfaceFinishingSummary());
            entry.setRidgeValleySummary(binding.toolpath().getRidgeValleySummary());
            entry.setSpeeds(binding.speeds());
            List<ToolPosition> positions = binding.toolpath().getPositions();
            // An empty toolpath still gets an entry, with zero motions. It leaves previous and bit
            // untouched, so the following toolpath chains from the last non-empty one.
            if (positions.isEmpty()) { entries.add(entry); continue; }
            if (previous == null) report.setUnestimatedApproaches(report.getUnestimatedApproaches() + 1);
            ToolpathMotionPlan.forEach(binding.toolpath(), binding.speeds(), model, previous, entry::addMotion);
            entries.add(entry);
            // Updated only after the motions are planned, because the plan for this toolpath must
            // see the previous toolpath's end, not its own.
            previous = positions.get(positions.size() - 1);
            bit = binding.strategy().getBitLabel();
        }
        report.setEntries(entries);
        report.setTotalDistance(entries.stream().mapToDouble(ProcessingReportEntry::getDistanceTotal).sum());
        report.setTotalDuration(entries.stream().mapToDouble(ProcessingReportEntry::getDurationTotal).sum());
        return report;
    }
}
