/*
 * Lays out and paints a corner overlay with up to six projected cube icons, each with a preset
 * label under it, plus one command button below them, and maps pointer positions back to presets
 * or command ids. Every public method first calls layout with the current viewport size. Layout
 * rebuilds the shared items list and commands map only when that size changes, so painting and
 * hit-testing always use the same rectangles. Each cube is rotated, projected with a per-corner
 * depth, and drawn back to front around a filled disc.
 */
package com.lanririx.cnc.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a small grid of faux 3D cubes (one per {@link ViewPreset}, up to six)
 * in the top-right corner of the viewport, with a "Camera…" button below the
 * grid. Hit-testing returns the tapped preset. The rendering is purely 2D.
 */
public class ViewportOverlay {
    public static final int LOGICAL_WIDTH = 128;
    public static final int LOGICAL_HEIGHT = 140;

    private static final int CUBE_SIZE = 22;
    private static final int LABEL_GAP = 4;
    private static final int LABEL_HEIGHT = 12;
    private static final int GRID_GAP = 12;
    private static final int MARGIN = 12;

    private static final double CUBE_ROT_X = Math.toRadians(25);
    private static final double CUBE_ROT_Y = Math.toRadians(-30);

    /**
     * Pair i joins corner EDGE_A[i] to corner EDGE_B[i] of the corners array in projectCube. The
     * first four pairs trace the z=-1 square and the next four the z=+1 square. The last four join
     * each back corner to its front twin, giving all twelve cube edges.
     */
    private static final int[] EDGE_A = {0,1,2,3, 4,5,6,7, 0,1,2,3};
    private static final int[] EDGE_B = {1,2,3,0, 5,6,7,4, 4,5,6,7};

    private final List<OverlayItem> items = new ArrayList<>();
    private final Map<String, Rectangle> commands = new LinkedHashMap<>();
    /**
     * The -1 sentinels make the first layout call build the rectangles for any real viewport size.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Leaves the label font and the last colour set on g2; it does not restore them. The button is
     * painted before the cubes.
     */
    public void paint(Graphics2D g2, int width, int height) {
        layout(width, height);
        final Color cubeFill = new Color(0xD2, 0xD2, 0xEB, 220);
        final Color cubeEdge = new Color(0xD2, 0xD2, 0xDC);
        final Color labelColor = new Color(230, 230, 230);

        Font labelFont = g2.getFont().deriveFont(Font.PLAIN, 11f);
        FontMetrics fm = g2.getFontMetrics(labelFont);
        g2.setFont(labelFont);

        commands.forEach((id, bounds) -> {
            g2.setColor(new Color(30, 40, 53, 240));
            g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
            g2.setColor(cubeEdge);
            g2.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
            String text = "Camera…";
            int tw = fm.stringWidth(text);
            // The baseline sits 18 px down inside the 24 px tall button.
            g2.drawString(text, bounds.x + (bounds.width - tw) / 2, bounds.y + 18);
        });

        for (OverlayItem item : items) {
            int drawX = item.bounds.x;
            int drawY = item.bounds.y;
            int centerX = drawX + CUBE_SIZE / 2;
            int centerY = drawY + CUBE_SIZE / 2;

            drawCube(g2, centerX, centerY, item.preset.getFace(), cubeFill, cubeEdge);

            String label = item.preset.getLabel();
            int textWidth = fm.stringWidth(label);
            // Centres the label under the cube, so a label wider than the cube starts to its left;
            // for example, a 30 px label gets offset (22-30)/2 = -4.
            int textX = drawX + (CUBE_SIZE - textWidth) / 2;
            int textY = drawY + CUBE_SIZE + LABEL_GAP + fm.getAscent();
            g2.setColor(labelColor);
            g2.drawString(label, textX, textY);
        }
    }

    /**
     * Only cube rectangles are tested, so the label area and the camera button return null, as
     * does empty space.
     */
    public ViewPreset hitTest(int x, int y, int width, int height) {
        layout(width, height);
        for (OverlayItem item : items) {
            if (item.bounds.contains(x, y)) {
                return item.preset;
            }
        }
        return null;
    }

