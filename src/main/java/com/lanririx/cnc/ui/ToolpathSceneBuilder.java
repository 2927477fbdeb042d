/*
 * Turns the scene's toolpaths into per-frame render items. Each visible path becomes one cached
 * line mesh, and timeline, highlight and tool items are drawn either as vertex ranges of that mesh
 * or as small extra meshes. append walks the paths in order and keeps running segment and length
 * offsets, so a global timeline position maps to a local segment inside each path. Three caches
 * (whole paths, fractional boundary segments, tool meshes) are filled on demand and counted in
 * builds. After each append, any cache entry not touched in that call is dropped. In analysis mode
 * append calls appendCurrentTool, which trims the tool cache itself.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ToolpathSceneBuilder {
    /**
     * Cache key for a whole-path mesh. A new geometry revision or a switch of frame gives a new
     * key, so a stale mesh is never reused and is evicted at the end of append.
     */
    private record Key(ToolpathData source, long revision, boolean stockFrame) {}
    /**
     * Cache key for one segment drawn from fraction start to fraction end, e.g. segment 7 from 0.0
     * to 0.6 when the timeline stops inside it.
     */
    private record Partial(Key path, int segment, double start, double end) {}
    /**
     * Keeps the snapshot the mesh was built from, so segment counts and positions read later match
     * the mesh even if the live source changes.
     */
    private record Mesh(ToolpathData snapshot, RenderGeometry geometry) {}

    private final Map<Key, Mesh> paths = new HashMap<>();
    private final Map<Partial, RenderGeometry> partials = new HashMap<>();
    private final Map<BitGeometry, RenderGeometry> tools = new HashMap<>();
    /**
     * A single point at the origin, moved by a pose to mark the tool tip.
     */
    private final RenderGeometry tip = RenderGeometry.builder(RenderGeometry.Topology.POINTS).vertex(new double[3], null).build();
    /**
     * A 50-unit line along Z, drawn as the tool when no bit geometry is known.
     */
    private final RenderGeometry shaft = RenderGeometry.builder(RenderGeometry.Topology.LINES).line(new double[3], new double[] {0, 0, 50}).build();
    /**
     * Counts cache misses across all three caches and only ever grows.
     */
    private long builds;

    long builds() { return builds; }

    /**
     * Adds every toolpath item for one frame to items, then evicts cache entries this call did not
     * use.
     */
    void append(ViewportScene scene, ViewportState state, List<SceneFrame.Item> items) {
        Set<Key> used = new HashSet<>();
        Set<Partial> usedPartials = new HashSet<>();
        Set<BitGeometry> usedTools = new HashSet<>();
        // The timeline fraction is scaled by this total. In analysis mode it is the segment count
        // of all paths, hidden or not; otherwise it is the summed segment count of the visible paths.
        double total = scene.analysisMode
                ? scene.getToolpaths().stream().mapToInt(p -> p == null ? 0 : p.getSegmentCount()).sum()
                : scene.getVisibleToolpaths().stream().mapToInt(ToolpathData::getSegmentCount).sum();
        // originalOffset counts the segments of every earlier path, while cumulative counts only
        // paths handled by the fractional timeline branch.
        int originalOffset = 0;
        double cumulative = 0;
        for (int index = 0; index < scene.getToolpaths().size(); index++) {
            ToolpathData source = scene.getToolpaths().get(index);
            double offset = scene.analysisMode ? originalOffset : cumulative;
            // This is advanced before the skip below, so null or empty paths still keep later
            // offsets aligned with their indices.
            originalOffset += source == null ? 0 : source.getSegmentCount();
            boolean highlighted = index == scene.getHighlightToolpathIndex() && scene.getHighlightSegmentIndex() >= 0;
            if (source == null || source.isEmpty()) continue;
            // The key is added to used even when the path is hidden, so a cached mesh survives the
            // eviction at the end.
            Key key = new Key(source, source.getGeometryRevision(), state.isToolpathRenderInStockFrame());
            used.add(key);
            boolean visible = scene.isToolpathVisible(index);
            // In analysis mode a hidden path is not highlighted either.
            if (scene.analysisMode && (!visible || !state.isShowToolpath())) highlighted = false;
            if ((visible && state.isShowToolpath()) || highlighted) {
                // The mesh is built at most once per key, and the snapshot is taken inside the
                // builder so mesh and data come from the same state.
                Mesh mesh = paths.computeIfAbsent(key, ignored -> {
                    builds += 1;
                    ToolpathData snapshot = source.snapshot();
                    return new Mesh(snapshot, path(snapshot, key.stockFrame));
                });
                RenderGeometry geometry = mesh.geometry();
                ToolpathData path = mesh.snapshot();
                int count = path.getSegmentCount();
                if (visible && state.isShowToolpath()) {
                    Color base = ToolpathRenderer.paletteColor(index);
                    // Outside timeline mode the whole mesh is drawn in the faded palette colour.
                    // In timeline mode the base item has zero vertices and only the ranges are
                    // drawn.
                    if (!scene.getTimelineMode())
                        items.add(item("toolpath-" + index, geometry, alpha(base, state), 0, geometry.vertexCount(), 1.2f, false));
                    else if (scene.centeredTimeline != null) {
                        // The profile bands are expressed around the current tip.
                        items.add(item("toolpath-" + index, geometry, base, 0, 0, 1.2f, false));
                        // originalOffset - count is this path's first global segment index, which
                        // appendCentered subtracts from the timeline's current index.
                        appendCentered(items, index, geometry, originalOffset - count, count, scene.centeredTimeline);
                    } else if (count > 0 && total > 0) {
                        // start and end are local segment positions. Example: total 100, timeline
                        // start 0.1, progress 0.35, offset 20 and 30 segments give start 0 and end
                        // 15.
                        double start = snap(Math.max(0, Math.max(offset, total * scene.getTimelineStart()) - offset));
                        double end = snap(Math.min(count, total * scene.getTimelineProgress() - offset));
                        items.add(item("toolpath-" + index, geometry, alpha(base, state), 0, 0, 1.2f, false));
                        if (end >= start) {
                            // Whole segments from first up to last are drawn as ranges, and a
                            // fractional start or end segment is drawn as a partial. For start 2.4
                            // and end 7.6 this gives whole segments 3 to 6, a partial of segment 2
                            // from 0.4 to 1.0, and a partial of segment 7 from 0.0 to 0.6.
                            int first = Math.min(count, (int) Math.ceil(start));
                            int last = Math.max(first, (int) Math.floor(end));
                        Color strategyColor = scene.colorToolpathsByStrategy ? base : null;
                        ranges(items, "timeline-" + index, geometry, first, last, state, true, strategyColor);
                        if (start < Math.ceil(start) && start < count) partial(items, usedPartials, key, path, (int) start, start % 1.0, Math.min(1.0, end - (int) start), state, index, strategyColor);
                        // The end partial is added only when its segment lies at or after the
                        // first whole segment and before count.
                        if (end > Math.floor(end) && (int) end >= Math.ceil(start) && end < count) partial(items, usedPartials, key, path, (int) end, 0.0, end % 1.0, state, index, strategyColor);
                        CncViewport.DisplayedSegment displayed = scene.getDisplayedTipSegment();
                        // Here the tool is drawn only outside analysis mode, only on the path
                        // holding the displayed tip, and at the same end position as the timeline.
                        if (!scene.analysisMode && scene.getShowTool() && displayed != null && displayed.toolpathIndex() == index) {
                            // A missing bit entry leaves bit null, so tool falls back to the shaft
                            // line.
                            BitGeometry bit = index < scene.getToolpathBitGeometries().size() ? scene.getToolpathBitGeometries().get(index) : null;
                            tool(items, usedTools, path, end, key.stockFrame, bit);
                        }
                        }
                        cumulative += count;
                    }
                }
                // The highlight index is local to the highlighted path. highlighted already
                // implies it is at least 0, and the check against count keeps the segments lookup
                // in range.
                int segment = scene.getHighlightSegmentIndex();
                if (highlighted && segment < count) {
                    RenderGeometry.Segment span = geometry.segments().get(segment);
                    items.add(item("highlight", geometry, new Color(0.95f, 0.2f, 0.2f, .9f), span.firstVertex(), span.vertexCount(), 2.2f, true));
                }
            } else {
                // A hidden path keeps an empty item while its mesh is still cached.
                Mesh retained = paths.get(key);
                // The added item has zero vertices, so nothing of the hidden path is drawn.
                if (retained != null) items.add(item("retained-path-" + index, retained.geometry(), Color.WHITE, 0, 0, 1f, false));
            }
        }
        // Drops every mesh whose key was not seen in this call, e.g. after a revision change or a
        // frame switch.
        paths.keySet().retainAll(used);
        partials.keySet().retainAll(usedPartials);
        // In analysis mode appendCurrentTool trims the tool cache with its own used set instead.
        if (!scene.analysisMode) tools.keySet().retainAll(usedTools);
        // In analysis mode the current tool position is drawn separately.
        if (scene.analysisMode) appendCurrentTool(scene, state, items);
    }


    /**
     * Draws each band as a range relative to the current segment. Example: global current 120, a
     * path starting at 100 and a band from -5 to 5 give local segments 15 to 24, clamped to the
     * path.
     */
    private static void appendCentered(List<SceneFrame.Item> items, int path,
            RenderGeometry geometry, int offset, int count, CenteredTimeline timeline) {
        int current = timeline.current() - offset;
        for (CenteredTimeline.Band band : timeline.bands()) {
            int first = Math.max(0, current + band.from());
            int last = Math.min(count, current + band.to());
            appendRange(items, "timeline-" + path, geometry, first, last, band.color());
        }
    }

    /**
     * Adds one item from the first vertex of segment first to the end of segment last-1. This
     * needs each segment's vertices to be consecutive, as path builds them. An empty or reversed
     * range adds nothing.
     */
    private static void appendRange(List<SceneFrame.Item> items, String id,
            RenderGeometry geometry, int first, int last, Color color) {
        if (last <= first) return;
        RenderGeometry.Segment a = geometry.segments().get(first);
        RenderGeometry.Segment b = geometry.segments().get(last - 1);
        items.add(item(id + "-" + first, geometry, color, a.firstVertex(), b.firstVertex() + b.vertexCount() - a.firstVertex(), 1.2f, false));
    }

    /**
     * Splits the range into runs of equal colour and adds one item per run. With a strategy colour
     * the whole range is one item.
     */
    private void ranges(List<SceneFrame.Item> items, String id, RenderGeometry geometry,
                        int first, int last, ViewportState state, boolean typeColors,
                        java.awt.Color strategyColor) {
        if (strategyColor != null) { appendRange(items, id, geometry, first, last, alpha(strategyColor, state)); return; }
        int begin = first;
        while (begin < last) {
            Color color = segmentColor(geometry.segments().get(begin), state, typeColors, strategyColor);
            int end = begin + 1;
            while (end < last && color.equals(segmentColor(geometry.segments().get(end), state, typeColors, strategyColor))) end++;
            appendRange(items, id, geometry, begin, end, color);
            begin = end;
        }
    }

    /**
     * Builds or reuses a mesh covering fraction start to end of one segment and adds it as a
     * boundary item. Its single segment record carries the original index and kind, so
     * segmentColor colours it like the full segment.
     */
    private void partial(List<SceneFrame.Item> items, Set<Partial> used, Key key,
                         ToolpathData path, int segment, double start, double end,
                         ViewportState state, int index,
                         java.awt.Color strategyColor) {
        if (end <= start) return;
        Partial partial = new Partial(key, segment, start, end);
        used.add(partial);
        RenderGeometry geometry = partials.computeIfAbsent(partial, ignored -> {
            builds++;
            RenderGeometry.Builder builder = RenderGeometry.builder(RenderGeometry.Topology.LINES);
            appendSegment(builder, path.getPosition(segment), path.getPosition(segment + 1), start, end, key.stockFrame);
            builder.segment(0, segment, path.getSegmentKind(segment).name());
            return builder.build();
        });
        items.add(item("timeline-boundary-" + index + "-" + segment, geometry, segmentColor(geometry.segments().get(0), state, true, strategyColor), 0, geometry.vertexCount(), 1.2f, false));
    }

    /**
     * Places the tool by global segment position. Example: paths of 40 and 60 segments at progress
     * 0.5 give time 50. With the tip on path 1 the offset is 40, so the tool sits at 10 on that
     * path.
     */
    void appendCurrentTool(ViewportScene scene, ViewportState state, List<SceneFrame.Item> items) {
        if (!scene.getShowTool() || !scene.getTimelineMode()) return;
        CncViewport.DisplayedSegment current = scene.getDisplayedTipSegment();
        if (current == null) return;
        int total = scene.getToolpaths().stream().mapToInt(ToolpathData::getSegmentCount).sum();
        double time = total * scene.getTimelineProgress();
        int offset = 0;
        Set<BitGeometry> used = new HashSet<>();
        for (int i = 0; i < current.toolpathIndex(); i++) offset += scene.getToolpaths().get(i).getSegmentCount();
        tool(items, used, scene.getToolpaths().get(current.toolpathIndex()),
                Math.max(0, time - offset), state.isToolpathRenderInStockFrame(),
                scene.getDisplayedToolGeometry());
        // Leaves only the bit used now in the tool cache.
        tools.keySet().retainAll(used);
    }

    private void tool(List<SceneFrame.Item> items, Set<BitGeometry> used, ToolpathData path,
                      double progress, boolean stockFrame, BitGeometry bit) {
        // Maps progress to a segment and a fraction: 3.25 gives segment 3 at 0.25, while exactly
        // 3.0 gives the end of segment 2. The segment is clamped to the last one.
        int segment = Math.min(path.getSegmentCount() - 1, Math.max(0, (int) Math.ceil(progress) - 1));
        ToolPosition a = path.getPosition(segment);
        ToolPosition b = path.getPosition(segment + 1);
        double t = Math.max(0, Math.min(1, progress - segment));
        double angle = ToolpathUtilities.lerpAngle(a.axisRot, b.axisRot, t);
        double[] position = ToolpathUtilities.lerp(point(a), point(b), t);
        // In the stock frame the position is transformed by the interpolated rotary angle, and the
        // pose below rotates the mesh by the negative of that angle.
        if (stockFrame) position = ToolpathUtilities.transformToStock(position, angle);
        RenderGeometry geometry = shaft;
        if (bit != null) {
            used.add(bit);
            // Each bit's mesh is built once, and each STL triangle's normal is copied to its three
            // vertices.
            geometry = tools.computeIfAbsent(bit, ignored -> {
                builds++;
                StlModel model = ToolMeshBuilder.build(bit);
                RenderGeometry.Builder builder = RenderGeometry.builder(RenderGeometry.Topology.TRIANGLES);
                for (int i = 0; i < model.triangleCount(); i++) {
                    float[] n = model.getNormals().get(i);
                    for (int v = 0; v < 3; v++) {
                        float[] p = model.getVertices().get(i * 3 + v);
                        builder.vertex(new double[] {p[0], p[1], p[2]}, new double[] {n[0], n[1], n[2]});
                    }
                }
                return builder.build();
            });
        }
        SceneFrame.Pose pose = new SceneFrame.Pose(position[0], position[1], position[2], stockFrame ? -angle : 0);
        items.add(new SceneFrame.Item("tool", geometry,
                bit == null ? new Color(.9f, .2f, .6f, .9f) : new Color(.8f, .8f, .85f),
                bit != null, false, false, 2f, 0, geometry.vertexCount(), pose, null, false, false));
        // The tip marker is drawn at the same position with no rotation.
        items.add(new SceneFrame.Item("tool-tip", tip, new Color(.95f, .25f, .2f, .95f),
                false, false, false, 6f, 0, 1, new SceneFrame.Pose(position[0], position[1], position[2], 0), null, true, false));
    }

    private static SceneFrame.Item item(String id, RenderGeometry geometry, Color color,
                                        int first, int count, float width, boolean overlay) {
        return new SceneFrame.Item(id, geometry, color, false, false, false, width,
                first, count, SceneFrame.Pose.IDENTITY, null, overlay, false);
    }

    private static Color segmentColor(RenderGeometry.Segment span, ViewportState state,
            boolean types, java.awt.Color strategyColor) {
        // A strategy colour wins. Otherwise, when types is set, segments of kind CUT are blue, and
        // all other segments are green.
        Color color = strategyColor != null ? strategyColor
            : types && span.kind().equals("CUT") ? new Color(70, 140, 255)
            : new Color(60, 180, 90);
        return alpha(color, state);
    }

    private static Color alpha(Color color, ViewportState state) {
        // The percentage is clamped to 0..100 and becomes opacity: 25 gives round(255 * 0.75) =
        // 191, and 100 gives fully transparent.
        int alpha = (int) Math.round(255.0 * (1.0 - Math.max(0.0, Math.min(100.0, state.getToolpathFarTransparencyPercent())) / 100.0));
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * Adds one tessellated run of lines per segment. The builder's vertex count before each
     * segment is recorded as that segment's first vertex, which appendRange and the highlight rely
     * on.
     */
    private static RenderGeometry path(ToolpathData path, boolean stockFrame) {
        RenderGeometry.Builder result = RenderGeometry.builder(RenderGeometry.Topology.LINES);
        for (int segment = 0; segment < path.getSegmentCount(); segment++) {
            int first = result.vertexCount();
            appendSegment(result, path.getPosition(segment), path.getPosition(segment + 1), 0, 1, stockFrame);
            result.segment(first, segment, path.getSegmentKind(segment).name());
        }
        return result.build();
    }

    /**
     * Tessellates the move from a to b between fractions start and end, interpolating position and
     * rotary angle at both ends.
     */
    private static void appendSegment(RenderGeometry.Builder builder, ToolPosition a, ToolPosition b,
            double start, double end, boolean stockFrame) {
        ToolpathTessellator.forEachLine(
                ToolpathUtilities.lerp(point(a), point(b), start),
                ToolpathUtilities.lerp(point(a), point(b), end),
                ToolpathUtilities.lerpAngle(a.axisRot, b.axisRot, start),
                ToolpathUtilities.lerpAngle(a.axisRot, b.axisRot, end),
                stockFrame, builder::line);
    }

    /**
     * Rounds values within 1e-9 of an integer, so 14.9999999999 becomes 15 and ceil or floor don't
     * create a sliver partial.
     */
    private static double snap(double value) { return Math.abs(value - Math.rint(value)) <= 1e-9 ? Math.rint(value) : value; }
    private static double[] point(ToolPosition p) { return new double[] {p.x, p.y, p.z}; }
}
