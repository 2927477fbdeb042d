/*
 * Builds the preparation panels (stock fields, strategy list, fixture editor, model editor and
 * rendering options) and collects their validation issues. The constructor gives the fixture
 * editor a forwarding host that reads the `fixtureHost` field on every call. Because of that,
 * `installFixtureHost` can later swap the data source without rebuilding the editor. The default
 * host reads and writes `MainWindowState` and runs the change callback after each write. `issues`
 * checks the model, the stock fields, the strategy slots and the fixtures in that order. Static
 * helpers build tagged notes, headings, grid forms and scroll wrappers, and `reveal` scrolls a
 * field into view.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

final class PreparationPanels {
    final StockPanel stock;
    final JTextField stockRadiusField;
    final JTextField stockLengthField;
    private final MainWindowState state;
    private final AppSettings settings;
    final JPanel toolpathListPanel = new JPanel();
    final JLabel toolpathEmptyLabel = CncUiMetadata.tag(new JLabel("No toolpaths yet"), "main.toolpaths-empty", "emptyState");
    /**
     * Not final because `installFixtureHost` replaces it; the editor's forwarding host
     * dereferences this field at call time, so the replacement reaches the existing editor.
     */
    private FixtureSectionEditor.Host fixtureHost;
    final FixtureSectionEditor fixtureEditor;
    final PreparationFeedback feedback = new PreparationFeedback();
    final StrategyListPanel strategies;
    final JPanel fixtures, rendering;
    final ModelEditorPanel model;

    PreparationPanels(MainWindowState state, AppSettings settings, ViewportState viewState,
            CncViewport viewport, Action load, Consumer<StlTransformSettings> preview,
            Consumer<StlTransformSettings> applyModel, Runnable changed) {
        this.state = state;
        this.settings = settings;
        stock = new StockPanel(); stockRadiusField = stock.radius; stockLengthField = stock.length;
        strategies = new StrategyListPanel(state, settings, changed);
        fixtureHost = stateHost(state, changed);
        // The editor gets a delegating host, not `fixtureHost` itself. If it held the initial host
        // object, a later `installFixtureHost` would have no effect on it.
        fixtureEditor = new FixtureSectionEditor("main.", new FixtureSectionEditor.Host() {
            public FixtureSettings fixtures() { return fixtureHost.fixtures(); }
            public StockDefinition stock() { return fixtureHost.stock(); }
            public StlModel model() { return fixtureHost.model(); }
            public StlTransformSettings transform() { return fixtureHost.transform(); }
            public boolean editable() { return fixtureHost.editable(); }
            public boolean stockEndEditable() { return fixtureHost.stockEndEditable(); }
            public PhysicalStockFitting.EndExtensions endExtensions() { return fixtureHost.endExtensions(); }
            public void applyFixtures(FixtureSettings next) { fixtureHost.applyFixtures(next); }
            public void applyStockEnd(FixtureSectionEditor.StockPosition stock) { fixtureHost.applyStockEnd(stock); }
        });
        // An empty label array makes `form` add no rows. The id ends in "-panel", so `form` keeps
        // its 16px padding, and the next line then replaces it with a 4px border.
        fixtures = form("main.fixtures-panel", new String[0]);
        fixtures.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // `footer(0)` spans both grid columns at row 0 with horizontal fill and weight 1, so the
        // editor takes the full panel width.
        fixtures.add(fixtureEditor, footer(0));
        this.model = new ModelEditorPanel(load, preview, applyModel);
        rendering = new RenderingOptionsPanel(viewState, viewport, toolpathListPanel, toolpathEmptyLabel);
        CncUiMetadata.tag(rendering, "main.rendering-panel", "section");
    }

    /**
     * The host is swapped first and the baseline marked second, because the editor reads every
     * value through the host and must take its baseline from the new one.
     */
    void installFixtureHost(FixtureSectionEditor.Host host) {
        fixtureHost = host;
        fixtureEditor.markBaseline();
    }

    /**
     * Default host backed directly by the window state: always editable, and every apply writes to
     * state and then runs `changed`.
     */
    private static FixtureSectionEditor.Host stateHost(MainWindowState state, Runnable changed) {
        return new FixtureSectionEditor.Host() {
            public FixtureSettings fixtures() { return state.getFixtureSettings(); }
            public StockDefinition stock() { return state.getStockDefinition(); }
            public StlModel model() { return state.getStlModel(); }
            public StlTransformSettings transform() { return state.getStlTransformSettings(); }
            public boolean editable() { return true; }
            public boolean stockEndEditable() { return true; }
            public void applyFixtures(FixtureSettings next) { state.setFixtureSettings(next); changed.run(); }
            // Keeps the radius and voxel size of the current stock and takes only the new length.
            // When no stock definition exists that step is skipped, but the Y translation is still
            // written. It is written into the result of `copy()`, which is then set back on state.
            public void applyStockEnd(FixtureSectionEditor.StockPosition position) {
                StockDefinition stock = state.getStockDefinition();
                if (stock != null) state.setStockDefinition(new StockDefinition(stock.getRadiusMm(),
                        position.length(), stock.getVoxelSizeMm()));
                StlTransformSettings t = state.getStlTransformSettings().copy();
                t.setTranslateY(position.translateY());
                state.setStlTransformSettings(t);
                changed.run();
            }
        };
    }

    /**
     * Issues come out in panel order: model, stock radius, stock length, strategies, fixtures. A
     * blank or invalid stock field yields whatever message `ValidationFeedback.positive` returns;
     * a null message adds nothing.
     */
    List<PreparationFeedback.Issue> issues(MainWindowState state) {
        ArrayList<PreparationFeedback.Issue> issues = new ArrayList<>();
        if (state.getStlModel() == null) addIssue(issues, "model", model, "Load an STL model in Model.");
        addIssue(issues, "stock", stockRadiusField, ValidationFeedback.positive(stockRadiusField.getText(), "Stock radius (mm)"));
        addIssue(issues, "stock", stockLengthField, ValidationFeedback.positive(stockLengthField.getText(), "Stock length (mm)"));
        // If no slot is enabled, the whole list goes through the one-argument validator and its
        // errors carry no slot index. Otherwise each enabled slot is validated alone against the
        // bit list from settings, and its errors carry that slot's index. For example, with slot 0
        // enabled and slot 1 disabled, only slot 0 is checked.
        if (state.getStrategySlots().stream().noneMatch(StrategySlotConfig::isEnabled)) {
            for (String error : ValidationUtil.validateStrategySlots(state.getStrategySlots()))
                addIssue(issues, "strategies", strategies, error);
        } else for (StrategySlotConfig slot : state.getStrategySlots()) {
            if (!slot.isEnabled()) continue;
            for (String error : ValidationUtil.validateStrategySlots(List.of(slot), settings.getBits()))
                issues.add(new PreparationFeedback.Issue("strategies", strategies, error, false, slot.getSlotIndex()));
        }
        // The fixture editor appends its own issues to the same list under the "fixtures" panel
        // key.
        fixtureEditor.issues(issues, "fixtures");
        return issues;
    }

    /**
     * A null error means the check passed; only non-null messages become issues, all with the flag
     * false.
     */
    private static void addIssue(List<PreparationFeedback.Issue> issues, String panel, JComponent field, String error) {
        if (error != null) issues.add(new PreparationFeedback.Issue(panel, field, error, false));
    }

    /**
     * Only the two stock fields are disabled directly. The fixture editor is refreshed rather than
     * given the busy flag, so its enabled state comes from the editor's own logic.
     */
    void setBusy(boolean busy) {
        for (JComponent field : new JComponent[] {stockRadiusField, stockLengthField}) field.setEnabled(!busy);
        fixtureEditor.refresh(); strategies.setBusy(busy); model.setBusy(busy);
    }

    /**
     * Read-only, non-focusable, wrapping text area styled like a label. The 1x1 minimum size lets
     * a layout shrink it below its text width so the words re-wrap instead of forcing the
     * container wider.
     */
    static JTextArea note(String text, String id) {
        JTextArea note = CncUiMetadata.tag(new JTextArea(text, 0, 24), id, "statusMessage");
        note.setLineWrap(true); note.setWrapStyleWord(true); note.setEditable(false); note.setFocusable(false);
        note.setOpaque(false); note.setFont(UIManager.getFont("Label.font")); note.setBorder(null);
        note.setMinimumSize(new Dimension(1, 1));
        return note;
    }

    /**
     * Bold label with 16px above and 12px below, tagged as a section.
     */
    static JLabel heading(String text, String id) {
        JLabel label = CncUiMetadata.tag(new JLabel(text), id, "section");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setBorder(BorderFactory.createEmptyBorder(16, 0, 12, 0));
        return label;
    }

    /**
     * Builds one grid row per label, with the label in column 0 and `values[row]` in column 1.
     * `values` must be at least as long as `labels`. Labels get a preferred size of 140x28, and
     * the value column has weight 1, so it takes all extra width.
     */
    private static JPanel form(String id, String[] labels, JComponent... values) {
        JPanel panel = CncUiMetadata.tag(new JPanel(new GridBagLayout()), id, "form");
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        for (int row = 0; row < labels.length; row++) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = row; c.gridx = 0; c.anchor = GridBagConstraints.WEST; c.insets = new Insets(0, 0, 12, 12);
            c.fill = GridBagConstraints.HORIZONTAL; JLabel label = new JLabel(labels[row]);
            label.setPreferredSize(new Dimension(140, 28)); label.setLabelFor(values[row]); panel.add(label, c);
            c.gridx = 1; c.weightx = 1; c.insets = new Insets(0, 0, 12, 0);
            // Text fields are wrapped by `ValidationFeedback.wrapLeading`, keyed by their
            // "ui.testId" client property; other components are added as they are.
            panel.add(values[row] instanceof JTextField ? ValidationFeedback.wrapLeading(values[row],
                    (String) values[row].getClientProperty("ui.testId")) : values[row], c);
        }
        // Only ids ending in "-panel" keep the 16px padding; other forms get an empty border so
        // they sit flush inside a parent.
        if (!id.endsWith("-panel")) panel.setBorder(BorderFactory.createEmptyBorder());
        return panel;
    }
    private static GridBagConstraints footer(int row) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = row; c.gridwidth = 2; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        return c;
    }

    /**
     * The window is validated first so the field's width, height and position are current before
     * the rectangle is computed. Inside a viewport, the field's bounds are converted to the view's
     * coordinates and the view scrolls; otherwise the field scrolls itself.
     */
    static void reveal(JComponent field) {
        Window owner = SwingUtilities.getWindowAncestor(field); if (owner != null) owner.validate();
        JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, field);
        if (viewport != null && viewport.getView() instanceof JComponent view) {
            java.awt.Rectangle target = SwingUtilities.convertRectangle(field,
                    new java.awt.Rectangle(0, 0, field.getWidth(), field.getHeight()), view);
            view.scrollRectToVisible(target);
        } else field.scrollRectToVisible(new java.awt.Rectangle(0, 0, field.getWidth(), field.getHeight()));
    }

    /**
     * The body follows the viewport width only while the viewport is at least as wide as the
     * form's minimum width. A narrower window gives horizontal scrolling instead of squeezing the
     * form. Height is never tracked, so tall forms scroll vertically.
     */
    static JComponent formScroll(JPanel form) {
        class FormBody extends JPanel implements Scrollable {
            /**
             * Placing the form at NORTH keeps it at its preferred height at the top instead of
             * stretching it to fill the viewport.
             */
            FormBody() { super(new BorderLayout()); add(form, BorderLayout.NORTH); }
            public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
            public int getScrollableUnitIncrement(java.awt.Rectangle visible, int orientation, int direction) { return 28; }
            /**
             * One block is a page minus one 28px row, so one row stays in view. For example, a
             * 400px visible height gives 372, and the value never drops below 28.
             */
            public int getScrollableBlockIncrement(java.awt.Rectangle visible, int orientation, int direction) {
                return Math.max(28, visible.height - 28);
            }
            public boolean getScrollableTracksViewportWidth() {
                return getParent() == null || getParent().getWidth() >= form.getMinimumSize().width;
            }
            public boolean getScrollableTracksViewportHeight() { return false; }
        }
        JScrollPane scroll = new JScrollPane(new FormBody()); scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(28); return scroll;
    }
    /**
     * Same layout and scroll speed as `formScroll`, but the body is not `Scrollable`, so
     * `JScrollPane`'s default sizing applies.
     */
    static JComponent scroll(JPanel form) {
        JPanel body = new JPanel(new BorderLayout()); body.add(form, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(body); scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(28); return scroll;
    }
}