    /**
     * Returns copies so callers cannot move the cached layout. Order is "camera" first, then
     * "preset." plus each preset name in grid order.
     */
    public Map<String, Rectangle> commandBounds(int width, int height) {
        layout(width, height);
        Map<String, Rectangle> result = new LinkedHashMap<>();
        commands.forEach((id, rect) -> result.put(id, new Rectangle(rect)));
        for (OverlayItem item : items) {
            result.put("preset." + item.preset.name(), new Rectangle(item.bounds));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The camera button starts below the last row of cubes, so at most one rectangle matches; null
     * when none does.
     */
    public String commandAt(int x, int y, int width, int height) {
        return commandBounds(width, height).entrySet().stream()
            .filter(e -> e.getValue().contains(x, y))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
    }

    private void layout(int width, int height) {
        if (width == lastWidth && height == lastHeight) {
            return;
        }
        lastWidth = width;
        lastHeight = height;
        items.clear();
        commands.clear();

        final int columns = 3;
        final int rows = 2;
        // grid is one cell's height, 38 px. gridWidth = 3*22 + 2*12 = 90 and gridHeight = 2*38 +
        // 12 = 88.
        int grid = CUBE_SIZE + LABEL_GAP + LABEL_HEIGHT;
        int gridWidth = columns * CUBE_SIZE + (columns - 1) * GRID_GAP;
        int gridHeight = rows * grid + (rows - 1) * GRID_GAP;
        // Right-aligns the grid: for width 800, startX = 800-12-90 = 698. A viewport narrower than
        // 114 px clamps startX to MARGIN, and the grid then runs past the right edge.
        int startX = Math.max(MARGIN, width - MARGIN - gridWidth);
        int startY = MARGIN;

        // Camera button sits just below the cube grid.
        commands.put("camera", new Rectangle(
            startX,
            startY + gridHeight + 2,
            gridWidth + 8,
            24
        ));

        ViewPreset[] presets = ViewPreset.values();
        int idx = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // The break leaves only the inner loop; later rows break at once. Fewer than six
                // presets leave trailing cells empty, and presets past the sixth are never placed.
                if (idx >= presets.length) {
                    break;
                }
                int x = startX + c * (CUBE_SIZE + GRID_GAP);
                // The row step is 22+12+4+12 = 50, which is grid plus GRID_GAP. The second row
                // therefore starts at startY+50, and the button's top at startY+90 clears it.
                int y = startY + r * (CUBE_SIZE + GRID_GAP + LABEL_GAP + LABEL_HEIGHT);
                Rectangle bounds = new Rectangle(x, y, CUBE_SIZE, CUBE_SIZE);
                items.add(new OverlayItem(presets[idx], bounds));
                idx++;
            }
        }
    }

    /**
     * Uses painter's order: back edges first, then the preset's face if it faces away, then the
     * disc, then the face if it faces front, then front edges. A non-negative average depth counts
     * as front.
     */
    private void drawCube(Graphics2D g2, int centerX, int centerY, ViewPreset.Face face, Color fillColor, Color edgeColor) {
        double[][] proj = projectCube(centerX, centerY);
        int[] faceVertices = faceIndices(face);
        double faceDepth = averageDepth(proj, faceVertices);
        boolean faceInFront = faceDepth >= 0;

        g2.setColor(edgeColor);
        drawEdges(g2, proj, false);

        if (!faceInFront) {
            g2.setColor(fillColor);
            g2.fillPolygon(polygonForFace(proj, faceVertices));
        }

        drawSphere(g2, centerX, centerY, CUBE_SIZE * 0.42);

        if (faceInFront) {
            g2.setColor(fillColor);
            g2.fillPolygon(polygonForFace(proj, faceVertices));
        }

        g2.setColor(edgeColor);
        drawEdges(g2, proj, true);
    }

