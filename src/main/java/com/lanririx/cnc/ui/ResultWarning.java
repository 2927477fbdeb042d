/*
 * Lays out and paints a framed warning message. lines wraps words to a width, messageWidth narrows
 * that width on short panels, top lifts the box above the lower edge, and paint combines them with
 * the shared colors and font.
 */
package com.lanririx.cnc.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

/** Shared wrapping and placement for framed warnings. */
public final class ResultWarning {
    public static final Color BACKGROUND = new Color(65, 42, 8);
    public static final Color FOREGROUND = new Color(255, 224, 157);
    public static final Font FONT = new Font("SansSerif", Font.BOLD, 12);
    private ResultWarning() {}

    /** Greedy word wrap measured with the warning font. */
    public static List<String> lines(String message, int width) {
        // Null or blank input yields no lines, so paint draws nothing.
        if (message == null || message.isBlank()) return List.of();
        FontRenderContext metrics = new FontRenderContext(null, true, true);
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : message.split(" +")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // The first word of a line is always kept even if it is too wide. The limit is width
            // minus 48 but at least 60, so a width of 400 allows 352 units per line.
            if (!line.isEmpty()
                    && FONT.getStringBounds(candidate, metrics).getWidth()
                    > Math.max(60, width - 48)) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return List.copyOf(out);
    }

    /** Narrows the message area on short panels. */
    public static int messageWidth(int panelWidth, int panelHeight) {
        // Panels under 250 high lose 140 units of width, with at least 100 left. For example,
        // 500x200 gives 360, while 500x300 keeps 500.
        return panelHeight < 250 ? Math.max(100, panelWidth - 128 - 12)
                : panelWidth;
    }

    /** Places the warning box near the lower edge of the panel. */
    public static int top(int panelHeight, int lineCount) {
        // The box is lineCount*18+16 tall and ends 48 above the bottom. For height 300 with 2
        // lines, top is 300-48-52=200; it never goes above 8.
        return Math.max(8, panelHeight - 48 - (lineCount * 18 + 16));
    }

    public static void paint(
            Graphics2D g, String message, int panelWidth, int panelHeight) {
        int width = messageWidth(panelWidth, panelHeight);
        List<String> lines = lines(message, width);
        if (lines.isEmpty()) return;
        int top = top(panelHeight, lines.size());
        g.setColor(BACKGROUND);
        g.fillRoundRect(12, top, Math.max(1, width - 24),
                lines.size() * 18 + 16, 8, 8);
        g.setFont(FONT);
        g.setColor(FOREGROUND);
        for (int i = 0; i < lines.size(); i++) {
            // Baselines start 21 below the box top and step 18 per line, inset 12 inside the box.
            g.drawString(lines.get(i), 24, top + 21 + i * 18);
        }
    }
}
