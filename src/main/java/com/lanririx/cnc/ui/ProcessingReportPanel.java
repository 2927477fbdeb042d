/*
 * Builds a read-only Swing dashboard for one finished processing report: a header with assumptions
 * and machine conventions, a combo box that flips a CardLayout between three tables and up to four
 * optional text views, and a footer with totals and CSV export. The constructor reads the report
 * once and decides which optional views exist from which entries carry non-null summaries. Every
 * table adds one row per entry in list order, so a row index doubles as an entry index. The shared
 * two-decimal formatter must be configured before any builder runs. The status and error labels
 * change only when an export is attempted.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import fr.lilianchamontin.mcpswing.runtime.table.InspectableSwingTableModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/** Presents one completed Process result and exports that exact result. */
final class ProcessingReportPanel extends JPanel {
    private final ProcessingReport report;
    /**
     * Shared by every builder; the constructor pins it to exactly two fraction digits, so 3.5
     * becomes "3.50" and 1.005 is rounded to two places.
     */
    private final NumberFormat numbers = UiNumbers.decimals(2);
    /**
     * Starts as a single space so the label keeps its line height before any message; exportCsv
     * writes this or the error label and resets the other to a space.
     */
    private final JLabel status = CncUiMetadata.tag(new JLabel(" "), "processing-report.status", "statusMessage");
    private final JLabel error = CncUiMetadata.tag(new JLabel(" "), "processing-report.error", "errorMessage");
    /**
     * Parent for the file chooser and the confirm dialog during export.
     */
    private final Component owner;

    /**
     * Builds a result dashboard for the report data.
     *
     * @param owner modal parent
     * @param report generated report
     */
    ProcessingReportPanel(Component owner, ProcessingReport report) {
        this.owner = owner;
        // The check runs before anything reads the report, so a null report fails fast with
        // IllegalArgumentException instead of a later NullPointerException.
        if (report == null) throw new IllegalArgumentException("Report is required");
        this.report = report;
        // These two calls must come before buildHeader, which formats the reference radius with
        // this formatter.
        numbers.setMinimumFractionDigits(2);
        numbers.setMaximumFractionDigits(2);
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        setLayout(new BorderLayout(0, 16));
        add(buildHeader(), BorderLayout.NORTH);

        JPanel results = CncUiMetadata.tag(new JPanel(new BorderLayout(0, 12)), "processing-report.results-section", "section");
        JPanel selector = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        JComboBox<String> view = CncUiMetadata.tag(
                new JComboBox<>(new String[]{"Summary", "Movement details", "Speeds"}),
                "processing-report.view-choice", "filterField", "selectValue", "focus");
        // Each optional view is offered only when at least one entry has that summary. The combo
        // item text must equal the card name used below, because the listener passes the selected
        // item straight to layout.show.
        boolean hasContact = report.getEntries().stream().anyMatch(entry -> entry.getScallopCoverage() != null);
        if (hasContact) view.addItem("Surface contact");
        boolean hasSurfacePlan = report.getEntries().stream().anyMatch(entry -> entry.getSurfaceFinishingSummary() != null);
        if (hasSurfacePlan) view.addItem("Surface planning");
        boolean hasDetails = report.getEntries().stream().anyMatch(entry -> entry.getRidgeValleySummary() != null);
        if (hasDetails) view.addItem("Ridges and valleys");
        boolean hasCrests = report.getEntries().stream().anyMatch(entry -> entry.getLongitudinalCrestSummary() != null);
        if (hasCrests) view.addItem("Longitudinal crests");
        JLabel viewLabel = new JLabel("View");
        viewLabel.setLabelFor(view);
        selector.add(viewLabel);
        selector.add(view);

        // CardLayout shows the first card added, "Summary", which matches the combo box's initial
        // selection.
        CardLayout layout = new CardLayout();
        JPanel cards = new JPanel(layout);
        cards.add(summary(), "Summary");
        cards.add(details(), "Movement details");
        cards.add(speeds(), "Speeds");
        if (hasContact) {
            JTextArea contact = CncUiMetadata.tag(new JTextArea(), "processing-report.scallop-coverage", "statusMessage");
            contact.setEditable(false);
            contact.setLineWrap(true);
            contact.setWrapStyleWord(true);
            contact.setMargin(new Insets(12, 12, 12, 12));
            // Entries without coverage are skipped and the rest are joined by a blank line. With
            // entries A and B where only B has coverage, the text is "B · Contact guided", a blank
            // line, then B's description.
            contact.setText(report.getEntries().stream()
                    .filter(entry -> entry.getScallopCoverage() != null)
                    .map(entry -> entry.getStrategyLabel() + " · Contact guided\n\n"
                            + entry.getScallopCoverage().description())
                    .collect(Collectors.joining("\n\n")));
            // Puts the caret back at the start after setText, so the scroll pane opens at the top
            // of the text.
            contact.setCaretPosition(0);
            cards.add(new JScrollPane(contact), "Surface contact");
        }
        if (hasSurfacePlan) {
            JTextArea planning = CncUiMetadata.tag(new JTextArea(), "processing-report.surface-plan", "statusMessage");
            planning.setEditable(false);
            planning.setLineWrap(true);
            planning.setWrapStyleWord(true);
            planning.setMargin(new Insets(12, 12, 12, 12));
            planning.setText(report.getEntries().stream()
                    .filter(entry -> entry.getSurfaceFinishingSummary() != null)
                    .map(entry -> entry.getStrategyLabel() + "\n\n"
                            + entry.getSurfaceFinishingSummary().description())
                    .collect(Collectors.joining("\n\n")));
            planning.setCaretPosition(0);
            cards.add(new JScrollPane(planning), "Surface planning");
        }
        if (hasDetails) {
            JTextArea details = CncUiMetadata.tag(new JTextArea(), "processing-report.ridge-valley", "statusMessage");
            details.setEditable(false);
            details.setLineWrap(true);
            details.setWrapStyleWord(true);
            details.setMargin(new Insets(12, 12, 12, 12));
            details.setText(report.getEntries().stream()
                    .filter(entry -> entry.getRidgeValleySummary() != null)
                    .map(entry -> entry.getStrategyLabel() + "\n\n"
                            + entry.getRidgeValleySummary().description())
                    .collect(Collectors.joining("\n\n")));
            details.setCaretPosition(0);
            cards.add(new JScrollPane(details), "Ridges and valleys");
        }
        if (hasCrests) {
            JTextArea crests = CncUiMetadata.tag(new JTextArea(), "processing-report.longitudinal-crests", "statusMessage");
            crests.setEditable(false);
            crests.setLineWrap(true);
            crests.setWrapStyleWord(true);
            crests.setMargin(new Insets(12, 12, 12, 12));
            crests.setText(report.getEntries().stream()
                    .filter(entry -> entry.getLongitudinalCrestSummary() != null)
                    .map(entry -> entry.getStrategyLabel() + "\n\n"
                            + entry.getLongitudinalCrestSummary().description())
                    .collect(Collectors.joining("\n\n")));
            crests.setCaretPosition(0);
            cards.add(new JScrollPane(crests), "Longitudinal crests");
        }
        // The cast holds because every item added to the combo box is a String card name.
        view.addActionListener(event -> layout.show(cards, (String) view.getSelectedItem()));
        results.add(selector, BorderLayout.NORTH);
        results.add(cards, BorderLayout.CENTER);
        add(results, BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);
        setPreferredSize(new Dimension(700, 600));
    }

