/*
 * Draws a fixed-orientation view-cube panel in the top-right of a viewport and maps mouse points
 * back to what was drawn there. Every public call first runs layout for the given size. Layout
 * rebuilds the shared cube cells and button rectangles only when that size changes, so painting
 * and hit testing always use the same geometry. Painting draws the camera button and the two spin
 * buttons with the current spin step between them, then each preset's cube with its face shaded
 * and a label below it. hitTest answers only for cubes, while commandAt also covers the buttons
 * and names presets as "preset." plus the enum name.
 */
package com.lanririx.cnc.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * View-cube-like overlay rendered in the top-right corner of the viewport.
 * Draws a grid of cubes, each with its preset's face marked and a label under the cube,
 * plus a camera button and two spin buttons below the grid.
 * A click returns the preset whose cube is hit, or the command under the point.
 */
public class ViewportOverlay {
    public static final int LOGICAL_WIDTH = 128;
    public static final int LOGICAL_HEIGHT = 170;

    private static final int SPIN_BUTTON_WIDTH = 26;
    private static final int SPIN_BUTTON_HEIGHT = 22;
    /**
     * Side of each cube cell in pixels; half of it (11) is also the projection scale that maps the
     * unit cube's ±1 coordinates to pixels.
     */
    private static final int CUBE_SIZE = 22;
    private static final int LABEL_GAP = 4;
    private static final int LABEL_HEIGHT = 12;
    private static final int GRID_GAP = 12;
    private static final int MARGIN = 12;

    // Fixed isometric orientation (no spinning cube)
    private static final double CUBE_ROT_X = Math.toRadians(25);
    private static final double CUBE_ROT_Y = Math.toRadians(-30);

    /**
     * Both collections are owned by layout and rebuilt together; the insertion order of commands
     * is both the drawing order and the lookup order in commandAt.
     */
    private final List<OverlayItem> items = new ArrayList<>();
    private final Map<String, Rectangle> commands = new LinkedHashMap<>();
    /**
     * Starting at -1 means the first call with any non-negative size always runs a full layout.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    public void paint(Graphics2D g2, int width, int height) {
        paint(g2, width, height, 0.0);
    }

    /**
     * The spin step is only shown as text between the spin buttons; nothing here applies it.
     */
    public void paint(Graphics2D g2, int width, int height, double incrementDegrees) {
        layout(width, height);
        Color tileFill = new Color(210, 210, 235, 220);
        Color edge = new Color(210, 210, 220);
        Color text = new Color(230, 230, 230);
        // The derived 11 pt font is left set on g2 after painting, as are the last colour used.
        Font font = g2.getFont().deriveFont(Font.PLAIN, 11f);
        FontMetrics metrics = g2.getFontMetrics(font);
        g2.setFont(font);

        commands.forEach((key, bounds) -> {
            g2.setColor(new Color(30, 40, 53, 240));
            g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
            g2.setColor(edge);
            g2.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);

            if ("camera".equals(key)) {
                String label = "Camera\u2026";
                // Centres the text horizontally; its baseline sits 18 px below the button's top
                // edge, inside the 24 px tall button.
                int labelX = bounds.x + (bounds.width - metrics.stringWidth(label)) / 2;
                g2.drawString(label, labelX, bounds.y + 18);
            } else {
                drawSpinArrow(g2, bounds, "spin.cw".equals(key));
            }
        });

        Rectangle ccw = commands.get("spin.ccw");
        Rectangle cw = commands.get("spin.cw");
        if (ccw != null && cw != null) {
            String value = formatSpin(incrementDegrees);
            // Midpoint of the gap between the right edge of spin.ccw and the left edge of spin.cw.
            // With startX 100 that is (100 + 26 + 172) / 2 = 149.
            int centerX = (ccw.x + ccw.width + cw.x) / 2;
            g2.setColor(text);
            // Vertically centres the text on the button using only the ascent, then lifts it by
            // one pixel.
            g2.drawString(value,
                    centerX - metrics.stringWidth(value) / 2,
                    ccw.y + (ccw.height + metrics.getAscent()) / 2 - 1);
        }

