/*
 * Draws a band of colored cells, one per toolpath, with each cell as wide as its share of all
 * segments and aligned to the timeline slider's track, and puts a visibility checkbox in each
 * cell. inputs rebuilds all state from the toolpaths, slot configs and identities. Every selection
 * change pushes a boolean list, in toolpath order, to the scene through publishMask, and then
 * updateSummary refreshes the label, the buttons and the client properties; publish also runs the
 * change callback. A popup holds copies of the checkboxes that write back to the originals, and
 * close and the revision counter stop a stale popup from acting.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** Displays the partition of the full timeline by calculated movements and offers presentation filters. */
final class StrategyVisibilityPanel extends JPanel implements AutoCloseable {
    /**
     * first is the zero-based index of this toolpath's first segment in the concatenated timeline,
     * and count may be zero.
     */
    private record Span(long first, int count, String name, String help, Color color) { }
    private final String prefix;
    private final ViewportScene scene;
    private final TimelineSlider slider;
    private final Runnable changed;
    private final Band band = new Band();
    private final JLabel summary;
    private final JButton show;
    private final JButton hide;
    private final JButton more;
    /**
     * spans, choices and cells are parallel lists indexed by toolpath position, and Cell, Band and
     * the popup all depend on that alignment.
     */
    private final List<Span> spans = new ArrayList<>();
    private final List<JCheckBox> choices = new ArrayList<>();
    /**
     * Filled only while a popup is open, in the same order as choices, so updateSummary can copy
     * selections across by index.
     */
    private final List<JCheckBox> popupChoices = new ArrayList<>();
    private final List<JPanel> cells = new ArrayList<>();
    private JPopupMenu popup;
    /**
     * Set from outside through globalChanged; it never changes a checkbox, only the summary text,
     * the ui.motionVisible flags and the cell painting.
     */
    private boolean globalVisible = true;
    /**
     * Sum of all segment counts, used as the denominator when Band maps spans onto the slider
     * track.
     */
    private long total;
    /**
     * Incremented on every rebuild; popup checkbox listeners compare it against the value captured
     * when the popup opened.
     */
    private long revision;

