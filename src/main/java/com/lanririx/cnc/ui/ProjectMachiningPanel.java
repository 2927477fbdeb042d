/*
 * Form for picking the stock material, one bit and a set of strategies for roughing and for
 * finishing, and their execution order. The `roughing` and `finishing` lists are the shared state:
 * strategy cards add to or remove from them, the move buttons swap entries inside one of them, and
 * `refreshSequence` rebuilds the order table from them, roughing always first. Every user change
 * goes through `changed`, which refreshes the table and preset note and then notifies the owner.
 * `validationMessage` should return null before `confirmedMachining` is called, because proposals
 * assume a material and both bits are chosen.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.SimulationSettings.ToolType;
import com.lanririx.cnc.ui.agent.CncUiMetadata;

import fr.lilianchamontin.mcpswing.runtime.table.InspectableSwingTableModel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/** Production strategies grouped by process role, with explicit execution order. */
final class ProjectMachiningPanel extends JPanel {
    private final AppSettings settings;
    private final MaterialLibrary library;
    private final Runnable onChange;
    private final JComboBox<String> material = CncUiMetadata.tag(
            new JComboBox<>(), "wizard.machining.material",
            "field", "selectValue", "focus");
    private final JComboBox<String> roughingBit = bitBox("roughing-bit");
    private final JComboBox<String> finishingBit = bitBox("finishing-bit");
    /**
     * Insertion order within each list is execution order within that role; these starting entries
     * preselect one card per role.
     */
    private final List<StrategyType> roughing = new ArrayList<>(List.of(StrategyType.LONGITUDINAL_ROUGHING));
    private final List<StrategyType> finishing = new ArrayList<>(List.of(StrategyType.INDEXED_FINISHING));
    private final SequenceModel sequence = new SequenceModel();
    private final JTable order = CncUiMetadata.tag(new JTable(sequence),
            "wizard.machining.sequence", "resultsTable",
            "selectRowByKey", "selectRowByIndex", "focus");
    private final JButton up = moveButton("Move up", "move-up", -1);
    private final JButton down = moveButton("Move down", "move-down", 1);
    private final JLabel presetNote = CncUiMetadata.tag(new JLabel(" "),
            "wizard.machining.preset-note", "statusMessage");

