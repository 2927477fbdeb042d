/*
 * Edits the tail and chuck fixtures of a turned stock bar through a side-on section drawing, a row
 * of shape buttons, an inline number editor and a read-only details table. All live state belongs
 * to the Host. Every edit copies it into a Snapshot, changes the copy and hands it to commit,
 * which pushes the prior state onto the undo stack, sends the new state back through applyFixtures
 * and applyStockEnd, and then refreshes every control from the host. During a mouse drag, edits go
 * into a draft Snapshot that the view shows instead of host state, and they are committed once on
 * release. side() turns a snapshot plus the model's measured contact into per-side geometry
 * (support face, cone, neck, penetration, gap), and drawing, validation, the table and the editing
 * clamps all read that one computation.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

final class FixtureSectionEditor extends JPanel {
    /**
     * Step sizes in millimetres for drag snapping and arrow keys: lengths move by 0.5 and radii by
     * 0.25. RADIUS_FINE is both the smallest attachment radius allowed and the margin kept between
     * the attachment radius and the support.
     */
    private static final double LENGTH_STEP = 0.5;
    private static final double RADIUS_STEP = 0.25;
    private static final double RADIUS_FINE = 0.025;
    /**
     * Pixel height of the overview strip. paintOverview draws within it, and paintComponent takes
     * it off the height of the clip it sets for the section.
     */
    private static final int OVERVIEW = 40;
    private static final double MOUNTING_DIAMETER_MM = 30.0;
    /**
     * Vertical pixels available for the full diameter. layout caps the scale so that 2 * rmax fits
     * in it, and mounting mode divides it by 30 so its fixed rmax of 15 spans exactly this height.
     */
    private static final double SECTION_HEIGHT_PX = 200.0;

    /**
     * Source of the live fixtures, stock, model and transform, and receiver of committed changes.
     * The editor keeps no fixture state of its own apart from snapshots: current() rereads
     * everything from here each time it is called.
     */
    interface Host {
        FixtureSettings fixtures();
        StockDefinition stock();
        StlModel model();
        StlTransformSettings transform();
        /**
         * editable gates every mutating path, including undo and redo. stockEndEditable
         * additionally gates only the STOCK_END handle.
         */
        boolean editable();
        boolean stockEndEditable();
        /** Stock-end extensions, or null when there are none. */
        default PhysicalStockFitting.EndExtensions endExtensions() {
            return null;
        }
        /**
         * apply always passes a fresh copy here, and calls applyStockEnd only when the stock
         * position actually differs from the host's.
         */
        void applyFixtures(FixtureSettings settings);
        void applyStockEnd(StockPosition position);
    }
    /** Stock length, model Y offset and optional end extensions. */
    record StockPosition(double length, double translateY,
                         PhysicalStockFitting.EndExtensions extensions) {
        /**
         * When this position carries extensions, only the extensions are compared and length and
         * offset are ignored. Otherwise Double.compare is used, so two NaN lengths (no stock)
         * count as equal and a missing stock never looks like a change.
         */
        boolean sameAs(StockPosition other) {
            if (extensions != null) {
                return extensions.equals(other.extensions);
            }
            return Double.compare(length, other.length) == 0
                    && Double.compare(translateY, other.translateY) == 0;
        }
    }

    /**
     * Undo and redo entry. StockPosition is an immutable record, but the fixtures are mutable, so
     * copy() deep-copies only the fixtures and shares the stock position.
     */
    record Snapshot(FixtureSettings fixtures, StockPosition stock) {
        Snapshot(FixtureSettings fixtures, double stockLength, double translateY) {
            this(fixtures, new StockPosition(stockLength, translateY, null));
        }
        double stockLength() {
            return stock.length();
        }
        double translateY() {
            return stock.translateY();
        }
        /**
         * Every edit path calls this before mutating, so snapshots held on the stacks, in baseline
         * or in dragStart are never changed in place.
         */
        Snapshot copy() {
            return new Snapshot(fixtures.copy(), stock);
        }
    }
    enum Handle { SUPPORT_LENGTH, SUPPORT_RADIUS, NECK_RADIUS, NECK_LENGTH, PENETRATION, STOCK_END }
    enum Shape {
        SUPPORT_ONLY("Support only"),
        CONE("Cone"),
        CONE_NECK("Cone + neck"),
        NECK("Neck");

        final String label;
        Shape(String label) {
            this.label = label;
        }
    }
    /**
     * How a side's connection is treated. NONE has no touch model. DERIVED computes its cone from
     * the measured gap. FIXED uses an explicit stored profile. LEGACY has a touch model that is
     * neither: its cone runs across the whole gap plus penetration.
     */
    enum Kind { NONE, DERIVED, LEGACY, FIXED }
    /**
     * Per-side geometry in machine Y along the stock axis. dir is +1 for the tail, whose stock end
     * is at 0, and -1 for the chuck, whose end is at stockLength. Cone, neck and penetration stack
     * outward from the support face at base in direction dir.
     */
    static final class Side {
        boolean head;
        boolean on;
        int dir;
        Kind kind;
        double length;
        double radius;
        double matRadius;
        double base;
        double stockLength;
        double stockRadius;
        double endRadius;
        double cone;
        double neck;
        double penetration;
        /**
         * Both start as NaN and stay NaN when there is no model geometry or no finite contact. A
         * positive gap is free room from the support face to the model; a negative one is overlap.
         */
        double contact = Double.NaN;
        double gap = Double.NaN;

        /**
         * Example: tail with base 10, cone 3, neck 2 and penetration 1 gives junction 13, neckEnd
         * 15 and end 16. A chuck side with base 90 and the same lengths gives 87, 85 and 84.
         */
        double junction() {
            return base + dir * cone;
        }
        double neckEnd() {
            return junction() + dir * neck;
        }
        double end() {
            return neckEnd() + dir * penetration;
        }
        boolean attach() {
            return kind != Kind.NONE;
        }
        /** An attachment is drawn when its contact is measured and the model
         * does not overlap the support, and always for a fixed profile. */
        boolean drawable() {
            // && binds tighter than ||, so FIXED is drawn unconditionally. The 1e-9 tolerance lets
            // a support that exactly touches the model still count as non-overlapping despite
            // rounding.
            return attach() && Double.isFinite(contact) && gap >= -1e-9 || kind == Kind.FIXED;
        }
    }

    /**
     * Both stacks push and pop at the head. commit trims undo to 200 entries by dropping the
     * oldest from the tail.
     */
    private final ArrayDeque<Snapshot> undo = new ArrayDeque<>();
    private final ArrayDeque<Snapshot> redo = new ArrayDeque<>();
    /**
     * Captured by markBaseline. The details table highlights every value that differs from it.
     */
    private Snapshot baseline;
    /**
     * Non-null only while a canvas drag is in progress. shown() prefers it, and error() uses draft
     * == null to decide whether host-side errors still apply.
     */
    private Snapshot draft;
    private boolean head;     // false = tail
    private boolean diameters = true;
    /**
     * True while refresh rewrites controls, so the enabled and shape listeners ignore changes that
     * are not user edits.
     */
    private boolean loading;

    private final JToggleButton tailButton;
    private final JToggleButton headButton;
    private final JToggleButton diameterButton;
    private final JToggleButton radiusButton;
    private final JCheckBox enabled;
    private final Canvas canvas = new Canvas();
    private final EnumMap<Shape, JToggleButton> shapes = new EnumMap<>(Shape.class);
    private final JTextArea message;
    private final JButton undoButton;
    private final JButton redoButton;
    private final JButton copyButton;
    private final JToggleButton details;
    /**
     * Rows 0-6 have a tail cell in column 1 and a chuck cell in column 2. Rows 7 and 8 (stock
     * length, model offset) only use column 1, which spans both value columns. Column 0 stays null
     * because row names live in valueNames.
     */
    private final JLabel[][] values = new JLabel[9][3];
    private final JLabel[] valueNames = new JLabel[9];

    /**
     * Shortcut for the normal, non-mounting editor.
     */
    FixtureSectionEditor(String prefix, Host host) {
        this(prefix, host, false);
    }

    private final Host host;
    /** Mounting mode reuses the same section drawing with a fixed radial
     * scale, and its chuck side cannot be switched off. */
    private final String prefix;
    private final boolean mounting;

    /**
     * Every widget is tagged with an id that starts with prefix, so several editors can share a
     * window with distinct ids. markBaseline runs last because its refresh touches every field
     * assigned here.
     */
    FixtureSectionEditor(String prefix, Host host, boolean mounting) {
        super(new GridBagLayout());
        this.prefix = prefix;
        this.host = host;
        this.mounting = mounting;
        CncUiMetadata.tag(this, prefix + "fixture-editor", "section");
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        tailButton = toggle("Tail", prefix + "fixture-side-tail");
        headButton = toggle("Chuck", prefix + "fixture-side-chuck");
        ButtonGroup sides = new ButtonGroup();
        sides.add(tailButton);
        sides.add(headButton);
        tailButton.setSelected(true);
        // Switching side only changes what is shown; no snapshot is committed.
        tailButton.addActionListener(e -> { head = false; refresh(); });
        headButton.addActionListener(e -> { head = true; refresh(); });

        enabled = CncUiMetadata.tag(new JCheckBox("Enabled"), prefix + "fixture-enabled", "field", "click", "focus");
        // Goes through setEnabledSide, so toggling becomes one undoable commit.
        enabled.addActionListener(e -> {
            if (!loading) {
                setEnabledSide(enabled.isSelected());
            }
        });

        // Sides are large segmented buttons with the connection state drawn on
        // the label; the unit and enabled controls stay compact on their own.
        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.setOpaque(false);
        JPanel sideBar = new JPanel(new GridLayout(1, 2, 0, 0));
        sideBar.setOpaque(false);
        sideBar.add(tailButton);
        sideBar.add(headButton);
        top.add(sideBar, BorderLayout.WEST);

        CncUiMetadata.tag(canvas, prefix + "fixture-section", "section");
        canvas.getAccessibleContext().setAccessibleName("Fixture section drawing");

        // The shape is the state; the handles merely edit it.
        JPanel shapeBar = new JPanel(new GridLayout(1, 4, 6, 0));
        shapeBar.setOpaque(false);
        ButtonGroup shapeGroup = new ButtonGroup();
        // One toggle per Shape. The id comes from the enum name, for example CONE_NECK gives
        // "fixture-shape-cone-neck".
        for (Shape shape : Shape.values()) {
            JToggleButton button = toggle("",
                    prefix + "fixture-shape-" + shape.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            button.setIcon(new ShapeIcon(shape));
            button.setToolTipText(shape.label);
            button.getAccessibleContext().setAccessibleName(shape.label);
            button.addActionListener(e -> {
                if (!loading) {
                    applyShape(shape);
                }
            });
            shapes.put(shape, button);
            shapeGroup.add(button);
            shapeBar.add(button);
        }

        // Shows the text of error() for the displayed side; refresh hides it when there is none.
        message = PreparationPanels.note("", prefix + "fixture-message");
        message.setForeground(UiStyle.errorColor());

        undoButton = button("Undo", prefix + "fixture-undo");
        undoButton.addActionListener(e -> undo());
        redoButton = button("Redo", prefix + "fixture-redo");
        redoButton.addActionListener(e -> redo());
        copyButton = button("Copy", prefix + "fixture-copy");
        copyButton.addActionListener(e -> copyAttachment());
        undoButton.setToolTipText("Undo the last fixture change (" + shortcut("Z") + ")");
        redoButton.setToolTipText("Redo (" + shortcut("⇧Z") + ")");

        // The unit only affects display and typing: radial values are shown doubled in diameter
        // mode, and closeEditor halves typed diameters before storing them.
        diameterButton = toggle("Ø", prefix + "fixture-unit-diameter");
        radiusButton = toggle("R", prefix + "fixture-unit-radius");
        ButtonGroup units = new ButtonGroup();
        units.add(diameterButton);
        units.add(radiusButton);
        diameterButton.setSelected(true);
        diameterButton.addActionListener(e -> { diameters = true; refresh(); });
        radiusButton.addActionListener(e -> { diameters = false; refresh(); });
        diameterButton.setToolTipText("Show diameters");
        radiusButton.setToolTipText("Show radii");
        JPanel unitBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        unitBar.setOpaque(false);
        unitBar.add(diameterButton);
        unitBar.add(radiusButton);
        unitBar.add(enabled);
        enabled.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        top.add(unitBar, BorderLayout.EAST);

        JPanel actions = new JPanel(new GridBagLayout());
        actions.setOpaque(false);
        GridBagConstraints ac = new GridBagConstraints();
        ac.insets = new Insets(0, 0, 0, 6);
        ac.fill = GridBagConstraints.HORIZONTAL;
        actions.add(undoButton, ac);
        actions.add(redoButton, ac);
        ac.weightx = 1;
        ac.insets = new Insets(0, 0, 0, 0);
        actions.add(copyButton, ac);

        JPanel table = CncUiMetadata.tag(new JPanel(new GridBagLayout()), prefix + "fixture-values", "form");
        table.setOpaque(false);
        table.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UiStyle.borderColor()),
                BorderFactory.createEmptyBorder(8, 0, 0, 0)));
        // Header row sits at grid row 0; the nine data rows occupy grid rows 1 to 9.
        String[] heads = { "mm", "Tail", "Chuck" };
        for (int col = 0; col < 3; col++) {
            table.add(cell(heads[col], col, true), at(col, 0));
        }
        for (int row = 0; row < 9; row++) {
            valueNames[row] = new JLabel();
            valueNames[row].setForeground(UIManager.getColor("Label.disabledForeground"));
            table.add(valueNames[row], at(0, row + 1));
            for (int col = 1; col < 3; col++) {
                // Summary rows span both value columns.
                if (row < 7 || col != 2) {
                    values[row][col] = cell("", col, false);
                    GridBagConstraints c = at(col, row + 1);
                    if (row >= 7) {
                        c.gridwidth = 2;
                    }
                    table.add(values[row][col], c);
                }
            }
        }
        // Hidden until the Details toggle is selected. That listener revalidates so the panel's
        // layout makes room for it.
        table.setVisible(false);
        details = toggle("Details", prefix + "fixture-details");
        details.setToolTipText("Show all fixture values (read only)");
        details.addActionListener(e -> {
            table.setVisible(details.isSelected());
            revalidate();
            repaint();
        });
        ac.insets = new Insets(0, 6, 0, 0);
        ac.weightx = 0;
        actions.add(details, ac);

        // Vertical order: side bar, canvas, shape bar, message, actions, table. The second
        // argument of full is each row's bottom inset.
        int row = 0;
        add(top, full(row++, 8));
        add(canvas, full(row++, 8));
        add(shapeBar, full(row++, 8));
        add(message, full(row++, 4));
        add(actions, full(row++, 8));
        add(table, full(row, 0));

        // Uses the platform menu modifier (Command on macOS). The toolkit throws HeadlessException
        // without a display, and Ctrl is used instead.
        int menu;
        try {
            menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (HeadlessException headless) {
            menu = KeyEvent.CTRL_DOWN_MASK;
        }
        // Registered for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so undo and redo work while any child,
        // including the canvas or the inline editor, has focus.
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu), "fixture-undo", this::undo);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu | KeyEvent.SHIFT_DOWN_MASK), "fixture-redo", this::redo);
        markBaseline();
    }

    /**
     * Drops any open inline edit without applying it, makes the host's present state the
     * comparison baseline, and clears both history stacks, so nothing earlier can be undone.
     */
    void markBaseline() {
        canvas.closeEditor(false);
        baseline = current();
        undo.clear();
        redo.clear();
        refresh();
    }

    /**
     * True only while the inline editor is open and its text differs from the formatted value it
     * opened with. An editor opened but left untouched does not count.
     */
    boolean hasPendingChanges() {
        return canvas.editor != null && !canvas.editor.getText().equals(canvas.initialEditorText);
    }

    /** Commits an open dimension edit; false when its text is not a valid value. */
    boolean applyPendingDimension() {
        if (!hasPendingChanges()) {
            return true;
        }
        if (canvas.readEditorValue() == null) {
            return false;
        }
        canvas.closeEditor(true);
        return true;
    }

    /**
     * Rebuilds every control from shown() inside the loading guard. The canvas is revalidated as
     * well as repainted because its preferred height depends on the current geometry.
     */
    void refresh() {
        loading = true;
        try {
            Snapshot s = shown();
            Side side = side(s, head);
            boolean editable = host.editable();
            tailButton.setSelected(!head);
            headButton.setSelected(head);
            // Each side button gets a dot coloured from state(): 0 off, 1 on, 2 error.
            tailButton.setIcon(new Dot(state(s, false)));
            headButton.setIcon(new Dot(state(s, true)));
            // In mounting mode the chuck side has no enabled checkbox at all.
            enabled.setVisible(!mounting || !head);
            enabled.setSelected(side.on);
            // Reads visibility after it was set just above, so a hidden checkbox is also disabled.
            enabled.setEnabled(editable && enabled.isVisible());
            Shape current = shape(side);
            for (Map.Entry<Shape, JToggleButton> e : shapes.entrySet()) {
                e.getValue().setSelected(e.getKey() == current);
                // Shapes cannot be picked for a side that is switched off.
                e.getValue().setEnabled(editable && side.on);
            }
            String error = error(s, head);
            message.setText(error == null ? "" : error);
            message.setVisible(error != null);
            undoButton.setEnabled(editable && !undo.isEmpty());
            redoButton.setEnabled(editable && !redo.isEmpty());
            // The tooltip names the opposite side, because that is where the copy goes.
            copyButton.setToolTipText("Give " + (head ? "Tail" : "Chuck")
                    + " the same attachment shape, diameter, neck and penetration. Its support is kept.");
            // Copying needs this side to be on and to have an attachment (kind not NONE).
            copyButton.setEnabled(editable && side.on && side.attach());
            updateValues(s);
        } finally {
            loading = false;
        }
        canvas.revalidate();
        canvas.repaint();
    }

    /**
     * Reports each side's error from host state, prefixed with the side name, into the caller's
     * list. The same error() rules as the on-screen message apply.
     */
    void issues(List<PreparationFeedback.Issue> issues, String panel) {
        Snapshot s = current();
        for (boolean h : new boolean[] { false, true }) {
            String error = error(s, h);
            if (error != null) {
                issues.add(new PreparationFeedback.Issue(
                        panel, this, (h ? "Chuck: " : "Tail: ") + error, false));
            }
        }
    }

    boolean showingHead() {
        return head;
    }
    void showSide(boolean head) {
        this.head = head;
        refresh();
    }

    /**
     * Applies one value as a single undoable edit. Radii are millimetres; for
     * {@link Handle#STOCK_END} the value is the move of the stock face in
     * millimetres.
     */
    void setValue(boolean head, Handle handle, double value) {
        // Silently ignores edits when the host is read-only. STOCK_END additionally needs an
        // editable stock end and a stock to move.
        if (!host.editable()) {
            return;
        }
        if (handle == Handle.STOCK_END
                && (!host.stockEndEditable() || host.stock() == null)) {
            return;
        }
        // edited clamps the value to its legal range, and commit records it as one undo step.
        commit(edited(current(), head, handle, value));
    }

    /**
     * Turns a side into a derived attachment of the requested shape:
     *
     *   cone         — no neck;
     *   cone + neck  — a neck of about half the gap, 0.5 to 4 mm;
     *   neck         — the neck fills the entire gap.
     */
    void applyShape(Shape shape) {
        if (!host.editable()) {
            return;
        }
        Snapshot next = current().copy();
        Side side = side(next, head);
        FixtureDefinition f = fixture(next, head);
        FixtureConnection c = f.getConnection();
        // Support only clears the touch flag and leaves the remaining connection values in place,
        // so a later shape choice can reuse them.
        if (shape == Shape.SUPPORT_ONLY) {
            c.setTouchModel(false);
        } else {
            makeDerived(f, side);
            c.setTouchModel(true);
            // The negated comparison also catches a NaN end radius. Any radius that is not
            // strictly below the material radius becomes a third of it, at least 0.05; a material
            // radius of 6 gives 2.
            if (!(c.getEndRadiusMm() < side.matRadius)) {
                c.setEndRadiusMm(Math.max(0.05, side.matRadius / 3.0));
            }
            // Reads a fresh Side from next, because the contact is measured at the end radius once
            // the side has an attachment, and that radius may have just changed. Math.max passes
            // NaN through, hence the finiteness check below.
            double gap = Math.max(0.0, side(next, head).gap);
            if (!Double.isFinite(gap)) {
                gap = 0.0;
            }
            double d = switch (shape) {
                case CONE -> 0.0;
                case NECK -> gap;
                default -> gap <= 0.0 ? 0.0
                        : Math.min(gap, Math.max(0.5,
                        Math.round(Math.min(gap * 0.5, 4.0) * 2.0) / 2.0));
            };
            c.setCylinderLengthMm(d);
        }
        commit(next);
    }

    /**
     * Stores the host's present state on the redo stack and applies the popped snapshot directly.
     * It does not go through commit, which would clear the redo stack.
     */
    void undo() {
        if (undo.isEmpty() || !host.editable()) {
            return;
        }
        redo.push(current());
        apply(undo.pop());
        refresh();
    }
    void redo() {
        if (redo.isEmpty() || !host.editable()) {
            return;
        }
        undo.push(current());
        apply(redo.pop());
        refresh();
    }

    // ─── State ──────────────────────────────────────────────────────────

    private Snapshot current() {
        StockDefinition stock = host.stock();
        StlTransformSettings t = host.transform();
        StockPosition position = new StockPosition(
                stock == null ? Double.NaN : stock.getLengthMm(),
                t == null ? 0 : t.getTranslateY(), host.endExtensions());
        return new Snapshot(host.fixtures().copy(), position);
    }
    private Snapshot shown() {
        return draft != null ? draft : current();
    }
    private static FixtureDefinition fixture(Snapshot s, boolean head) {
        return head ? s.fixtures().getHead() : s.fixtures().getTail();
    }
    private double stockRadius() {
        StockDefinition stock = host.stock();
        return stock == null ? Double.NaN : stock.getRadiusMm();
    }

    /**
     * Builds a new Side from scratch on every call. It is called from paint, the table and every
     * edit, so it should stay free of side effects.
     */
    Side side(Snapshot s, boolean head) {
        FixtureDefinition f = fixture(s, head);
        FixtureConnection c = f.getConnection();
        Side side = new Side();
        side.head = head;
        side.dir = head ? -1 : 1;
        // A side is on only when both its own flag and the global fixtures flag are set.
        side.on = f.isEnabled() && s.fixtures().isEnabled();
        side.stockLength = s.stockLength();
        side.stockRadius = stockRadius();
        side.length = f.getLengthMm();
        side.radius = f.getRadiusMm();
        // Material radius is the support radius capped at the stock radius: a support of 12 on
        // stock of 10 gives 10. Without a stock the support radius is used as is.
        side.matRadius = Double.isFinite(side.stockRadius)
                ? Math.min(side.radius, side.stockRadius)
                : side.radius;
        // Chuck example: stock 100 with a 15 mm support gives base 85. Without a finite stock
        // length the chuck base is NaN.
        side.base = head ? s.stockLength() - f.getLengthMm() : f.getLengthMm();
        side.kind = !c.isTouchModel() ? Kind.NONE
                : c.isDerivedCone() ? Kind.DERIVED
                : c.isExplicitProfile() ? Kind.FIXED : Kind.LEGACY;
        side.endRadius = c.getEndRadiusMm();

        // A FIXED profile with zero cone and zero cylinder is flush with the support, so its
        // contact is measured at the full material radius, as with NONE.
        boolean direct = side.kind == Kind.FIXED
                && c.getConeLengthMm() == 0 && c.getCylinderLengthMm() == 0;
        double contactRadius = side.kind == Kind.NONE || direct
                ? side.matRadius : side.endRadius;
        // The geometry reports the contact in model coordinates, and adding translateY moves it
        // into machine Y. Tail example: base 10 and contact 14 give a gap of 4. Chuck example:
        // base 85 and contact 80 give -1 * (80 - 85) = 5.
        FixtureSectionGeometry geometry = FixtureSectionGeometry.of(host.model(), host.transform());
        if (geometry != null) {
            double contact = geometry.contact(contactRadius, head);
            if (Double.isFinite(contact)) {
                side.contact = contact + s.translateY();
                side.gap = side.dir * (side.contact - side.base);
            }
        }

        // Split the measured gap into cone, neck and penetration by kind.
        double gap = Double.isFinite(side.gap) ? Math.max(0.0, side.gap) : 0.0;
        // A negative or unknown gap is split as if it were 0.
        switch (side.kind) {
            case DERIVED -> {
                // Example: gap 5 with a stored neck of 2 gives neck 2 and cone 3. A stored neck of
                // 8 gives neck 5 and cone 0.
                side.neck = Math.min(c.getNeckLengthMm(), gap);
                side.cone = Math.max(0.0, gap - side.neck);
                side.penetration = c.getPenetrationMm();
            }
            case LEGACY -> {
                // Legacy cones run across the gap and into the model by the penetration, with no
                // separate neck or penetration segment.
                side.cone = gap + c.getPenetrationMm();
                side.neck = 0;
                side.penetration = 0;
            }
            case FIXED -> {
                // Fixed profiles ignore the measurement. Penetration only counts when a neck
                // exists to carry it.
                side.cone = c.getConeLengthMm();
                side.neck = c.getCylinderLengthMm();
                side.penetration =
                        side.neck > 0 ? c.getPenetrationMm() : 0;
            }
            default -> { }
        }
        return side;
    }

    /**
     * Checks run in this order. First, the chuck attachment problem, outside drags only and even
     * for a disabled side. Then a disabled side reports nothing. Then, outside drags, the host
     * connection's own error. Then an overlap over 0.01 mm. Then a derived attachment that is not
     * thinner than the material radius.
     */
    private String error(Snapshot s, boolean head) {
        FixtureDefinition f = fixture(s, head);
        if (head && draft == null) {
            String problem = s.fixtures().chuckAttachmentProblem();
            if (problem != null) {
                return problem;
            }
        }
        if (!f.isEnabled() || !s.fixtures().isEnabled()) {
            return null;
        }
        // A pose changed during a drag must not inherit a failure produced by
        // the pose from which the drag began.
        if (draft == null) {
            FixtureSettings fixtures = host.fixtures();
            FixtureDefinition live = head ? fixtures.getHead() : fixtures.getTail();
            if (live.getConnection().isTouchModel()
                    && live.getConnection().getError() != null) {
                return live.getConnection().getError();
            }
        }
        Side side = side(s, head);
        if (Double.isFinite(side.gap) && side.gap < -0.01) {
            return String.format(Locale.ROOT,
                    "The model overlaps the support by %.2f mm. "
                            + "Drag the support face back or move the stock end.", -side.gap);
        }
        // Uses the same 1e-9 tolerance as drawable, so an end radius equal to the material radius
        // is rejected.
        if (side.attach() && side.kind == Kind.DERIVED && side.endRadius >= side.matRadius - 1e-9) {
            return "The attachment must be thinner than the support.";
        }
        return null;
    }

    /**
     * An error outranks the enabled flag, so a disabled chuck side can still show the error dot
     * through the chuck attachment check.
     */
    private int state(Snapshot s, boolean head) {
        FixtureDefinition f = fixture(s, head);
        if (error(s, head) != null) {
            return 2;
        }
        return f.isEnabled() && s.fixtures().isEnabled() ? 1 : 0;
    }
    /**
     * Lengths under 1e-6 count as zero. An attachment whose cone and neck are both zero reads as
     * CONE.
     */
    private static Shape shape(Side side) {
        if (!side.attach()) {
            return Shape.SUPPORT_ONLY;
        }
        if (side.neck <= 1e-6) {
            return Shape.CONE;
        }
        if (side.cone <= 1e-6) {
            return Shape.NECK;
        }
        return Shape.CONE_NECK;
    }

    /** Switches to DERIVED, keeping a fixed profile's neck length. */
    private static void makeDerived(FixtureDefinition f, Side side) {
        FixtureConnection c = f.getConnection();
        if (c.isDerivedCone()) {
            return;
        }
        double neck = side.kind == Kind.FIXED ? side.neck : 0;
        c.setDerivedCone(true);
        c.setCylinderLengthMm(neck);
    }

    // ─── Editing ────────────────────────────────────────────────────────

    private Snapshot edited(Snapshot s, boolean head, Handle handle, double value) {
        Snapshot next = s.copy();
        Side side = side(next, head);
        FixtureDefinition f = fixture(next, head);
        FixtureConnection c = f.getConnection();
        switch (handle) {
            case SUPPORT_LENGTH -> {
                // Example: with stock 100 the length is at most 99.9. On the chuck side it is at
                // least the chuck reserve when that is positive, otherwise 0.1. Without a stock
                // the upper limit is 10000.
                f.setLengthMm(clamp(value,
                        minimumSupportLength(s, head),
                        Double.isFinite(side.stockLength) ? side.stockLength - 0.1 : 10000));
            }
            // With an attachment the lower limit is the end radius plus 0.025, capped at 100 so it
            // never passes the upper limit: end radius 2 allows 2.025 to 100. Without an
            // attachment the range is 0.1 to 100.
            case SUPPORT_RADIUS -> {
                // Keep the support wider than its attachment.
                f.setRadiusMm(clamp(value, side.attach()
                        ? Math.min(side.endRadius + RADIUS_FINE, 100) : 0.1, 100));
            }
            case NECK_RADIUS -> {
                makeDerived(f, side);
                // Example: material radius 6 allows 0.025 to 5.975. The upper limit never drops
                // below RADIUS_FINE, so the range stays valid even on a very thin support.
                c.setEndRadiusMm(clamp(value, RADIUS_FINE,
                        Math.max(RADIUS_FINE, side.matRadius - RADIUS_FINE)));
            }
            case NECK_LENGTH -> {
                makeDerived(f, side);
                // The neck cannot exceed the measured gap. An unknown gap pins it to 0.
                c.setCylinderLengthMm(clamp(value, 0,
                        Math.max(0, Double.isFinite(side.gap) ? side.gap : 0)));
            }
            case PENETRATION -> {
                makeDerived(f, side);
                c.setPenetrationMm(clamp(value, 0, 100));
            }
            case STOCK_END -> {
                return extended(s, head, value);
            }
        }
        return next;
    }

    /** Moves one stock face by delta, limited by the room available there. */
    Snapshot extended(Snapshot s, boolean head, double delta) {
        Side side = side(s, head);
        PhysicalStockFitting.EndExtensions extensions = s.stock().extensions();
        // Only for a chuck face without extensions where the fixtures have a chuck attachment.
        boolean preserveChuck = head && extensions == null
                && PhysicalStockFitting.hasChuckAttachment(s.fixtures());
        // With a chuck attachment the support may not shrink below its minimum
        // length; otherwise the face may only move into the measured gap.
        double room = preserveChuck
                ? Math.max(0, side.length - minimumSupportLength(s, head))
                : Double.isFinite(side.gap) ? Math.max(0, side.gap) : 0;
        // Example: a tail gap of 3 turns a requested -5 into -3. Growth (positive delta) is never
        // limited here.
        delta = Math.max(delta, -room);
        // Example: stock 50 and delta -60 become -49.9, leaving 0.1 mm of stock.
        if (Double.isFinite(s.stockLength())) {
            // Keep a positive stock length.
            delta = Math.max(delta, -(s.stockLength() - 0.1));
        }
        if (extensions != null) {
            // An extension cannot shrink below zero.
            delta = Math.max(delta, -extensions.at(head));
            // Extensions are updated only after all three limits have been applied to delta.
            extensions = extensions.extend(head, delta);
        }
        FixtureSettings fixtures = s.fixtures().copy();
        // Runs on the copied fixtures with the final delta, so the attachment follows the clamped
        // move, not the requested one.
        if (preserveChuck) {
            // Resize the chuck attachment with the moved stock end.
            PhysicalStockFitting.resizeChuckCylinder(fixtures, delta);
        }
        return new Snapshot(fixtures, new StockPosition(s.stockLength() + delta,
                s.translateY() + (head ? 0 : delta), extensions));
    }

    /** A chuck support is at least as long as the chuck reserve. */
    private static double minimumSupportLength(Snapshot stock, boolean head) {
        double reserve = stock.fixtures().getChuckReserveMm();
        return head && reserve > 0 ? reserve : 0.1;
    }

    /**
     * The mounting chuck side cannot be toggled. Turning any side on or off also forces the global
     * flag on, so afterwards the side's own flag alone decides.
     */
    private void setEnabledSide(boolean value) {
        if (!host.editable() || mounting && head) {
            return;
        }
        Snapshot next = current().copy();
        next.fixtures().setEnabled(true);
        fixture(next, head).setEnabled(value);
        commit(next);
    }

    /** Gives the opposite side the same attachment shape and values.
     *
     * The destination's own support — length, radius and enabled state — is
     * kept. The view then switches to the destination side. */
    private void copyAttachment() {
        if (!host.editable()) {
            return;
        }
        Snapshot next = current().copy();
        FixtureConnection from = fixture(next, head).getConnection();
        FixtureDefinition target = fixture(next, !head);
        Side fromSide = side(next, head);
        FixtureConnection c = new FixtureConnection(target.getConnection());
        c.setTouchModel(from.isTouchModel());
        c.setDerivedCone(true);
        c.setEndRadiusMm(from.getEndRadiusMm());
        c.setPenetrationMm(from.getPenetrationMm());
        c.setCylinderLengthMm(fromSide.kind == Kind.DERIVED
                || fromSide.kind == Kind.FIXED ? fromSide.neck : 0.0);
        target.setConnection(c);
        // The view is switched before commit so the closing refresh already shows the destination
        // side.
        head = !head;
        commit(next);
    }

    /**
     * An edit that changes nothing only refreshes and leaves both stacks untouched. Otherwise the
     * host's present state, never the draft, becomes the undo entry, and any new edit clears the
     * redo stack.
     */
    private void commit(Snapshot next) {
        Snapshot before = current();
        if (same(before, next)) {
            refresh();
            return;
        }
        undo.push(before);
        redo.clear();
        while (undo.size() > 200) {
            undo.removeLast();
        }
        apply(next);
        refresh();
    }

    /**
     * The stock is pushed only when it differs and is usable: it has extensions or a finite
     * length. A snapshot taken without a stock therefore never clears the host's stock. The stock
     * goes first, then a fresh copy of the fixtures, so the stacked snapshot is never shared with
     * the host.
     */
    private void apply(Snapshot s) {
        Snapshot before = current();
        if (!before.stock().sameAs(s.stock())
                && (s.stock().extensions() != null
                || Double.isFinite(s.stockLength()))) {
            host.applyStockEnd(s.stock());
        }
        host.applyFixtures(s.fixtures().copy());
    }

    /**
     * Fixtures are compared by a flattened list of their settings: global flag, then per side the
     * enabled flag, length, radius and the connection's own configuration key.
     */
    private static boolean same(Snapshot a, Snapshot b) {
        return a.stock().sameAs(b.stock())
                && key(a.fixtures()).equals(key(b.fixtures()));
    }
    private static List<Object> key(FixtureSettings f) {
        ArrayList<Object> list = new ArrayList<>();
        list.add(f.isEnabled());
        for (FixtureDefinition d : List.of(f.getTail(), f.getHead())) {
            list.add(d.isEnabled());
            list.add(d.getLengthMm());
            list.add(d.getRadiusMm());
            list.addAll(d.getConnection().configurationKey());
        }
        return list;
    }

    // ─── Details table ──────────────────────────────────────────────────

    private void updateValues(Snapshot s) {
        String u = diameters ? "Ø" : "R";
        String[] names = { "Support length", "Support " + u, "Attachment " + u,
                "Cone (measured)", "Neck length", "Penetration",
                "Gap to model (measured)", "Stock length", "Model Y offset" };
        for (int i = 0; i < names.length; i++) {
            valueNames[i].setText(names[i]);
        }
        Color normal = UIManager.getColor("Label.foreground");
        Color muted = UIManager.getColor("Label.disabledForeground");
        Color changed = accent();
        for (int col = 1; col < 3; col++) {
            boolean h = col == 2;
            Side side = side(s, h);
            Side was = side(baseline, h);
            // Attachment rows appear only when the attachment is also drawn on the canvas.
            boolean attach = side.on && side.attach() && side.drawable();
            // The cone and gap rows are measured, not stored, so they have no baseline and are
            // shown in parentheses in the muted colour.
            Object[][] rows = {
                    { side.on ? side.length : null, was.length, false },
                    { side.on ? shown(side.radius) : null, shown(was.radius), false },
                    { attach ? shown(side.endRadius) : null,
                            shown(was.endRadius), false },
                    // Measured rows are shown in parentheses and never marked
                    // as changed.
                    { attach ? side.cone : null, null, true },
                    { attach ? side.neck : null, was.neck, false },
                    { attach ? side.penetration : null, was.penetration, false },
                    { side.on && Double.isFinite(side.gap) ? side.gap : null, null, true },
            };
            for (int row = 0; row < rows.length; row++) {
                Object v = rows[row][0];
                boolean ref = (boolean) rows[row][2];
                JLabel label = values[row][col];
                // A side that is off shows "off" in its first row and blanks elsewhere. A missing
                // value shows a dash.
                label.setText(!side.on
                        ? (row == 0 ? "off" : "")
                        : v == null ? "–"
                        : ref ? "(" + mm((double) v) + ")" : mm((double) v));
                // A difference from the baseline larger than 1e-6 turns the cell bold in the
                // accent colour.
                boolean diff = !ref && v != null && rows[row][1] != null
                        && Math.abs((double) v - (double) rows[row][1]) > 1e-6;
                label.setForeground(diff ? changed : ref || v == null ? muted : normal);
                label.setFont(label.getFont().deriveFont(diff ? Font.BOLD : Font.PLAIN));
            }
        }
        // Rows 7 and 8 are shared by both sides. The changed test is skipped when either value is
        // NaN.
        values[7][1].setText(Double.isFinite(s.stockLength()) ? mm(s.stockLength()) : "–");
        values[8][1].setText(mm(s.translateY()));
        // The stock length and model offset are shared by both sides.
        for (int row = 7; row < 9; row++) {
            double now = row == 7 ? s.stockLength() : s.translateY();
            double then = row == 7 ? baseline.stockLength() : baseline.translateY();
            boolean diff = Double.isFinite(now) && Double.isFinite(then)
                    && Math.abs(now - then) > 1e-6;
            values[row][1].setForeground(diff ? changed : normal);
            values[row][1].setFont(values[row][1].getFont()
                    .deriveFont(diff ? Font.BOLD : Font.PLAIN));
        }
    }
    private double shown(double radius) {
        return diameters ? 2 * radius : radius;
    }
    private String dim(double radius) {
        return (diameters ? "Ø" : "R") + mm(shown(radius));
    }
    /**
     * Rounds to two decimals and then drops trailing zeros. 12.345 gives 12.35, 12.50 gives "12.5"
     * and 3.00 gives "3". Non-finite values show a dash.
     */
    static String mm(double v) {
        if (!Double.isFinite(v)) {
            return "–";
        }
        String s = String.format(Locale.ROOT, "%.2f", Math.round(v * 100) / 100.0);
        if (s.endsWith(".00")) {
            return s.substring(0, s.length() - 3);
        }
        if (s.endsWith("0")) {
            return s.substring(0, s.length() - 1);
        }
        return s.equals("-0") ? "0" : s;
    }
    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
    /**
     * Rounds to the nearest multiple of step: 3.3 with step 0.5 gives round(6.6) * 0.5 = 3.5.
     */
    private static double snap(double v, double step) {
        return Math.round(v / step) * step;
    }
    /**
     * Tries the look-and-feel accent key, then the focus colour, then a fixed blue.
     */
    private static Color accent() {
        Color c = UIManager.getColor("Component.accentColor");
        if (c == null) {
            c = UIManager.getColor("Component.focusColor");
        }
        return c != null ? c : new Color(47, 111, 222);
    }
    /**
     * The background counts as dark when its red, green and blue sum to under 384, that is an
     * average channel value below half.
     */
    private static boolean dark() {
        Color bg = UIManager.getColor("Panel.background");
        return bg != null && bg.getRed() + bg.getGreen() + bg.getBlue() < 384;
    }
    private static String shortcut(String key) {
        return (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac") ? "⌘" : "Ctrl+") + key;
    }

    /**
     * The action is looked up by name, so binding the same name again replaces the earlier action.
     */
    private void bind(KeyStroke stroke, String name, Runnable action) {
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, name);
        getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }
    private static JToggleButton toggle(String text, String id) {
        return CncUiMetadata.tag(new JToggleButton(text), id, "field", "click", "focus");
    }
    private static JButton button(String text, String id) {
        return CncUiMetadata.tag(new JButton(text), id, "secondaryAction", "click", "focus");
    }
    /**
     * Header cells are bold and muted. Value cells in columns 1 and 2 get an id ending in the
     * column number.
     */
    private JLabel cell(String text, int col, boolean header) {
        JLabel label = new JLabel(text, col == 0 ? SwingConstants.LEADING : SwingConstants.TRAILING);
        if (header) {
            label.setForeground(UIManager.getColor("Label.disabledForeground"));
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        if (!header && col > 0) {
            CncUiMetadata.tag(label, prefix + "fixture-value-" + col, "value");
        }
        return label;
    }
    /**
     * The name column takes all extra width and the value columns hug the right edge with a 12 px
     * gap.
     */
    private static GridBagConstraints at(int x, int y) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.weightx = x == 0 ? 1 : 0;
        c.anchor = x == 0 ? GridBagConstraints.WEST : GridBagConstraints.EAST;
        c.insets = new Insets(1, x == 0 ? 0 : 12, 1, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        return c;
    }
    private static GridBagConstraints full(int row, int bottom) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, bottom, 0);
        return c;
    }

    // ─── Drawing ────────────────────────────────────────────────────────

    /** Status dot shown on the side buttons: off, ok or error. */
    private record Dot(int state) implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(state == 0 ? Color.GRAY : state == 1 ? new Color(46, 138, 79) : UiStyle.errorColor());
            g2.fillOval(x, y + 1, 7, 7);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 8;
        }

        @Override
        public int getIconHeight() {
            return 9;
        }
    }

    /** Miniature support+cone+neck diagram shown on the attachment buttons. */
    private record ShapeIcon(Shape shape) implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(x, y);
            Path2D.Double path = new Path2D.Double();
            path.moveTo(2, 2);
            path.lineTo(11, 2);
            switch (shape) {
                case SUPPORT_ONLY -> path.lineTo(11, 16);
                case CONE -> {
                    path.lineTo(26, 8);
                    path.lineTo(30, 8);
                    path.lineTo(30, 10);
                    path.lineTo(26, 10);
                    path.lineTo(11, 16);
                }
                case CONE_NECK -> {
                    path.lineTo(19, 7.5);
                    path.lineTo(30, 7.5);
                    path.lineTo(30, 10.5);
                    path.lineTo(19, 10.5);
                    path.lineTo(11, 16);
                }
                case NECK -> {
                    path.lineTo(11, 7.5);
                    path.lineTo(30, 7.5);
                    path.lineTo(30, 10.5);
                    path.lineTo(11, 10.5);
                    path.lineTo(11, 16);
                }
            }
            path.lineTo(2, 16);
            path.closePath();
            Color fg = UIManager.getColor(c.isEnabled() ? "Label.foreground" : "Label.disabledForeground");
            if (fg == null) {
                fg = Color.DARK_GRAY;
            }
            g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 60));
            g2.fill(path);
            g2.setColor(fg);
            g2.setStroke(new BasicStroke(1.2f));
            g2.draw(path);
            // The stock face at x=33 is the common reference for every shape.
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10, new float[] { 2, 2 }, 0));
            g2.drawLine(33, 3, 33, 15);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 36;
        }

        @Override
        public int getIconHeight() {
            return 18;
        }
    }

    // ─── Canvas ─────────────────────────────────────────────────────────

    final class Canvas extends JComponent {
        /**
         * shape selects the grip drawing in paintHandle: 0 circle, 1 diamond, 2 triangle, 3
         * rounded bar.
         */
        private record HandleSpot(Handle handle, double x, double y, int shape) { }
        private record Label(Handle handle, Rectangle bounds) { }

        private final List<HandleSpot> spots = new ArrayList<>();
        private final List<Label> labels = new ArrayList<>();
        /**
         * Keyed by the integer pixel row of a dimension line. Holds the x ranges of labels already
         * placed on that row.
         */
        private final Map<Integer, List<double[]>> occupied = new HashMap<>();
        private Handle hover;
        private Handle active;
        private Handle focused;
        /**
         * State at the press. Every drag event recomputes the edit from this, so motions replace
         * each other instead of adding up.
         */
        private Snapshot dragStart;
        private double frozenSpan = Double.NaN;
        private double frozenY0 = Double.NaN;
        private int pressY;
        private String tip;
        private Point tipAt;
        private JTextField editor;
        private String initialEditorText;
        private Handle editing;
        /**
         * Pixels per millimetre along the axis. radialScale is the vertical equivalent and equals
         * k except in mounting mode. y0 is the machine Y at the left margin, cy the radial centre
         * offset and rmax the largest radius shown.
         */
        private double k = 8;
        private double radialScale = 8;
        private double y0;
        private double cy;
        private double rmax = 15;

        // Left margin and top offset of the section drawing, in pixels.
        private static final int ML = 10;
        /**
         * py adds a further 24 px to TOP, which leaves room for the overview strip above the
         * section.
         */
        private static final int TOP = 22;

        /**
         * Tab is taken out of normal focus traversal so key() can cycle through the handles. An
         * empty tooltip text registers the component so getToolTipText(MouseEvent) is asked on
         * hover.
         */
        Canvas() {
            setLayout(null);
            setFocusable(true);
            setOpaque(true);
            setToolTipText("");

            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    press(e);
                }
                @Override
                public void mouseDragged(MouseEvent e) {
                    drag(e);
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    release();
                }
                @Override
                public void mouseMoved(MouseEvent e) {
                    move(e);
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    if (active == null && hover != null) {
                        hover = null;
                        repaint();
                    }
                }
                @Override
                public void mouseClicked(MouseEvent e) {
                    click(e);
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);

            setFocusTraversalKeysEnabled(false);
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    key(e);
                }
            });
            addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // On first focus the first painted handle becomes the keyboard target.
                    if (focused == null && !spots.isEmpty()) {
                        focused = spots.get(0).handle();
                    }
                    repaint();
                }
                @Override
                public void focusLost(FocusEvent e) {
                    repaint();
                }
            });
            // Recomputes the needed height on every resize, but revalidates only when it changed.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    revalidateHeight();
                }
            });
        }
        @Override
        public AccessibleContext getAccessibleContext() {
            if (accessibleContext == null) {
                accessibleContext = new JComponent.AccessibleJComponent() {
                    @Override
                    public AccessibleRole getAccessibleRole() {
                        return AccessibleRole.CANVAS;
                    }
                };
            }
            return accessibleContext;
        }

        private int lastHeight = -1;

        private void revalidateHeight() {
            int h = heightFor(getWidth());
            if (h != lastHeight) {
                lastHeight = h;
                revalidate();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // Preferred width is fixed at 260. The height follows the real width once the canvas
            // has one, and assumes 340 before that.
            int w = Math.max(260, getWidth() > 0 ? getWidth() : 340);
            return new Dimension(260, heightFor(w));
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(220, heightFor(Math.max(220, getWidth())));
        }

        /** The canvas height needed for a width; lays the drawing out for it. */
        private int heightFor(int width) {
            layout(width);
            return (int) Math.round(TOP + 24 + cy + rmax * radialScale + 62);
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            HandleSpot spot = spot(e.getPoint());
            if (spot != null) {
                return describe(spot.handle());
            }
            for (Label l : labels) {
                if (l.bounds().contains(e.getPoint())) {
                    return "Click to type " + describe(l.handle()).toLowerCase(Locale.ROOT);
                }
            }
            return null;
        }

        private String describe(Handle h) {
            return switch (h) {
                case SUPPORT_LENGTH -> "Support length (drag the support face)";
                case SUPPORT_RADIUS -> "Support " + (diameters ? "diameter" : "radius");
                case NECK_RADIUS -> "Attachment " + (diameters ? "diameter" : "radius");
                case NECK_LENGTH -> "Neck length (cone/neck junction)";
                case PENETRATION -> "Penetration into the model";
                case STOCK_END -> "Stock end: drag outwards to move the "
                        + (head ? "chuck" : "tailstock") + " away";
            };
        }

        // ── Geometry ────────────────────────────────────────────────────

        private void layout(int width) {
            Snapshot s = shown();
            Side side = side(s, head);

            // Outside mounting, the visible radius is 2 mm beyond the larger of stock and support
            // radius, at most 400.
            rmax = mounting
                    ? 15.0
                    : Math.min(400, 2 + Math.max(Double.isFinite(side.stockRadius) ? side.stockRadius : 0,
                            side.radius));
            // Horizontal: the editing window on this side plus margins, frozen
            // during drags.
            double want = Double.isFinite(frozenSpan) ? frozenSpan
                    : Math.max(16, side.length + (Double.isFinite(side.gap)
                            ? Math.max(0, side.gap) : 0) + side.penetration + 8);
            // Horizontal range: support length, plus a non-negative gap, plus penetration, plus 8,
            // at least 16 mm, or the frozen span during a drag. Example: 10 + 4 + 1 + 8 = 23 mm on
            // a 360 px canvas gives inner 340 and 14.8 px/mm, but rmax 12 caps it at 200 / 24 ≈
            // 8.33.
            double inner = Math.max(100, width - 2 * ML);
            // The scale is also bounded so the whole diameter fits the section
            // height; mounting mode uses a fixed radial scale.
            k = Math.min(inner / want, SECTION_HEIGHT_PX / (2 * rmax));
            // Mounting keeps a fixed 200 / 30 px per mm vertically while k still follows the
            // width, so the two axes scale differently there.
            radialScale = mounting ? SECTION_HEIGHT_PX / MOUNTING_DIAMETER_MM : k;
            double span = inner / k;
            double stockLength = Double.isFinite(s.stockLength()) ? s.stockLength() : span;
            // The tail view starts 3.2 mm before the stock end so the tailstock point fits. The
            // chuck view ends 3.2 mm past stockLength. A drag keeps its frozen origin.
            y0 = Double.isFinite(frozenY0) ? frozenY0
                    : head ? stockLength + 3.2 - span : -3.2;
            cy = TOP + rmax * radialScale;
        }

        /**
         * x maps machine Y to pixels, and py maps a radius to pixels with positive radii upward.
         * toY and toR are their inverses and must stay consistent with them for hit testing.
         */
        private double x(double y) {
            return ML + (y - y0) * k;
        }
        private double py(double r) {
            return TOP + 24 + cy - r * radialScale;
        }
        /** Pixel row of a handle at a radius; mounting mode clamps the radius
         * to the visible range. */
        private double handleY(double r) {
            // In mounting mode, radii beyond ±rmax are clamped so their handles stay inside the
            // visible section.
            return py(mounting ? clamp(r, -rmax, rmax) : r);
        }
        private double toY(double px) {
            return y0 + (px - ML) / k;
        }
        private double toR(double pixel) {
            return (TOP + 24 + cy - pixel) / radialScale;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Layout runs again at the real width before anything is drawn, because geometry may
            // have changed since the last size query.
            layout(getWidth());
            Palette p = new Palette();
            g.setColor(p.bg);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(UiStyle.borderColor());
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

            Snapshot s = shown();
            Side side = side(s, head);
            // Emptied before painting because the paint methods refill them; omitting this would
            // leave stale hit targets.
            spots.clear();
            labels.clear();
            occupied.clear();

            paintOverview(g, p, s);
            // Keep the section below the overview strip.
            java.awt.Shape clip = g.getClip();
            // The clip starts below the overview strip so the section cannot draw over it.
            g.clipRect(1, TOP + 24, getWidth() - 2,
                    getHeight() - OVERVIEW - 7);
            paintSection(g, p, s, side);
            g.setClip(clip);
            // The drag tip is drawn after the clip is restored, on top of everything, and is kept
            // inside the width and below the overview.
            if (tip != null && tipAt != null) {
                g.setFont(getFont().deriveFont(11f));
                FontMetrics fm = g.getFontMetrics();
                int w = fm.stringWidth(tip) + 10;
                int x = Math.min(getWidth() - w - 2, tipAt.x + 10);
                int yy = Math.max(TOP + 26, tipAt.y - 26);
                g.setColor(p.fg);
                g.fillRoundRect(x, yy, w, fm.getHeight() + 4, 6, 6);
                g.setColor(p.bg);
                g.drawString(tip, x + 5, yy + fm.getAscent() + 2);
            }
            g.dispose();
        }

        /**
         * Draws the whole stock at its own scale kk, with 3.2 mm of margin at each end. Example:
         * 360 px wide and 100 mm long gives kk = 348 / 106.4 ≈ 3.27. The radial scale is also
         * capped at 1.2 * kk. Nothing is drawn without a positive finite stock length.
         */
        private void paintOverview(Graphics2D g, Palette p, Snapshot s) {
            double length = s.stockLength();
            if (!Double.isFinite(length) || length <= 0) {
                return;
            }
            int w = getWidth();
            int h = OVERVIEW;
            int m = 6;
            FixtureSectionGeometry whole = FixtureSectionGeometry.of(host.model(), host.transform());
            double overallR = Math.max(Math.max(Double.isFinite(stockRadius()) ? stockRadius() : 0,
                    whole == null ? 0 : whole.envelope().maxRadius()),
                    Math.max(fixture(s, false).getRadiusMm(),
                            fixture(s, true).getRadiusMm())) + 1;
            // overallR covers stock, model envelope and both supports plus 1 mm, so everything
            // fits the strip height.
            double kk = (w - 2 * m) / (length + 3.2 * 2);
            double rr = Math.min((h / 2.0 - 3) / overallR, kk * 1.2);
            double oc = h / 2.0 + 1;
            DoubleUnaryOperator ox = y -> m + (y + 3.2) * kk;
            DoubleUnaryOperator oy = r -> oc - r * rr;

            double sr = Double.isFinite(stockRadius()) ? stockRadius() : 0;
            g.setStroke(dash(0.8f, 3));
            g.setColor(p.stock);
            g.draw(new Rectangle2D.Double(ox.applyAsDouble(0), oy.applyAsDouble(sr),
                    length * kk, 2 * sr * rr));
            FixtureSectionGeometry geometry = FixtureSectionGeometry.of(host.model(), host.transform());
            if (geometry != null) {
                Path2D silhouette = FixtureSectionGeometry.silhouette(
                        geometry.envelope(), s.translateY(), ox, oy,
                        Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
                if (silhouette != null) {
                    g.setColor(p.modelFill);
                    g.fill(silhouette);
                    g.setColor(p.model);
                    g.setStroke(new BasicStroke(0.8f));
                    g.draw(silhouette);
                }
            }
            for (boolean headSide : new boolean[] { false, true }) {
                Side side = side(s, headSide);
                if (!side.on) {
                    continue;
                }
                // Both enabled sides are drawn, regardless of which side the section is showing.
                g.setColor(new Color(p.material.getRed(), p.material.getGreen(),
                        p.material.getBlue(), 190));
                g.fill(sectionShape(side, ox, oy));
            }
            // The detailed editing window in machine coordinates.
            double span = (w - 2 * ML) / k;
            // The highlighted box shows which part of the stock the detailed section below
            // currently covers.
            Rectangle2D.Double window = new Rectangle2D.Double(
                    ox.applyAsDouble(y0), 1, span * kk, h - 1);
            g.setColor(new Color(p.accent.getRed(), p.accent.getGreen(), p.accent.getBlue(), 40));
            g.fill(window);
            g.setColor(p.accent);
            g.setStroke(new BasicStroke(1.2f));
            g.draw(window);
        }

        private void paintSection(Graphics2D g, Palette p, Snapshot s, Side side) {
            double yL = y0;
            double yR = y0 + (getWidth() - 2.0 * ML) / k;
            double sl = s.stockLength();
            double sr = side.stockRadius;
            int w = getWidth();
            Font small = getFont().deriveFont(10f);
            Font num = getFont().deriveFont(11f);
            java.awt.Shape clip = g.getClip();

            // A positive chuck reserve changes the caption, the jaw position and adds a shaded
            // zone further down.
            double reserve = s.fixtures().getChuckReserveMm();
            double captionY = py(rmax) + (mounting ? -6 : 2);
            if (!head) {
                caption(g, p.faint, "TAILSTOCK", mounting ? 8.0 : x(-3.0), captionY, false);
            } else if (Double.isFinite(sl) && Double.isFinite(sr)) {
                caption(g, p.faint, reserve > 0 ? "CHUCK RESERVE  " + mm(reserve) + " mm"
                        : "CHUCK JAWS", 8.0, captionY, false);
            }
            // Mounting mode clips to exactly the section height because its radial scale does not
            // shrink to fit.
            if (mounting) {
                g.clip(new Rectangle2D.Double(0, py(rmax), w,
                        SECTION_HEIGHT_PX));
            }

            // Centreline.
            g.setColor(p.faint);
            // Dash-dot pattern for the rotation axis.
            g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10, new float[] { 14, 3, 2, 3 }, 0));
            g.draw(new Line2D.Double(0, py(0), w, py(0)));
            g.setStroke(new BasicStroke(1));

            g.setFont(small);
            // Tailstock point: a triangle whose tip sits on the axis at the stock end and runs 3.2
            // mm back.
            if (!head) {
                Path2D.Double center = new Path2D.Double();
                center.moveTo(x(-3.2), py(2.4));
                center.lineTo(x(0), py(0));
                center.lineTo(x(-3.2), py(-2.4));
                center.closePath();
                g.setColor(p.panel);
                g.fill(center);
                g.setColor(p.machine);
                g.draw(center);
            } else if (Double.isFinite(sl) && Double.isFinite(sr)) {
                // Chuck jaws gripping the blank above and below the axis.
                double jawFace = x(sl - (reserve > 0 ? reserve : side.length));
                // The jaw face sits at the reserve, or at the support length when there is no
                // reserve. Jaws are 3.2 mm deep beyond the stock radius; outside mounting they
                // stay 0.4 mm inside rmax.
                for (int sign : new int[] { 1, -1 }) {
                    double r0 = sr;
                    double r1 = mounting ? sr + 3.2 : Math.min(rmax - 0.4, sr + 3.2);
                    Rectangle2D.Double jaw = new Rectangle2D.Double(jawFace,
                            Math.min(py(sign * r0), py(sign * r1)),
                            x(sl + 3.2) - jawFace, Math.abs(py(r1) - py(r0)));
                    g.setColor(p.panel);
                    g.fill(jaw);
                    g.setColor(p.machine);
                    g.draw(jaw);
                }
            }
            // The stock outline is cut to the visible range so it does not extend past the
            // window's ends.
            if (Double.isFinite(sl) && Double.isFinite(sr)) {
                double a = x(Math.max(0, yL));
                double b = x(Math.min(sl, yR));
                g.setColor(p.stock);
                g.setStroke(dash(1, 4));
                g.draw(new Rectangle2D.Double(a, py(sr), b - a, 2 * sr * radialScale));
                if (!mounting) {
                    caption(g, p.faint, "STOCK " + (dim(sr)),
                            head ? a + 4 : b - 4, py(sr) - 4, !head);
                }
            }
            // Actual model cross-section (what a cut at this side would meet).
            FixtureSectionGeometry geometry = FixtureSectionGeometry.of(host.model(), host.transform());
            if (geometry != null) {
                // The silhouette is requested 2 mm beyond each edge so its outline does not end
                // visibly at the window border.
                Path2D silhouette = FixtureSectionGeometry.silhouette(geometry.envelope(),
                        s.translateY(), this::x, this::py, yL - 2, yR + 2);
                if (silhouette != null) {
                    g.setColor(p.modelFill);
                    g.fill(silhouette);
                    g.setColor(p.model);
                    g.setStroke(new BasicStroke(1.2f));
                    g.draw(silhouette);
                }
            } else {
                caption(g, p.faint, "LOAD AN STL MODEL", w / 2.0, py(0) - 6, false);
            }

            // A disabled side gets a veil and a caption, restores the clip and returns early, so
            // it has no dimensions and no handles.
            if (!side.on) {
                g.setColor(new Color(p.bg.getRed(), p.bg.getGreen(), p.bg.getBlue(), 180));
                g.fillRect(0, (int) py(rmax), w, (int) (2 * rmax * radialScale));
                caption(g, p.faint, (head ? "CHUCK" : "TAIL") + " FIXTURE DISABLED",
                        w / 2.0 - 60, py(0) - 8, false);
                g.setClip(clip);
                return;
            }

            // Axial extent of the support: from 0 to base on the tail, from base to stockLength on
            // the chuck.
            double s0 = head ? side.base : 0;
            double s1 = head ? sl : side.base;

            // Protected zone where the support is wider than the stock.
            if (Double.isFinite(sr) && side.radius > sr + 1e-9) {
                // Shaded band, above and below the axis, where the support is wider than the
                // stock.
                g.setColor(p.keepFill);
                for (int sign : new int[] { 1, -1 }) {
                    Rectangle2D.Double zone = new Rectangle2D.Double(x(s0),
                            Math.min(py(sign * sr), py(sign * side.radius)),
                            x(s1) - x(s0), (side.radius - sr) * radialScale);
                    g.fill(zone);
                    g.setColor(p.keep);
                    g.setStroke(dash(1, 3));
                    g.draw(zone);
                    g.setColor(p.keepFill);
                }
                caption(g, p.keep, "protected", head ? x(s1) - 2 : x(s0) + 2,
                        py(-side.radius) + 11, head);
            }

            // Support and attachment, drawn as hatched material.
            boolean bad = message.isVisible();
            // The outline turns to the error colour whenever the message is visible, so it follows
            // the last refresh or refreshDuringDrag.
            java.awt.Shape material = sectionShape(side, this::x, this::py);
            g.setPaint(hatch(p, p.materialFill, p.material));
            g.fill(material);
            g.setColor(bad ? p.error : p.material);
            g.setStroke(new BasicStroke(1.4f));
            g.draw(material);

            // Penetration is drawn from neckEnd to end, at the attachment radius.
            if (side.drawable() && side.penetration > 0) {
                // Penetration into the model, from the neck end onwards.
                double c0 = side.neckEnd();
                // min and abs keep the rectangle valid on the chuck side, where end lies left of
                // neckEnd.
                double c1 = side.end();
                Rectangle2D.Double pen = new Rectangle2D.Double(
                        Math.min(x(c0), x(c1)), py(side.endRadius),
                        Math.abs(x(c1) - x(c0)), 2 * side.endRadius * radialScale);
                g.setPaint(hatch(p, p.modelFill, p.material));
                g.fill(pen);
                g.setColor(p.material);
                g.setStroke(new BasicStroke(1f));
                g.draw(pen);
            }
            // The reserve zone spans the full stock diameter from the jaw face to the stock end.
            if (head && Double.isFinite(sl) && Double.isFinite(sr) && reserve > 0) {
                double jawFace = x(sl - reserve);
                Rectangle2D.Double zone = new Rectangle2D.Double(
                        jawFace, py(sr), x(sl) - jawFace, 2 * sr * radialScale);
                g.setColor(p.keepFill);
                g.fill(zone);
                g.setColor(p.keep);
                g.setStroke(dash(1, 3));
                g.draw(zone);
            }

            g.setClip(clip);
            if (mounting && Double.isFinite(sr)) {
                caption(g, p.faint, "STOCK " + dim(sr), w - 8, captionY, true);
            }

            // ── Dimensions below the section ────────────────────────────
            double l1 = py(-rmax) + 18;
            // l1 carries the chain support, cone, neck, penetration; l2, 24 px lower, carries the
            // gap to the model.
            double l2 = l1 + 24;
            g.setFont(num);
            double end = head ? sl : 0.0;
            if (Double.isFinite(sl)) {
                // Support length runs from this side's stock end to the support face and is
                // editable by clicking its label.
                horizontal(g, p, end, side.base, l1,
                        handleY(-side.matRadius), handleY(-side.matRadius),
                        Handle.SUPPORT_LENGTH, false);
            }
            if (side.drawable()) {
                if (side.cone > 1e-6) {
                    // The cone is a reference dimension in parentheses, except for FIXED, where it
                    // is a stored value; it has no handle either way.
                    horizontal(g, p, side.base, side.junction(), l1,
                            handleY(-side.matRadius), handleY(-side.endRadius), null,
                            side.kind != Kind.FIXED);
                }
                if (side.neck > 1e-6) {
                    horizontal(g, p, side.junction(), side.neckEnd(), l1,
                            handleY(-side.endRadius), handleY(-side.endRadius),
                            Handle.NECK_LENGTH, false);
                }
                if (side.penetration > 1e-6) {
                    horizontal(g, p, side.neckEnd(), side.end(), l1,
                            handleY(-side.endRadius), handleY(-side.endRadius), Handle.PENETRATION, false);
                }
            }
            if (Double.isFinite(side.contact) && Math.abs(side.gap) > 1e-6) {
                // The gap dimension is shown only when it is non-zero, as a reference without a
                // clickable label.
                horizontal(g, p, side.base, side.contact, l2,
                        handleY(-side.matRadius), py(0) + 4, null, true);
            }

            // The support radius callout sits midway along the support, offset 8 px toward the
            // side's interior.
            double supportMid = (end + side.base) / 2.0;
            callout(g, p, supportMid, side.radius, Handle.SUPPORT_RADIUS, head ? -8 : 8);
            boolean drawable = side.drawable();
            // In mounting mode the attachment radius stays editable even
            // without a measured contact.
            double neckY = !drawable ? side.base + side.dir * 3
                    : side.neck > 1e-6 ? (side.junction() + side.neckEnd()) / 2.0
                    : side.neckEnd();
            // Without a drawable attachment, the attachment callout sits 3 mm in from the support
            // face. Mounting mode keeps it editable whenever an attachment exists and the base is
            // known, even without a measured contact.
            boolean attachmentRadiusEditable = drawable
                    || (mounting && side.attach() && Double.isFinite(side.base));
            if (attachmentRadiusEditable) {
                callout(g, p, neckY, side.endRadius, Handle.NECK_RADIUS, side.dir * 22);
            }

            // A read-only host gets dimensions but no handles, so dragging and keyboard stepping
            // find nothing.
            if (!host.editable()) {
                return;
            }
            // Adding order here is the Tab order: support radius, support length, attachment
            // radius, neck length, penetration, stock end.
            spots.add(new HandleSpot(Handle.SUPPORT_RADIUS, x(supportMid),
                    handleY(side.radius), 0));
            spots.add(new HandleSpot(Handle.SUPPORT_LENGTH, x(side.base),
                    handleY(side.matRadius * 0.5), 0));
            if (attachmentRadiusEditable) {
                // Without a neck, place the handle slightly back on the cone.
                double ny = drawable && side.neck <= 1e-6
                        ? side.neckEnd() - side.dir * Math.min(side.cone * 0.25, 1.2) : neckY;
                // Without a neck, the attachment radius grip moves back onto the cone by a quarter
                // of the cone, at most 1.2 mm, instead of sitting on the tip.
                spots.add(new HandleSpot(Handle.NECK_RADIUS, x(ny),
                        handleY(side.endRadius), 0));
            }
            if (drawable) {
                spots.add(new HandleSpot(Handle.NECK_LENGTH, x(side.junction()),
                        py(0), 1));
                // The neck length diamond sits on the axis at the junction. The penetration
                // triangle drops 8 px further when the attachment radius spans under 8 px.
                spots.add(new HandleSpot(Handle.PENETRATION, x(side.end()),
                        handleY(-side.endRadius)
                                + (side.endRadius * radialScale < 8 ? 8 : 0), 2));
            }
            if (host.stockEndEditable() && Double.isFinite(sl) && Double.isFinite(sr)) {
                spots.add(new HandleSpot(Handle.STOCK_END, x(end), handleY(sr), 3));
            }
            for (HandleSpot spot : spots) {
                paintHandle(g, p, spot, side.dir);
            }
        }

        private void paintHandle(Graphics2D g, Palette p, HandleSpot s, int dir) {
            // A handle is highlighted when hovered, dragged, or keyboard-focused while the canvas
            // owns focus.
            boolean lit = s.handle() == hover || s.handle() == active
                    || isFocusOwner() && s.handle() == focused;
            // In dark mounting mode the grip colour is toned toward the foreground.
            Color accent = mounting && p.dark ? Palette.mix(p.accent, p.fg, 0.45) : p.accent;
            // Triangles point along dir, so they face the model on either side.
            java.awt.Shape shape = switch (s.shape()) {
                case 1 -> {
                    Path2D.Double d = new Path2D.Double();
                    d.moveTo(s.x(), s.y() - 7);
                    d.lineTo(s.x() + 7, s.y());
                    d.lineTo(s.x(), s.y() + 7);
                    d.lineTo(s.x() - 7, s.y());
                    d.closePath();
                    yield d;
                }
                case 2 -> {
                    Path2D.Double t = new Path2D.Double();
                    t.moveTo(s.x() - dir * 5, s.y() - 6);
                    t.lineTo(s.x() + dir * 5, s.y());
                    t.lineTo(s.x() - dir * 5, s.y() + 6);
                    t.closePath();
                    yield t;
                }
                case 3 -> new RoundRectangle2D.Double(s.x() - 4, s.y() - 7, 8, 14, 4, 4);
                default -> new Ellipse2D.Double(s.x() - 5, s.y() - 5, 10, 10);
            };
            g.setColor(lit ? accent : p.bg);
            g.fill(shape);
            g.setColor(accent);
            g.setStroke(new BasicStroke(2));
            g.draw(shape);
            if (isFocusOwner() && s.handle() == focused) {
                g.setStroke(new BasicStroke(1));
                g.draw(new Ellipse2D.Double(s.x() - 10, s.y() - 10, 20, 20));
            }
        }

        private void horizontal(Graphics2D g, Palette p, double a, double b, double level,
                                double from1, double from2, Handle handle, boolean reference) {
            // Zero-length spans draw nothing and register no label.
            if (Math.abs(b - a) < 1e-6) {
                return;
            }
            double xa = x(a);
            double xb = x(b);
            double lo = Math.min(xa, xb);
            double hi = Math.max(xa, xb);
            boolean hot = handle != null && (handle == hover || handle == active);

            g.setStroke(new BasicStroke(0.6f));
            g.setColor(p.faint);
            g.draw(new Line2D.Double(xa, from1 + 3, xa, level + 4));
            g.draw(new Line2D.Double(xb, from2 + 3, xb, level + 4));
            g.setColor(hot ? p.accent : p.muted);
            g.setStroke(new BasicStroke(0.8f));
            g.draw(new Line2D.Double(lo, level, hi, level));
            arrow(g, lo, level, -1);
            arrow(g, hi, level, 1);

            String text = reference ? "(" + mm(Math.abs(b - a)) + ")" : mm(Math.abs(b - a));
            FontMetrics fm = g.getFontMetrics();
            int tw = fm.stringWidth(text);
            double tx = (lo + hi - tw) / 2.0;
            // When the span is narrower than the text plus 8 px, the label goes outside it, toward
            // the side's interior.
            if (hi - lo < tw + 8) {
                // Too small to centre: place the label outside the span.
                tx = head ? lo - tw - 4 : hi + 4;
            }
            // Nudge away from labels already placed at this level.
            List<double[]> taken = occupied.computeIfAbsent((int) level, l -> new ArrayList<>());
            // Repeats until no overlap is left, pushing the label past each taken range with a 6
            // px gap. Example: range 100-130 taken and a 20 px label at 110 moves to 136 on the
            // tail side.
            boolean moved = true;
            while (moved) {
                moved = false;
                for (double[] span : taken) {
                    if (tx < span[1] + 3 && tx + tw > span[0] - 3) {
                        tx = head ? span[0] - tw - 6 : span[1] + 6;
                        moved = true;
                    }
                }
            }
            taken.add(new double[] { tx, tx + tw });

            g.setColor(reference ? p.muted : hot ? p.accent : p.fg);
            g.drawString(text, (float) tx, (float) level - 4);
            // Only editable, non-reference dimensions become clickable labels.
            if (handle != null && !reference) {
                labels.add(new Label(handle, new Rectangle(
                        (int) tx - 3, (int) level - 4 - fm.getAscent(), tw + 6, fm.getHeight())));
            }
        }

        private void callout(Graphics2D g, Palette p, double y, double radius,
                             Handle handle, int dx) {
            double xx = x(y);
            double yy = handleY(radius);
            double tx = xx + dx;
            // Labels never go above row 60 and are clamped to the canvas width further down.
            double ty = Math.max(60.0, yy - 14);
            boolean hot = handle == hover || handle == active;

            g.setColor(hot ? p.accent : p.muted);
            g.setStroke(new BasicStroke(0.8f));
            g.draw(new Line2D.Double(xx, yy - 2, tx, ty + 3));
            String text = dim(radius);
            FontMetrics fm = g.getFontMetrics();
            int tw = fm.stringWidth(text);
            double left = dx > 0 ? tx + 2 : tx - 2 - tw;
            left = Math.max(2.0, Math.min(getWidth() - tw - 2, left));
            g.setColor(hot ? p.accent : p.fg);
            g.drawString(text, (float) left, (float) ty);
            labels.add(new Label(handle, new Rectangle(
                    (int) left - 3, (int) ty - fm.getAscent(), tw + 6, fm.getHeight())));
        }

        /**
         * side -1 puts the arrow at the left end pointing left; +1 at the right end pointing
         * right.
         */
        private void arrow(Graphics2D g, double x, double y, int side) {
            Path2D.Double a = new Path2D.Double();
            a.moveTo(x, y);
            a.lineTo(x - side * 6, y - 3);
            a.lineTo(x - side * 6, y + 3);
            a.closePath();
            g.fill(a);
        }

        private void caption(Graphics2D g, Color color, String text, double x, double y,
                             boolean alignRight) {
            g.setFont(getFont().deriveFont(Font.BOLD, 9.5f));
            g.setColor(color);
            int w = g.getFontMetrics().stringWidth(text);
            g.drawString(text, (float) (alignRight ? x - w : x), (float) y);
        }

        /** The support and attachment profile as one shape, mirrored on the
         * rotation axis. */
        private java.awt.Shape sectionShape(Side side, DoubleUnaryOperator fx,
                                            DoubleUnaryOperator fy) {
            double end = side.head ? side.stockLength : 0.0;
            // The support is drawn at the material radius, not the full support radius, so the
            // part wider than the stock appears only in the protected band. fx and fy let the
            // overview reuse this shape.
            Area area = new Area(rect(fx, fy, end, side.base, side.matRadius));
            if (side.drawable()) {
                Path2D.Double path = new Path2D.Double();
                double b = side.base;
                double j = side.junction();
                double c = side.neckEnd();
                double r0 = side.matRadius;
                double r1 = side.endRadius;
                path.moveTo(fx.applyAsDouble(b), fy.applyAsDouble(r0));
                path.lineTo(fx.applyAsDouble(j), fy.applyAsDouble(r1));
                path.lineTo(fx.applyAsDouble(c), fy.applyAsDouble(r1));
                path.lineTo(fx.applyAsDouble(c), fy.applyAsDouble(-r1));
                path.lineTo(fx.applyAsDouble(j), fy.applyAsDouble(-r1));
                path.lineTo(fx.applyAsDouble(b), fy.applyAsDouble(-r0));
                path.closePath();
                area.add(new Area(path));
            }
            return area;
        }

        private Rectangle2D rect(DoubleUnaryOperator fx,
                                 DoubleUnaryOperator fy,
                                 double a, double b, double r) {
            // min and max handle both argument orders. py decreases with radius, so fy(-r) minus
            // fy(r) is a positive height.
            double x0 = Math.min(fx.applyAsDouble(a), fx.applyAsDouble(b));
            double x1 = Math.max(fx.applyAsDouble(a), fx.applyAsDouble(b));
            return new Rectangle2D.Double(x0, fy.applyAsDouble(r),
                    x1 - x0, fy.applyAsDouble(-r) - fy.applyAsDouble(r));
        }

        /** CAD solid-material hatch instead of a flat grey block. */
        private Paint hatch(Palette p, Color fill, Color line) {
            // A 6 px tile with one diagonal. TexturePaint anchors it at the canvas origin, so
            // hatching lines up across shapes.
            BufferedImage image = new BufferedImage(6, 6, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(fill);
            g.fillRect(0, 0, 6, 6);
            g.setColor(new Color(line.getRed(), line.getGreen(), line.getBlue(), 120));
            g.drawLine(0, 5, 5, 0);
            g.dispose();
            return new TexturePaint(image, new Rectangle(0, 0, 6, 6));
        }

        private static BasicStroke dash(float width, float length) {
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10, new float[] { length, length * 0.75f }, 0);
        }

        // ── Interaction ─────────────────────────────────────────────────

        private HandleSpot spot(Point point) {
            HandleSpot best = null;
            // Nearest grip within 12 px. With <=, a later spot at equal distance wins.
            double bestDistance = 12;
            for (HandleSpot s : spots) {
                double d = point.distance(s.x(), s.y());
                if (d <= bestDistance) {
                    best = s;
                    bestDistance = d;
                }
            }
            return best;
        }

        private void move(MouseEvent e) {
            HandleSpot spot = spot(e.getPoint());
            Handle next = spot != null ? spot.handle() : null;
            if (next == null) {
                for (Label l : labels) {
                    if (l.bounds().contains(e.getPoint())) {
                        next = l.handle();
                    }
                }
            }
            // Grips take priority over labels. A radius grip shows a vertical resize cursor, other
            // grips a horizontal one, and a label a text cursor.
            setCursor(spot == null
                    ? (next != null ? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
                    : Cursor.getDefaultCursor())
                    : Cursor.getPredefinedCursor(
                    spot.handle() == Handle.SUPPORT_RADIUS
                            || spot.handle() == Handle.NECK_RADIUS
                            ? Cursor.N_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR));
            if (next != hover) {
                hover = next;
                repaint();
            }
        }

        private void press(MouseEvent e) {
            requestFocusInWindow();
            if (!host.editable()) {
                return;
            }
            HandleSpot spot = spot(e.getPoint());
            if (spot == null) {
                return;
            }
            // An open inline editor is applied first, so its commit lands before dragStart is
            // captured.
            closeEditor(true);
            active = spot.handle();
            focused = active;
            dragStart = current();
            draft = dragStart.copy();
            pressY = e.getY();
            // Freeze the horizontal mapping for the whole gesture so the view
            // does not rescale under the pointer.
            frozenSpan = (getWidth() - 2.0 * ML) / k;
            // The mapping is frozen for the whole gesture. y0Start also keeps the origin at press
            // time for the stock end drag.
            frozenY0 = y0;
            y0Start = y0;
            // Outside mounting, the press itself jumps the value to the pointer. Mounting mode
            // waits for motion because its radial drags are measured from pressY.
            if (!mounting) {
                drag(e);
            }
        }

        private void drag(MouseEvent e) {
            if (active == null || dragStart == null) {
                return;
            }
            Side side = side(dragStart, head);
            double y = toY(e.getX());
            Snapshot next;
            // The absolute value lets a radius be dragged equally above or below the axis.
            double r = Math.abs(toR(e.getY()));
            switch (active) {
                case SUPPORT_LENGTH -> {
                    // Snap to this side's modelled contact when close.
                    double length = snap(head ? dragStart.stockLength() - y : y, LENGTH_STEP);
                    // Within 0.6 mm of the measured contact, the length snaps exactly onto it.
                    // Example: contact at 14.3 and pointer at 14.0 give 14.3, and the tip says the
                    // support touches the model.
                    double touching = Double.isFinite(side.contact)
                            ? (head ? dragStart.stockLength() - side.contact : side.contact)
                            : Double.NaN;
                    if (Math.abs(length - touching) < 0.6) {
                        length = touching;
                    }
                    next = edited(dragStart, head, Handle.SUPPORT_LENGTH, length);
                    tip = "L " + mm(fixture(next, head).getLengthMm()) + " mm"
                            + (Math.abs(length - touching) < 1e-9 ? " · touches model" : "");
                }
                case SUPPORT_RADIUS -> {
                    // Mounting drags are relative: pixels moved up from the press are converted to
                    // millimetres and added. Within 0.4 mm of the stock radius the value snaps to
                    // it.
                    double radius = snap(mounting ? side.radius + (pressY - e.getY()) / radialScale : r, RADIUS_STEP);
                    if (Double.isFinite(side.stockRadius) && Math.abs(radius - side.stockRadius) < 0.4) {
                        radius = side.stockRadius;
                    }
                    next = edited(dragStart, head, Handle.SUPPORT_RADIUS, radius);
                    tip = dim(fixture(next, head).getRadiusMm())
                            + (fixture(next, head).getRadiusMm() == side.stockRadius ? " = stock" : "");
                }
                case NECK_RADIUS -> {
                    double radius = mounting
                            ? side.endRadius + (pressY - e.getY()) / radialScale : r;
                    next = edited(dragStart, head, Handle.NECK_RADIUS,
                            snap(radius, RADIUS_STEP));
                    tip = dim(fixture(next, head).getConnection().getEndRadiusMm());
                }
                case NECK_LENGTH -> {
                    // The neck runs from the contact back to the pointer: tail contact 20 with
                    // pointer at 18.7 gives 1.3, snapped to 1.5.
                    double gap = Double.isFinite(side.gap) ? Math.max(0, side.gap) : 0;
                    // The neck runs back from the contact to the pointer; the
                    // cone takes the rest of the gap.
                    double neck = clamp(snap(side.dir * (side.contact - y), LENGTH_STEP), 0, gap);
                    // Within 0.4 mm of either end the neck snaps to 0 or to the whole gap, so pure
                    // cone and pure neck are easy to reach.
                    if (neck < 0.4) {
                        neck = 0;
                    }
                    if (gap - neck < 0.4) {
                        neck = gap;
                    }
                    next = edited(dragStart, head, Handle.NECK_LENGTH, neck);
                    Side n = side(next, head);
                    tip = "cone (" + mm(n.cone) + ") · neck " + mm(n.neck);
                }
                case PENETRATION -> {
                    // Penetration is the pointer's distance past the contact, in the side's
                    // direction.
                    next = edited(dragStart, head, Handle.PENETRATION,
                            snap(side.dir * (y - side.contact), LENGTH_STEP));
                    tip = "penetration " + mm(fixture(next, head).getConnection()
                            .getPenetrationMm()) + " mm";
                }
                case STOCK_END -> {
                    // Machine coordinate implied by the pointer, independent
                    // of whether that face moved the frozen window on the
                    // previous motion event.
                    double pointer = y0Start + (e.getX() - ML) / k;
                    // The chuck face grows by pointer minus stock length. The tail face grows by
                    // minus the pointer, so a pointer at -2.2 asks for 2.2, snapped to 2.0.
                    double delta = snap(head ? pointer - dragStart.stockLength() : -pointer, LENGTH_STEP);
                    next = extended(dragStart, head, delta);
                    double applied = next.stockLength() - dragStart.stockLength();
                    // The tail end is the machine origin, so the frozen view moves by the applied
                    // amount and the stock end stays under the pointer.
                    if (!head) {
                        // Moving the tail face shifts the machine origin; move
                        // the view with it.
                        frozenY0 = y0Start + applied;
                    }
                    tip = String.format(Locale.ROOT, "stock %s mm (%s%s)%s",
                            mm(next.stockLength()), applied >= 0 ? "+" : "",
                            mm(applied), head ? "" : " · model Y " + mm(next.translateY()));
                }
                default -> next = dragStart;
            }
            // Only the draft changes during a drag; the host is untouched until release.
            draft = next;
            tipAt = e.getPoint();
            refreshDuringDrag();
        }

        /** View origin at the start of the current drag. */
        private double y0Start = Double.NaN;

        private void release() {
            if (active == null) {
                return;
            }
            // All drag state is cleared before commit, so commit's refresh shows host state and an
            // unfrozen layout.
            Snapshot next = draft;
            active = null;
            tip = null;
            tipAt = null;
            draft = null;
            dragStart = null;
            frozenSpan = Double.NaN;
            frozenY0 = Double.NaN;
            y0Start = Double.NaN;
            if (next != null) {
                commit(next);
            } else {
                refresh();
            }
        }

        private void click(MouseEvent e) {
            // Only single clicks open the editor, and a click on a grip does not.
            if (!host.editable() || e.getClickCount() != 1) {
                return;
            }
            HandleSpot spot = spot(e.getPoint());
            if (spot != null) {
                return;
            }
            for (Label l : labels) {
                if (l.bounds().contains(e.getPoint())) {
                    openEditor(l);
                    return;
                }
            }
        }

        // ── Inline value editor ─────────────────────────────────────────

        private void openEditor(Label label) {
            closeEditor(false);
            Side side = side(current(), head);
            // The editor opens in display units, so radii show as diameters in diameter mode.
            // Handles without a label fall back to 0.
            double value = switch (label.handle()) {
                case Handle.SUPPORT_LENGTH -> side.length;
                case SUPPORT_RADIUS -> shown(side.radius);
                case NECK_RADIUS -> shown(side.endRadius);
                case NECK_LENGTH -> side.neck;
                case Handle.PENETRATION -> side.penetration;
                default -> 0;
            };
            editing = label.handle();
            // Stored so hasPendingChanges can tell an untouched editor from an edited one.
            initialEditorText = mm(value);
            editor = CncUiMetadata.tag(UiNumbers.rightAligned(new JTextField(initialEditorText)),
                    prefix + "fixture-dimension-input", "field", "setValue", "focus");
            editor.getAccessibleContext().setAccessibleName(describe(label.handle()));
            Rectangle b = label.bounds();
            int w = 78;
            int h = Math.max(24, b.height + 6);
            // Width 78, centred over the label, kept inside the canvas and below the overview
            // strip.
            editor.setBounds(Math.max(2, Math.min(getWidth() - w - 2, b.x + b.width / 2 - w / 2)),
                    Math.max(TOP + 24, b.y - 3), w, h);
            // Enter and a permanent focus loss both apply, while Escape discards.
            editor.addActionListener(e -> closeEditor(true));
            editor.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        e.consume();
                        closeEditor(false);
                    }
                }
            });
            // Temporary focus losses, such as a popup, leave the editor open.
            editor.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    if (!e.isTemporary()) {
                        closeEditor(true);
                    }
                }
            });
            add(editor);
            editor.selectAll();
            editor.requestFocusInWindow();
            repaint();
        }

        /** Guarded because Enter fires both the action and the focus loss. */
        void closeEditor(boolean apply) {
            if (editor == null) {
                return;
            }
            Double value = apply ? readEditorValue() : null;
            JTextField field = editor;
            Handle handle = editing;
            editor = null;
            editing = null;
            remove(field);
            repaint();
            if (!apply) {
                requestFocusInWindow();
                return;
            }
            if (value == null) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            boolean radial = handle == Handle.SUPPORT_RADIUS || handle == Handle.NECK_RADIUS;
            setValue(head, handle, radial && diameters ? value / 2 : value);
        }

        /**
         * Accepts a comma as decimal point. Rejects negative, infinite, NaN and unparsable input
         * with null.
         */
        private Double readEditorValue() {
            try {
                double value = Double.parseDouble(editor.getText().trim().replace(',', '.'));
                return Double.isFinite(value) && value >= 0 ? value : null;
            } catch (NumberFormatException invalid) {
                return null;
            }
        }

        private void key(KeyEvent e) {
            // Tab moves through the handles in painted order, and moving past either end hands
            // focus to the neighbouring component.
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                if (spots.isEmpty()) {
                    if (e.isShiftDown()) {
                        transferFocusBackward();
                    } else {
                        transferFocus();
                    }
                    return;
                }
                int index = focused == null ? -1 : indexOf(focused);
                index += e.isShiftDown() ? -1 : 1;
                if (index >= 0 && index < spots.size()) {
                    focused = spots.get(index).handle();
                } else {
                    focused = null;
                    if (e.isShiftDown()) {
                        transferFocusBackward();
                    } else {
                        transferFocus();
                    }
                }
                repaint();
                e.consume();
                return;
            }
            if (focused == null || !host.editable()) {
                return;
            }
            // Enter opens the editor only for a handle with a clickable label; STOCK_END and the
            // cone have none.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                for (Label l : labels) {
                    if (l.handle() == focused) {
                        openEditor(l);
                        e.consume();
                        return;
                    }
                }
                return;
            }
            double delta = 0;
            // Radius handles step with the up and down arrows, everything else with left and
            // right.
            boolean radial = focused == Handle.SUPPORT_RADIUS || focused == Handle.NECK_RADIUS;
            if (radial) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    delta = RADIUS_STEP;
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    delta = -RADIUS_STEP;
                }
            } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                delta = LENGTH_STEP;
            } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                delta = -LENGTH_STEP;
            }
            if (delta == 0) {
                return;
            }
            e.consume();
            Side side = side(current(), head);
            switch (focused) {
                // Arrows follow the screen. On the chuck side, where the face lies at stockLength
                // minus length, right shortens the support.
                case SUPPORT_LENGTH -> setValue(head, focused, side.length + (head ? -delta : delta));
                case SUPPORT_RADIUS -> setValue(head, focused, side.radius + delta);
                case NECK_RADIUS -> setValue(head, focused, side.endRadius + delta);
                // Right on the tail moves the junction right, shortening the neck. dir flips this
                // on the chuck side.
                case NECK_LENGTH -> setValue(head, focused, side.neck - delta * side.dir);
                case Handle.PENETRATION -> setValue(head, focused, side.penetration + delta * side.dir);
                // The stock grows toward the arrow's direction: right on the chuck side, left on
                // the tail.
                case STOCK_END -> setValue(head, Handle.STOCK_END, head ? delta : -delta);
                default -> { }
            }
        }

        private int indexOf(Handle h) {
            for (int i = 0; i < spots.size(); i++) {
                if (spots.get(i).handle() == h) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * A lighter refresh for drag frames. It updates shape selection, the message and the table
     * from the draft, but leaves the side buttons, undo state and canvas height as they were.
     */
    private void refreshDuringDrag() {
        loading = true;
        try {
            Side side = side(draft, head);
            Shape current = shape(side);
            for (Map.Entry<Shape, JToggleButton> e : shapes.entrySet()) {
                e.getValue().setSelected(e.getKey() == current);
            }
            String error = error(draft, head);
            message.setText(error == null ? "" : error);
            message.setVisible(error != null);
            updateValues(draft);
        } finally {
            loading = false;
        }
        canvas.repaint();
    }

    private static final class Palette {
        /**
         * Recreated for every paint, so it follows the current look and feel. Each lookup falls
         * back to fixed colours when the key is missing.
         */
        final boolean dark = FixtureSectionEditor.dark();
        final Color bg = nonNull(UIManager.getColor("TextField.background"), dark ? new Color(25, 27, 31) : Color.WHITE);
        final Color panel = nonNull(UIManager.getColor("Panel.background"), dark ? new Color(31, 34, 39) : new Color(240, 241, 243));
        final Color fg = nonNull(UIManager.getColor("Label.foreground"), dark ? new Color(231, 233, 236) : new Color(29, 33, 39));
        final Color muted = mix(fg, bg, 0.35);
        final Color faint = mix(fg, bg, 0.55);
        final Color stock = mix(fg, bg, 0.45);
        final Color machine = mix(fg, bg, 0.60);
        final Color accent = FixtureSectionEditor.accent();
        final Color material = dark ? new Color(169, 182, 200) : new Color(77, 91, 110);
        final Color materialFill = dark ? new Color(42, 50, 64) : new Color(227, 231, 237);
        final Color model = dark ? new Color(224, 170, 76) : new Color(176, 122, 31);
        final Color modelFill = dark ? new Color(58, 47, 27) : new Color(243, 227, 194);
        final Color keep = dark ? new Color(238, 138, 114) : new Color(200, 85, 61);
        final Color keepFill = new Color(keep.getRed(), keep.getGreen(), keep.getBlue(), 28);
        final Color error = UiStyle.errorColor();

        private static Color nonNull(Color c, Color fallback) {
            return c != null ? c : fallback;
        }
        /**
         * Linear blend: t = 0 gives a and t = 1 gives b, so mix(fg, bg, 0.35) is 65 % foreground.
         */
        private static Color mix(Color a, Color b, double t) {
            return new Color((int) (a.getRed() * (1 - t) + b.getRed() * t),
                    (int) (a.getGreen() * (1 - t) + b.getGreen() * t),
                    (int) (a.getBlue() * (1 - t) + b.getBlue() * t));
        }
    }
}