    /**
     * Called from the constructor only after the formatter is configured. Only the reference
     * radius, the excluded-approach count and the machine description come from the report; the
     * axis limits and feed cap are fixed wording.
     */
    private JPanel buildHeader() {
        JPanel panel = CncUiMetadata.tag(new JPanel(new BorderLayout(0, 12)), "processing-report.assumptions-section", "section");
        JLabel title = new JLabel("Process result · Snapmaker 2.0 nominal motion estimate");
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 2f));
        panel.add(title, BorderLayout.NORTH);
        JTextArea assumptions = CncUiMetadata.tag(new JTextArea(
                "Reference stock radius: " + numbers.format(report.getReferenceRadiusMm())
                        + " mm. Configured speeds apply to the XYZ path combined with rotary travel at this radius.\n"
                        + "Assumed axis limits: X/Y 120 mm/s, Z 40 mm/s, B 45°/s; rotary feed capped at 2400. "
                        + "Acceleration and controller look-ahead are excluded.\n"
                        + "Initial approaches excluded: " + UiNumbers.integer(report.getUnestimatedApproaches())
                        + " (one per file). Spindle start and tool changes are excluded.\n"
                        + "CUT means a planned cutting move; actual material engagement is not measured."),
                "processing-report.assumptions", "statusMessage");
        assumptions.setEditable(false);
        assumptions.setFocusable(false);
        assumptions.setLineWrap(true);
        assumptions.setWrapStyleWord(true);
        // The area takes the panel background, cannot be edited and cannot take focus, so it reads
        // as a multi-line label that still wraps words.
        assumptions.setBackground(panel.getBackground());
        assumptions.setRows(5);
        panel.add(assumptions, BorderLayout.CENTER);
        JLabel machine = CncUiMetadata.tag(new JLabel("Machine: " + report.getMachineConfiguration().description()),
                "processing-report.machine", "statusMessage");
        FormHelp.set(machine, "Conventions captured by this Process. Internal B geometry remains stable; "
                + "the captured mapping converts signed B coordinates at export.");
        panel.add(machine, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Non-static so businessKeyAt can read the enclosing report. It relies on row i holding entry
     * i, which holds because rows are only added by the builders below, one per entry in list
     * order.
     */
    private final class ReportTableModel extends DefaultTableModel implements InspectableSwingTableModel {
        private final List<String> identifiers;

        ReportTableModel(String[] columns, String[] identifiers) {
            super(columns, 0);
            // List.of makes an unmodifiable copy and throws if any identifier is null.
            this.identifiers = List.of(identifiers);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Always false, so no cell can be edited.
            return false;
        }

        @Override
        public List<String> columnIdentifiers() {
            return identifiers;
        }

        @Override
        public String businessKeyName() {
            return "strategyId";
        }

        @Override
        public String businessKeyAt(int row) {
            // Maps a view row to its strategy id through the shared row and entry order. It throws
            // IndexOutOfBoundsException if row is outside the entry list.
            return report.getEntries().get(row).getStrategyId();
        }
    }

    /**
     * Distances, times and shares are formatted to strings before insertion, so the numeric
     * renderer in table passes them through unchanged.
     */
    private JScrollPane summary() {
        DefaultTableModel model = new ReportTableModel(new String[]{
                "Strategy", "XYZ (mm)", "B travel (°)", "CUT time", "Other time", "Nominal time", "CUT time (%)"
        }, new String[]{
                "strategy", "xyzMm", "bDegrees", "cutTime", "nonCutTime", "nominalTime", "cutTimePercent"
        });
        for (ProcessingReportEntry entry : report.getEntries()) {
            model.addRow(new Object[]{
                    entry.getStrategyLabel(), numbers.format(entry.getDistanceTotal()),
                    numbers.format(entry.getRotaryDegrees()), duration(entry.getDurationCutting()),
                    duration(entry.getNonCutDuration()), duration(entry.getDurationTotal()),
                    share(entry.getCutTimeShare())
            });
        }
        return table(model, "summary", false);
    }

    private JScrollPane details() {
        DefaultTableModel model = new ReportTableModel(new String[]{
                "Strategy", "CUT (mm)", "Up (mm)", "Down (mm)", "Safe (mm)", "Reference (mm)",
                "CUT time", "Up time", "Down time", "Safe time", "Moves", "CUT moves"
        }, new String[]{
                "strategy", "cutMm", "upMm", "downMm", "safeMm", "referenceMm",
                "cutTime", "upTime", "downTime", "safeTime", "moves", "cutMoves"
        });
        for (ProcessingReportEntry entry : report.getEntries()) {
            // The two move counts are inserted as raw numbers, so only these cells are formatted
            // by the table's numeric renderer; every other cell is already a string.
            model.addRow(new Object[]{entry.getStrategyLabel(), numbers.format(entry.getDistanceCutting()),
                    numbers.format(entry.getDistanceLiftUp()), numbers.format(entry.getDistanceLiftDown()),
                    numbers.format(entry.getDistanceSafe()), numbers.format(entry.getReferenceDistance()),
                    duration(entry.getDurationCutting()), duration(entry.getDurationLiftUp()),
                    duration(entry.getDurationLiftDown()), duration(entry.getDurationSafe()),
                    entry.getMotionCount(), entry.getCutMotionCount()});
        }
        // With horizontal scrolling the twelve columns keep their preferred widths, 230 + 11 × 125
        // = 1605 px, which is wider than the 700 px panel, so the scroll pane scrolls sideways.
        return table(model, "details", true);
    }

    private JScrollPane speeds() {
        DefaultTableModel model = new ReportTableModel(new String[]{
                "Strategy", "Cut (mm/min)", "Up (mm/min)", "Down (mm/min)", "Safe (mm/min)"
        }, new String[]{
                "strategy", "cutMmMin", "upMmMin", "downMmMin", "safeMmMin"
        });
        for (ProcessingReportEntry entry : report.getEntries()) {
            // These are the configured speeds stored with each entry; the table only formats them.
            SpeedProfile speeds = entry.getSpeeds();
            model.addRow(new Object[]{entry.getStrategyLabel(), numbers.format(speeds.getCuttingSpeed()),
                    numbers.format(speeds.getLiftUpSpeed()), numbers.format(speeds.getLiftDownSpeed()),
                    numbers.format(speeds.getSafeMoveSpeed())});
        }
        return table(model, "speeds", false);
    }

    /**
     * Casts the model to ReportTableModel, which every caller passes. The identifier list must be
     * as long as the column array, or get(i) throws.
     */
    private JScrollPane table(DefaultTableModel model, String name, boolean horizontalScroll) {
        JTable table = CncUiMetadata.tag(new JTable(model), "processing-report." + name + "-table", "resultsTable", "focus", "selectRowByKey");
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
        // Without horizontal scroll, resizing one column shrinks or grows only the columns after
        // it, so the table always fills the viewport width.
        table.setAutoResizeMode(horizontalScroll ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        for (int i = 0; i < model.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setIdentifier(((ReportTableModel) model).columnIdentifiers().get(i));
            // The strategy label column gets 230 px and every data column gets 125 px.
            column.setPreferredWidth(i == 0 ? 230 : 125);
            if (i > 0) {
                DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
                    @Override
                    protected void setValue(Object value) {
                        // Any Number is shown through UiNumbers.integer after longValue(), which
                        // truncates fractions. Strings and other values go to the default renderer
                        // unchanged.
                        super.setValue(value instanceof Number number ? UiNumbers.integer(number.longValue()) : value);
                    }
                };
                // Only the data columns are right-aligned; column 0 keeps the default renderer.
                renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                column.setCellRenderer(renderer);
            }
        }
        // Selecting the first row is guarded because setRowSelectionInterval throws on an empty
        // table.
        if (model.getRowCount() > 0) table.setRowSelectionInterval(0, 0);
        return new JScrollPane(table);
    }

    private JPanel buildFooter() {
        JPanel panel = CncUiMetadata.tag(new JPanel(new BorderLayout(0, 12)), "processing-report.footer", "section");
        // share() returns a bare percentage, so the "%" sign is added here. The totals come from
        // the report itself, not from summing the table rows.
        JLabel totals = CncUiMetadata.tag(
                new JLabel("Known moves: " + duration(report.getTotalDuration())
                        + "   ·   XYZ: " + numbers.format(report.getTotalDistance()) + " mm"
                        + "   ·   CUT time: " + share(report.getCutTimeShare()) + "%"),
                "processing-report.totals", "statusMessage");
        panel.add(totals, BorderLayout.NORTH);
        JPanel feedback = new JPanel(new GridLayout(0, 1));
        feedback.add(status);
        error.setForeground(UiStyle.errorColor());
        feedback.add(error);
        panel.add(feedback, BorderLayout.CENTER);
        JPanel actions = CncUiMetadata.tag(new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0)),
                "processing-report.actions", "actionBar");
        JButton export = CncUiMetadata.tag(new JButton("Export CSV…"),
                "processing-report.export-action", "secondaryAction", "click", "focus");
        export.setToolTipText("Export this completed Process estimate, configured speeds and assumptions as CSV. "
                + "Independent of simulation and Rendering.");
        // Exports the same report object shown in the tables, so the CSV always matches the
        // displayed result.
        export.addActionListener(event -> exportCsv());
        actions.add(export);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Runs on the event thread: pick a file, confirm any overwrite, write, then report the outcome
     * in the footer labels.
     */
    private void exportCsv() {
        JFileChooser chooser = new JFileChooser();
        // Only proposes a file name; the chooser decides the directory, and the user may change
        // the name.
        chooser.setSelectedFile(new File("machining-report.csv"));
        // Cancel or a chooser error returns silently and leaves both labels as they were.
        if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) return;
        Path path = chooser.getSelectedFile().toPath();
        // Asks only when the file already exists. Answering No or closing the dialog aborts
        // without any message.
        if (Files.exists(path) && JOptionPane.showConfirmDialog(owner,
                "Replace " + path.getFileName() + "?", "Export CSV", JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // With default options, writeString creates the file or truncates an existing one and
            // writes the whole CSV as UTF-8.
            Files.writeString(path, ProcessingReportCsv.format(report), StandardCharsets.UTF_8);
            // On success the error label is cleared so a message left by an earlier failure does
            // not stay next to the new status.
            error.setText(" ");
            status.setText("Report saved to " + path);
        } catch (IOException ex) {
            // On failure the status is cleared and the exception message is shown in the error
            // colour, so at most one label holds text.
            status.setText(" "); error.setText("Cannot save report: " + ex.getMessage());
        }
    }

    private String share(double value) {
        // Turns a fraction into a two-decimal percentage: 0.4567 gives "45.67". A non-finite value
        // such as NaN gives "N/A" instead of the formatter's symbol.
        return Double.isFinite(value) ? numbers.format(value * 100.0) : "N/A";
    }

    private String duration(double seconds) {
        // Rounds to whole milliseconds, then splits into fields: 3725.5 s gives 3,725,500 ms,
        // which is 1 h, 62 % 60 = 2 min, 3725 % 60 = 5 s and 500 ms, shown as "01:02:05.500".
        // Hours never wrap, because %02d only sets a minimum width, and Locale.ROOT keeps the
        // digits ASCII.
        long millis = Math.round(seconds * 1_000.0);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d",
                millis / 3_600_000, millis / 60_000 % 60, millis / 1_000 % 60, millis % 1_000);
    }
}
