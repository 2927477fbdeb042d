/*
 * Accumulates a tool path as an ordered list of positions, keeping axis bounds, total travel
 * length and a geometry revision counter up to date as positions arrive through addPosition,
 * addMove or addAll. Analysis results such as the final check and the surface summaries are plain
 * fields: clear drops them and snapshot shares them by reference. Mutators and the copy methods
 * are synchronized on the instance, so snapshot and cacheSnapshot give callers their own position
 * list to read while the original keeps growing. Segment i runs from position i to i+1.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.FinalPathCheck;
import com.lanririx.cnc.toolpaths.LongitudinalCrestSummary;
import com.lanririx.cnc.toolpaths.RidgeValleySummary;
import com.lanririx.cnc.toolpaths.ScallopCoverage;
import com.lanririx.cnc.toolpaths.SegmentLineageTrace;
import com.lanririx.cnc.toolpaths.SurfaceFinishingSummary;
import com.lanririx.cnc.toolpaths.ToolPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

public class ToolpathData {

    /**
     * Only the cutting flags of the two end positions decide the kind. Their coordinates never do.
     */
    public enum SegmentKind {
        /** Both endpoints are cutting. */
        CUT,
        /** Neither endpoint is cutting. */
        SKIP,
        /** Exactly one endpoint is cutting, or the segment does not exist. */
        TRANSITION
    }

    /**
     * This tolerance applies per axis and also to the rotary angle. Below it, a new position
     * counts as a repeat of the last one and addPosition drops it.
     */
    private static final double POSITION_EPS = 1.0e-9;

    private final List<ToolPosition> positions = new ArrayList<>();
    /**
     * Bounds start at opposite infinities so that the first stored position sets them. While the
     * path is empty, getMinBounds returns all positive infinity and getMaxBounds all negative
     * infinity.
     */
    private double minX = Double.POSITIVE_INFINITY;
    private double minY = Double.POSITIVE_INFINITY;
    private double minZ = Double.POSITIVE_INFINITY;
    private double maxX = Double.NEGATIVE_INFINITY;
    private double maxY = Double.NEGATIVE_INFINITY;
    private double maxZ = Double.NEGATIVE_INFINITY;
    /**
     * This is a sum of straight-line XYZ distances between stored neighbours. A pure rotation is
     * stored but adds 0.
     */
    private double totalLength = 0.0;
    private MachineConfiguration machineConfiguration = MachineConfiguration.DEFAULT;

    public MachineConfiguration getMachineConfiguration() {
        return machineConfiguration;
    }

    public void setMachineConfiguration(MachineConfiguration machineConfiguration) {
        this.machineConfiguration = Objects.requireNonNull(machineConfiguration,
                "configuration");
    }
    private String label = "";
    private boolean visible = true;
    /**
     * The revision goes up on each stored position and on clear. Dropped repeats leave it
     * unchanged.
     */
    private long geometryRevision;

    private FinalPathCheck finalCheck;

    private LongitudinalCrestSummary longitudinalCrestSummary;
    private RidgeValleySummary ridgeValleySummary;
    private SurfaceFinishingSummary surfaceFinishingSummary;
    private ScallopCoverage scallopCoverage;

    public FinalPathCheck getFinalCheck() {
        return finalCheck;
    }

    public void setFinalCheck(FinalPathCheck value) {
        this.finalCheck = value;
    }

    public LongitudinalCrestSummary getLongitudinalCrestSummary() {
        return longitudinalCrestSummary;
    }

    public void setLongitudinalCrestSummary(LongitudinalCrestSummary value) {
        this.longitudinalCrestSummary = value;
    }

    public RidgeValleySummary getRidgeValleySummary() {
        return ridgeValleySummary;
    }

    public void setRidgeValleySummary(RidgeValleySummary value) {
        this.ridgeValleySummary = value;
    }

    public SurfaceFinishingSummary getSurfaceFinishingSummary() {
        return surfaceFinishingSummary;
    }

    public void setSurfaceFinishingSummary(SurfaceFinishingSummary value) {
        this.surfaceFinishingSummary = value;
    }

    public ScallopCoverage getScallopCoverage() {
        return scallopCoverage;
    }

    public void setScallopCoverage(ScallopCoverage value) {
        this.scallopCoverage = value;
    }

    /**
     * The input is copied before it is stored. Later calls compare against that copy, not against
     * the caller's object. A repeat of the last position, matching within POSITION_EPS on x, y, z
     * and angle and with the same cutting flag, changes nothing. Otherwise the XYZ distance is
     * added: a last position of (0,0,0) followed by (3,4,0) adds 5 to totalLength.
     */
    public synchronized void addPosition(ToolPosition position) {
        if (position == null) return;
        ToolPosition copy = new ToolPosition(position);
        if (!positions.isEmpty()) {
            ToolPosition last = positions.get(positions.size() - 1);
            if (samePosition(last, copy)) return;
            double length = distance(last, copy);
            totalLength += length;
        }
        positions.add(copy);
        geometryRevision++;
        updateBounds(copy);
    }

    public synchronized void addMove(double[] start, double[] end, double axisRot, boolean isCutting) {
        addMove(start, axisRot, end, axisRot, isCutting);
    }

    /**
     * A start that repeats the previous end is deduplicated away. If its cutting flag differs from
     * that end, it is kept, which leaves a zero-length TRANSITION segment. Both arrays need at
     * least three entries.
     */
    public synchronized void addMove(double[] start, double startB, double[] end, double endB, boolean isCutting) {
        if (start == null || end == null) return;
        ToolPosition startPosition = new ToolPosition();
        startPosition.x = start[0];
        startPosition.y = start[1];
        startPosition.z = start[2];
        startPosition.axisRot = startB;
        startPosition.isCutting = isCutting;
        addPosition(startPosition);
        ToolPosition endPosition = new ToolPosition();
        endPosition.x = end[0];
        endPosition.y = end[1];
        endPosition.z = end[2];
        endPosition.axisRot = endB;
        endPosition.isCutting = isCutting;
        addPosition(endPosition);
    }

    /**
     * The returned list is a read-only view of the live list, so it shows later additions. Use
     * snapshot when a stable list is needed.
     */
    public List<ToolPosition> getPositions() {
        return Collections.unmodifiableList(positions);
    }

    public boolean isEmpty() {
        return positions.isEmpty();
    }

    public double[] getMinBounds() {
        return new double[]{minX, minY, minZ};
    }

    public double[] getMaxBounds() {
        return new double[]{maxX, maxY, maxZ};
    }

    public double getTotalLength() {
        return totalLength;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The revision is incremented here rather than reset, so a cleared path does not repeat an
     * earlier value. The machine configuration is kept.
     */
    public synchronized void clear() {
        longitudinalCrestSummary = null;
        ridgeValleySummary = null;
        scallopCoverage = null;
        surfaceFinishingSummary = null;
        finalCheck = null;
        geometryRevision++;
        positions.clear();
        minX = Double.POSITIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        minZ = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
        maxZ = Double.NEGATIVE_INFINITY;
        totalLength = 0.0;
        label = "";
        visible = true;
    }

    /**
     * The copy reports the same revision as its source did at copy time.
     */
    public synchronized ToolpathData snapshot() {
        ToolpathData copy = new ToolpathData();
        copy.longitudinalCrestSummary = longitudinalCrestSummary;
        copy.ridgeValleySummary = ridgeValleySummary;
        copy.scallopCoverage = scallopCoverage;
        copy.surfaceFinishingSummary = surfaceFinishingSummary;
        copy.finalCheck = finalCheck;
        copy.machineConfiguration = machineConfiguration;
        for (ToolPosition position : positions) copy.positions.add(new ToolPosition(position));
        copy.minX = minX;
        copy.minY = minY;
        copy.minZ = minZ;
        copy.maxX = maxX;
        copy.maxY = maxY;
        copy.maxZ = maxZ;
        copy.totalLength = totalLength;
        copy.label = label;
        copy.visible = visible;
        copy.geometryRevision = geometryRevision;
        return copy;
    }

    /** Snapshot that also copies lineage traces, one copy per distinct trace. */
    synchronized ToolpathData cacheSnapshot() {
        ToolpathData copy = snapshot();
        // The map is keyed by identity. Positions that share one trace in the source therefore
        // share one copied trace, and each distinct trace is snapshotted only once.
        IdentityHashMap<SegmentLineageTrace, SegmentLineageTrace> traces = new IdentityHashMap<>();
        for (ToolPosition p : copy.positions) {
            // Interruption is checked for each position. The exception discards the partial copy
            // and releases the lock as it propagates.
            if (Thread.currentThread().isInterrupted())
                throw new CancellationException("Path copy cancelled");
            if (p.trace != null) p.trace = traces.computeIfAbsent(p.trace, trace -> trace.snapshot());
        }
        return copy;
    }

    synchronized long estimatedCacheBytes() {
        // For example, 10 positions with no final check start at 256 + 1600 = 1856 bytes.
        long bytes = 256L + positions.size() * 160L + (finalCheck == null ? 0L : finalCheck.estimatedRetainedBytes());
        if (ridgeValleySummary != null) bytes += 256L;
        Set<SegmentLineageTrace> traces = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ToolPosition p : positions) {
            // Three lineage ids add 24 + 12 = 36 bytes. Each distinct trace is counted once,
            // matching how cacheSnapshot copies traces.
            if (p.lineageParentSegmentIds != null) bytes += 24L + p.lineageParentSegmentIds.length * 4L;
            if (p.trace != null && traces.add(p.trace)) bytes += p.trace.estimatedCopyBytes();
        }
        return bytes;
    }

    public synchronized long getGeometryRevision() {
        return geometryRevision;
    }

    public int getSegmentCount() {
        return Math.max(0, positions.size() - 1);
    }

    /**
     * An out-of-range index returns null instead of throwing, and getSegmentKind relies on this.
     */
    public ToolPosition getPosition(int index) {
        if (index < 0 || index >= positions.size()) return null;
        return positions.get(index);
    }

    /**
     * An index without both ends, such as the last position index, reports TRANSITION.
     */
    public SegmentKind getSegmentKind(int index) {
        ToolPosition start = getPosition(index);
        ToolPosition end = getPosition(index + 1);
        if (start == null || end == null) return SegmentKind.TRANSITION;
        if (start.isCutting && end.isCutting) return SegmentKind.CUT;
        if (!start.isCutting && !end.isCutting) return SegmentKind.SKIP;
        return SegmentKind.TRANSITION;
    }

    private void updateBounds(ToolPosition p) {
        minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
        maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
    }

    private double distance(ToolPosition a, ToolPosition b) {
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private boolean samePosition(ToolPosition a, ToolPosition b) {
        return Math.abs(a.x - b.x) <= POSITION_EPS
                && Math.abs(a.y - b.y) <= POSITION_EPS
                && Math.abs(a.z - b.z) <= POSITION_EPS
                && Math.abs(a.axisRot - b.axisRot) <= POSITION_EPS
                && a.isCutting == b.isCutting;
    }

    /**
     * Positions are added one at a time through addPosition, so nulls and repeats are skipped just
     * as they are for single additions.
     */
    public void addAll(List<ToolPosition> positions) {
        for (ToolPosition pos : positions) addPosition(pos);
    }
}