        for (OverlayItem item : items) {
            int cubeX = item.bounds.x;
            int cubeY = item.bounds.y;
            int cubeCenterX = cubeX + CUBE_SIZE / 2;
            int cubeCenterY = cubeY + CUBE_SIZE / 2;

            drawCube(g2, cubeCenterX, cubeCenterY, item.preset.getFace(), tileFill, edge);

            String label = item.preset.getLabel();
            int labelWidth = metrics.stringWidth(label);
            int labelX = cubeX + (CUBE_SIZE - labelWidth) / 2;
            // The baseline sits LABEL_GAP below the cube plus the ascent, so the text top starts 4
            // px under the cube cell.
            int labelY = cubeY + CUBE_SIZE + LABEL_GAP + metrics.getAscent();
            g2.setColor(text);
            g2.drawString(label, labelX, labelY);
        }
    }

    /**
     * Returns null when the point misses every cube, including points on the buttons.
     */
    public ViewPreset hitTest(int mouseX, int mouseY, int width, int height) {
        layout(width, height);
        for (OverlayItem item : items) {
            if (item.bounds.contains(mouseX, mouseY)) {
                return item.preset;
            }
        }
        return null;
    }

    /**
     * Returns copies of the rectangles in an unmodifiable map, so callers can't shift the cached
     * layout. Button keys come first, then one "preset.NAME" entry per cube.
     */
    public Map<String, Rectangle> commandBounds(int width, int height) {
        layout(width, height);
        Map<String, Rectangle> result = new LinkedHashMap<>();
        commands.forEach((key, value) -> result.put(key, new Rectangle(value)));
        for (OverlayItem item : items) {
            result.put("preset." + item.preset.name(), new Rectangle(item.bounds));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Takes the first entry in map order whose rectangle contains the point, or null if none does.
     */
    public String commandAt(int mouseX, int mouseY, int width, int height) {
        return commandBounds(width, height).entrySet().stream()
                .filter(entry -> entry.getValue().contains(mouseX, mouseY))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Lays out a 3 by 2 grid of cube cells right-aligned under the top margin, with the camera
     * button below it and a spin button under each end of the camera button. Repeated calls with
     * the same size keep the existing rectangles.
     */
    private void layout(int width, int height) {
        if (width == lastWidth && height == lastHeight) {
            return;
        }
        lastWidth = width;
        lastHeight = height;
        items.clear();
        commands.clear();

        int columns = 3;
        int rows = 2;
        // gridWidth = 3*22 + 2*12 = 90; gridHeight = 2*(22+4+12) + 12 = 88.
        int gridWidth = columns * CUBE_SIZE + (columns - 1) * GRID_GAP;
        int gridHeight = rows * (CUBE_SIZE + LABEL_GAP + LABEL_HEIGHT) + (rows - 1) * GRID_GAP;
        // For a 300 px wide viewport, startX = 300 - 12 - 90 = 198. Narrow viewports clamp to the
        // left margin instead of going negative.
        int startX = Math.max(MARGIN, width - MARGIN - gridWidth);
        int startY = MARGIN;

        // The camera button starts 2 px under the grid (y = 12 + 88 + 2 = 102) and is 8 px wider
        // than the grid, 98 px.
        Rectangle camera = new Rectangle(startX, startY + gridHeight + 2, gridWidth + 8, 24);
        commands.put("camera", camera);
        int spinY = camera.y + camera.height + 6;
        commands.put("spin.ccw", new Rectangle(camera.x, spinY, SPIN_BUTTON_WIDTH, SPIN_BUTTON_HEIGHT));
        // The spin buttons start 6 px under the camera button (y = 132). spin.cw is right-aligned
        // to the camera button's right edge, at x = camera.x + 72.
        commands.put("spin.cw", new Rectangle(camera.x + camera.width - SPIN_BUTTON_WIDTH,
                spinY, SPIN_BUTTON_WIDTH, SPIN_BUTTON_HEIGHT));

        ViewPreset[] presets = ViewPreset.values();
        int index = 0;
        for (int row = 0; row < rows; row++) {
            // Presets fill the cells row by row in enum order; only the first six values get a
            // cell, and with fewer values the remaining cells stay empty.
            for (int col = 0; col < columns && index < presets.length; col++, index++) {
                int x = startX + col * (CUBE_SIZE + GRID_GAP);
                int y = startY + row * (CUBE_SIZE + LABEL_GAP + LABEL_HEIGHT + GRID_GAP);
                Rectangle bounds = new Rectangle(x, y, CUBE_SIZE, CUBE_SIZE);
                items.add(new OverlayItem(presets[index], bounds));
            }
        }
    }

    /**
     * Paints back to front so that overlaps look right: hidden edges, the marked face if it is
     * turned away, the sphere, the marked face if it faces the viewer, and then the visible edges.
     */
    private void drawCube(Graphics2D g2, int cx, int cy, ViewPreset.Face face, Color frontColor, Color edgeColor) {
        double[][] projected = projectCube(cx, cy);
        int[] faceIdx = faceIndices(face);

        double avgZ = averageDepth(projected, faceIdx);
        // A face counts as facing the viewer when its mean rotated z is at least 0. For FRONT, the
        // centre (0,0,1) rotates to z = cos25°·cos30° ≈ 0.78. TOP gives about 0.37 and RIGHT 0.5,
        // so those three faces draw over the sphere. BACK, BOTTOM and LEFT draw under it.
        boolean frontFacing = avgZ >= 0;

        g2.setColor(edgeColor);
        drawEdges(g2, projected, false); // back edges

        if (!frontFacing) {
            g2.setColor(frontColor);
            g2.fillPolygon(polygonForFace(projected, faceIdx));
        }

        // Radius 22*0.42 = 9.24 px, giving an 18 px disc that covers the cube's middle.
        drawSphere(g2, cx, cy, CUBE_SIZE * 0.42);

        if (frontFacing) {
            g2.setColor(frontColor);
            g2.fillPolygon(polygonForFace(projected, faceIdx));
        }

        g2.setColor(edgeColor);
        drawEdges(g2, projected, true); // front edges
    }

    /**
     * Rounds to whole degrees and uses a minus sign character for negative values. For example,
     * -2.6 becomes "−3°" and 0.4 becomes "0°". Math.round rounds halves up, so -2.5 gives "−2°".
     */
    static String formatSpin(double incrementDegrees) {
        long rounded = Math.round(incrementDegrees);
        if (rounded == 0) {
            return "0\u00b0";
        }
        String sign = rounded > 0 ? "+" : "\u2212";
        return sign + Math.abs(rounded) + "\u00b0";
    }

    private void drawSpinArrow(Graphics2D g2, Rectangle bounds, boolean clockwiseVisual) {
        Stroke oldStroke = g2.getStroke();
        Object oldAA = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();
        double radius = 6.0;
        // Both arcs sweep 280° and leave an 80° gap. The clockwise arc runs from 160° down to
        // -120°; the other runs from 20° up to 300°. Angles are measured counterclockwise on
        // screen.
        double startDegrees = clockwiseVisual ? 160.0 : 20.0;
        double extentDegrees = clockwiseVisual ? -280.0 : 280.0;
        double endRadians = Math.toRadians(startDegrees + extentDegrees);
        g2.setColor(new Color(230, 230, 230));
        g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(new java.awt.geom.Arc2D.Double(
                cx - radius, cy - radius, radius * 2, radius * 2,
                startDegrees, extentDegrees, java.awt.geom.Arc2D.OPEN));

        // Screen y grows downward, so the sine term is subtracted, which matches how Arc2D places
        // its angles.
        double headX = cx + radius * Math.cos(endRadians);
        double headY = cy - radius * Math.sin(endRadians);
        double direction = clockwiseVisual ? -1.0 : 1.0;
        // (-sin, -cos) is the on-screen direction of increasing angle. It is flipped for the
        // clockwise arrow, so the 4 px tip points in the direction of the sweep, and the 2.6 px
        // half-base lies along the radius.
        double tangentX = -Math.sin(endRadians) * direction;
        double tangentY = -Math.cos(endRadians) * direction;
        double angleX = Math.cos(endRadians);
        double angleY = -Math.sin(endRadians);
        Path2D.Double head = new Path2D.Double();
        head.moveTo(headX + tangentX * 4.0, headY + tangentY * 4.0);
        head.lineTo(headX + angleX * 2.6, headY + angleY * 2.6);
        head.lineTo(headX - angleX * 2.6, headY - angleY * 2.6);
        head.closePath();
        g2.fill(head);
        g2.setStroke(oldStroke);
        // The stroke is always restored; antialiasing is restored only when a hint was set before.
        if (oldAA != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
        }
    }

    private double[][] projectCube(int cx, int cy) {
        // Indices 0–3 are the z = -1 face and 4–7 the z = +1 face, each going around the same way.
        // faceIndices and the edge tables depend on this numbering.
        double[][] verts = {
                {-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
                {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}
        };
        double[][] projected = new double[8][3];
        double cosX = Math.cos(CUBE_ROT_X);
        double sinX = Math.sin(CUBE_ROT_X);
        double cosY = Math.cos(CUBE_ROT_Y);
        double sinY = Math.sin(CUBE_ROT_Y);
        double scale = CUBE_SIZE / 2.0;

        for (int i = 0; i < verts.length; i++) {
            double x = verts[i][0];
            double y = verts[i][1];
            double z = verts[i][2];

            // rotate around X
            double y1 = y * cosX - z * sinX;
            double z1 = y * sinX + z * cosX;
            double x1 = x;

            // rotate around Y
            double x2 = x1 * cosY + z1 * sinY;
            double z2 = -x1 * sinY + z1 * cosY;
            double y2 = y1;

            double projX = cx + x2 * scale;
            // The projection is orthographic. Screen y is flipped so that +y points up, and the
            // rotated z is kept only for depth tests.
            double projY = cy - y2 * scale;
            projected[i][0] = projX;
            projected[i][1] = projY;
            projected[i][2] = z2;
        }
        return projected;
    }

    private int[] faceIndices(ViewPreset.Face face) {
        // FRONT is the z = +1 face, TOP the y = +1 face and RIGHT the x = +1 face. Each face's
        // corners are listed in order around its outline, so fillPolygon draws a proper
        // quadrilateral.
        return switch (face) {
            case TOP -> new int[]{3, 2, 6, 7};
            case BOTTOM -> new int[]{0, 1, 5, 4};
            case FRONT -> new int[]{4, 5, 6, 7};
            case BACK -> new int[]{0, 1, 2, 3};
            case LEFT -> new int[]{0, 3, 7, 4};
            case RIGHT -> new int[]{1, 2, 6, 5};
        };
    }

    private java.awt.Polygon polygonForFace(double[][] projected, int[] faceIdx) {
        int[] xs = new int[faceIdx.length];
        int[] ys = new int[faceIdx.length];
        for (int i = 0; i < faceIdx.length; i++) {
            xs[i] = (int) Math.round(projected[faceIdx[i]][0]);
            ys[i] = (int) Math.round(projected[faceIdx[i]][1]);
        }
        return new java.awt.Polygon(xs, ys, faceIdx.length);
    }

    private double averageDepth(double[][] projected, int[] faceIdx) {
        double sum = 0;
        for (int idx : faceIdx) {
            sum += projected[idx][2];
        }
        // The face centre's depth; because the rotation is linear, this equals the rotated z of
        // the face centre.
        return sum / faceIdx.length;
    }

    /**
     * Twelve cube edges as index pairs: the z = -1 ring, the z = +1 ring, then the four links
     * between the rings.
     */
    private static final int[] EDGE_A = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3};
    private static final int[] EDGE_B = {1, 2, 3, 0, 5, 6, 7, 4, 4, 5, 6, 7};

    private void drawEdges(Graphics2D g2, double[][] projected, boolean frontOnly) {
        for (int i = 0; i < EDGE_A.length; i++) {
            int a = EDGE_A[i];
            int b = EDGE_B[i];
            // An edge counts as front only when both ends have z ≥ 0. Since the two drawEdges
            // calls pass opposite flags, every edge is drawn exactly once.
            boolean edgeFront = projected[a][2] >= 0 && projected[b][2] >= 0;
            if (frontOnly == edgeFront) {
                g2.draw(new Line2D.Double(projected[a][0], projected[a][1], projected[b][0], projected[b][1]));
            }
        }
    }

    private void drawSphere(Graphics2D g2, int cx, int cy, double radius) {
        Color sphere = new Color(138, 94, 55, 230);
        g2.setColor(sphere);
        // The diameter is rounded separately from the corner, so the disc can be one pixel off
        // centre.
        int d = (int) Math.round(radius * 2);
        g2.fillOval((int) Math.round(cx - radius), (int) Math.round(cy - radius), d, d);
    }

    /**
     * Pairs a preset with its cube cell; the same rectangle is used for drawing the cube and for
     * hit testing it.
     */
    private static class OverlayItem {
        private final ViewPreset preset;
        private final Rectangle bounds;

        private OverlayItem(ViewPreset preset, Rectangle bounds) {
            this.preset = preset;
            this.bounds = bounds;
        }
    }
}
