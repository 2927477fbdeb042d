/*
 * Holds shared Swing styling: look-and-feel defaults written to UIManager, theme-derived colors,
 * decoration of workflow view and command buttons, and two icon types drawn with strokes. Buttons
 * styled here get a cnc.workflowButton client property, which isWorkflowButton later reads.
 * installDockingDefaults fills the docking title-bar and tab keys with DockIcon instances and
 * copies the current label and tab fonts, so the result depends on the look-and-feel active when
 * it is called.
 */
package com.lanririx.cnc.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.UIManager;

/** Small set of cohesive visual defaults for the existing Swing controls. */
public final class UiStyle {
    private UiStyle() {}

    static void install() {
        // These are written to UIManager defaults, so only UI delegates that read these keys
        // afterwards pick up the arc of 6 and focus width of 1.
        UIManager.put("Component.arc", 6);
        UIManager.put("Button.arc", 6);
        UIManager.put("TextComponent.arc", 6);
        UIManager.put("Component.focusWidth", 1);
        // Always show mnemonic underlines.
        UIManager.put("Component.hideMnemonics", false);
    }

    /** Returns a theme-aware color for inline validation messages. */
    public static Color errorColor() {
        Color background = UIManager.getColor("Panel.background");
        // A background channel sum below 384, out of a possible 765, counts as dark. For example,
        // 60, 63, 65 sums to 188 and gets the light red, while a white panel gets the dark red. A
        // missing background is treated as light.
        boolean dark = background != null
                && background.getRed() + background.getGreen() + background.getBlue() < 384;
        return dark ? new Color(0xFF, 0x99, 0x99) : new Color(0xB3, 0x26, 0x1E);
    }

    /** Returns the look-and-feel component border color, or gray if none is set. */
    public static Color borderColor() {
        Color color = UIManager.getColor("Component.borderColor");
        return color != null ? color : Color.GRAY;
    }

    /**
     * view must be Design, Analysis, Simulation or Rendering; any other value makes the icon throw
     * when painted. The view name also forms the tooltip and the accessible description.
     */
    static void styleViewButton(AbstractButton b, String view) {
        b.putClientProperty("cnc.workflowButton", true);
        b.setIcon(new WorkflowIcon(view, 28));
        b.setFont(b.getFont().deriveFont(Font.BOLD, 16f));
        b.setIconTextGap(9);
        b.setMargin(new Insets(12, 12, 12, 12));
        b.setToolTipText("Show " + view + " View");
        b.getAccessibleContext().setAccessibleDescription("Select the " + view + " workspace");
    }

    static JPanel commandButton(AbstractButton b) {
        b.putClientProperty("cnc.workflowButton", true);
        // The Run icon at 14 pixels draws the 28-unit grid at half scale.
        b.setIcon(new WorkflowIcon("Run", 14));
        b.setIconTextGap(6);
        b.setMargin(new Insets(6, 10, 6, 10));
        // Only text exactly equal to Process gets the toolpath tooltip; any other text gets the
        // simulation tooltip, and null text throws.
        b.setToolTipText(b.getText().equals("Process")
                ? "Calculate toolpaths from the current design"
                : "Run material removal simulation");
        retainButtonAppearance(b);
        // A GridBagLayout with default constraints keeps the button at its preferred size and
        // centred instead of stretching it. The holder is transparent, with 6 pixels of padding on
        // each side.
        JPanel holder = new JPanel(new GridBagLayout());
        holder.setOpaque(false);
        holder.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        holder.add(b);
        return holder;
    }

    /** True for buttons marked as workflow commands. */
    static boolean isWorkflowButton(AbstractButton b) {
        return Boolean.TRUE.equals(b.getClientProperty("cnc.workflowButton"));
    }

    /** Keeps the button's content area, border and focus painting enabled. */
    static void retainButtonAppearance(AbstractButton b) {
        b.setContentAreaFilled(true);
        b.setBorderPainted(true);
        b.setFocusPainted(true);
    }

    /** Workflow icon drawn with strokes on a 28-unit grid scaled to the requested size. */
    private record WorkflowIcon(String kind, int size) implements Icon {
        @Override public int getIconWidth() {
            return size;
        }