    StrategyVisibilityPanel(String prefix, ViewportScene scene, TimelineSlider slider, Runnable changed) {
        super(new BorderLayout(0, 4));
        this.prefix = prefix; this.scene = scene; this.slider = slider; this.changed = changed;
        CncUiMetadata.tag(this, prefix + ".strategy-filter", "filterSection");
        CncUiMetadata.tag(band, prefix + ".strategy-band", "legend");
        band.setPreferredSize(new Dimension(100, 32));
        add(band, BorderLayout.CENTER);
        summary = CncUiMetadata.tag(new JLabel(), prefix + ".strategy-summary", "statusMessage");
        summary.setMinimumSize(new Dimension(0, 16));
        JPanel controls = new JPanel(new BorderLayout(8, 0)); controls.add(summary, BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        more = CncUiMetadata.tag(new JButton("Strategies…"), prefix + ".strategies-menu", "secondaryAction", "click", "focus");
        more.setToolTipText("Choose strategies, including bands too short to contain a checkbox. Tool details and segment ranges are in each checkbox's help.");
        // Target -1 focuses the first enabled row, and the popup opens just below the button.
        more.addActionListener(e -> openPopup(-1, more, 0, more.getHeight()));
        show = CncUiMetadata.tag(new JButton("Show all"), prefix + ".strategies-show-all", "secondaryAction", "click", "focus");
        hide = CncUiMetadata.tag(new JButton("Hide all"), prefix + ".strategies-hide-all", "secondaryAction", "click", "focus");
        show.addActionListener(e -> selectAll(true)); hide.addActionListener(e -> selectAll(false));
        actions.add(more); actions.add(show); actions.add(hide); controls.add(actions, BorderLayout.EAST);
        add(controls, BorderLayout.SOUTH);
        // Band positions come from slider.trackEnds(), so the band must lay out again whenever the
        // slider changes size.
        slider.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { band.revalidate(); band.repaint(); }
        });
        // With no inputs yet this shows "No calculated movements" and disables all three buttons.
        updateSummary();
    }

    void inputs(List<ToolpathData> paths, List<StrategySlotConfig> slots, List<Integer> identities) {
        // The open popup is closed first, because its copies point at checkboxes that are about to
        // be discarded.
        close(); revision++; choices.clear(); cells.clear(); spans.clear(); band.removeAll(); total = 0;
        for (int i = 0; i < paths.size(); i++) {
            // A missing identity becomes -1, which gives a "path-" key and, when no slot has that
            // index, falls back to the toolpath's own label.
            int source = i < identities.size() ? identities.get(i) : -1;
            StrategySlotConfig slot = slots.stream().filter(s -> s.getSlotIndex() == source).findFirst().orElse(null);
            String key = source < 0 ? "path-" + i : "slot-" + source;
            String name = slot == null ? paths.get(i).getLabel() : slot.getStrategyType().getLabel();
            if (name == null || name.isBlank()) name = "Toolpath " + (i + 1);
            // Without a slot, the label is cut at " — Bit:" and a leading "N: " is removed, so "3:
            // Pocket — Bit: 6mm" becomes "Pocket".
            if (slot == null) { int bitSuffix = name.indexOf(" — Bit:"); if (bitSuffix >= 0) name = name.substring(0, bitSuffix); name = name.replaceFirst("^[0-9]+: ", ""); }
            int count = paths.get(i).getSegmentCount();
            String tool = slot == null ? "" : slot.getBitLabel();
            // The range uses total before this path's count is added: with counts 120 and 80 the
            // second path reads Segments 120–199.
            String help = "Strategy " + (source < 0 ? i + 1 : source) + " · " + name
                    + (tool == null || tool.isBlank() ? "" : " · Tool: " + tool)
                    + (count == 0 ? " · no movements" : " · Segments " + UiNumbers.integer(total) + "–" + UiNumbers.integer(total + count - 1L) + " (" + UiNumbers.integer(count) + " movements, zero-based)")
                    + ". Display only; the timeline is unchanged.";
            Color color = ToolpathRenderer.paletteColor(i);
            Span span = new Span(total, count, name, help, color);
            // total grows only after the Span is built, so each span's first equals the sum of the
            // earlier counts.
            spans.add(span); total += count;
            JCheckBox choice = CncUiMetadata.tag(new JCheckBox(name, true), prefix + ".strategy-visible." + key, "filterField", "click", "focus");
            choice.getAccessibleContext().setAccessibleName(help); choice.putClientProperty("ui.businessKey", source); choice.putClientProperty("ui.toolpathIndex", i);
            // A toolpath with no movements gets a disabled checkbox, which leaves it out of the
            // counts, out of Show all and Hide all, and out of arrow-key navigation.
            choice.setEnabled(count > 0); choice.setOpaque(false); choice.setToolTipText(help); choice.addActionListener(e -> publish());
            JPanel cell = CncUiMetadata.tag(new Cell(i), prefix + ".strategy-color." + key, "legend"); cell.setBackground(color); cell.setToolTipText(help); cell.add(choice);
            // The mask drops the alpha byte so the hex string holds exactly six digits of RGB.
            cell.putClientProperty("ui.color", String.format("#%06X", color.getRGB() & 0xFFFFFF)); cell.putClientProperty("ui.firstSegment", span.first());
            cell.putClientProperty("ui.segmentCount", count); cell.putClientProperty("ui.lastSegment", count == 0 ? -1 : span.first() + count - 1);
            // A press on the cell outside its checkbox opens the popup focused on this row;
            // indexOf runs at event time.
            cell.addMouseListener(new MouseAdapter() { @Override public void mousePressed(MouseEvent e) { openPopup(cells.indexOf(cell), cell, e.getX(), cell.getHeight()); } });
            choices.add(choice); cells.add(cell); band.add(cell);
        }
        // publishMask is used here rather than publish, so a rebuild does not run the change
        // callback.
        putClientProperty("ui.totalSegments", total); publishMask(); updateSummary(); revalidate(); repaint();
    }

    /**
     * Out-of-range indexes are ignored; the checkbox is forced on without running the change
     * callback.
     */
    void reveal(int index) { if (index >= 0 && index < choices.size()) { choices.get(index).setSelected(true); publishMask(); updateSummary(); } }
    void globalChanged(boolean visible) { globalVisible = visible; updateSummary(); }

    private void selectAll(boolean value) { for (JCheckBox choice : choices) if (choice.isEnabled()) choice.setSelected(value); publish(); }
    private void publishMask() { scene.setToolpathVisibility(choices.stream().map(AbstractButton::isSelected).toList()); }
    private void publish() { publishMask(); updateSummary(); changed.run(); }

    /**
     * Later setText calls override earlier ones: with 3 available and 0 selected the label is "All
     * strategies hidden", even when globalVisible is false.
     */
    private void updateSummary() {
        long selected = choices.stream().filter(c -> c.isEnabled() && c.isSelected()).count();
        long available = choices.stream().filter(Component::isEnabled).count();
        summary.setText(available == 0 ? "No calculated movements" : selected + " / " + available + " strategies selected");
        if (available > 0 && selected == 0) summary.setText("All strategies hidden");
        if (available > 0 && selected > 0 && !globalVisible) summary.setText("Toolpaths hidden · " + selected + " / " + available + " selected");
        // Strategies… stays enabled while any rows exist, even when every row is disabled.
        show.setEnabled(selected < available); hide.setEnabled(selected > 0); more.setEnabled(!choices.isEmpty());
        putClientProperty("ui.strategyCount", available); putClientProperty("ui.visibleStrategyCount", selected);
        for (int i = 0; i < popupChoices.size(); i++) popupChoices.get(i).setSelected(choices.get(i).isSelected());
        for (int i = 0; i < cells.size(); i++) cells.get(i).putClientProperty("ui.motionVisible", globalVisible && choices.get(i).isSelected());
        band.repaint();
    }

    /**
     * target is the row to focus, or -1 for the first enabled row; x and y place the popup
     * relative to anchor.
     */
    private void openPopup(int target, JComponent anchor, int x, int y) {
        // Any earlier popup is closed first, and token records which rebuild this popup belongs
        // to.
        close(); long token = revision; popup = CncUiMetadata.tag(new JPopupMenu(), prefix + ".strategies-popup-menu", "contextMenu"); popup.setLightWeightPopupEnabled(false);
        JPopupMenu opened = popup;
        JPanel rows = CncUiMetadata.tag(new JPanel(), prefix + ".strategy-popup-choices", "form"); rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        for (int i = 0; i < choices.size(); i++) {
            final int index = i; JCheckBox original = choices.get(i); Span span = spans.get(i);
            // The test id is derived from the band checkbox's id, so both copies share the same
            // key suffix.
            String id = String.valueOf(original.getClientProperty("ui.testId")).replace(".strategy-visible.", ".strategy-menu-visible.");
            JCheckBox choice = CncUiMetadata.tag(new JCheckBox(span.name(), original.isSelected()), id, "filterField", "click", "focus");
            choice.setEnabled(original.isEnabled()); choice.setToolTipText(span.help()); choice.putClientProperty("ui.businessKey", original.getClientProperty("ui.businessKey"));
            choice.putClientProperty("ui.toolpathIndex", i); choice.getAccessibleContext().setAccessibleName(span.help());
            // Ignore events from a popup that was replaced or rebuilt since it was opened
            choice.addActionListener(e -> { if (token == revision && popup == opened && opened.isVisible()) { original.setSelected(choice.isSelected()); publish(); } });
            JPanel marker = new JPanel(); marker.setBackground(span.color()); marker.setPreferredSize(new Dimension(10, 10));
            JPanel icon = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 7)); icon.add(marker);
            JPanel row = new JPanel(new BorderLayout(8, 0)); row.add(icon, BorderLayout.WEST); row.add(choice, BorderLayout.CENTER);
            // Keeps the focused row scrolled into view when the list is taller than the scroll
            // pane.
            row.setAlignmentX(Component.LEFT_ALIGNMENT); choice.addFocusListener(new FocusAdapter() { @Override public void focusGained(FocusEvent e) { rows.scrollRectToVisible(row.getBounds()); } });
            for (int direction : new int[]{-1, 1}) {
                String action = direction < 0 ? "strategy.previous" : "strategy.next";
                choice.getActionMap().put(action, new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
                    // Steps in the given direction, wrapping with floorMod and skipping disabled
                    // rows. From row 0 going up in 4 rows it tries row 3 first; if no row is
                    // enabled nothing gets focus.
                    for (int n = 1; n <= popupChoices.size(); n++) { JCheckBox next = popupChoices.get(Math.floorMod(index + direction * n, popupChoices.size())); if (next.isEnabled()) { next.requestFocusInWindow(); return; } }
                } });
                choice.getInputMap().put(KeyStroke.getKeyStroke(direction < 0 ? "UP" : "DOWN"), action);
            }
            popupChoices.add(choice); rows.add(row);
        }
        JScrollPane scroll = new JScrollPane(rows); scroll.setBorder(null); scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Width is held between 240 and 420 pixels and height is capped at 288, beyond which the
        // list scrolls.
        scroll.setPreferredSize(new Dimension(Math.min(420, Math.max(240, rows.getPreferredSize().width + 24)), Math.min(288, rows.getPreferredSize().height + 4)));
        popup.add(scroll);
        AbstractAction escape = new AbstractAction() { @Override public void actionPerformed(ActionEvent e) { close(); } };
        // Escape closes the popup while focus is anywhere inside the rows.
        rows.getActionMap().put("strategies.close", escape); rows.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "strategies.close");
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) { putClientProperty("ui.popupState", "OPEN"); }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { putClientProperty("ui.popupState", "CLOSED"); }
            @Override public void popupMenuCanceled(PopupMenuEvent e) { putClientProperty("ui.popupState", "CLOSED"); }
        });
        // Focus is requested after show returns, and only if this popup is still the current one
        // and still visible.
        popup.show(anchor, x, y); SwingUtilities.invokeLater(() -> { if (opened != popup || !opened.isVisible()) return;
            Window w = SwingUtilities.getWindowAncestor(opened); if (w instanceof RootPaneContainer root) CncUiMetadata.window(root, prefix + ".strategies-popup");
            // A disabled target falls back to the first enabled row, and if no row is enabled
            // nothing gets focus.
            int focus = target < 0 ? 0 : target; if (focus < popupChoices.size() && !popupChoices.get(focus).isEnabled()) { focus = -1; for (int k = 0; k < popupChoices.size(); k++) if (popupChoices.get(k).isEnabled()) { focus = k; break; } }
            if (focus >= 0 && focus < popupChoices.size()) popupChoices.get(focus).requestFocusInWindow();
        });
    }

    /**
     * Can be called repeatedly; clearing popupChoices stops updateSummary from copying selections
     * into a closed popup.
     */
    @Override public void close() { if (popup != null) { popup.setVisible(false); popup = null; } popupChoices.clear(); putClientProperty("ui.popupState", "CLOSED"); }

    /**
     * Uses a null layout; doLayout sets every cell's bounds by hand from the slider's track ends.
     */
    private final class Band extends JPanel {
        Band() { super(null); }
        @Override public void doLayout() {
            int[] ends = slider.trackEnds(); int start = ends[0]; int end = ends[1];
            putClientProperty("ui.trackStartX", start); putClientProperty("ui.trackEndX", end);
            for (int i = 0; i < spans.size(); i++) {
                // Track 10–410 with total 200 places a span with first 120 and count 80 at x 250
                // to 410; when total is 0 every cell collapses to zero width at start.
                Span span = spans.get(i); int x = total == 0 ? start : start + (int) Math.round((end - start) * (double) span.first() / total);
                int right = total == 0 ? start : start + (int) Math.round((end - start) * (double) (span.first() + span.count()) / total);
                JPanel cell = cells.get(i); int width = Math.abs(right - x); cell.setBounds(Math.min(x, right), 0, width, getHeight());
                JCheckBox choice = choices.get(i); choice.setText(span.name());
                Dimension size = choice.getPreferredSize();
                // If the name and an 8-pixel margin do not fit, the text is dropped and only the
                // box is measured.
                if (size.width + 8 > width) { choice.setText(""); size = choice.getPreferredSize(); }
                // A checkbox that still does not fit, or whose toolpath is empty, is hidden and
                // can only be reached through the popup.
                boolean inline = span.count() > 0 && width >= size.width + 8; choice.setVisible(inline);
                choice.setBounds(Math.max(0, (width - size.width) / 2), Math.max(0, (getHeight() - size.height) / 2), size.width, size.height);
                cell.putClientProperty("ui.inlineCheckbox", inline);
            }
        }
    }

    /**
     * index points into the parallel spans and choices lists, which stay aligned with cells until
     * the next rebuild.
     */
    private final class Cell extends JPanel {
        private final int index;
        Cell(int index) { super(null); this.index = index; setOpaque(false); }
        @Override protected void paintComponent(Graphics graphics) {
            Span span = spans.get(index); boolean active = globalVisible && choices.get(index).isSelected();
            // If the look and feel has no disabled foreground color, gray is used instead.
            Color panel = UIManager.getColor("Panel.background"); Color colorfulness = active ? span.color() : UIManager.getColor("Label.disabledForeground"); if (colorfulness == null) colorfulness = Color.GRAY;
            // The fill is two thirds panel background and one third stroke color: a panel red of
            // 255 with a span red of 200 gives (510+200)/3 = 236.
            graphics.setColor(new Color((panel.getRed() * 2 + colorfulness.getRed()) / 3, (panel.getGreen() * 2 + colorfulness.getGreen()) / 3, (panel.getBlue() * 2 + colorfulness.getBlue()) / 3)); graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(active ? span.color() : colorfulness); graphics.drawRect(0, 0, Math.max(0, getWidth() - 1), Math.max(0, getHeight() - 1));
            // Hatch hidden strategies
            if (!active) for (int x = -getHeight(); x < getWidth(); x += 12) graphics.drawLine(x, getHeight() - 1, x + getHeight(), 0);
        }
    }
}