    ProjectMachiningPanel(AppSettings settings, MaterialLibrary library, Runnable onChange) {
        super(new GridBagLayout());
        this.settings = settings != null ? settings : new AppSettings();
        this.library = library;
        this.onChange = onChange;
        // The empty first entry is the unchosen state; `chosenMaterial` returns it as an empty
        // string, which the validation and preset note test for.
        material.addItem("");
        material.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean selected, boolean focused) {
                return super.getListCellRendererComponent(list,
                        "".equals(value) ? "Choose material…" : value, index, selected, focused);
            }
        });
        for (MaterialLibrary.Material entry : library.materials()) material.addItem(entry.name());
        CncUiMetadata.tag(this, "wizard.machining.form", "form");
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        List<BitSetting> bits = this.settings.getBits();
        // Adding to an empty combo box selects its first item, so each role has a bit even when no
        // preferred tool type exists.
        for (BitSetting bit : bits) { roughingBit.addItem(bit.getLabel()); finishingBit.addItem(bit.getLabel()); }
        selectPreferred(roughingBit, bits, ToolType.FLAT_END);
        selectPreferred(finishingBit, bits, ToolType.V_BIT);
        // A production default is propagated when present, without forbidding other bits.
        bits.stream()
                .filter(bit -> bit.getType() == ToolType.V_BIT && bit.getAngleDeg() == 20.0)
                .findFirst().ifPresent(bit -> finishingBit.setSelectedItem(bit.getLabel()));

        JLabel materialLabel = new JLabel("Material");
        materialLabel.setLabelFor(material);
        span(line(materialLabel, material), 0, 12);
        span(rolePanel("Roughing", roughingBit, roughing, List.of(
                StrategyType.LONGITUDINAL_ROUGHING,
                StrategyType.INDEXED_ROUGHING,
                StrategyType.PARALLEL_ROUGHING)), 1, 14);
        span(rolePanel("Finishing", finishingBit, finishing, List.of(
                StrategyType.INDEXED_FINISHING,
                StrategyType.LONGITUDINAL_FINISHING,
                StrategyType.PARALLEL_FINISHING,
                StrategyType.ADAPTIVE_SCALLOP_FINISHING)), 2, 14);
        span(orderPanel(), 3, 6);
        span(presetNote, 4, 0);

        // Listeners are attached only after the combo boxes are filled, so filling them during
        // construction does not call `onChange`.
        material.addActionListener(e -> changed());
        roughingBit.addActionListener(e -> changed());
        finishingBit.addActionListener(e -> changed());
        // Fills the table once without calling `onChange`.
        refreshSequence();
    }

    void focusMaterial() { material.requestFocusInWindow(); }

    /**
     * Checks run from the most basic gap to the most specific, so the first missing step is
     * reported; null means the form is complete.
     */
    String validationMessage() {
        if (library.materials().isEmpty()) return "Add a material in File → Material Library.";
        if (chosenMaterial().isEmpty()) return "Choose the stock material.";
        if (selectedBit(true) == null || selectedBit(false) == null)
            return "Choose a bit for roughing and finishing.";
        if (roughing.isEmpty() || finishing.isEmpty())
            return "Select at least one strategy for roughing and for finishing.";
        return null;
    }

    /**
     * Each strategy resolves its preset separately, with the bit of its own role, so roughing and
     * finishing may differ in whether settings are required.
     */
    ProjectMachining confirmedMachining() {
        return new ProjectMachining(chosenMaterial(), selectedTypes().stream()
                .map(type -> ProjectMachining.propose(
                        library, chosenMaterial(), type, selectedBit(type.isRoughing()), settings))
                .toList());
    }

    private JPanel rolePanel(String title, JComboBox<String> bit,
                             List<StrategyType> selected, List<StrategyType> available) {
        String id = title.toLowerCase(java.util.Locale.ROOT);
        JPanel section = CncUiMetadata.tag(new JPanel(new BorderLayout(0, 6)),
                "wizard.machining." + id, "section");
        JLabel heading = PreparationPanels.heading(title, "wizard.machining." + id + "-title");
        // Both role headings get the same fixed width, so the bit labels and combo boxes that
        // follow line up across the two sections.
        heading.setPreferredSize(new Dimension(61, heading.getPreferredSize().height));
        JLabel bitLabel = new JLabel("Bit");
        bitLabel.setLabelFor(bit);
        section.add(line(heading, bitLabel, bit), BorderLayout.NORTH);
        JPanel cards = new JPanel(new GridLayout(1, available.size(), 8, 0));
        for (StrategyType type : available) {
            JToggleButton card = CncUiMetadata.tag(new JToggleButton(
                    cardName(type), new MotionIcon(type.getFamily())),
                    "wizard.machining." + type.name().toLowerCase(java.util.Locale.ROOT)
                            .replace('_', '-'),
                    "choice", "click", "focus");
            card.setVerticalTextPosition(SwingConstants.BOTTOM);
            card.setHorizontalTextPosition(SwingConstants.CENTER);
            card.setIconTextGap(4);
            card.setMargin(new Insets(6, 6, 6, 6));
            card.setSelected(selected.contains(type));
            card.getAccessibleContext().setAccessibleName(type.getLabel());
            card.addActionListener(e -> {
                // Adding appends, so a strategy that is deselected and selected again moves to the
                // end of its role's order.
                if (card.isSelected()) selected.add(type); else selected.remove(type);
                changed();
            });
            cards.add(card);
        }
        section.add(cards, BorderLayout.CENTER);
        return section;
    }

    private JPanel orderPanel() {
        JPanel panel = CncUiMetadata.tag(new JPanel(new BorderLayout(0, 6)),
                "wizard.machining.order-panel", "section");
        panel.add(PreparationPanels.heading("Execution order",
                "wizard.machining.order-title"), BorderLayout.NORTH);
        order.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        order.getTableHeader().setReorderingAllowed(false);
        order.setRowHeight(22);
        // Column 0 shows only the row number, so it is capped narrow.
        order.getColumnModel().getColumn(0).setMaxWidth(38);
        order.getColumnModel().getColumn(1).setPreferredWidth(175);
        order.getColumnModel().getColumn(2).setPreferredWidth(145);
        order.getColumnModel().getColumn(3).setPreferredWidth(115);
        order.setPreferredScrollableViewportSize(new Dimension(530, 110));
        // The move buttons follow the selected row, since a move is only allowed within one role.
        order.getSelectionModel().addListSelectionListener(e -> updateMoveButtons());
        panel.add(new JScrollPane(order), BorderLayout.CENTER);
        panel.add(line(up, down), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * All rows share one column stretched horizontally; `bottomGap` sets the vertical spacing
     * below each block.
     */
    private void span(JComponent component, int row, int bottomGap) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, bottomGap, 0);
        add(component, c);
    }

    /**
     * Each item sits in its own cell with 8 px below and 12 px to the right, giving even spacing
     * in a leading-aligned row.
     */
    private static JPanel line(JComponent... items) {
        JPanel line = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        for (JComponent item : items) {
            JPanel cell = new JPanel(new BorderLayout());
            cell.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 12));
            cell.add(item);
            line.add(cell);
        }
        return line;
    }

    /**
     * Roughing always precedes finishing, so table row numbers are roughing positions followed by
     * finishing positions.
     */
    private List<StrategyType> selectedTypes() {
        ArrayList<StrategyType> types = new ArrayList<>(roughing);
        types.addAll(finishing);
        return types;
    }

    private String chosenMaterial() { return (String) material.getSelectedItem(); }

    /**
     * Maps the displayed label back to a bit by the first equal label; null when nothing is
     * selected or the label is no longer in the settings.
     */
    private BitSetting selectedBit(boolean isRoughing) {
        Object label = (isRoughing ? roughingBit : finishingBit).getSelectedItem();
        return settings.getBits().stream()
                .filter(bit -> bit.getLabel().equals(label)).findFirst().orElse(null);
    }

    private boolean hasPreset(StrategyType type) {
        return library.resolve(chosenMaterial(), type, selectedBit(type.isRoughing())) != null;
    }

    private void changed() { refreshSequence(); onChange.run(); }

    /**
     * Selection is carried over by strategy type rather than row index, so a moved row stays
     * selected after the rebuild; otherwise the first row is selected when any exist.
     */
    private void refreshSequence() {
        int row = order.getSelectedRow();
        StrategyType previous = row >= 0 && row < sequence.types.size()
                ? sequence.types.get(row) : null;
        sequence.types = selectedTypes();
        sequence.fireTableDataChanged();
        int next = sequence.types.indexOf(previous);
        if (next >= 0) order.setRowSelectionInterval(next, next);
        else if (!sequence.types.isEmpty()) order.setRowSelectionInterval(0, 0);
        updateMoveButtons();
        // A single space instead of empty text keeps the label's height, so the layout does not
        // jump when the note appears.
        presetNote.setText(chosenMaterial().isEmpty() || sequence.types.isEmpty()
                ? " " : sequence.types.stream().allMatch(this::hasPreset)
                ? "Cutting presets from Material Library will be applied."
                : "Review operations marked Settings required in Design before Process.");
    }

    private JButton moveButton(String text, String id, int delta) {
        JButton button = CncUiMetadata.tag(new JButton(text),
                "wizard.machining." + id, "secondaryAction", "click", "focus");
        button.addActionListener(e -> move(delta));
        return button;
    }

    /**
     * The table row is turned back into a position in its role list, and the swap happens there
     * because the table is rebuilt from those lists. Example: roughing [A, B], finishing [C];
     * moving row 1 (B) up swaps A and B, giving rows B, A, C.
     */
    private void move(int delta) {
        int row = order.getSelectedRow();
        if (!canMove(row, delta)) return;
        StrategyType type = sequence.types.get(row);
        List<StrategyType> group = type.isRoughing() ? roughing : finishing;
        int index = group.indexOf(type);
        java.util.Collections.swap(group, index, index + delta);
        changed();
        // The button click takes focus, so it is returned to the table for repeated moves from the
        // keyboard.
        order.requestFocusInWindow();
    }

    /**
     * Also false for row -1 (no selection) and for a move across the roughing/finishing boundary.
     * Example: with two roughing rows and one finishing row, row 1 cannot move down to row 2.
     */
    private boolean canMove(int row, int delta) {
        int destination = row + delta;
        return row >= 0 && row < sequence.types.size()
                && destination >= 0 && destination < sequence.types.size()
                && sequence.types.get(row).isRoughing()
                == sequence.types.get(destination).isRoughing();
    }

    private void updateMoveButtons() {
        int row = order.getSelectedRow();
        up.setEnabled(canMove(row, -1));
        down.setEnabled(canMove(row, 1));
    }

    private static JComboBox<String> bitBox(String id) {
        JComboBox<String> box = CncUiMetadata.tag(new JComboBox<>(),
                "wizard.machining." + id, "field", "selectValue", "focus");
        box.addActionListener(e -> box.setToolTipText((String) box.getSelectedItem()));
        return box;
    }

    private static void selectPreferred(JComboBox<String> box, List<BitSetting> bits, ToolType type) {
        bits.stream().filter(bit -> bit.getType() == type).findFirst()
                .ifPresent(bit -> box.setSelectedItem(bit.getLabel()));
    }

    private static String cardName(StrategyType type) {
        // Cards show only the first word of the label; the full label is set as the accessible
        // name.
        return type.getLabel().split(" ")[0];
    }

    private final class SequenceModel extends AbstractTableModel
            implements InspectableSwingTableModel {
        private final List<String> columns =
                List.of("#", "Strategy", "Bit", "Settings");
        /**
         * Replaced as a whole by `refreshSequence`, never edited in place.
         */
        private List<StrategyType> types = List.of();

        @Override public int getRowCount() { return types.size(); }
        @Override public int getColumnCount() { return columns.size(); }
        @Override public String getColumnName(int column) { return columns.get(column); }
        /**
         * Bit and status are computed on each read, so `fireTableDataChanged` is enough to show a
         * new material or bit choice.
         */
        @Override public Object getValueAt(int row, int column) {
            StrategyType type = types.get(row);
            BitSetting bit = selectedBit(type.isRoughing());
            return switch (column) {
                case 0 -> row + 1;
                case 1 -> type.getLabel();
                case 2 -> bit == null ? "—" : bit.getLabel();
                // Column 3 reads "Preset" only when the library resolves one for this material,
                // strategy and bit; with no material or bit it shows a dash.
                default -> chosenMaterial().isEmpty() || bit == null ? "—"
                        : hasPreset(type) ? "Preset" : "Settings required";
            };
        }
        public String businessKeyName() { return "strategyType"; }
        /**
         * Rows are keyed by the enum name, giving each row a stable key while it moves.
         */
        public String businessKeyAt(int row) { return types.get(row).name(); }
        public List<String> columnIdentifiers() {
            return List.of("position", "strategy", "bit", "settings");
        }
    }

    private record MotionIcon(StrategyType.Family family) implements Icon {
        @Override public int getIconWidth() { return 70; }
        @Override public int getIconHeight() { return 32; }
        @Override public void paintIcon(Component component, Graphics graphics,
                                        int x, int y) {
            // The copy is translated to the icon origin and clipped to its 70 × 32 area, so all
            // drawing below uses local coordinates.
            var g = (Graphics2D) graphics.create(x, y, getIconWidth(), getIconHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            Color foreground = component.getForeground();
            // The outline frame is drawn in the foreground colour at alpha 80 of 255, fainter than
            // the motion strokes.
            g.setColor(new Color(foreground.getRed(), foreground.getGreen(),
                    foreground.getBlue(), 80));
            g.drawRoundRect(5, 2, 48, 27, 10, 10);
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(foreground);
            switch (family) {
                case LONGITUDINAL -> {
                    // Three rightward arrows at y = 8, 16 and 24.
                    for (int line = 8; line <= 24; line += 8) {
                        g.drawLine(12, line, 46, line);
                        g.drawLine(42, line - 2, 46, line);
                        g.drawLine(42, line + 2, 46, line);
                    }
                }
                case INDEXED -> {
                    Path2D path = new Path2D.Double();
                    // One serpentine path with four vertical passes 10 px apart, joined
                    // alternately at bottom and top.
                    path.moveTo(14, 7); path.lineTo(14, 24); path.lineTo(24, 24);
                    path.lineTo(24, 7); path.lineTo(34, 7); path.lineTo(34, 24);
                    path.lineTo(44, 24); path.lineTo(44, 7);
                    g.draw(path);
                }
                case PARALLEL -> {
                    // Five diagonal strokes starting at x = 6, 13, 20, 27 and 34.
                    for (int line = 6; line <= 34; line += 7) g.drawLine(line, 24, line + 13, 7);
                }
                case SCALLOP -> {
                    for (int offset = 0; offset <= 8; offset += 4) {
                        // Three nested arcs shrinking by 4 px per side, each spanning 290° from
                        // 35°, leaving a 70° gap.
                        g.drawArc(12 + offset, 5 + offset, 34 - 2 * offset,
                                22 - 2 * offset, 35, 290);
                    }
                }
            }
            // A check mark is drawn right of the frame only when the owning toggle button is
            // selected.
            if (component instanceof AbstractButton button && button.isSelected()) {
                g.drawLine(57, 9, 61, 13);
                g.drawLine(61, 13, 68, 5);
            }
            // Disposes only the copy made by `create`, leaving the caller's graphics state
            // unchanged.
            g.dispose();
        }
    }
}
