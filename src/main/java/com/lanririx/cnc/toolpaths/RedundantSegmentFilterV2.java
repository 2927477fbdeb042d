/*
 * Removes the parts of clamped cutting sequences that retrace ground already cut by earlier
 * sequences on the same scanline. Each sequence is keyed by its rotation angle, its dominant
 * motion axis, its median cross-axis coordinate and the tool geometry. The ActiveProfile for that
 * key stores every earlier sequence, and each new position is tested against them within 20% of
 * the tool radius in both XY and Z. Redundant runs at least 5 mm long are replaced by a retract
 * and a horizontal rapid. Profiles persist across calls until clear(), so a sequence is only
 * compared with those filtered before it, and call order changes the output.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Filters redundant segments from toolpaths using bit geometry-aware 3D overlap detection.
 * Tracks active scanlines and detects when subsequent passes overlap with previous cutting sequences
 * based on tool radius, raster direction, and actual XYZ positions.
 */
public class RedundantSegmentFilterV2 {
    /**
     * Length is measured in XY only by computePathLength. For example, four redundant points 2 mm
     * apart span 6 mm and are removed, while three such points span 4 mm and are copied unchanged.
     */
    private static final double MIN_REDUNDANT_LENGTH_MM = 5.0; // Redundant runs < 5mm are kept
    /**
     * The threshold is the maximum tool radius times this factor. For example, a 6 mm bit has a 3
     * mm radius, giving 0.6 mm, applied both to XY distance and to Z difference.
     */
    private static final double OVERLAP_TOLERANCE_FACTOR = 0.20; // Within 20% tool radius = redundant

    /**
     * Supplies the tool and config used to build keys and geometry, and is passed on to
     * computeOptimalSafeZ.
     */
    private final PlanningContextV2 context;
    /**
     * Fallback retract height, used when computeOptimalSafeZ returns NaN, when no position follows
     * a run, or when a run starts the sequence.
     */
    private final double safeZ;
    /**
     * Shared across filterSequence calls. Each entry accumulates every clamped sequence mapped to
     * its key and is never pruned until clear().
     */
    private final Map<ScanlineKey, ActiveProfile> activeScanlines = new HashMap<>();

    /**
     * Key identifying an active scanline for redundancy detection.
     */
    private static final class ScanlineKey {
        private final BitGeometry tool;
        private final double angle;
        private final RasterDirectionV2 direction;
        /**
         * Equality compares 25 μm bins, not raw values. For example, 10.000 and 10.012 both round
         * to bin 400, but 10.013 rounds to 401.
         */
        private final double coordinate; // X for ALONG_Y, Y for ALONG_X (compared in 25μm bins)
        /**
         * Not part of equals or hashCode. It only carries the radius used for the overlap
         * threshold.
         */
        private final double toolRadius;

