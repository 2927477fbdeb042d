/*
 * Draws a small fixed-layout plan view: X and Y axis arrows, a rounded rectangle for the stock,
 * and an arrow showing which way positive B moves its top. The supplier is queried on every paint,
 * so a repaint shows the current selection. All coordinates are hard-coded for the 500 by 100
 * preferred size.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.function.Supplier;

import javax.swing.JPanel;

/** Small plan view showing the axis directions and the positive-B convention. */
final class MachineConventionDiagram extends JPanel {
  private final Supplier<MachineConfiguration.PositiveB> positiveB;

  MachineConventionDiagram(Supplier<MachineConfiguration.PositiveB> positiveB) {
    this.positiveB = positiveB;
    setPreferredSize(new Dimension(500, 100));
    CncUiMetadata.tag(this, "preferences.machine-diagram", "diagram");
    getAccessibleContext()
        .setAccessibleDescription(
            "View from above: +Y upwards, +X right. Positive B can move the stock top right or left. "
                + "Spindle clockwise is viewed from above.");
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    // Draws on a copy so the anti-aliasing hint and colour do not leak to the caller; the finally
    // block disposes it.
    Graphics2D g = (Graphics2D) graphics.create();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(getForeground());
      g.drawString("View from above (+Z towards stock)", 8, 16);
      arrow(g, 58, 83, 58, 32);
      g.drawString("+Y", 64, 36);
      arrow(g, 58, 83, 140, 83);
      g.drawString("+X", 145, 88);
      g.drawRoundRect(205, 31, 36, 58, 14, 14);
      // Any value other than TOP_TOWARDS_NEGATIVE_X, null included, draws the arrow towards +X.
      boolean positive = positiveB.get() != MachineConfiguration.PositiveB.TOP_TOWARDS_NEGATIVE_X;
      // The arrow starts at the stock's centre and runs 65 pixels right or left.
      arrow(g, 223, 59, positive ? 288 : 158, 59);
      g.drawString(positive ? "B+: top towards +X" : "B+: top towards -X", 298, 63);
    } finally {
      g.dispose();
    }
  }

  private static void arrow(Graphics2D g, int x0, int y0, int x1, int y1) {
    g.drawLine(x0, y0, x1, y1);
    // The head is two 8-pixel strokes angled 0.5 radians either side of the line, pointing back
    // from the tip.
    double a = Math.atan2(y1 - y0, x1 - x0);
    for (int sign : new int[] {-1, 1})
      g.drawLine(
          x1, y1, (int) (x1 - 8 * Math.cos(a + sign * 0.5)), (int) (y1 - 8 * Math.sin(a + sign * 0.5)));
  }
}
