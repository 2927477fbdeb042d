/*
 * Maps a pointer position to the toolpath segment drawn nearest to it in a rendered frame, and
 * finds, outlines or highlights the geometry of one segment by its absolute index. Scene items
 * name their toolpath in their id. pathIndex reads that number, and offsets turns per-path segment
 * numbers into absolute indices by adding the segment counts of all earlier paths. Each item draws
 * a vertex range of a RenderGeometry whose segment spans are found by binary search, so spans are
 * expected to be sorted both by first vertex and by segment index. Picking tests projected line
 * pairs against the pointer, then rejects hits an opaque triangle covers.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.IntPredicate;

/**
 * Projects rendered toolpath segments into the viewport and chooses
 * the nearest visible source segment before material or model.
 */
final class SegmentPicker {
    /** One picked source segment. */
    record Hit(int index, double distance, double depth, double x, double y) {}

    private SegmentPicker() {}

    /** Pick a timeline segment using the supplied view frame. */
    static Hit pick(SceneFrame frame, int[] offsets, double x, double y) {
        return pick(frame, offsets, x, y, index -> true);
    }

    /** Picks a source segment only when the predicate accepts its
     *  absolute timeline index.
     */
    static Hit pick(SceneFrame frame, int[] offsets, double x, double y, IntPredicate eligible) {
        // Every pair within reach is collected first, because the order of items says nothing
        // about which hit wins.
        List<Hit> hits = new ArrayList<>();
        for (SceneFrame.Item item : frame.items()) {
            int path = pathIndex(item.id());
            // Items without a usable path index, fully transparent items and empty ranges cannot
            // be picked.
            if (path < 0 || path >= offsets.length
                    || item.color().getAlpha() == 0 || item.vertexCount() == 0) { continue; }
            RenderGeometry mesh = item.geometry();
            List<RenderGeometry.Segment> spans = mesh.segments();
            int candidate = 0;
            int limit = spans.size();
            // Binary search for the first span whose vertices reach past the start of the item's
            // range. Example: spans over vertices 0-9, 10-19 and 20-29 with item.firstVertex() 15
            // give candidate 1.
            while (candidate < limit) {
                int middle = (candidate + limit) >>> 1;
                RenderGeometry.Segment span = spans.get(middle);
                if (span.firstVertex() + span.vertexCount() <= item.firstVertex()) {
                    candidate = middle + 1;
                } else {
                    limit = middle;
                }
            }
            // Walks spans until one starts at or after the end of the item's range.
            for (int segment = candidate; segment < spans.size()
                    && spans.get(segment).firstVertex() < item.firstVertex() + item.vertexCount();
                    segment++) {
                RenderGeometry.Segment span = spans.get(segment);
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                // The predicate sees the absolute index, the path offset plus the span's own
                // segment index.
                if (!eligible.test(offsets[path] + span.segmentIndex())) { continue; }
                // The span is clipped to the vertex range the item draws, since an item may show
                // only part of the geometry.
                int begin = Math.max(span.firstVertex(), item.firstVertex());
                int end = Math.min(span.firstVertex() + span.vertexCount(),
                        item.firstVertex() + item.vertexCount());
                // Vertices form independent line pairs, so the loop steps by two and drops a
                // trailing unpaired vertex.
                for (int vertex = begin; vertex + 1 < end; vertex += 2) {
                    // Interruption is checked only when vertex is a multiple of 256, keeping the
                    // check off most pairs.
                    if ((vertex & 255) == 0 && Thread.currentThread().isInterrupted()) {
                        throw new CancellationException();
                    }
                    double[] a = project(frame, item, mesh.point(vertex));
                    double[] c = project(frame, item, mesh.point(vertex + 1));
                    double sx = c[0] - a[0], sy = c[1] - a[1];
                    double denominator = sx * sx + sy * sy;
                    // Fraction along the projected segment of the point nearest the pointer,
                    // clamped to the segment; a segment that projects to almost a single point
                    // uses its first end. Example: ends (0,0) and (10,0) with the pointer at (4,3)
                    // give unit 0.4, nearest point (4,0) and distance 3.
                    double unit = denominator < 1e-12 ? 0 : Math.max(0, Math.min(
                            1, ((x - a[0]) * sx + (y - a[1]) * sy) / denominator));
                    double px = a[0] + unit * sx, py = a[1] + unit * sy;
                    double distance = Math.hypot(x - px, y - py);
                    // Only pairs within 6 units of the pointer, in projected coordinates, count as
                    // hits.
                    if (distance <= 6.0) {
                        // Depth is interpolated at the same fraction as the nearest point, so
                        // occlusion is tested exactly there.
                        hits.add(new Hit(offsets[path] + span.segmentIndex(), distance,
                                a[2] + unit * (c[2] - a[2]), px, py));
                    }
                }
            }
        }
        // Nearest hit first. On equal distance the larger projected depth wins, which occluded
        // also treats as nearer, and the lower index breaks any remaining tie.
        hits.sort(Comparator.comparingDouble(Hit::distance)
                .thenComparing(Comparator.comparingDouble(Hit::depth).reversed())
                .thenComparingInt(Hit::index));
        // Falls back to farther hits when nearer ones are hidden; null means nothing visible lies
        // within reach.
        for (Hit hit : hits) { if (!occluded(frame, hit)) { return hit; } }
        return null;
    }

