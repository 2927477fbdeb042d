/*
 * Shows the four-step guided workflow as a row of arrow-shaped markers above a box holding the
 * current step's title, its description and a help link. The Page enum supplies each step's title,
 * HTML description and help topic. The constructor builds one StepMarker with a StepIcon for every
 * page. showStep(index) then fills in the text and restyles every marker as completed, current or
 * upcoming. showStep must run before the help button is used, because the button reads the page it
 * stores. Widgets are tagged through CncUiMetadata with ids and roles.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/** Persistent orientation above the guided workflow's step contents. */
final class WizardStepHeader extends JPanel {
    /**
     * Declaration order fixes each step's number and marker position and the index that showStep
     * expects. The purpose strings are HTML fragments with <b> markup because showStep wraps them
     * in an html label.
     */
    private enum Page {
        MODEL("Model",
            "Choose the STL you want to machine. The part rotates around <b>B</b>. "
                + "Use <b>Permutation</b> to align the model with that axis. "
                + "Put the thicker end toward the <b>Chuck</b>, where the blank is clamped. "
                + "Use <b>Flip Y</b> to swap the ends and <b>Align tail to Y=0</b> to bring the Tail end to the origin.",
            "model"),
        MOUNTING("Mounting",
            "Choose an attachment to the <b>Chuck</b>. The <b>Tail</b> is optional. "
                + "Cutting strategies preserve the jaw reserve and attachments. "
                + "For a pointed or uneven end, adjust <b>Penetration</b> so the attachment reaches farther into the model.",
            "fixtures"),
        STOCK("Physical stock",
            "Your model and mounting define the minimum stock size. Your actual blank may be thicker or longer. "
                + "<b>Measure its diameter and length</b>, enter both in Physical stock, and check the fit in the preview.",
            "stock"),
        MACHINING("Machining",
            "Choose the stock material and the cutting strategies. "
                + "<b>Roughing</b> removes most of the material quickly. "
                + "<b>Finishing</b> uses closer, more precise passes to reach the final shape. "
                + "These choices get you started, and you can refine them later in <b>Design → Strategies</b>.",
            "strategies");
        final String title;
        final String purpose;
        /**
         * Used both in the marker's metadata id and as the topic passed to SupportHelp.
         */
        final String helpTopic;

        Page(String title, String purpose, String helpTopic) {
            this.title = title;
            this.purpose = purpose;
            this.helpTopic = helpTopic;
        }
    }

    private final JLabel title = CncUiMetadata.tag(new JLabel(), "wizard.step-title", "heading");
    private final JLabel purpose = CncUiMetadata.tag(new JLabel(), "wizard.step-introduction", "label");
    private final JButton help = CncUiMetadata.tag(new JButton(), "wizard.step-help",
        "secondaryAction", "click", "focus");
    /**
     * One marker per page, indexed by the page's ordinal.
     */
    private final JLabel[] markers = new JLabel[Page.values().length];
    /**
     * Null until the first showStep call.
     */
    private Page current;

