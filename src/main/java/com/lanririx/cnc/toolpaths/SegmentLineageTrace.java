/*
 * Records where each generated segment came from. record stores immutable snapshots of the start
 * and end ToolPosition, a stage string, a rule and parent ids, and hands out ids counting up from
 * 1, so 0 means nothing was recorded. The static helpers derive parent id lists from a
 * ToolPosition's incomingSegmentId or lineageParentSegmentIds. formatLineage walks the parents
 * depth first into an indented text tree limited by depth and node count. Instance methods
 * synchronize on the trace.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Deterministic lineage trace for generated tool-path segments/events.
 *
 * <p>Each trace node records where one output span came from and the parent
 * spans that conceptually produced it.</p>
 */
public final class SegmentLineageTrace {
    /**
     * Stage names are plain strings; record accepts any value and does not check it against these
     * constants.
     */
    public static final String STAGE_EMITTER = "EMITTER";
    public static final String STAGE_SAFETY = "SAFETY";
    public static final String STAGE_FIXTURE = "FIXTURE";
    public static final String STAGE_OPTIMIZER = "OPTIMIZER";
    public static final String STAGE_REDUNDANT = "REDUNDANT";
    public static final String STAGE_REDUNDANT_POST = "REDUNDANT_POST";
    public static final String STAGE_FIXTURE_POST = "FIXTURE_POST";
    public static final String STAGE_SAFETY_POST = "SAFETY_POST";
    private static final int DEFAULT_MAX_LINEAGE_DEPTH = 6;
    private static final int DEFAULT_MAX_LINEAGE_NODES = 64;

    /**
     * Holds primitive copies of a ToolPosition's coordinates, rotation, cutting flag and origin,
     * so later changes to the position do not alter the trace.
     */
    public static final class SegmentPositionSnapshot {
        private final double x;
        private final double y;
        private final double z;
        private final double axisRot;
        private final boolean cutting;
        private final int origin;

        private SegmentPositionSnapshot(double x, double y, double z, double axisRot,
                                        boolean cutting, int origin) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.axisRot = axisRot;
            this.cutting = cutting;
            this.origin = origin;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }

        public double getAxisRot() {
            return axisRot;
        }

        public boolean isCutting() {
            return cutting;
        }