    /**
     * Applies an orthographic rotation of 25° about x, then -30° about y, on a ±1 cube scaled by
     * 11 px. Screen y is flipped and the rotated z is kept as depth. For example, corner (1,1,1)
     * lands near (cx+2.2, cy-5.3) with depth about 1.65.
     */
    private double[][] projectCube(int centerX, int centerY) {
        double[][] corners = {
            {-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
            {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}
        };
        double[][] proj = new double[8][3];
        double cosX = Math.cos(CUBE_ROT_X);
        double sinX = Math.sin(CUBE_ROT_X);
        double cosY = Math.cos(CUBE_ROT_Y);
        double sinY = Math.sin(CUBE_ROT_Y);
        double scale = CUBE_SIZE * 0.5;
        for (int i = 0; i < corners.length; i++) {
            double x = corners[i][0];
            double y = corners[i][1];
            double z = corners[i][2];
            double y1 = y * cosX - z * sinX;
            double z1 = y * sinX + z * cosX;
            double x2 = x * cosY + z1 * sinY;
            double z2 = -x * sinY + z1 * cosY;
            proj[i][0] = centerX + x2 * scale;
            proj[i][1] = centerY - y1 * scale;
            proj[i][2] = z2;
        }
        return proj;
    }

    /**
     * Each face lists its four corners in ring order, so the polygon outline does not cross
     * itself. TOP is the y=+1 corners, FRONT the z=+1 corners, and RIGHT the x=+1 corners.
     */
    private int[] faceIndices(ViewPreset.Face face) {
        return switch (face) {
            case TOP -> new int[] {3,2,6,7};
            case BOTTOM -> new int[] {0,1,5,4};
            case FRONT -> new int[] {4,5,6,7};
            case BACK -> new int[] {0,1,2,3};
            case LEFT -> new int[] {0,3,7,4};
            case RIGHT -> new int[] {1,2,6,5};
        };
    }

    private Polygon polygonForFace(double[][] proj, int[] face) {
        int[] xs = new int[face.length];
        int[] ys = new int[face.length];
        for (int i = 0; i < face.length; i++) {
            // Rounds to whole pixels because Polygon takes int coordinates.
            xs[i] = (int) Math.round(proj[face[i]][0]);
            ys[i] = (int) Math.round(proj[face[i]][1]);
        }
        return new Polygon(xs, ys, face.length);
    }

    private void drawEdges(Graphics2D g2, double[][] proj, boolean frontFacing) {
        for (int i = 0; i < EDGE_A.length; i++) {
            int a = EDGE_A[i];
            int b = EDGE_B[i];
            // An edge counts as front only when both ends have depth ≥ 0. An edge with one end
            // behind is drawn in the back pass and may be covered by the disc or face.
            boolean pairFront = proj[a][2] >= 0 && proj[b][2] >= 0;
            if (frontFacing == pairFront) {
                g2.draw(new Line2D.Double(proj[a][0], proj[a][1], proj[b][0], proj[b][1]));
            }
        }
    }

    private void drawSphere(Graphics2D g2, int centerX, int centerY, double radius) {
        final Color wood = new Color(0x8A, 0x5E, 0x37, 230);
        g2.setColor(wood);
        // A radius of 0.42*22 = 9.24 gives an 18 px disc centred on the cube.
        int diameter = (int) Math.round(radius * 2);
        g2.fillOval((int) Math.round(centerX - radius), (int) Math.round(centerY - radius), diameter, diameter);
    }

    /**
     * Mean depth of the face's four corners, used to decide whether it is drawn before or after
     * the disc.
     */
    private double averageDepth(double[][] proj, int[] face) {
        double sum = 0;
        for (int idx : face) {
            sum += proj[idx][2];
        }
        return sum / face.length;
    }

    /**
     * Pairs a preset with its cube rectangle. The same Rectangle is read by paint and hitTest and
     * is copied only when commandBounds exposes it.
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