        ScanlineKey(BitGeometry tool, double angle, RasterDirectionV2 direction,
                double coordinate, double toolRadius) {
            this.tool = tool;
            this.angle = angle;
            this.direction = direction;
            this.coordinate = coordinate;
            this.toolRadius = toolRadius;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof ScanlineKey k))
                return false;
            // Angles match within 1e-6, coordinates must share a bin, and geometry must match;
            // toolRadius is ignored.
            return Math.abs(angle - k.angle) < 1e-6
                    && quantize(coordinate) == quantize(k.coordinate)
                    && direction == k.direction
                    && toolsEqual(tool, k.tool);
        }

        @Override
        public int hashCode() {
            // The tool is left out of the hash, so keys that differ only in geometry share a
            // bucket and are told apart by equals.
            return Objects.hash(direction, Math.round(angle * 1000.0), quantize(coordinate));
        }

        private static long quantize(double coord) {
            final double COORD_BIN_MM = 0.025; // 25 μm
            return Math.round(coord / COORD_BIN_MM);
        }

        private boolean toolsEqual(BitGeometry a, BitGeometry b) {
            if (a == b)
                return true;
            if (a == null || b == null)
                return false;
            // Tip diameter is compared exactly, while diameter and angle use tolerances. Flute
            // length and cutting depth are not compared.
            return a.getType() == b.getType()
                    && Math.abs(a.getDiameterMm() - b.getDiameterMm()) < 1e-6
                    && Math.abs(a.getAngleDeg() - b.getAngleDeg()) < 0.001
                    && Double.compare(a.getTipDiameterMm(), b.getTipDiameterMm()) == 0
                    && a.getTipShape() == b.getTipShape();
        }
    }

    /**
     * Active cutting profile for a single scanline.
     * Tracks the cutting sequences already seen on this scanline, used for overlap detection.
     */
    private static final class ActiveProfile {
        /**
         * Grows by one entry per clamped sequence with this key, so each overlap check costs more
         * as passes accumulate.
         */
        private final List<CuttingSequence> sequences = new ArrayList<>();

        /**
         * Returns true at the first stored sequence within the threshold.
         */
        boolean overlapsWithPosition(ToolPosition pos, double threshold) {
            for (CuttingSequence seq : sequences) {
                if (seq.overlapsWithPosition(pos, threshold))
                    return true;
            }
            return false;
        }

        void updateWith(List<ToolPosition> newSequence) {
            sequences.add(new CuttingSequence(newSequence));
        }
    }

    /**
     * Single contiguous cutting sequence for redundancy detection.
     * Represents material cut by a continuous tool motion.
     */
    private static final class CuttingSequence {
        private final List<ToolPosition> positions;

        CuttingSequence(List<ToolPosition> positions) {
            // The list is copied so that later changes to the caller's list cannot alter what the
            // profile remembers.
            this.positions = new ArrayList<>(positions);
        }

        /**
         * A position overlaps when the XY-closest point on some segment lies within the threshold
         * in XY, and the Z interpolated at that same parameter is within the threshold of pos.z.
         */
        boolean overlapsWithPosition(ToolPosition pos, double threshold) {
            // Simple distance check: if pos is within threshold of ANY position in this
            // sequence
            // and sufficiently close in Z, consider it overlapping
            double thresholdSq = threshold * threshold;

            // Check line segments, not just vertices
            for (int i = 0; i < positions.size() - 1; i++) {
                ToolPosition p1 = positions.get(i);
                ToolPosition p2 = positions.get(i + 1);

                // Find closest point on segment to pos
                double t = closestParameterOnSegment(pos.x, pos.y, p1.x, p1.y, p2.x, p2.y);
                double closestX = p1.x + t * (p2.x - p1.x);
                double closestY = p1.y + t * (p2.y - p1.y);
                // Worked example: segment (0,0,-1) to (10,0,-3) with pos (4,0.3,-1.9) gives t=0.4
                // and closest point (4,0,-1.8). That yields dxySq=0.09, which is under 0.36 for a
                // 0.6 threshold, and dz=0.1, so the position overlaps.
                double closestZ = p1.z + t * (p2.z - p1.z);

                double dxySq = (pos.x - closestX) * (pos.x - closestX) + (pos.y - closestY) * (pos.y - closestY);
                if (dxySq < thresholdSq && Math.abs(pos.z - closestZ) < threshold) {
                    return true;
                }
            }

            // Also check vertices for safety
            for (ToolPosition p : positions) {
                // A stored sequence with a single position has no segments, so only this vertex
                // loop can match it.
                double dx = pos.x - p.x;
                double dy = pos.y - p.y;
                if (dx * dx + dy * dy < thresholdSq && Math.abs(pos.z - p.z) < threshold) {
                    return true;
                }
            }
            return false;
        }

        private double closestParameterOnSegment(double px, double py, double x1, double y1, double x2, double y2) {
            double dx = x2 - x1;
            double dy = y2 - y1;
            double lengthSq = dx * dx + dy * dy;
            // For a degenerate segment shorter than 1e-6 mm, the start point is used.
            if (lengthSq < 1e-12)
                return 0.0;
            double t = ((px - x1) * dx + (py - y1) * dy) / lengthSq;
            // Clamping t to [0,1] keeps the closest point on the segment rather than on the
            // infinite line through it.
            return Math.max(0.0, Math.min(1.0, t));
        }
    }

    public RedundantSegmentFilterV2(PlanningContextV2 context, double safeZ) {
        this.context = context;
        this.safeZ = safeZ;
    }

    /**
     * Filters redundant segments from a sequence.
     *
     * @param sequence   input sequence to process
     * @param wasClamped whether this sequence has clamped moves
     * @return filtered sequence with redundancies removed
     */
    public List<ToolPosition> filterSequence(List<ToolPosition> sequence, boolean wasClamped) {
        // Only this path returns an immutable list; all others return a new ArrayList.
        if (sequence == null || sequence.isEmpty()) {
            return List.of();
        }

        // Unclamped sequences are neither filtered nor recorded, so later clamped passes are never
        // compared against them.
        if (!wasClamped) {
            // Non-clamped sequences are returned unchanged
            return new ArrayList<>(sequence);
        }

        // Extract scanline key from sequence
        ScanlineKey key = computeScanlineKey(sequence);
        // A null key arises only when the context has no tool. In that case the sequence passes
        // through unrecorded.
        if (key == null) {
            return new ArrayList<>(sequence);
        }

        // Get or create active profile for this scanline
        ActiveProfile profile = activeScanlines.computeIfAbsent(key, k -> new ActiveProfile());

        // Detect redundant positions: check overlap for each position
        boolean[] isRedundant = detectRedundantPositions(sequence, profile, key.toolRadius);

        // Remove redundant runs, inserting transit moves at gaps
        List<ToolPosition> result = consolidateRedundantRuns(sequence, isRedundant);

        // Update profile with this (unfiltered) sequence
        profile.updateWith(sequence);

        // Detection ran before updateWith, so a sequence is never compared with itself. The full
        // unfiltered sequence, including removed runs, is what the profile stores.
        return result;
    }

    /**
     * Extracts scanline key from a cutting sequence.
     * Infers the raster direction of the sequence and the coordinate value
     * on the cross axis.
     */
    private ScanlineKey computeScanlineKey(List<ToolPosition> sequence) {
        // Guards the medians, which would index values[-1] on an empty list.
        if (sequence.isEmpty())
            return null;

        ToolPosition first = sequence.get(0);
        // The first position's rotation stands for the whole sequence. The cross-axis coordinate
        // is a median, so a few off-line points shift it less than an average would.
        double angle = first.axisRot;

        // Determine raster direction from actual motion
        RasterDirectionV2 direction = inferRasterDirection(sequence);

        // Compute coordinate as median of the cross axis
        double coordinate = direction == RasterDirectionV2.ALONG_Y ? computeMedianX(sequence) : computeMedianY(sequence);

        BitSetting tool = context.getTool();
        if (tool == null)
            return null;

        BitGeometry geometry = toBitGeometry(tool);
        // Uses the geometry's maximum radius, falling back to half the nominal diameter only when
        // no geometry was built.
        double toolRadius = geometry != null ? geometry.getMaxRadiusMm() : tool.getDiameter() * 0.5;

        return new ScanlineKey(geometry, angle, direction, coordinate, toolRadius);
    }

    /**
     * Infers raster direction by analyzing motion in the cutting sequence.
     * Direction determined by which axis has greater total displacement.
     */
    private RasterDirectionV2 inferRasterDirection(List<ToolPosition> sequence) {
        // Zero or one position gives ALONG_X by default.
        if (sequence.size() < 2)
            return RasterDirectionV2.ALONG_X;

        double xVar = 0.0, yVar = 0.0;
        ToolPosition prev = sequence.get(0);

        for (int i = 1; i < sequence.size(); i++) {
            ToolPosition curr = sequence.get(i);
            xVar += Math.abs(curr.x - prev.x);
            yVar += Math.abs(curr.y - prev.y);
            prev = curr;
        }

        // Ties, including pure Z motion, go to ALONG_Y. For example, (0,0)→(10,1)→(20,1) gives
        // xVar 20 and yVar 1, so the result is ALONG_X and the key uses the median Y of 0,1,1,
        // which is 1.
        return xVar > yVar ? RasterDirectionV2.ALONG_X : RasterDirectionV2.ALONG_Y;
    }

    /**
     * Detects which positions overlap with any prior cutting sequence.
     */
    private boolean[] detectRedundantPositions(List<ToolPosition> sequence, ActiveProfile profile, double toolRadius) {
        boolean[] isRedundant = new boolean[sequence.size()];
        double threshold = toolRadius * OVERLAP_TOLERANCE_FACTOR;

        for (int i = 0; i < sequence.size(); i++) {
            ToolPosition pos = sequence.get(i);
            isRedundant[i] = profile.overlapsWithPosition(pos, threshold);
        }

        return isRedundant;
    }

    /**
     * Removes redundant runs and inserts safeZ transit at gaps.
     */
    private List<ToolPosition> consolidateRedundantRuns(List<ToolPosition> sequence, boolean[] isRedundant) {
        List<ToolPosition> result = new ArrayList<>(sequence.size());
        int i = 0;

        while (i < sequence.size()) {
            if (isRedundant[i]) {
                // Start of redundant run - measure its length
                int runStart = i;
                while (i < sequence.size() && isRedundant[i])
                    i++;
                int runEnd = i;

                // Passes the inclusive last index. A run of one redundant position therefore has
                // length 0 and is always kept.
                double runLength = computePathLength(sequence, runStart, runEnd - 1);

                if (runLength >= MIN_REDUNDANT_LENGTH_MM) {
                    // Redundant run is long enough to consolidate
                    // Insert transit moves: retract to safeZ, then move horizontally
                    int[] runParentIds = collectRunParentIds(sequence, runStart, runEnd);

                    // Retract to safeZ at current position
                    if (!result.isEmpty()) {
                        // A retract is added only after something has been emitted. A run at the
                        // start of a sequence yields just the rapid.
                        ToolPosition last = result.get(result.size() - 1);
                        double localSafeZ = safeZ;
                        if (runEnd < sequence.size()) {
                            ToolPosition next = sequence.get(runEnd);
                            // Prefers the height computeOptimalSafeZ finds between the last kept
                            // position and the resume point, and uses safeZ when it returns NaN.
                            double optZ = StlSafetyFilterV2.computeOptimalSafeZ(last, next, context);
                            if (!Double.isNaN(optZ)) {
                                localSafeZ = optZ;
                            }
                        }
                        // The non-cutting retract carries the lineage of the removed run. When a
                        // run reaches the end of the sequence, this retract is the last output and
                        // the tail positions are dropped.
                        ToolPosition retract = createPosition(last.x, last.y, localSafeZ, last.axisRot, false, 70);
                        retract.lineageParentSegmentIds = runParentIds;
                        result.add(retract);
                    }

                    // Transit to the first position after the redundant run (horizontal at safe Z)
                    // if it exists
                    if (runEnd < sequence.size()) {
                        ToolPosition next = sequence.get(runEnd);
                        double localSafeZ = safeZ;
                        if (!result.isEmpty()) {
                            ToolPosition prev = result.get(result.size() - 1);
                            // The last emitted Z is the retract height just added, so the rapid
                            // stays horizontal. Only a run at the start of a sequence uses safeZ
                            // here.
                            localSafeZ = prev.z;
                        }
                        ToolPosition rapid = createPosition(next.x, next.y, localSafeZ, next.axisRot, false, 71);
                        rapid.lineageParentSegmentIds = runParentIds;
                        result.add(rapid);
                    }
                } else {
                    // Short run - just copy all redundant positions as-is
                    for (int j = runStart; j < runEnd; j++) {
                        // Short runs are kept, so redundant positions survive when the run is
                        // under 5 mm.
                        result.add(sequence.get(j));
                    }
                }

                // Continue with next non-redundant position
            } else {
                result.add(sequence.get(i));
                i++;
            }
        }

        return result;
    }

    /**
     * Example: runStart 3, runEnd 6, size 10 gives the call (2, 6), which also covers the kept
     * position before the run. If the run reaches the end, the upper bound is clamped to the last
     * index.
     */
    private int[] collectRunParentIds(List<ToolPosition> sequence, int runStart, int runEndExclusive) {
        if (sequence == null || sequence.isEmpty()) {
            return new int[0];
        }
        int from = Math.max(0, runStart);
        int to = Math.max(from, Math.min(sequence.size() - 1, runEndExclusive));
        return SegmentLineageTrace.collectParentIdsFromRange(sequence, from - 1, to);
    }

    /**
     * Computes total path length through a run of positions.
     */
    private double computePathLength(List<ToolPosition> sequence, int start, int end) {
        double length = 0.0;
        // Stops before size-1 so that i+1 stays in range. Z changes add nothing to the length.
        for (int i = start; i < end && i < sequence.size() - 1; i++) {
            ToolPosition p1 = sequence.get(i);
            ToolPosition p2 = sequence.get(i + 1);
            length += Math.hypot(p2.x - p1.x, p2.y - p1.y);
        }
        return length;
    }

    /**
     * Computes average X coordinate of sequence.
     */
    private double computeAverageX(List<ToolPosition> sequence) {
        double sum = 0.0;
        for (ToolPosition pos : sequence) {
            sum += pos.x;
        }
        return sum / sequence.size();
    }

    /**
     * Computes average Y coordinate of sequence.
     */
    private double computeAverageY(List<ToolPosition> sequence) {
        double sum = 0.0;
        for (ToolPosition pos : sequence) {
            sum += pos.y;
        }
        return sum / sequence.size();
    }

    /**
     * Computes median X coordinate of sequence (for ALONG_Y direction).
     */
    private double computeMedianX(List<ToolPosition> sequence) {
        double[] values = new double[sequence.size()];
        for (int i = 0; i < sequence.size(); i++) {
            values[i] = sequence.get(i).x;
        }
        Arrays.sort(values);
        int mid = values.length / 2;
        // Even counts average the two middle values. For example, X values 3,1,2,8 sort to
        // 1,2,3,8, and the median is (2+3)/2 = 2.5.
        return values.length % 2 == 0 ? (values[mid - 1] + values[mid]) * 0.5
                : values[mid];
    }

    /**
     * Computes median Y coordinate of sequence (for ALONG_X direction).
     */
    private double computeMedianY(List<ToolPosition> sequence) {
        double[] values = new double[sequence.size()];
        for (int i = 0; i < sequence.size(); i++) {
            values[i] = sequence.get(i).y;
        }
        Arrays.sort(values);
        int mid = values.length / 2;
        return values.length % 2 == 0 ? (values[mid - 1] + values[mid]) * 0.5
                : values[mid];
    }

    /**
     * Converts BitSetting to BitGeometry for profile lookups.
     */
    private BitGeometry toBitGeometry(BitSetting bitSetting) {
        if (bitSetting == null)
            return null;
        // There is no default branch, so every bit type must be mapped here.
        BitGeometry.Type type = switch (bitSetting.getType()) {
            case BALL_NOSE -> BitGeometry.Type.BALL_NOSE;
            case V_BIT -> BitGeometry.Type.V_BIT;
            case FLAT_END -> BitGeometry.Type.FLAT_END;
        };
        // Negative diameter and flute length are clamped to 0. Cutting depth comes from the config
        // and is 0 when the context or config is missing.
        double diameter = Math.max(0.0, bitSetting.getDiameter());
        double angleDeg = bitSetting.getAngleDeg();
        double fluteLength = Math.max(0.0, bitSetting.getFluteLength());
        double cuttingDepth = 0.0;
        if (context != null && context.getConfig() != null) {
            cuttingDepth = Math.max(0.0, context.getConfig().getEffectiveCuttingDepthMmForToolGeometry());
        }
        return new BitGeometry(
                type,
                diameter,
                angleDeg,
                fluteLength,
                cuttingDepth,
                bitSetting.getTipDiameterMm(),
                bitSetting.getTipShape());
    }

    /**
     * Helper to create a ToolPosition.
     */
    private ToolPosition createPosition(double x, double y, double z, double axisRot, boolean isCutting, int origin) {
        ToolPosition p = new ToolPosition();
        p.x = x;
        p.y = y;
        p.z = z;
        p.axisRot = axisRot;
        p.isCutting = isCutting;
        p.origin = origin;
        return p;
    }

    /**
     * Clears all active scanlines.
     */
    public void clear() {
        // Later sequences are then compared only against sequences filtered after this call.
        activeScanlines.clear();
    }
}