        public int getOrigin() {
            return origin;
        }
    }

    public static final class SegmentLineageNode {
        private final int id;
        private final String stage;
        private final String rule;
        private final SegmentPositionSnapshot start;
        private final SegmentPositionSnapshot end;
        private final int[] parentIds;

        private SegmentLineageNode(int id, String stage, String rule,
                                   SegmentPositionSnapshot start, SegmentPositionSnapshot end,
                                   int[] parentIds) {
            this.id = id;
            this.stage = stage;
            this.rule = rule;
            this.start = start;
            this.end = end;
            // A null parent list becomes empty, and the array is copied here and again in
            // getParentIds, so callers cannot change a node's parents.
            this.parentIds = parentIds == null ? new int[0] : Arrays.copyOf(parentIds, parentIds.length);
        }

        public int getId() {
            return id;
        }

        public String getStage() {
            return stage;
        }

        public String getRule() {
            return rule;
        }

        public SegmentPositionSnapshot getStart() {
            return start;
        }

        public SegmentPositionSnapshot getEnd() {
            return end;
        }

        public int[] getParentIds() {
            return Arrays.copyOf(parentIds, parentIds.length);
        }
    }

    /**
     * Insertion order equals id order, because ids only increase.
     */
    private final Map<Integer, SegmentLineageNode> nodes = new LinkedHashMap<>();
    private int nextId = 1;

    /**
     * Copies the map only; nodes are shared between copies, which works because nodes are
     * immutable.
     */
    public synchronized SegmentLineageTrace snapshot() {
        SegmentLineageTrace copy = new SegmentLineageTrace();
        copy.nodes.putAll(nodes);
        copy.nextId = nextId;
        return copy;
    }

    /**
     * A rough size figure of 128 plus 384 per node, so 10 nodes give 3968.
     */
    public synchronized long estimatedCopyBytes() {
        return 128L + nodes.size() * 384L;
    }

    /**
     * Records nothing and returns 0 when either end is null; callers and formatLineage treat 0 as
     * no segment. Parent ids are deduplicated and stripped of non-positive values.
     */
    public synchronized int record(ToolPosition start, ToolPosition end, String stage, String rule, int[] parentIds) {
        if (start == null || end == null) {
            return 0;
        }
        int id = nextId++;
        int[] parents = normalizeParentIds(parentIds);
        SegmentLineageNode node = new SegmentLineageNode(id, stage, rule, snapshot(start), snapshot(end), parents);
        nodes.put(id, node);
        return id;
    }

    public synchronized SegmentLineageNode getNode(int id) {
        return nodes.get(id);
    }

    public synchronized String formatLineage(int segmentId) {
        return formatLineage(segmentId, DEFAULT_MAX_LINEAGE_DEPTH, DEFAULT_MAX_LINEAGE_NODES);
    }

    /**
     * Both limits are raised to at least 1. remaining is a one-element array so every recursive
     * call draws on one shared node budget. trim drops the final newline.
     */
    public synchronized String formatLineage(int segmentId, int maxDepth, int maxNodes) {
        if (segmentId <= 0) {
            return "Lineage: unavailable";
        }
        SegmentLineageNode root = nodes.get(segmentId);
        if (root == null) {
            return "Lineage: unavailable (segment id " + segmentId + " not found)";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Lineage segmentId=").append(segmentId).append('\n');
        int[] remaining = new int[] { Math.max(1, maxNodes) };
        appendNode(sb, root, 0, Math.max(1, maxDepth), remaining, new LinkedHashSet<>());
        return sb.toString().trim();
    }

    /**
     * Returns an empty string when the position has no trace or no incoming segment.
     */
    public static String describeForPosition(ToolPosition end) {
        if (end == null || end.trace == null || end.incomingSegmentId <= 0) {
            return "";
        }
        return end.trace.formatLineage(end.incomingSegmentId);
    }

    public static int[] parentIdsForPosition(ToolPosition pos) {
        if (pos == null || pos.incomingSegmentId <= 0) {
            return new int[0];
        }
        return new int[] { pos.incomingSegmentId };
    }

    /**
     * Uses the candidate's explicit lineage parents when it has any, otherwise the fallback; both
     * are normalized.
     */
    public static int[] chooseParentIds(ToolPosition candidate, int[] fallback) {
        if (candidate != null && candidate.lineageParentSegmentIds != null
                && candidate.lineageParentSegmentIds.length > 0) {
            return normalizeParentIds(candidate.lineageParentSegmentIds);
        }
        return normalizeParentIds(fallback);
    }

    /**
     * Keeps the first occurrence of each positive id in its original order, so {3, 0, 5, 3, −1}
     * becomes {3, 5}.
     */
    public static int[] normalizeParentIds(int[] parentIds) {
        if (parentIds == null || parentIds.length == 0) {
            return new int[0];
        }
        Set<Integer> ordered = new LinkedHashSet<>();
        for (int id : parentIds) {
            if (id > 0) {
                ordered.add(id);
            }
        }
        if (ordered.isEmpty()) {
            return new int[0];
        }
        int[] out = new int[ordered.size()];
        int i = 0;
        for (int id : ordered) {
            out[i++] = id;
        }
        return out;
    }

    /**
     * Covers positions after startIndexExclusive up to endIndexInclusive, clamped to the list;
     * start −1 and end 2 read indexes 0 through 2. Null positions and those without an incoming id
     * are skipped.
     */
    public static int[] collectParentIdsFromRange(List<ToolPosition> positions, int startIndexExclusive, int endIndexInclusive) {
        if (positions == null || positions.isEmpty()) {
            return new int[0];
        }
        int from = Math.max(0, startIndexExclusive + 1);
        int to = Math.min(endIndexInclusive, positions.size() - 1);
        if (to < from) {
            return new int[0];
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            ToolPosition p = positions.get(i);
            if (p != null && p.incomingSegmentId > 0) {
                ids.add(p.incomingSegmentId);
            }
        }
        int[] raw = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            raw[i] = ids.get(i);
        }
        return normalizeParentIds(raw);
    }

    private static SegmentPositionSnapshot snapshot(ToolPosition pos) {
        return new SegmentPositionSnapshot(pos.x, pos.y, pos.z, pos.axisRot, pos.isCutting, pos.origin);
    }

    /**
     * Each printed node uses one unit of budget. visiting holds the ids on the current path, so a
     * node reached again along its own path is printed once more, marked as a cycle, and not
     * expanded. Removing the id on exit lets a node shared by separate branches print under each
     * of them.
     */
    private void appendNode(StringBuilder sb, SegmentLineageNode node, int depth, int maxDepth, int[] remaining,
            Set<Integer> visiting) {
        if (node == null || remaining[0] <= 0) {
            return;
        }
        remaining[0]--;
        String indent = "  ".repeat(Math.max(0, depth));
        sb.append(indent)
                .append("- #").append(node.id).append(" ").append(node.stage == null ? "UNKNOWN_STAGE" : node.stage);
        if (node.rule != null && !node.rule.isBlank()) {
            sb.append(" (").append(node.rule).append(")");
        }
        sb.append(" ").append(formatSnapshot(node.start)).append(" -> ").append(formatSnapshot(node.end)).append('\n');
        // The depth limit returns before the node enters visiting, so a node at maximum depth is
        // printed without its parents.
        if (depth >= maxDepth) {
            return;
        }
        if (!visiting.add(node.id)) {
            sb.append(indent).append("  ").append("*cycle*").append('\n');
            return;
        }
        for (int parentId : node.parentIds) {
            SegmentLineageNode parent = nodes.get(parentId);
            if (parent == null) {
                // A parent id with no recorded node prints a placeholder line and does not use up
                // budget.
                sb.append(indent).append("  ").append("- #").append(parentId).append(" missing").append('\n');
                continue;
            }
            appendNode(sb, parent, depth + 1, maxDepth, remaining, visiting);
            // The truncation note appears whenever the budget hits zero after a child, even when
            // that child was the last parent.
            if (remaining[0] <= 0) {
                sb.append(indent).append("  ").append("... lineage truncated ...").append('\n');
                break;
            }
        }
        visiting.remove(node.id);
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator; coordinates print with three decimals,
     * rotation with two, and cutting as 1 or 0.
     */
    private static String formatSnapshot(SegmentPositionSnapshot p) {
        return String.format(Locale.ROOT,
                "(x=%.3f,y=%.3f,z=%.3f,b=%.2f,cut=%s,origin=%s)",
                p.x, p.y, p.z, p.axisRot, p.cutting ? "1" : "0", ToolPosition.originLabel(p.origin));
    }
}