    WizardStepHeader() {
        super(new BorderLayout(0, 10));
        CncUiMetadata.tag(this, "wizard.step-header", "section");
        setBorder(BorderFactory.createEmptyBorder(12, 16, 0, 16));
        // A single-row GridLayout gives every marker the same width, with 8 px gaps.
        JPanel progress = CncUiMetadata.tag(
            new JPanel(new GridLayout(1, markers.length, 8, 0)),
            "wizard.step-progress",
            "statusMessage");
        for (Page page : Page.values()) {
            int index = page.ordinal();
            JLabel marker = CncUiMetadata.tag(
                new StepMarker(index + 1 + "  " + page.title, new StepIcon(page), index == 0),
                "wizard.step-" + page.helpTopic,
                "statusMessage");
            marker.setIconTextGap(8);
            markers[index] = marker;
            progress.add(marker);
        }
        add(progress, BorderLayout.NORTH);

        title.setFont(title.getFont().deriveFont(Font.BOLD, 21f));
        // Client property asking the look and feel to draw the help button without a border, like
        // a link.
        help.putClientProperty("JButton.buttonType", "borderless");
        Color link = UIManager.getColor("Component.linkColor");
        // UIManager keys may be absent; in that case the default color stays.
        if (link != null) help.setForeground(link);
        help.setToolTipText("Open help for this step in your browser");
        // current is read at click time, so the button always opens the topic of the most recent
        // showStep.
        help.addActionListener(event -> SupportHelp.open(help, current.helpTopic));
        JPanel intro = CncUiMetadata.tag(new JPanel(new BorderLayout(12, 8)),
            "wizard.step-description", "section");
        Color background = UIManager.getColor("TextField.background");
        if (background != null) intro.setBackground(background);
        intro.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(UiStyle.borderColor()),
            BorderFactory.createEmptyBorder(12, 16, 14, 16)));
        purpose.setFont(purpose.getFont().deriveFont(14f));
        purpose.setVerticalAlignment(SwingConstants.TOP);
        intro.add(title, BorderLayout.WEST);
        intro.add(help, BorderLayout.EAST);
        intro.add(purpose, BorderLayout.SOUTH);
        add(intro, BorderLayout.CENTER);
    }

    void showStep(int index) {
        // index must be a valid ordinal from 0 to 3; any other value throws
        // ArrayIndexOutOfBoundsException.
        current = Page.values()[index];
        title.setText(current.title);
        // The fixed 660px div makes the HTML label wrap long text instead of widening the header.
        purpose.setText("<html><div style='width: 660px'>" + current.purpose + "</div></html>");
        help.setText(current.title + " help ↗");
        help.putClientProperty("cnc.helpTopic", current.helpTopic);
        Color selection = UIManager.getColor("List.selectionBackground");
        Color selectionText = UIManager.getColor("List.selectionForeground");
        Color inactive = UIManager.getColor("Button.background");
        for (int i = 0; i < markers.length; i++) {
            boolean active = i == index;
            JLabel marker = markers[i];
            marker.setFont(marker.getFont().deriveFont(active ? Font.BOLD : Font.PLAIN));
            // Selection colors apply only when both are defined. Otherwise the background falls
            // back to Button.background, then to the header's own background, and the foreground
            // to the title's color.
            boolean selectedColors = active && selection != null && selectionText != null;
            marker.setBackground(selectedColors
                ? selection : inactive != null ? inactive : getBackground());
            marker.setForeground(selectedColors
                ? selectionText : title.getForeground());
            // The status comes from the marker's position relative to index: showStep(2) marks 0
            // and 1 Completed, 2 Current step and 3 Upcoming. The same string feeds the tooltip,
            // the accessibility description and a client property.
            String status = active ? "Current step" : i < index ? "Completed" : "Upcoming";
            marker.setToolTipText(status);
            marker.getAccessibleContext().setAccessibleDescription(status);
            marker.putClientProperty("ui.stepState", status);
        }
    }

    /**
     * Label that paints an arrow-shaped background behind its text and icon.
     */
    private static final class StepMarker extends JLabel {
        private final boolean first;

        StepMarker(String text, Icon icon, boolean first) {
            super(text, icon, CENTER);
            this.first = first;
            setBorder(BorderFactory.createEmptyBorder(6, 15, 6, 15));
        }

        @Override
        protected void paintComponent(java.awt.Graphics graphics) {
            // Drawing happens on a copy, so the rendering hint and dispose leave the graphics
            // passed to super untouched.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int right = getWidth() - 1;
            int bottom = getHeight() - 1;
            // The tip depth is 12 px, or a quarter of the width for narrow markers: width 41 gives
            // right 40 and tip 10.
            int tip = Math.min(12, right / 4);
            Path2D.Double arrow = new Path2D.Double();
            // The outline runs along the top, out to the point, back along the bottom and, except
            // on the first marker, into a left notch that matches the previous marker's tip.
            arrow.moveTo(0, 1);
            arrow.lineTo(right - tip, 1);
            arrow.lineTo(right, bottom / 2.0);
            arrow.lineTo(right - tip, bottom);
            arrow.lineTo(0, bottom);
            if (!first) arrow.lineTo(tip, bottom / 2.0);
            arrow.closePath();
            g.setColor(getBackground());
            g.fill(arrow);
            g.setColor(UiStyle.borderColor());
            g.draw(arrow);
            g.dispose();
            // Called after the arrow is filled, so the text and icon draw on top of it.
            super.paintComponent(graphics);
        }
    }

    /**
     * Draws a 22x22 line glyph for its page in the component's foreground color, so it follows the
     * marker's selected or normal text color.
     */
    private record StepIcon(Page page) implements Icon {
        public int getIconWidth() { return 22; }
        public int getIconHeight() { return 22; }

        @Override
        public void paintIcon(Component component, java.awt.Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            // Translating makes the glyph coordinates below relative to the icon's top-left
            // corner.
            g.translate(x, y);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(component.getForeground());
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (page) {
                case MODEL -> {
                    g.drawPolygon(new int[]{3, 11, 19, 19, 11, 3}, new int[]{7, 3, 7, 15, 19, 15}, 6);
                    g.drawPolyline(new int[]{3, 11, 19}, new int[]{7, 11, 7}, 3);
                    g.drawLine(11, 11, 11, 19);
                }
                case MOUNTING -> {
                    g.drawRect(2, 5, 4, 12);
                    g.drawRect(16, 5, 4, 12);
                    g.drawRect(6, 8, 10, 6);
                    g.drawLine(0, 11, 2, 11);
                    g.drawLine(20, 11, 21, 11);
                }
                case STOCK -> {
                    g.drawOval(2, 5, 6, 12);
                    g.drawArc(14, 5, 6, 12, -90, 180);
                    g.drawLine(5, 5, 17, 5);
                    g.drawLine(5, 17, 17, 17);
                }
                case MACHINING -> {
                    g.drawPolyline(new int[]{7, 7, 11, 15, 15, 7}, new int[]{3, 11, 16, 11, 3, 3}, 6);
                    g.drawLine(3, 19, 19, 19);
                    g.drawLine(17, 13, 19, 11);
                    g.drawLine(5, 13, 3, 11);
                }
            }
            g.dispose();
        }
    }
}
