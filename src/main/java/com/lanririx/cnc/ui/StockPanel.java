/*
 * Displays the stock form and a scaled side section of model, stock and fixtures, refreshed from
 * MainWindowState. Each refresh asks PhysicalStockFitting for the minimum radius and length and
 * prints them next to the measured entries, turning a value red when the entered size is below it.
 * It also rebuilds an Overview record from the placed model envelope, Y shift, stock size and
 * fixture sections. The drawing panel repaints only when that record changes. The record also
 * decides the "Model exceeds stock" warning and the red overflow area in the drawing.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/** Stock dimensions form with a section overview of model, stock and fixtures. */
final class StockPanel extends JPanel {
    /**
     * The tolerance keeps rounding noise from raising overflow warnings or red minimums when the
     * model sits exactly on a stock boundary.
     */
    private static final double EPS = 1e-7;
    /**
     * These package-visible fields let the owning window read and write the entered dimensions;
     * this panel only wraps and validates them.
     */
    final JTextField radius = field("main.stock-radius");
    final JTextField length = field("main.stock-length");
    final JLabel warning = CncUiMetadata.tag(new JLabel(), "main.stock-warning", "statusMessage");
    private final JLabel minimumRadius = value("main.stock-minimum-radius");
    private final JLabel minimumLength = value("main.stock-minimum-length");
    private final JLabel material = CncUiMetadata.tag(new JLabel(), "main.stock-material", "value");
    /**
     * The heading is kept as a field because its tooltip is the default help text that refresh
     * falls back on.
     */
    private final JLabel minimumHeading = new JLabel("Minimum", SwingConstants.RIGHT);
    private final StockSection section = new StockSection();
    /**
     * The warning row starts hidden and is shown only while refresh has an overflow message.
     */
    private final JPanel warningRow = ValidationFeedback.wrap(warning, "main.stock-warning");

    StockPanel() {
        super(new GridBagLayout());
        CncUiMetadata.tag(this, "main.stock-panel", "form");
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        // The section drawing spans all three columns of row 0; rows 1 to 5 hold headings, radius,
        // length, material and the warning.
        add(section, cell(0, 0, 3, 1.0, 0, 16));

        String minimumHelp = "Calculated from the model and active fixtures, with zero reserve. "
                + "It can require repositioning the model.";
        minimumHeading.setToolTipText(minimumHelp);
        minimumRadius.setToolTipText(minimumHelp);
        minimumLength.setToolTipText(minimumHelp);

        // The minimum column gets a quarter of the extra width and the measured input column gets
        // 0.45, with 0.3 left for labels.
        add(minimumHeading, cell(1, 1, 1, .25, 12, 6));
        JLabel measured = new JLabel("Measured", SwingConstants.RIGHT);
        measured.setToolTipText("Dimensions entered for the physical stock");
        add(measured, cell(2, 1, 1, .45, 12, 6));
        addDimension(2, "Radius (mm)", "main.stock-radius", radius, minimumRadius);
        addDimension(3, "Length (mm)", "main.stock-length", length, minimumLength);
        add(new JLabel("Material"), cell(0, 4, 1, .3, 0, 12));
        add(material, cell(1, 4, 2, .7, 0, 12));
        warningRow.setVisible(false);
        add(warningRow, cell(0, 5, 3, 1, 0, 0));
    }

    /**
     * Each dimension row is label, computed minimum and entry field, with the label bound to the
     * field for accessibility.
     */
    private void addDimension(int row, String text, String id, JTextField input, JLabel minimum) {
        JLabel label = CncUiMetadata.tag(new JLabel(text), id + "-label", "label");
        label.setLabelFor(input);
        minimum.getAccessibleContext().setAccessibleName("Minimum " + text);
        add(label, cell(0, row, 1, .3, 0, 12));
        add(minimum, cell(1, row, 1, .25, 12, 12));
        add(ValidationFeedback.wrapLeading(input, id), cell(2, row, 1, .45, 0, 12));
        // Live validation only requires a positive number; it does not compare against the shown
        // minimum.
        ValidationFeedback.watch(input, () -> ValidationFeedback.positive(
                input.getText(), "Stock " + text.toLowerCase(Locale.ROOT)));
    }

