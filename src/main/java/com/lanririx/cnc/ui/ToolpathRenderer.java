/*
 * Draws a toolpath into a Graphics2D as an orthographic wireframe seen from the viewport's
 * rotation, and can also draw a tool marker at a point along the path. Every entry point reads
 * offsets, view angles and workpiece spin from ViewportState, stores the spin and the stock-frame
 * flag in fields, then walks consecutive ToolPosition pairs. Each pair is split into screen lines
 * by ToolpathTessellator.forEachLine. Those lines are either collected and drawn in one colour by
 * drawSegmentBatch, or drawn at once in a colour chosen by segment kind. The timeline methods stop
 * at a progress fraction and place a shaft line or a shaded tool mesh, cached per BitGeometry, at
 * the interpolated position.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class ToolpathRenderer {

    /**
     * Used whenever a caller passes a null colour; its own alpha is later replaced by the
     * far-transparency alpha in applyAlpha.
     */
    private static final Color DEFAULT_COLOR = new Color(0.1f, 0.8f, 0.9f, 0.9f);
    private static final Color DEBUG_COLOR_A = new Color(0.95f, 0.20f, 0.20f, 1f);
    private static final Color DEBUG_COLOR_B = new Color(0.20f, 0.90f, 0.20f, 1f);
    /**
     * Used for CUT segments when segment-type colouring is on; every other segment kind gets
     * SKIP_COLOR.
     */
    private static final Color CUTTING_COLOR = new Color(70, 140, 255);
    private static final Color SKIP_COLOR = new Color(60, 180, 90);
    /**
     * Indexed through paletteColor with floorMod, so any int index, negative ones included,
     * selects one of these four entries.
     */
    private static final Color[] PALETTE = {
        new Color(0.10f, 0.80f, 0.90f, 0.90f),
        new Color(0.95f, 0.60f, 0.10f, 0.90f),
        new Color(0.40f, 0.90f, 0.40f, 0.90f),
        new Color(0.90f, 0.20f, 0.60f, 0.90f)
    };
    /**
     * Base tint for tool-mesh triangles; each of its channels is scaled by the per-triangle
     * brightness before filling.
     */
    private static final Color TOOL_COLOR = new Color(0.80f, 0.80f, 0.85f, 1f);

    /**
     * Keyed by object identity, so two equal but distinct BitGeometry instances each get their own
     * mesh; this class never removes entries.
     */
    private final Map<BitGeometry, StlModel> toolModelCache = new IdentityHashMap<>();
    /**
     * Overwritten at the start of every render call and read during that call by the tessellation
     * helpers and toRenderPoint.
     */
    private boolean renderInStockFrame = false;

    /**
     * Draws the whole path in DEFAULT_COLOR with one batched colour and no tool marker.
     */
    public void render(Graphics2D g2, ToolpathData toolpath, int width, int height,
                       ViewportState state, double[] center, double scale) {
        renderInternal(g2, toolpath, width, height, state, center, scale, DEFAULT_COLOR, null, null, false);
    }

    public void render(Graphics2D g2, ToolpathData toolpath, int width, int height,
                       ViewportState state, double[] center, double scale, Color color) {
        renderInternal(g2, toolpath, width, height, state, center, scale, color, null, null, false);
    }

    public void render(Graphics2D g2, ToolpathData toolpath, int width, int height,
                       ViewportState state, double[] center, double scale, Color color,
                       StlModel stlModel, StlTransformSettings stlTransformSettings) {
        renderInternal(g2, toolpath, width, height, state, center, scale, color, stlModel, stlTransformSettings, false);
    }

    /**
     * Shared body of the render overloads: it resolves the view transform, walks every segment of
     * a snapshot of the path, and either draws each segment at once in its kind colour or gathers
     * the lines for one batched draw at the end.
     */
    private void renderInternal(Graphics2D g2, ToolpathData toolpath, int width, int height,
                                ViewportState state, double[] center, double scale,
                                Color color, StlModel stlModel, StlTransformSettings stlTransformSettings,
                                boolean useSegmentTypeColors) {
        if (g2 == null || toolpath == null) {
            return;
        }

        // All later reads of positions, segment count and kinds go through this snapshot rather
        // than through the toolpath passed in.
        ToolpathData renderData = toolpath.snapshot();
        if (renderData.isEmpty()) {
            return;
        }

        // Must be set before any segment is appended, because appendSegmentWithRotation passes
        // this field to the tessellator.
        renderInStockFrame = state != null && state.isToolpathRenderInStockFrame();

        // Offsets place the view centre at the middle of the panel. For example, width 800, center
        // x 10 and scale 5 give offsetX = 400 - 50 = 350, so projectX(10) = 50 + 350 = 400. Y adds
        // center*scale because projectY negates y: height 600, center y 4 and scale 5 give offsetY
        // = 320, and projectY(4) = -20 + 320 = 300.
        double offsetX = width / 2.0 - center[0] * scale + state.getOffsetX();
        double offsetY = height / 2.0 + center[1] * scale + state.getOffsetY();
        // Angles arrive in degrees; their sines and cosines are computed once here and passed to
        // rotate for every vertex.
        double rotX = Math.toRadians(state.getRotationX());
        double rotY = Math.toRadians(state.getRotationY());
        double cosX = Math.cos(rotX);
        double sinX = Math.sin(rotX);
        double cosY = Math.cos(rotY);
        double sinY = Math.sin(rotY);
        // Has to run before any rotate call, since rotate reads the spin fields this sets.
        setSpin(state.getWorkpieceSpin());

        g2.setStroke(new BasicStroke(1.2f));
        Color base = (color == null) ? DEFAULT_COLOR : color;
        // Far transparency is a percentage; for example, 30 gives alpha 0.7 for every segment.
        float alpha = transparencyToAlpha(state.getToolpathFarTransparencyPercent());

        List<double[]> starts = new ArrayList<>();
        List<double[]> ends = new ArrayList<>();
        List<ToolPosition> positions = renderData.getPositions();
        int segmentCount = renderData.getSegmentCount();
        // Segment i joins positions i and i+1, so segmentCount must be at most positions.size() -
        // 1.
        for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
            ToolPosition startPos = positions.get(segmentIndex);
            ToolPosition endPos = positions.get(segmentIndex + 1);
            ToolpathData.SegmentKind kind = renderData.getSegmentKind(segmentIndex);
            boolean cutting = kind == ToolpathData.SegmentKind.CUT;
            // With type colours, each segment sets its own colour and is drawn now. Otherwise its
            // lines are only collected here and drawn together after the loop with a single
            // colour.
            if (useSegmentTypeColors) {
                Color typeColor = cutting ? CUTTING_COLOR : SKIP_COLOR;
                Color resolved = applyAlpha(typeColor, alpha);
                drawSegmentWithRotation(g2, startPos, endPos, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, resolved);
            } else {
                appendSegmentWithRotation(starts, ends, startPos, endPos);
            }
        }
        if (!useSegmentTypeColors) {
            drawSegmentBatch(g2, starts, ends, base, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, alpha);
        }
    }

    public Color getPaletteColor(int index) {
        return paletteColor(index);
    }

    /**
     * floorMod keeps the index in 0..3: for example, -1 maps to 3 and 5 maps to 1.
     */
    public static Color paletteColor(int index) {
        return PALETTE[Math.floorMod(index, PALETTE.length)];
    }

    /**
     * Same as the full renderTimeline but without an STL model.
     */
    public void renderTimeline(Graphics2D g2, ToolpathData toolpath, int width, int height,
                               ViewportState state, double[] center, double scale,
                               double progress, double shaftLength) {
        renderTimeline(g2, toolpath, width, height, state, center, scale, progress, shaftLength, null, null);
    }

    /**
     * Draws the path from its start up to the progress fraction in a fixed cyan, then a shaft at
     * the point reached. Unlike renderTimelineRange, the shaft is always drawn here; as there, it
     * is tilted by the interpolated axis angle only in stock frame.
     */
    public void renderTimeline(Graphics2D g2, ToolpathData toolpath, int width, int height,
                               ViewportState state, double[] center, double scale,
                               double progress, double shaftLength,
                               StlModel stlModel, StlTransformSettings stlTransformSettings) {
        if (g2 == null || toolpath == null || toolpath.isEmpty()) {
            return;
        }

        renderInStockFrame = state != null && state.isToolpathRenderInStockFrame();
        // Clamps progress to 0..1, so values outside that range draw the empty or the full path.
        progress = Math.max(0.0, Math.min(1.0, progress));
        double offsetX = width / 2.0 - center[0] * scale + state.getOffsetX();
        double offsetY = height / 2.0 + center[1] * scale + state.getOffsetY();

        double rotX = Math.toRadians(state.getRotationX());
        double rotY = Math.toRadians(state.getRotationY());
        double cosX = Math.cos(rotX);
        double sinX = Math.sin(rotX);
        double cosY = Math.cos(rotY);
        double sinY = Math.sin(rotY);
        setSpin(state.getWorkpieceSpin());

        // The target is measured in the same units that traversed accumulates below.
        double totalSegments = toolpath.getSegmentCount();
        double target = totalSegments * progress;
        double traversed = 0.0;

        List<ToolPosition> positions = toolpath.getPositions();
        // The tool starts at the first position, so with progress 0 the shaft sits at the path
        // start.
        ToolPosition firstPos = positions.isEmpty() ? null : positions.get(0);
        double[] toolPos = (firstPos == null) ? new double[] {0.0, 0.0, 0.0} : new double[] {firstPos.x, firstPos.y, firstPos.z};
        double toolB = (firstPos == null) ? 0.0 : firstPos.axisRot;

        g2.setStroke(new BasicStroke(1.2f));
        Color base = DEFAULT_COLOR;
        float alpha = transparencyToAlpha(state.getToolpathFarTransparencyPercent());

        List<double[]> starts = new ArrayList<>();
        List<double[]> ends = new ArrayList<>();
        int segmentCount = toolpath.getSegmentCount();
        for (int i = 0; i < segmentCount; i++) {
            ToolPosition startPos = positions.get(i);
            ToolPosition endPos = positions.get(i + 1);
            // Each segment counts as one unit of progress, whatever its geometric length. For
            // example, target 3.5 draws segments 0 to 2 whole (traversed 3) and half of segment 3
            // (t = 0.5), then stops.
            double segLen = 1.0;
            double[] sWorld = new double[] {startPos.x, startPos.y, startPos.z};
            double[] eWorld = new double[] {endPos.x, endPos.y, endPos.z};
            // The whole segment lies before the target, so it is drawn in full and the tool moves
            // to its end.
            if (traversed + segLen <= target) {
                appendSegmentWithRotation(starts, ends, startPos, endPos);
                traversed += segLen;
                toolPos = eWorld;
                toolB = endPos.axisRot;
            } else {
                // Partial segment: t is the fraction of this segment still inside the target,
                // clamped so rounding cannot overshoot the segment.
                double remaining = target - traversed;
                double t = segLen > 0.0 ? (remaining / segLen) : 0.0;
                t = Math.max(0.0, Math.min(1.0, t));
                double[] midWorld = lerp(sWorld, eWorld, t);
                // The axis angle is interpolated with the same t as the position, so the drawn
                // piece and the shaft agree at the cut point.
                double midB = lerpAngle(startPos.axisRot, endPos.axisRot, t);
                appendSegmentWithRotation(starts, ends, sWorld, midWorld, startPos.axisRot, midB);
                toolPos = midWorld;
                toolB = midB;
                // Later segments lie past the target, so the walk ends here.
                break;
            }
        }
        // The path is drawn before the shaft so the shaft is painted on top.
        drawSegmentBatch(g2, starts, ends, base, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, alpha);
        // In stock-frame mode the tool point is moved into the stock frame for its angle, matching
        // how the tessellator placed the lines.
        double[] renderToolPos = toRenderPoint(toolPos, toolB);
        double toolAngle = renderInStockFrame ? toolB : 0.0;
        drawShaft(g2, renderToolPos, toolAngle, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, shaftLength);
    }

    /**
     * Range without colour, STL or tool mesh: batched DEFAULT_COLOR lines plus a shaft.
     */
    public void renderTimelineRange(Graphics2D g2, ToolpathData toolpath, int width, int height,
                                    ViewportState state, double[] center, double scale,
                                    double startProgress, double endProgress, double shaftLength) {
        renderTimelineRange(g2, toolpath, width, height, state, center, scale, startProgress, endProgress, shaftLength, null, null, null, false, null);
    }

    public void renderTimelineRange(Graphics2D g2, ToolpathData toolpath, int width, int height,
                                    ViewportState state, double[] center, double scale,
                                    double startProgress, double endProgress, double shaftLength,
                                    StlModel stlModel, StlTransformSettings stlTransformSettings) {
        renderTimelineRange(g2, toolpath, width, height, state, center, scale,
            startProgress, endProgress, shaftLength, null, stlModel, stlTransformSettings, false, null);
    }

    public void renderTimelineRange(Graphics2D g2, ToolpathData toolpath, int width, int height,
                                    ViewportState state, double[] center, double scale,
                                    double startProgress, double endProgress, double shaftLength,
                                    Color color, StlModel stlModel, StlTransformSettings stlTransformSettings) {
        renderTimelineRange(g2, toolpath, width, height, state, center, scale,
            startProgress, endProgress, shaftLength, color, stlModel, stlTransformSettings, false, null);
    }

    /**
     * Same range drawing, but each segment is coloured by kind (CUT or other) instead of batched
     * in one colour.
     */
    public void renderTimelineRangeWithSegmentTypes(Graphics2D g2, ToolpathData toolpath, int width, int height,
                                                    ViewportState state, double[] center, double scale,
                                                    double startProgress, double endProgress, double shaftLength,
                                                    Color color, StlModel stlModel, StlTransformSettings stlTransformSettings) {
        renderTimelineRange(g2, toolpath, width, height, state, center, scale,
            startProgress, endProgress, shaftLength, color, stlModel, stlTransformSettings, true, null);
    }

    /**
     * Segment-type colours plus a shaded tool mesh in place of the shaft line.
     */
    public void renderTimelineRangeWithSegmentTypes(Graphics2D g2, ToolpathData toolpath, int width, int height,
                                                    ViewportState state, double[] center, double scale,
                                                    double startProgress, double endProgress, double shaftLength,
                                                    Color color, StlModel stlModel, StlTransformSettings stlTransformSettings,
                                                    BitGeometry bitGeometry) {
        renderTimelineRange(g2, toolpath, width, height, state, center, scale,
            startProgress, endProgress, shaftLength, color, stlModel, stlTransformSettings, true, bitGeometry);
    }

    /**
     * Draws only the part of the path between two progress fractions and places the tool at the
     * end fraction. Segments wholly before the start are skipped, segments crossing either bound
     * are trimmed by interpolation, and the walk stops once a segment begins after the end.
     */
    private void renderTimelineRange(Graphics2D g2, ToolpathData toolpath, int width, int height,
                                     ViewportState state, double[] center, double scale,
                                     double startProgress, double endProgress, double shaftLength,
                                     Color color, StlModel stlModel, StlTransformSettings stlTransformSettings,
                                     boolean useSegmentTypeColors, BitGeometry bitGeometry) {
        if (g2 == null || toolpath == null || toolpath.isEmpty()) {
            return;
        }

        renderInStockFrame = state != null && state.isToolpathRenderInStockFrame();
        // Both bounds are clamped to 0..1 and swapped if reversed, so (0.8, 0.2) draws the same
        // span as (0.2, 0.8).
        double start = Math.max(0.0, Math.min(1.0, startProgress));
        double end = Math.max(0.0, Math.min(1.0, endProgress));
        if (end < start) {
            double tmp = start;
            start = end;
            end = tmp;
        }

        double offsetX = width / 2.0 - center[0] * scale + state.getOffsetX();
        double offsetY = height / 2.0 + center[1] * scale + state.getOffsetY();
        double rotX = Math.toRadians(state.getRotationX());
        double rotY = Math.toRadians(state.getRotationY());
        double cosX = Math.cos(rotX);
        double sinX = Math.sin(rotX);
        double cosY = Math.cos(rotY);
        double sinY = Math.sin(rotY);
        setSpin(state.getWorkpieceSpin());

        double totalSegments = toolpath.getSegmentCount();
        double startTarget = totalSegments * start;
        double endTarget = totalSegments * end;

        double traversed = 0.0;
        List<ToolPosition> positions = toolpath.getPositions();
        ToolPosition firstPos = positions.isEmpty() ? null : positions.get(0);
        double[] toolPos = (firstPos == null) ? new double[] {0.0, 0.0, 0.0} : new double[] {firstPos.x, firstPos.y, firstPos.z};
        double toolB = (firstPos == null) ? 0.0 : firstPos.axisRot;

        g2.setStroke(new BasicStroke(1.2f));
        Color base = (color == null) ? DEFAULT_COLOR : color;
        float alpha = transparencyToAlpha(state.getToolpathFarTransparencyPercent());

        List<double[]> starts = new ArrayList<>();
        List<double[]> ends = new ArrayList<>();
        int segmentCount = toolpath.getSegmentCount();
        for (int i = 0; i < segmentCount; i++) {
            ToolPosition startPos = positions.get(i);
            ToolPosition endPos = positions.get(i + 1);
            // One unit per segment here as well, so traversed counts the segments already walked.
            double segLen = 1.0;
            double segStart = traversed;
            double segEnd = traversed + segLen;
            // The comparison is strict: a segment ending exactly at startTarget is not skipped,
            // and it yields t0 = 1, a zero-length piece at its end.
            if (segEnd < startTarget) {
                traversed = segEnd;
                continue;
            }
            // Segments are walked in order, so once one starts past endTarget all later ones do
            // too.
            if (segStart > endTarget) {
                break;
            }
            // t0 and t1 trim the segment to the range. For example, startTarget 2.25 and endTarget
            // 4.5 give t0 = 0.25, t1 = 1 for segment [2,3], and t0 = 0, t1 = 0.5 for segment
            // [4,5].
            double t0 = segLen > 0.0 ? Math.max(0.0, (startTarget - segStart) / segLen) : 0.0;
            double t1 = segLen > 0.0 ? Math.min(1.0, (endTarget - segStart) / segLen) : 1.0;
            if (t1 < 0.0) {
                traversed = segEnd;
                continue;
            }
            double[] startPoint = new double[] {startPos.x, startPos.y, startPos.z};
            double[] endPoint = new double[] {endPos.x, endPos.y, endPos.z};
            double startB = startPos.axisRot;
            double endB = endPos.axisRot;
            // Trimmed endpoints and angles are interpolated from the untrimmed segment, so the
            // pieces of adjacent segments meet end to end.
            double[] sWorld = lerp(startPoint, endPoint, t0);
            double[] eWorld = lerp(startPoint, endPoint, t1);
            double sB = lerpAngle(startB, endB, t0);
            double eB = lerpAngle(startB, endB, t1);
            ToolpathData.SegmentKind kind = toolpath.getSegmentKind(i);
            boolean cutting = kind == ToolpathData.SegmentKind.CUT;

            if (useSegmentTypeColors) {
                Color typeColor = cutting ? CUTTING_COLOR : SKIP_COLOR;
                Color resolved = applyAlpha(typeColor, alpha);
                drawSegmentWithRotation(g2, sWorld, eWorld, sB, eB, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, resolved);
            } else {
                appendSegmentWithRotation(starts, ends, sWorld, eWorld, sB, eB);
            }

            // This segment contains the end of the range, so the tool is placed there. On an exact
            // boundary two segments match, and the later one (t = 0) sets the same point.
            if (endTarget >= segStart && endTarget <= segEnd) {
                double t = segLen > 0.0 ? ((endTarget - segStart) / segLen) : 0.0;
                t = Math.max(0.0, Math.min(1.0, t));
                toolPos = lerp(startPoint, endPoint, t);
                toolB = lerpAngle(startPos.axisRot, endPos.axisRot, t);
            }

            traversed = segEnd;
        }

        // If the loop broke, traversed already exceeds endTarget, so this only fires when every
        // segment was walked and the range reaches the end. The tool then snaps to the final
        // position, positions[segmentCount].
        if (segmentCount > 0 && endTarget >= traversed) {
            ToolPosition lastPos = positions.get(segmentCount);
            toolPos = new double[] {lastPos.x, lastPos.y, lastPos.z};
            toolB = lastPos.axisRot;
        }

        if (!useSegmentTypeColors) {
            drawSegmentBatch(g2, starts, ends, base, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, alpha);
        }
        // A non-positive shaft length hides the tool marker, the mesh included.
        if (shaftLength > 0.0) {
            double[] renderToolPos = toRenderPoint(toolPos, toolB);
            // In world frame the marker stays upright (angle 0); only in stock frame is it tilted
            // by the interpolated axis angle.
            double toolAngle = renderInStockFrame ? toolB : 0.0;
            if (bitGeometry != null) {
                drawToolModel(g2, renderToolPos, toolAngle, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, bitGeometry);
            } else {
                drawShaft(g2, renderToolPos, toolAngle, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, shaftLength);
            }
        }
    }

    /**
     * Rotates both endpoints into view space, drops z, scales and offsets them, and truncates to
     * ints for drawLine. A null colour keeps the current Graphics2D colour, which is how
     * drawSegmentBatch sets one colour for many lines.
     */
    private void drawSegment(Graphics2D g2, double[] start, double[] end,
                             double cosX, double sinX, double cosY, double sinY,
                             double scale, double offsetX, double offsetY, Color color) {
        double[] s = rotate(start, cosX, sinX, cosY, sinY);
        double[] e = rotate(end, cosX, sinX, cosY, sinY);

        double sx = projectX(s[0], scale, offsetX);
        double sy = projectY(s[1], scale, offsetY);
        double ex = projectX(e[0], scale, offsetX);
        double ey = projectY(e[1], scale, offsetY);

        if (color != null) {
            g2.setColor(color);
        }
        g2.drawLine((int) sx, (int) sy, (int) ex, (int) ey);
    }

    /**
     * An empty batch returns before setColor, leaving the Graphics2D colour untouched.
     */
    private void drawSegmentBatch(Graphics2D g2, List<double[]> starts, List<double[]> ends,
                                  Color base, double cosX, double sinX, double cosY, double sinY,
                                  double scale, double offsetX, double offsetY, float alpha) {
        if (starts.isEmpty()) {
            return;
        }
        g2.setColor(applyAlpha(base, alpha));
        for (int i = 0; i < starts.size(); i++) {
            drawSegment(g2, starts.get(i), ends.get(i), cosX, sinX, cosY, sinY, scale, offsetX, offsetY, null);
        }
    }

    /**
     * A null endpoint skips the segment silently. Otherwise the positions are unpacked into xyz
     * arrays plus axis angles.
     */
    private void appendSegmentWithRotation(List<double[]> starts, List<double[]> ends,
                                           ToolPosition startPos, ToolPosition endPos) {
        if (startPos == null || endPos == null) {
            return;
        }
        appendSegmentWithRotation(starts, ends,
            new double[] {startPos.x, startPos.y, startPos.z},
            new double[] {endPos.x, endPos.y, endPos.z},
            startPos.axisRot,
            endPos.axisRot);
    }

    /**
     * The tessellator gets the stock-frame flag and reports each line it produces. Starts and ends
     * are appended in pairs, so index i of both lists forms one line.
     */
    private void appendSegmentWithRotation(List<double[]> starts, List<double[]> ends,
                                           double[] startWorld, double[] endWorld,
                                           double startB, double endB) {
        ToolpathTessellator.forEachLine(startWorld, endWorld, startB, endB, renderInStockFrame,
            (start, end) -> {
                starts.add(start);
                ends.add(end);
            });
    }

    private void drawSegmentWithRotation(Graphics2D g2, ToolPosition startPos, ToolPosition endPos,
                                         double cosX, double sinX, double cosY, double sinY,
                                         double scale, double offsetX, double offsetY, Color color) {
        if (startPos == null || endPos == null) {
            return;
        }
        drawSegmentWithRotation(g2,
            new double[] {startPos.x, startPos.y, startPos.z},
            new double[] {endPos.x, endPos.y, endPos.z},
            startPos.axisRot,
            endPos.axisRot,
            cosX, sinX, cosY, sinY,
            scale, offsetX, offsetY, color);
    }

    /**
     * Immediate counterpart of appendSegmentWithRotation: the same tessellation, but every line is
     * drawn at once in the given colour.
     */
    private void drawSegmentWithRotation(Graphics2D g2,
                                         double[] startWorld, double[] endWorld,
                                         double startB, double endB,
                                         double cosX, double sinX, double cosY, double sinY,
                                         double scale, double offsetX, double offsetY, Color color) {
        ToolpathTessellator.forEachLine(startWorld, endWorld, startB, endB, renderInStockFrame,
            (start, end) -> drawSegment(g2, start, end, cosX, sinX, cosY, sinY, scale, offsetX, offsetY, color));
    }

    /**
     * The shaft points from the tip along (sin b, 0, cos b) in the XZ plane: b = 0 points along +Z
     * and b = 90 along +X. The stroke and colour it sets stay on the Graphics2D afterwards.
     */
    private void drawShaft(Graphics2D g2, double[] toolPos, double bDegrees,
                           double cosX, double sinX, double cosY, double sinY,
                           double scale, double offsetX, double offsetY, double shaftLength) {
        double rad = Math.toRadians(bDegrees);
        double ax = Math.sin(rad);
        double ay = 0.0;
        double az = Math.cos(rad);

        double[] tip = toolPos;
        double[] end = new double[] {
            tip[0] + ax * shaftLength,
            tip[1] + ay * shaftLength,
            tip[2] + az * shaftLength
        };

        double[] rTip = rotate(tip, cosX, sinX, cosY, sinY);
        double[] rEnd = rotate(end, cosX, sinX, cosY, sinY);

        double sx = projectX(rTip[0], scale, offsetX);
        double sy = projectY(rTip[1], scale, offsetY);
        double ex = projectX(rEnd[0], scale, offsetX);
        double ey = projectY(rEnd[1], scale, offsetY);

        g2.setColor(new Color(0.9f, 0.2f, 0.6f, 0.9f));
        g2.setStroke(new BasicStroke(2.0f));
        g2.drawLine((int) sx, (int) sy, (int) ex, (int) ey);

        g2.setColor(new Color(0.95f, 0.25f, 0.2f, 0.95f));
        int tipSize = 6;
        // A 6-pixel dot centred on the projected tip, rounded rather than truncated.
        g2.fillOval((int) Math.round(sx - tipSize / 2.0), (int) Math.round(sy - tipSize / 2.0), tipSize, tipSize);
    }

    /**
     * Shades the bit mesh with a painter's algorithm. Each triangle is turned by the axis angle
     * about Y, moved to the tool point and rotated into view, then sorted by mean depth and filled
     * flat with brightness taken from its view-space normal.
     */
    private void drawToolModel(Graphics2D g2, double[] toolPos, double bDegrees,
                               double cosX, double sinX, double cosY, double sinY,
                               double scale, double offsetX, double offsetY, BitGeometry geometry) {
        // When ToolMeshBuilder.build returns null, computeIfAbsent stores nothing, so the build is
        // retried on the next call.
        StlModel model = toolModelCache.computeIfAbsent(geometry, ToolMeshBuilder::build);
        if (model == null || model.triangleCount() == 0) {
            return;
        }

        double rad = Math.toRadians(bDegrees);
        double cosB = Math.cos(rad);
        double sinB = Math.sin(rad);

        List<float[]> normals = model.getNormals();
        List<float[]> vertices = model.getVertices();
        // Triangle count comes from the normals list; vertices are stored three per triangle in
        // the same order, hence index i * 3.
        int triangleCount = normals.size();
        List<ToolTriangle> triangles = new ArrayList<>(triangleCount);

        for (int i = 0; i < triangleCount; i++) {
            int base = i * 3;
            double[] v1 = transformToolVertex(vertices.get(base), toolPos, cosB, sinB);
            double[] v2 = transformToolVertex(vertices.get(base + 1), toolPos, cosB, sinB);
            double[] v3 = transformToolVertex(vertices.get(base + 2), toolPos, cosB, sinB);
            double[] r1 = rotate(v1, cosX, sinX, cosY, sinY);
            double[] r2 = rotate(v2, cosX, sinX, cosY, sinY);
            double[] r3 = rotate(v3, cosX, sinX, cosY, sinY);
            double[] n = transformToolNormal(normals.get(i), cosB, sinB, cosX, sinX, cosY, sinY);
            // The mean view-space z of the three vertices is the sort key.
            double depth = (r1[2] + r2[2] + r3[2]) / 3.0;
            triangles.add(new ToolTriangle(r1, r2, r3, n, depth));
        }

        // Ascending order paints the smallest-z triangles first, so larger-z triangles end up on
        // top.
        triangles.sort((a, b) -> Double.compare(a.depth, b.depth));

        g2.setStroke(new BasicStroke(0.6f));
        for (ToolTriangle tri : triangles) {
            // Brightness is 0.25 ambient plus 0.75 times the normal's view z, with no contribution
            // when it faces away. For example, z = 0.6 gives 0.7, and any z <= 0 gives 0.25.
            float light = (float) Math.max(0.0, tri.normal[2]);
            float brightness = 0.25f + 0.75f * light;
            brightness = clamp(brightness);
            g2.setColor(new Color(TOOL_COLOR.getRed() / 255f * brightness,
                TOOL_COLOR.getGreen() / 255f * brightness,
                TOOL_COLOR.getBlue() / 255f * brightness,
                1.0f));

            Path2D path = new Path2D.Double();
            path.moveTo(projectX(tri.v1[0], scale, offsetX), projectY(tri.v1[1], scale, offsetY));
            path.lineTo(projectX(tri.v2[0], scale, offsetX), projectY(tri.v2[1], scale, offsetY));
            path.lineTo(projectX(tri.v3[0], scale, offsetX), projectY(tri.v3[1], scale, offsetY));
            path.closePath();
            g2.fill(path);
        }

        // The tip dot is drawn after the mesh so it stays visible over it.
        double[] tip = rotate(toolPos, cosX, sinX, cosY, sinY);
        double tipX = projectX(tip[0], scale, offsetX);
        double tipY = projectY(tip[1], scale, offsetY);
        g2.setColor(new Color(0.95f, 0.25f, 0.2f, 0.95f));
        int tipSize = 6;
        g2.fillOval((int) Math.round(tipX - tipSize / 2.0), (int) Math.round(tipY - tipSize / 2.0), tipSize, tipSize);
    }

    /**
     * Rotates the model vertex about the Y axis by the axis angle, then translates it to the tool
     * point; y passes through unchanged. For example, at 90 degrees the vertex (1, 0, 0) becomes
     * (0, 0, 1) before translation.
     */
    private double[] transformToolVertex(float[] v, double[] toolPos, double cosB, double sinB) {
        double x = v[0];
        double y = v[1];
        double z = v[2];
        double rx = x * cosB - z * sinB;
        double rz = x * sinB + z * cosB;
        return new double[] {rx + toolPos[0], y + toolPos[1], rz + toolPos[2]};
    }

    /**
     * Normals get the same Y rotation as the vertices but no translation, then the view rotation,
     * so their z can drive the lighting.
     */
    private double[] transformToolNormal(float[] n, double cosB, double sinB,
                                         double cosX, double sinX, double cosY, double sinY) {
        double x = n[0];
        double y = n[1];
        double z = n[2];
        double rx = x * cosB - z * sinB;
        double rz = x * sinB + z * cosB;
        return rotate(new double[] {rx, y, rz}, cosX, sinX, cosY, sinY);
    }

    private float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * View-space triangle plus the normal and depth needed to sort and shade it after all
     * triangles are transformed.
     */
    private static class ToolTriangle {
        private final double[] v1;
        private final double[] v2;
        private final double[] v3;
        private final double[] normal;
        private final double depth;

        private ToolTriangle(double[] v1, double[] v2, double[] v3, double[] normal, double depth) {
            this.v1 = v1;
            this.v2 = v2;
            this.v3 = v3;
            this.normal = normal;
            this.depth = depth;
        }
    }

    /**
     * Orthographic: only x and y of the rotated point are used, and view z is ignored.
     */
    private double projectX(double x, double scale, double offsetX) {
        return x * scale + offsetX;
    }

    /**
     * y is negated because screen y grows downward while view y grows upward.
     */
    private double projectY(double y, double scale, double offsetY) {
        return -y * scale + offsetY;
    }

    /**
     * Workpiece spin, set by setSpin at the start of each render call and applied first in rotate.
     */
    private double spinCos = 1.0;
    private double spinSin = 0.0;
    private boolean spun;

    /**
     * Only an exact 0 clears spun; 360 still marks it spun, though the rotation it applies is then
     * an identity.
     */
    private void setSpin(double degrees) {
        spun = (degrees != 0.0);
        spinCos = Math.cos(Math.toRadians(degrees));
        spinSin = Math.sin(Math.toRadians(degrees));
    }

    /**
     * Applies the workpiece spin about Y when one is set, then a rotation about X by the view
     * pitch, then about Y by the view yaw. For example, with rotX 90 and no spin, (0, 1, 0)
     * becomes (0, 0, 1) before the Y step.
     */
    private double[] rotate(double[] v, double cosX, double sinX, double cosY, double sinY) {
        double x = v[0];
        double y = v[1];
        double z = v[2];

        if (spun) {
            double spunX = x * spinCos + z * spinSin;
            double spunZ = -x * spinSin + z * spinCos;
            x = spunX;
            z = spunZ;
        }

        double y1 = y * cosX - z * sinX;
        double z1 = y * sinX + z * cosX;

        double x2 = x * cosY + z1 * sinY;
        double z2 = -x * sinY + z1 * cosY;

        return new double[] {x2, y1, z2};
    }

    private double lerpAngle(double aDeg, double bDeg, double t) {
        return ToolpathUtilities.lerpAngle(aDeg, bDeg, t);
    }

    /**
     * Does not clamp t; every caller clamps it first, so t = 0 returns a's values and t = 1
     * returns b's.
     */
    private double[] lerp(double[] a, double[] b, double t) {
        return new double[] {
            a[0] + (b[0] - a[0]) * t,
            a[1] + (b[1] - a[1]) * t,
            a[2] + (b[2] - a[2]) * t
        };
    }

    /**
     * Maps 0 % to alpha 1 and 100 % to alpha 0. Out-of-range input is clamped first, so 150 gives
     * 0 and -20 gives 1.
     */
    private float transparencyToAlpha(double transparencyPercent) {
        double clamped = Math.max(0.0, Math.min(100.0, transparencyPercent));
        return (float) Math.max(0.0, Math.min(1.0, 1.0 - (clamped / 100.0)));
    }

    /**
     * The base colour's own alpha is discarded and replaced by the clamped alpha. A null base
     * yields black at that alpha.
     */
    private Color applyAlpha(Color base, float alpha) {
        if (base == null) {
            return new Color(0f, 0f, 0f, alpha);
        }
        float r = base.getRed() / 255f;
        float g = base.getGreen() / 255f;
        float b = base.getBlue() / 255f;
        return new Color(r, g, b, Math.max(0f, Math.min(1f, alpha)));
    }

    /**
     * A null position maps to the origin.
     */
    private double[] toRenderPoint(ToolPosition position) {
        if (position == null) {
            return new double[] {0.0, 0.0, 0.0};
        }
        return toRenderPoint(new double[] {position.x, position.y, position.z}, position.axisRot);
    }

    /**
     * Outside stock-frame mode, the same array instance passed in is returned.
     */
    private double[] toRenderPoint(double[] worldPoint, double axisRot) {
        if (!renderInStockFrame) {
            return worldPoint;
        }
        return ToolpathUtilities.transformToStock(worldPoint, axisRot);
    }
}