        @Override public int getIconHeight() {
            return size;
        }

        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Draws on a copy of the Graphics so the translate, scale, hint and stroke do not leak
            // to the caller; the copy is disposed in finally.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.translate(x, y);
                // Scaling by size/28 also scales the 1.7 stroke, so size 14 gives a factor of 0.5
                // and a 0.85-pixel line.
                g.scale(size / 28.0, size / 28.0);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Enabled components use their own foreground, and disabled ones use
                // Label.disabledForeground, falling back to gray when that is unset.
                Color color = component.isEnabled() ? component.getForeground()
                        : UIManager.getColor("Label.disabledForeground");
                g.setColor(color != null ? color : Color.GRAY);
                g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                switch (kind) {
            case "Design" -> {
                        g.drawPolygon(new int[] {4, 14, 24, 24, 14, 4}, new int[] {8, 3, 8, 20, 25, 20}, 6);
                        g.drawLine(4, 8, 14, 13);
                        g.drawLine(14, 13, 24, 8);
                        g.drawLine(14, 13, 14, 25);
                    }
            case "Analysis" -> {
                        g.drawPolyline(new int[] {3, 7, 11, 16}, new int[] {19, 13, 17, 8}, 4);
                        g.drawOval(10, 3, 13, 13);
                        g.drawLine(21, 15, 26, 21);
                        g.drawLine(3, 24, 23, 24);
                    }
            case "Simulation" -> {
                        g.drawRect(3, 17, 22, 8);
                        g.drawLine(3, 21, 8, 21);
                        g.drawLine(20, 21, 25, 21);
                        g.drawRect(11, 3, 6, 11);
                        g.drawLine(11, 7, 17, 4);
                        g.drawLine(11, 11, 17, 8);
                        g.drawLine(14, 14, 14, 21);
                        g.drawLine(11, 18, 14, 21);
                        g.drawLine(14, 21, 17, 18);
                    }
            case "Rendering" -> {
                        g.drawRect(3, 5, 22, 18);
                        g.drawOval(8, 9, 12, 10);
                        g.drawLine(14, 1, 14, 3);
                        g.drawLine(24, 1, 24, 3);
                        g.drawLine(26, 3, 27, 3);
                    }
            case "Run" -> g.fillPolygon(new int[] {7, 23, 7}, new int[] {3, 14, 25}, 3);
            // An unknown kind throws during painting, not when the icon is created.
            default -> throw new IllegalStateException(kind);
        }
            } finally {
                g.dispose();
            }
    }
}

    // ── Dockable Views / tab icons routed through the theme defaults ──────────

    /** Installs Dockable Views title-bar and tab icon defaults. */
    public static void installDockingDefaults() {
        // The title and tab fonts are copied from the current defaults at call time, so later
        // look-and-feel changes leave them stale until this runs again.
        UIManager.put("DockViewTitleBar.height", 28);
        UIManager.put("DockViewTitleBar.titleFont", UIManager.getFont("Label.font"));
        UIManager.put("JTabbedPaneSmartIcon.font", UIManager.getFont("TabbedPane.font"));
        for (String action : new String[] {"close", "hide", "dock", "maximize", "restore", "float", "attach"}) {
            DockIcon icon = new DockIcon(action);
            // The same icon serves the normal, rollover and pressed states, so the icon itself
            // shows no hover or press change.
            for (String suffix : new String[] {"", ".rollover", ".pressed"}) {
                UIManager.put("DockViewTitleBar." + action + suffix, icon);
            }
            UIManager.put("DockViewTitleBar.menu." + action, icon);
            UIManager.put("DockTabbedPane.menu." + action, icon);
        }
        for (String key : new String[] {"close", "unselected_close"}) {
            for (String suffix : new String[] {"", ".rollover", ".pressed"}) {
                // Both the selected and unselected tab close keys get the close cross.
                UIManager.put("DockTabbedPane." + key + suffix, new DockIcon("close"));
            }
        }
    }

    /** 16 x 16 docking action icon painted in the label foreground color. */
    private record DockIcon(String action) implements Icon {
        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }

        @Override public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.translate(x, y);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // A null component is painted in the enabled label color; there is no scaling, so
                // shapes are always drawn on a fixed 16-pixel grid.
                Color color = UIManager.getColor(c != null && !c.isEnabled()
                        ? "Label.disabledForeground" : "Label.foreground");
                g.setColor(color != null ? color : Color.GRAY);
                // The 1.3 stroke uses BasicStroke's default square caps and miter joins.
                g.setStroke(new BasicStroke(1.3f));
                switch (action) {
                    case "close" -> { g.drawLine(4, 4, 12, 12); g.drawLine(12, 4, 4, 12); }
                    case "hide" -> g.drawLine(3, 12, 13, 12);
                    case "maximize" -> { g.drawRect(3, 3, 10, 10); g.drawLine(3, 5, 13, 5); }
                    case "restore" -> { g.drawRect(3, 6, 7, 7); g.drawPolyline(
                            new int[] {6, 6, 13, 13, 10}, new int[] {6, 3, 3, 10, 10}, 5); }
                    case "float" -> { g.drawRect(3, 7, 6, 6); g.drawLine(7, 9, 13, 3);
                            g.drawLine(8, 3, 13, 3); g.drawLine(13, 3, 13, 8); }
                    case "attach" -> { g.drawRect(3, 3, 10, 10); g.drawLine(12, 4, 6, 10);
                            g.drawLine(6, 6, 6, 10); g.drawLine(6, 10, 10, 10); }
                    case "dock" -> { g.drawRect(3, 3, 10, 10); g.drawLine(6, 3, 6, 13); }
                    default -> throw new IllegalStateException(action);
                }
            } finally {
                g.dispose();
            }
        }
    }
}