    void refresh(MainWindowState state) {
        // An empty material string shows as "Unspecified" instead of a blank cell.
        material.setText(state.getStockMaterial().isEmpty()
                ? "Unspecified" : state.getStockMaterial());
        StockDefinition stock = state.getStockDefinition();
        StlTransformSettings transform = state.getStlTransformSettings();
        // The geometry is null when there is no model to place, which leaves both minimums at the
        // dash and the drawing at its load prompt.
        FixtureSectionGeometry geometry =
                FixtureSectionGeometry.of(state.getStlModel(), transform);
        FixtureSettings fixtures = state.getFixtureSettings();
        PhysicalStockFitting.Need need = null;
        String help = minimumHeading.getToolTipText();
        if (geometry != null) {
            try {
                need = PhysicalStockFitting.minimumForDesign(
                        geometry, transform, fixtures);
            } catch (IllegalArgumentException e) {
                help = e.getMessage();
            }
        }
        // NaN stands for "unknown" on both sides; a missing stock gives a NaN actual, which never
        // turns the minimum red.
        setMinimum(minimumRadius, need == null ? Double.NaN : need.radius(),
                stock == null ? Double.NaN : stock.getRadiusMm(), help);
        setMinimum(minimumLength, need == null ? Double.NaN : need.length(),
                stock == null ? Double.NaN : stock.getLengthMm(), help);

        // The placed model envelope and the current Y translation are kept separate; the overview
        // adds the shift when comparing against the stock.
        FixtureSectionGeometry.Envelope envelope = geometry == null ? null : geometry.envelope();
        double shift = transform.getTranslateY();
        List<FixtureGeometry.Section> profile =
                FixtureGeometry.sections(fixtures, stock);
        section.update(new Overview(envelope, shift,
                stock == null ? 0 : stock.getRadiusMm(),
                stock == null ? 0 : stock.getLengthMm(), profile));
        // After update the panel's overview equals the record just built, so the warning and the
        // drawing share one overflow test.
        String message = section.overview.excess();
        // The label and validation feedback are touched only when the message changes, so repeated
        // refreshes with the same result do nothing.
        if (!Objects.equals(warning.getText(), message)) {
            warning.setText(message);
            warningRow.setVisible(message != null);
            ValidationFeedback.warning(warning, message == null ? null
                    : message + ". Check Stock dimensions or Model alignment. "
                    + "Process remains available.");
        }
    }

    private static void setMinimum(JLabel label, double minimum, double actual, String help) {
        label.setText(Double.isFinite(minimum) ? String.format(Locale.ROOT, "%.3f", minimum) : "—");
        // The entered size is flagged only when it falls below the minimum by more than EPS; if
        // either value is NaN the comparison is false and the normal colour is kept.
        label.setForeground(actual + EPS < minimum
                ? UiStyle.errorColor() : UIManager.getColor("Label.foreground"));
        label.setToolTipText(help);
    }

    private static JTextField field(String id) {
        return CncUiMetadata.tag(UiNumbers.rightAligned(new JTextField(6)), id, "field", "setValue", "focus");
    }

    private static JLabel value(String id) {
        return CncUiMetadata.tag(new JLabel("—", SwingConstants.RIGHT), id, "statusMessage");
    }

