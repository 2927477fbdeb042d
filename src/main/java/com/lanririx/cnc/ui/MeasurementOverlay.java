/*
 * Screen-space picture of a distance measurement: coloured lines in pixel coordinates (segment
 * outlines, the closest-point witness line and its crosses) and a text block anchored at the
 * pointer. paint draws it on a Java2D viewport; the OpenGL renderer draws the same picture.
 */
package com.lanririx.cnc.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.List;

/**
 * Immutable measurement overlay.
 *
 * @param lines screen lines, drawn in order
 * @param text text lines shown next to the pointer; empty for none
 * @param x pointer X in pixels
 * @param y pointer Y in pixels
 */
public record MeasurementOverlay(List<Line> lines, List<String> text, int x, int y) {
    /** Outline of the reference segment A. */
    public static final Color REFERENCE = new Color(0x2E, 0x9B, 0xFF);
    /** Outline of the hovered segment B. */
    public static final Color TARGET = new Color(0xFF, 0x8C, 0x1A);
    /** Closest-point line and crosses. */
    public static final Color WITNESS = new Color(0xF5, 0xE0, 0x3B);

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);

    /** One screen line in pixel coordinates. */
    public record Line(double x1, double y1, double x2, double y2, Color color, float width) { }

    public MeasurementOverlay {
        lines = List.copyOf(lines);
        text = List.copyOf(text);
    }

    /** Draws the lines, then the text block beside the pointer, kept inside the panel. */
    public void paint(Graphics2D g, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (Line line : lines) {
                g2.setColor(line.color());
                g2.setStroke(new BasicStroke(line.width(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(new Line2D.Double(line.x1(), line.y1(), line.x2(), line.y2()));
            }
            if (text.isEmpty()) return;
            g2.setFont(FONT);
            FontMetrics metrics = g2.getFontMetrics();
            int boxWidth = 0;
            for (String row : text) boxWidth = Math.max(boxWidth, metrics.stringWidth(row));
            boxWidth += 16;
            int boxHeight = text.size() * metrics.getHeight() + 12;
            // The box sits below and to the right of the pointer, and flips to the other side
            // where it would leave the panel.
            int left = x + 16 + boxWidth > width ? Math.max(0, x - 16 - boxWidth) : x + 16;
            int top = y + 16 + boxHeight > height ? Math.max(0, y - 16 - boxHeight) : y + 16;
            g2.setColor(ResultWarning.BACKGROUND.darker());
            g2.fillRoundRect(left, top, boxWidth, boxHeight, 8, 8);
            g2.setColor(Color.WHITE);
            for (int i = 0; i < text.size(); i++) {
                g2.drawString(text.get(i), left + 8, top + 6 + metrics.getAscent() + i * metrics.getHeight());
            }
        } finally {
            g2.dispose();
        }
    }
}