    /** Returns whether an opaque material surface is closer than the
     *  projected segment intersection.
     */
    static boolean occluded(SceneFrame frame, Hit hit) {
        for (SceneFrame.Item item : frame.items()) {
            // Only opaque, filled triangle items can hide a segment. Vertices are read in groups
            // of three, so vertexCount is expected to be a multiple of 3.
            if (item.overlay() || item.wireframe() || item.color().getAlpha() < 255
                    || item.geometry().topology() != RenderGeometry.Topology.TRIANGLES) { continue; }
            for (int vertex = item.firstVertex();
                    vertex < item.firstVertex() + item.vertexCount(); vertex += 3) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                RenderGeometry mesh = item.geometry();
                double[] a = project(frame, item, mesh.point(vertex));
                double[] b = project(frame, item, mesh.point(vertex + 1));
                double[] c = project(frame, item, mesh.point(vertex + 2));
                // Twice the signed area of the projected triangle; a triangle seen edge-on has
                // none and cannot cover a point.
                double denominator = (b[1] - c[1]) * (a[0] - c[0]) + (c[0] - b[0]) * (a[1] - c[1]);
                if (Math.abs(denominator) < 1e-12) { continue; }
                // Barycentric weights of the hit point: alpha for a, beta for b and the rest for
                // c; all three are non-negative only inside the triangle.
                double alpha = ((b[1] - c[1]) * (hit.x - c[0]) + (c[0] - b[0]) * (hit.y - c[1])) / denominator;
                double beta = ((c[1] - a[1]) * (hit.x - c[0]) + (a[0] - c[0]) * (hit.y - c[1])) / denominator;
                double gamma = 1 - alpha - beta;
                // Covered only when the triangle's interpolated depth exceeds the hit's by more
                // than 1e-7, so a surface at the segment's own depth does not hide it.
                if (alpha >= 0 && beta >= 0 && alpha + beta <= 1
                        && alpha * a[2] + beta * b[2] + gamma * c[2] > hit.depth + 1e-7) { return true; }
            }
        }
        return false;
    }

    /** Projects one local item point into the current frame. */
    static double[] project(SceneFrame frame, SceneFrame.Item item, double[] local) {
        SceneFrame.Pose pose = item.pose();
        // The local point is turned by rotationY degrees about the y axis and moved by the pose
        // offset before the camera projects it; result indices 0 and 1 are screen coordinates, and
        // index 2 is used as depth.
        double yaw = Math.toRadians(pose.rotationY());
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        return frame.camera().project(
                local[0] * cos + local[2] * sin + pose.x(),
                local[1] + pose.y(),
                -local[0] * sin + local[2] * cos + pose.z());
    }

    /** Returns the generated toolpath index for a scene item. */
    static int pathIndex(String id) {
        // Where prefixes overlap, the longer one is tested first: testing timeline- before
        // timeline-boundary- would leave "boundary" as the number and return -1. Example:
        // toolpath-12-rapid yields 12, and text after the next hyphen is ignored.
        String value;
        if (id.startsWith("section-path-")) { value = id.substring(13); }
        else if (id.startsWith("section-influence-")) { value = id.substring(18); }
        else if (id.startsWith("toolpath-")) { value = id.substring(9); }
        else if (id.startsWith("timeline-boundary-")) { value = id.substring(18); }
        else if (id.startsWith("timeline-")) { value = id.substring(9); }
        else { return -1; }
        int end = value.indexOf('-');
        try {
            // Text that is not a plain int, including an empty number or one too large, gives -1
            // like an unknown prefix.
            return Integer.parseInt(end < 0 ? value : value.substring(0, end));
        } catch (NumberFormatException tooLarge) { return -1; }
    }

    /** Returns the absolute first segment index for every toolpath. */
    static int[] offsets(ViewportScene scene) {
        // Running sum of segment counts. Example: paths of 3, 5 and 2 segments give offsets 0, 3
        // and 8, so absolute index 4 is segment 1 of path 1.
        int[] result = new int[scene.getToolpaths().size()];
        int next = 0;
        for (int path = 0; path < result.length; path++) {
            result[path] = next;
            next += scene.getToolpaths().get(path).getSegmentCount();
        }
        return result;
    }

    /** Returns the world-space bounds of one absolute segment. */
    static double[] bounds(SceneFrame frame, int[] offsets, int index) {
        // Holds min x, y, z followed by max x, y, z, starting at infinities so the first vertex
        // sets both.
        double[] result = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (SceneFrame.Item item : frame.items()) {
            int path = pathIndex(item.id());
            if (path < 0 || path >= offsets.length
                    || item.vertexCount() == 0 || item.color().getAlpha() == 0) { continue; }
            // Segment number within this item's path, matched against each span's segmentIndex.
            int segment = index - offsets[path];
            List<RenderGeometry.Segment> spans = item.geometry().segments();
            int candidate = 0;
            int limit = spans.size();
            // Binary search for the first span whose segmentIndex is at least segment; one segment
            // may own several consecutive spans, all visited next.
            while (candidate < limit) {
                int middle = (candidate + limit) >>> 1;
                if (spans.get(middle).segmentIndex() < segment) { candidate = middle + 1; }
                else { limit = middle; }
            }
            for (int span = candidate; span < spans.size()
                    && spans.get(span).segmentIndex() == segment; span++) {
                RenderGeometry.Segment found = spans.get(span);
                int first = Math.max(found.firstVertex(), item.firstVertex());
                int last = Math.min(found.firstVertex() + found.vertexCount(),
                        item.firstVertex() + item.vertexCount());
                // Every vertex counts, not just pairs, and uses the same rotation and offset as
                // project but without the camera.
                for (int vertex = first; vertex < last; vertex++) {
                    double[] local = item.geometry().point(vertex);
                    SceneFrame.Pose pose = item.pose();
                    double yaw = Math.toRadians(pose.rotationY());
                    double[] world = {
                            local[0] * Math.cos(yaw) + local[2] * Math.sin(yaw) + pose.x(),
                            local[1] + pose.y(),
                            -local[0] * Math.sin(yaw) + local[2] * Math.cos(yaw) + pose.z() };
                    for (int axis = 0; axis < 3; axis++) {
                        result[axis] = Math.min(result[axis], world[axis]);
                        result[axis + 3] = Math.max(result[axis + 3], world[axis]);
                    }
                }
            }
        }
        // null when no visible item draws any vertex of the segment.
        return Double.isFinite(result[0]) ? result : null;
    }

    /** Projects one source segment as a visible screen-space outline. */
    static List<MeasurementOverlay.Line> outline(SceneFrame frame, int[] offsets, int index, Color color) {
        List<MeasurementOverlay.Line> lines = new ArrayList<>();
        for (SceneFrame.Item item : frame.items()) {
            int path = pathIndex(item.id());
            if (path < 0 || path >= offsets.length
                    || item.vertexCount() == 0 || item.color().getAlpha() == 0) { continue; }
            int segment = index - offsets[path];
            List<RenderGeometry.Segment> spans = item.geometry().segments();
            int candidate = 0;
            int limit = spans.size();
            while (candidate < limit) {
                int middle = (candidate + limit) >>> 1;
                if (spans.get(middle).segmentIndex() < segment) { candidate = middle + 1; }
                else { limit = middle; }
            }
            for (int span = candidate; span < spans.size()
                    && spans.get(span).segmentIndex() == segment; span++) {
                RenderGeometry.Segment found = spans.get(span);
                int first = Math.max(found.firstVertex(), item.firstVertex());
                int last = Math.min(found.firstVertex() + found.vertexCount(),
                        item.firstVertex() + item.vertexCount());
                // Each line pair becomes one screen line of width 3 in the given color.
                for (int vertex = first; vertex + 1 < last; vertex += 2) {
                    double[] a = project(frame, item, item.geometry().point(vertex));
                    double[] b = project(frame, item, item.geometry().point(vertex + 1));
                    lines.add(new MeasurementOverlay.Line(a[0], a[1], b[0], b[1],
                            color, 3f));
                }
            }
        }
        // The returned list cannot be modified.
        return List.copyOf(lines);
    }

    /** Adds visible source-segment overlays for drawing and pointer feedback. */
    static void highlight(ViewportScene scene, List<SceneFrame.Item> items) {
        // The selection highlight is left out while a distance is being measured; the hover
        // highlight is always added, after the selection.
        if (!scene.measuringDistance) {
            emphasize(scene, items, scene.analysisSelection,
                    "analysis-selection", new Color(255, 100, 85), 3f);
        }
        emphasize(scene, items, scene.analysisHover,
                "analysis-hover", new Color(255, 235, 60), 4f);
    }

    private static void emphasize(ViewportScene scene, List<SceneFrame.Item> items,
            int index, String id, Color color, float width) {
        // A negative index means nothing is selected or hovered.
        if (index < 0) { return; }
        int[] offsets = offsets(scene);
        List<SceneFrame.Item> highlights = new ArrayList<>();
        for (SceneFrame.Item item : items) {
            int path = pathIndex(item.id());
            if (path < 0 || path >= offsets.length
                    || item.vertexCount() == 0 || item.color().getAlpha() == 0) { continue; }
            int segment = index - offsets[path];
            List<RenderGeometry.Segment> spans = item.geometry().segments();
            int candidate = 0;
            int limit = spans.size();
            while (candidate < limit) {
                int middle = (candidate + limit) >>> 1;
                if (spans.get(middle).segmentIndex() < segment) { candidate = middle + 1; }
                else { limit = middle; }
            }
            for (int span = candidate; span < spans.size()
                    && spans.get(span).segmentIndex() == segment; span++) {
                RenderGeometry.Segment found = spans.get(span);
                int first = Math.max(item.firstVertex(), found.firstVertex());
                int last = Math.min(item.firstVertex() + item.vertexCount(),
                        found.firstVertex() + found.vertexCount());
                // Each visible part of the segment becomes an extra item drawing the same geometry
                // over just that vertex range, with the highlight color and width.
                if (last > first) {
                    highlights.add(new SceneFrame.Item(id, item.geometry(), color,
                            false, false, false, width, first, last - first,
                            item.pose(), null, false, false));
                }
            }
        }
        // Added after the loop because adding to items while iterating it would disturb the
        // iteration; the new ids carry no path prefix, so later passes over items skip them.
        items.addAll(highlights);
    }
}