    /**
     * Each cell fills horizontally and differs only in column, row, span, weight, left inset and
     * bottom inset.
     */
    private static GridBagConstraints cell(int col, int row, int span, double weight, int left, int bottom) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = col; c.gridy = row; c.gridwidth = span; c.weightx = weight;
        c.fill = GridBagConstraints.HORIZONTAL; c.insets = new Insets(0, left, bottom, 0);
        return c;
    }

    /**
     * Equality of this record decides whether the section repaints, so every value the drawing
     * reads lives here.
     */
    private record Overview(FixtureSectionGeometry.Envelope model, double shift,
            double radius, double length, List<FixtureGeometry.Section> fixtures) {
        /**
         * Returns null when there is no envelope, the envelope is empty, or the stock size is not
         * positive, so missing data never reads as overflow.
         */
        String excess() {
            if (model == null || model.radius().length == 0
                    || radius <= 0 || length <= 0) return null;
            var parts = new ArrayList<String>(3);
            // Stock Y runs from 0 at the tail to length at the chuck; for example minY -2 with
            // shift 1 gives -1, which is past the tail.
            if (model.minY() + shift < -EPS) {
                parts.add("Tail");
            }
            if (model.maxY() + shift > length + EPS) {
                parts.add("Chuck");
            }
            // The radial test uses the envelope's maximum radius and ignores shift, since moving
            // along Y does not change distance from the axis.
            if (model.maxRadius() > radius + EPS) {
                parts.add("radius");
            }
            return parts.isEmpty() ? null
                    : "Model exceeds stock · " + String.join(", ", parts);
        }
    }

    /**
     * Draws the whole stock as a side view; axial Y runs left to right from tail to chuck, and
     * radius runs up and down from a centred axis.
     */
    private static final class StockSection extends JPanel {
        private static final int PAD = 9;
        private static final Color STOCK = new Color(77, 139, 205);
        private static final Color FIXTURE = new Color(176, 125, 66);
        /**
         * An empty initial overview makes the first paint show the load prompt until refresh
         * supplies real data.
         */
        private Overview overview = new Overview(null,
                0, 0, 0, List.of());

        StockSection() {
            CncUiMetadata.tag(this, "main.stock-section", "section");
            setPreferredSize(new Dimension(0, 116)); setOpaque(false);
            String description = "Whole stock. Blue outline: measured stock. "
                    + "Shaded model and brown fixtures. Red: model outside stock.";
            setToolTipText(description); getAccessibleContext().setAccessibleName("Stock section");
            getAccessibleContext().setAccessibleDescription(description);
        }

        /**
         * Comparing with the last overview avoids a repaint when refresh produces identical
         * inputs.
         */
        void update(Overview next) { if (!next.equals(overview)) { overview = next; repaint(); } }

        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Painting goes through a copy, so the antialias hint and strokes set here do not leak
            // into Swing's later painting with the same Graphics.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                paintOverview(g);
            } finally {
                g.dispose();
            }
        }

        private void paintOverview(Graphics2D g) {
            Overview o = overview; FontMetrics font = g.getFontMetrics();
            // One text line is reserved under the plot for the Tail and Chuck labels.
            int plotHeight = getHeight() - font.getHeight();
            if (o.model == null) {
                String text = "Load an STL in Model";
                g.setColor(getForeground());
                g.drawString(text, Math.max(PAD, (getWidth() - font.stringWidth(text)) / 2),
                        getHeight() / 2);
                return;
            }
            // This guard leaves axialSpan and maxRadius positive below, so the scale never divides
            // by zero.
            if (getWidth() <= PAD * 2 || plotHeight <= PAD
                    || o.radius <= 0 || o.length <= 0) return;
            // The view always includes the whole stock from 0 to length, widened to any model or
            // fixture part outside it.
            double start = Math.min(0.0, o.model.minY() + o.shift);
            double end = Math.max(o.length, o.model.maxY() + o.shift);
            double maxRadius = Math.max(o.radius, o.model.maxRadius());
            for (FixtureGeometry.Section fixture : o.fixtures) {
                start = Math.min(start, fixture.fromY());
                end = Math.max(end, fixture.toY());
                maxRadius = Math.max(maxRadius,
                        Math.max(fixture.fromRadius(), fixture.toRadius()));
            }
            double axialSpan = end - start, midY = start + axialSpan / 2.0;
            // One scale serves both axes so shapes keep their proportions; for example 200 px over
            // 100 mm gives 2 px/mm, and the smaller of the width and height fits wins.
            double scale = Math.min((getWidth() - PAD * 2.0) / axialSpan,
                    (plotHeight - PAD) / (2.0 * maxRadius));
            // Maps an axial position so the middle of the visible span lands at the panel's
            // horizontal centre.
            DoubleUnaryOperator x = y -> getWidth() / 2.0 + (y - midY) * scale;
            // Maps a signed radius to screen height with the axis at mid-plot; positive radii go
            // up, so a negated radius draws the lower half.
            DoubleUnaryOperator y = r -> plotHeight / 2.0 - r * scale;
            // The stock rectangle runs from axial 0 for length, from +radius down to -radius.
            Rectangle2D.Double outline = new Rectangle2D.Double(
                    x.applyAsDouble(0), y.applyAsDouble(o.radius),
                    o.length * scale, 2.0 * o.radius * scale);
            // The stock fill is nearly transparent so the model and fixtures stay visible through
            // it.
            g.setColor(new Color(STOCK.getRed(), STOCK.getGreen(), STOCK.getBlue(), 25));
            g.fill(outline);
            g.setColor(new Color(FIXTURE.getRed(), FIXTURE.getGreen(), FIXTURE.getBlue(), 170));
            for (FixtureGeometry.Section fixture : o.fixtures) {
                // Each fixture section is a trapezoid mirrored about the axis, tapering from its
                // start radius to its end radius.
                var path = new Path2D.Double();
                double x0 = x.applyAsDouble(fixture.fromY()), x1 = x.applyAsDouble(fixture.toY());
                path.moveTo(x0, y.applyAsDouble(fixture.fromRadius()));
                path.lineTo(x1, y.applyAsDouble(fixture.toRadius()));
                path.lineTo(x1, y.applyAsDouble(-fixture.toRadius()));
                path.lineTo(x0, y.applyAsDouble(-fixture.fromRadius()));
                path.closePath();
                g.fill(path);
            }
            g.setColor(UiStyle.borderColor());
            // The dashed line marks the turning axis across the whole visible span.
            g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER, 10, new float[] {4, 4}, 0));
            g.draw(new Line2D.Double(x.applyAsDouble(start), y.applyAsDouble(0),
                    x.applyAsDouble(end), y.applyAsDouble(0)));
            g.setStroke(new BasicStroke(1.25f));

            // The silhouette may be null, in which case only stock, fixtures and axis are drawn.
            Path2D model = FixtureSectionGeometry.silhouette(o.model, o.shift, x, y, start, end);
            if (model != null) {
                Color foreground = getForeground();
                g.setColor(new Color(foreground.getRed(), foreground.getGreen(),
                        foreground.getBlue(), 92));
                g.fill(model); g.setColor(foreground); g.draw(model);
                // The red area is the model shape minus the stock rectangle, so only the
                // overflowing part is highlighted.
                if (o.excess() != null) {
                    Area outside = new Area(model); outside.subtract(new Area(outline));
                    g.setColor(UiStyle.errorColor()); g.fill(outside);
                }
            }
            // The stock outline is drawn last so it stays visible on top of the model and
            // fixtures.
            g.setColor(STOCK); g.draw(outline);
            g.setColor(getForeground());
            // The labels sit on the reserved bottom line, with Tail at the low-Y left end and
            // Chuck right-aligned at the other.
            g.drawString("Tail", PAD, getHeight() - font.getDescent());
            g.drawString("Chuck", getWidth() - PAD - font.stringWidth("Chuck"),
                    getHeight() - font.getDescent());
        }
    }
}
