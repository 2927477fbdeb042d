/*
 * Shows the project's strategy slots in a filterable table above a StrategyEditorPanel, and sends
 * add, remove, reorder, enable and preset actions to MainWindowState. refreshList rebuilds the
 * visible list from the state, restores the selection and reloads the editor. Nearly every action
 * first calls applyPending so an unapplied editor draft is committed, and stops if it cannot be.
 * The refreshing flag mutes selection and filter callbacks while the list is rebuilt, and busy
 * locks editing and actions. setCachePlan feeds per-slot processing states into the last column,
 * and notifyChange reports every change to the owner's callback.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import fr.lilianchamontin.mcpswing.runtime.table.InspectableSwingTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/** List editor for machining strategies. */
public class StrategyListPanel extends JPanel {
    private final MainWindowState state;
    private final AppSettings settings;
    private final Runnable onChange;
    /**
     * Typing here reruns filter through the document listener; the text is matched
     * case-insensitively against each slot's summary.
     */
    private final JTextField search = tag(new JTextField(), "strategies.search", "filterField", "setValue", "focus");
    private final Model model = new Model();
    /**
     * Row tooltips come from the visible list: the Strategy column shows the full summary and the
     * indicator column shows the processing help. Other cells fall back to the table-wide tooltip.
     */
    private final JTable table = tag(new JTable(model) {
        @Override
        public String getToolTipText(MouseEvent event) {
            int row = rowAtPoint(event.getPoint());
            int column = columnAtPoint(event.getPoint());
            if (row >= 0 && column == 1) return summary(visible.get(row));
            if (row >= 0 && column == 3) return processingHelp(visible.get(row));
            return super.getToolTipText(event);
        }
    }, "strategies.table", "resultsTable", "selectRowByKey", "selectRowByIndex",
            "doubleClickRow", "openContextMenuOnRow", "focus");
    private final StrategyEditorPanel editor;
    private final JLabel empty = tag(new JLabel("No strategies configured"), "strategies.empty", "emptyState");
    private final JLabel status = tag(new JLabel(" "), "strategies.status", "statusMessage");
    /**
     * Random UUIDs keyed by slot identity are assigned once in refreshList. They give each row a
     * business key that stays the same when slots are reordered or filtered.
     */
    private final Map<StrategySlotConfig, String> keys = new IdentityHashMap<>();
    /**
     * Slots currently shown, in state order; table row indexes point into this list, not into the
     * state's full slot list.
     */
    private final List<StrategySlotConfig> visible = new ArrayList<>();

    private final Action add;
    private final Action edit;
    private final Action remove;
    private final Action up;
    private final Action down;
    private final Action toggle;
    private final Action savePreset;
    private java.util.function.Consumer<StrategySlotConfig> presetSaver;
    /**
     * The slot loaded in the editor; null when nothing is visible.
     */
    private StrategySlotConfig selected;
    private final JLabel cacheSummary = tag(new JLabel("Not calculated"), "strategies.cache-summary", "statusMessage");
    /**
     * Last status text per slot as set by setCachePlan, compared against new values so only
     * changed indicator cells repaint.
     */
    private final Map<StrategySlotConfig, String> processingStates = new IdentityHashMap<>();
    private StrategyProcessCache.Plan cachePlan;
    /**
     * True while refreshList or a selection rollback runs, so selectionChanged and filter ignore
     * the events those steps fire.
     */
    private boolean refreshing;
    /**
     * Set by setBusy; while true, applyPending succeeds without touching the editor, and actions
     * and checkbox edits are disabled.
     */
    private boolean busy;

    public StrategyListPanel(MainWindowState state, AppSettings settings, Runnable onChange) {
        super(new BorderLayout(0, 8));
        this.state = state; this.settings = settings; this.onChange = onChange;
        tag(this, "strategies.panel", "section");
        // The first callback applies the type preset with the configured bits when the editor
        // changes strategy type. The second runs after an edit: if the edited slot's summary no
        // longer contains the filter text, the filter is cleared, which refreshes the list through
        // the document listener. Then all visible rows repaint and the change is reported.
        this.editor = new StrategyEditorPanel((slot, type) -> StrategyPresets.apply(slot, type, settings.getBits()), () -> {
            String query = search.getText().toLowerCase(Locale.ROOT).trim();
            if (selected != null && !summary(selected).toLowerCase(Locale.ROOT).contains(query)) {
                search.setText("");
                status.setText("Filter cleared to keep the edited strategy visible.");
            }
            for (int row = 0; row < visible.size(); row++) model.fireTableRowsUpdated(row, row);
            notifyChange();
        });

        // Commits any draft first, then creates an indexed roughing slot, fills it with machining
        // defaults and its preset, and marks the preset pending. Clearing the filter and setting
        // selected before refreshList makes the new row visible and selected.
        add = action("Add", "add", () -> { if (!applyPending()) return; StrategySlotConfig slot = state.addStrategySlot(StrategyType.INDEXED_ROUGHING); slot.applyMachiningDefaults(settings); StrategyPresets.apply(slot, slot.getStrategyType(), settings.getBits()); slot.setPresetPending(true); search.setText(""); selected = slot; refreshList(); notifyChange(); editor.focusEditor(); });
        edit = action("Edit", "edit", editor::focusEditor);
        savePreset = action("Save cutting preset…", "save-cutting-preset", () -> { if (selected != null && presetSaver != null && applyPending()) presetSaver.accept(selected); });
        // Needs a committed draft and a confirmation; clearing selected lets refreshList fall back
        // to the first visible slot.
        remove = action("Remove", "remove", () -> { if (selected == null || !applyPending()) return; if (!UiConfirmations.confirm(this, "Remove strategy", "Remove the selected strategy?")) return; state.removeStrategySlot(selected); selected = null; refreshList(); notifyChange(); status.setText("Strategy removed"); });
        up = action("↑", "up", () -> move(-1));
        down = action("↓", "down", () -> move(1));
        up.putValue(Action.SHORT_DESCRIPTION, "Move selected strategy up");
        down.putValue(Action.SHORT_DESCRIPTION, "Move selected strategy down");
        toggle = action("Enabled", "toggle", () -> { if (selected != null) setEnabled(selected, !selected.isEnabled()); });
        search.putClientProperty("JTextField.placeholderText", "Find a strategy…");
        search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { filter(); } public void removeUpdate(DocumentEvent e) { filter(); } public void changedUpdate(DocumentEvent e) { filter(); } });

        JPanel top = new JPanel(new BorderLayout(0, 8));
        top.setBorder(BorderFactory.createEmptyBorder(16, 16, 0, 16));
        top.add(search, BorderLayout.NORTH);
        JPanel actions = new JPanel(new GridBagLayout()); tag(actions, "strategies.actions", "actionBar");
        // Up and down buttons get zero weight so only the text buttons stretch; every cell after
        // the first gets a 4-pixel left gap.
        int actionColumn = 0; for (Action a : List.of(add, up, down, remove, savePreset)) { JButton control = button(a); control.setMargin(new Insets(4, 8, 4, 8)); GridBagConstraints cell = new GridBagConstraints(); cell.gridx = actionColumn++; cell.weightx = (a == up || a == down) ? 0 : 1; cell.fill = GridBagConstraints.HORIZONTAL; if (cell.gridx > 0) cell.insets = new Insets(0, 4, 0, 0); actions.add(control, cell); }
        top.add(actions, BorderLayout.SOUTH);
        JPanel list = new JPanel(new BorderLayout(0, 8)); list.add(top, BorderLayout.NORTH);

        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean focus, int row, int column) {
                // Paints the table's selected row as selected whatever flag the table passes in.
                return super.getTableCellRendererComponent(table, value, isSelected || row == table.getSelectedRow(), focus, row, column);
            }
        });
        table.setToolTipText("Active includes a strategy in Process. Select a row to edit its parameters; arrows change execution order.");
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(1).setPreferredWidth(155);
        TableColumn indicator = table.getColumnModel().getColumn(3);
        indicator.setMinWidth(28);
        indicator.setMaxWidth(28);
        indicator.setPreferredWidth(28);
        // The indicator column replaces its text with a coloured dot. The status text becomes the
        // accessible name so screen readers still get it, and a null value reads as Requires
        // processing.
        indicator.setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable source, Object value, boolean selected, boolean focus, int row, int column) {
                super.getTableCellRendererComponent(source, value, selected || row == source.getSelectedRow(), focus, row, column);
                String status = Objects.toString(value, "Requires processing");
                setText(""); setIcon(new ProcessingIndicator(status)); setHorizontalAlignment(CENTER);
                setToolTipText(processingHelp(visible.get(row)));
                getAccessibleContext().setAccessibleName(status);
                getAccessibleContext().setAccessibleDescription(getToolTipText());
                return this;
            }
        });
        table.getColumnModel().getColumn(2).setPreferredWidth(95);
        table.setRowHeight(28);
        table.setFillsViewportHeight(true);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setMinimumSize(new Dimension(280, 110));
        scroll.setColumnHeaderView(table.getTableHeader());
        // Asks for four rows of height, 4 × 28 = 112 pixels, as the initial viewport.
        table.setPreferredScrollableViewportSize(new Dimension(450, 4 * table.getRowHeight()));
        list.add(scroll, BorderLayout.CENTER);
        JPanel messages = new JPanel(new GridLayout(0, 1));
        messages.add(empty);
        messages.add(status);
        messages.add(cacheSummary);
        list.add(messages, BorderLayout.SOUTH);
        JSplitPane split = tag(new JSplitPane(JSplitPane.VERTICAL_SPLIT, list, editor), "strategies.split", "section");
        split.setResizeWeight(0);
        // Places the divider just below the list's preferred height; a resize weight of 0 gives
        // all extra height to the editor.
        split.setDividerLocation(split.getInsets().top + list.getPreferredSize().height);
        add(split, BorderLayout.CENTER);
        // Only the final event of a selection change is handled.
        table.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) selectionChanged(); });

        JPopupMenu popup = tag(new JPopupMenu(), "strategies.context", "contextMenu");
        for (Action a : List.of(edit, toggle, up, down, remove, savePreset)) popup.add(tag(new JMenuItem(a), "strategies.context." + a.getValue("id"), "secondaryAction", "click", "focus"));
        table.setComponentPopupMenu(popup);
        // A right click first selects the row under the pointer so the popup actions act on it; a
        // double click with a slot selected focuses the editor.
        table.addMouseListener(new MouseAdapter() { public void mousePressed(MouseEvent e) { if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) { int row = table.rowAtPoint(e.getPoint()); if (row >= 0) table.setRowSelectionInterval(row, row); } } public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2 && selected != null) editor.focusEditor(); } });
        // These keys fire only while the table itself has focus.
        bind(table, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit", edit);
        bind(table, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove", remove);
        bind(table, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle", toggle);
        // The initial refresh fills the table and loads the first slot, if any, into the editor.
        refreshList();
    }

    /**
     * Records the cache plan and recomputes each slot's processing status. calculatedPrefix counts
     * only enabled slots, in state order, that the cache already covers.
     */
    void setCachePlan(StrategyProcessCache.Plan plan, boolean pending, int calculatedPrefix) {
        cachePlan = plan;
        cacheSummary.setText((plan == null ? "Cache unavailable · correct strategy inputs" : plan.summary()) + (pending ? " · edits pending" : ""));
        cacheSummary.setToolTipText(plan == null ? "Correct the marked fields before Process." : plan.reason() + (pending ? ". Press Enter or leave the field to apply pending edits." : ""));
        int active = 0;
        for (StrategySlotConfig slot : state.getStrategySlots()) {
            // Example: slots A enabled, B disabled and C enabled with calculatedPrefix 1 give A
            // Calculated, B Disabled and C Requires processing. B does not advance the active
            // count.
            String value = !slot.isEnabled() ? "Disabled" : active < calculatedPrefix ? "Calculated" : "Requires processing";
            if (slot.isEnabled()) active++;
            // put returns the previous value, so a cell repaints only when its status changed and
            // its slot is visible.
            if (!Objects.equals(value, processingStates.put(slot, value))) {
                int row = visible.indexOf(slot);
                if (row >= 0) model.fireTableCellUpdated(row, 3);
            }
        }
        // Drops entries for slots no longer in the state so neither identity map keeps removed
        // slots.
        keys.keySet().retainAll(state.getStrategySlots());
        processingStates.keySet().retainAll(state.getStrategySlots());
    }

    /**
     * Any enabled slot not marked Calculated, including one setCachePlan has not seen yet, reads
     * as Requires processing.
     */
    private String processingHelp(StrategySlotConfig slot) {
        if (!slot.isEnabled()) return "Disabled";
        return processingStates.getOrDefault(slot, "Requires processing").equals("Calculated") ? "Processing done" : "Requires processing";
    }

    /**
     * Paints a 10-pixel dot inside a 12-pixel square: green for Calculated, the look-and-feel
     * disabled colour for Disabled, orange otherwise, and grey when the look-and-feel gives no
     * colour.
     */
    private record ProcessingIndicator(String status) implements Icon {
        public int getIconWidth() { return 12; }
        public int getIconHeight() { return 12; }
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Draws on a copy of the graphics so the antialiasing hint and colour do not leak to
            // the caller; the finally block disposes it.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color background = UIManager.getColor("Panel.background");
                // A panel background whose channels sum below 384, an average under 128, counts as
                // dark and switches to the lighter green and orange.
                boolean dark = background != null && background.getRed() + background.getGreen() + background.getBlue() < 384;
                Color color = status.equals("Calculated")
                        ? (dark ? new Color(83, 200, 124) : new Color(34, 150, 78))
                        : status.equals("Disabled") ? UIManager.getColor("Label.disabledForeground")
                                : (dark ? new Color(255, 178, 64) : new Color(224, 137, 0));
                g.setColor(color == null ? Color.GRAY : color);
                g.fillOval(x + 1, y + 1, 10, 10);
            } finally { g.dispose(); }
        }
    }

    List<String> pendingErrors() { return editor.pendingErrors(); }
    void focusInvalidDraft() { editor.focusFirstProblem(); }
    boolean hasPendingChanges() { return editor.isDirty(); }
    /**
     * The gate every action passes: true while busy without touching the editor, otherwise
     * whatever committing the editor draft reports.
     */
    public boolean applyPending() { return busy || editor.applyPending(); }
    /**
     * slotIndex is matched against each slot's own slot index, not its list position; a value
     * below 1 or an unmatched one only focuses the search field. If the draft cannot be committed,
     * focus goes to its first problem instead of switching slots.
     */
    void focusIssue(int slotIndex) {
        if (slotIndex < 1) { focusSearch(); return; }
        if (!applyPending()) { editor.focusFirstProblem(); return; }
        StrategySlotConfig slot = state.getStrategySlots().stream()
                .filter(s -> s.getSlotIndex() == slotIndex).findFirst().orElse(null);
        if (slot == null) { focusSearch(); return; }
        search.setText("");
        selected = slot;
        refreshList();
        editor.focusFirstProblem();
    }
    public void focusSearch() { search.requestFocusInWindow(); }
    /**
     * Disables editing and recomputes action states together so they stay in step.
     */
    public void setBusy(boolean value) { busy = value; editor.setEditingEnabled(!value); updateActions(); }
    private void notifyChange() { onChange.run(); updateActions(); }

    /**
     * The index comes from the full slot list, so moving works the same while a filter hides other
     * rows. updateActions keeps up disabled at index 0 and down at the last index.
     */
    private void move(int delta) {
        if (!applyPending() || selected == null) return;
        int index = state.getStrategySlots().indexOf(selected);
        if (delta < 0) state.moveStrategySlotUp(index); else state.moveStrategySlotDown(index);
        refreshList(); notifyChange();
    }

    /**
     * When the change cannot go through, the checkbox cell repaints so it shows the slot's real
     * state again instead of the clicked value.
     */
    private void setEnabled(StrategySlotConfig slot, boolean enabled) {
        if (busy || !applyPending()) { refreshActivation(slot); return; }
        if (slot.isEnabled() == enabled) return;
        slot.setEnabled(enabled); status.setText(" "); refreshList(); notifyChange();
    }

    private void refreshActivation(StrategySlotConfig slot) {
        int row = visible.indexOf(slot);
        if (row >= 0) model.fireTableCellUpdated(row, 0);
    }

    /**
     * Skipped while a refresh clears the field, and skipped if the draft cannot be committed.
     */
    private void filter() { if (!refreshing && applyPending()) refreshList(); }

    void onSavePreset(java.util.function.Consumer<StrategySlotConfig> saver) { presetSaver = saver; updateActions(); }

    /**
     * Setting refreshing before clearing the search stops the document listener from running
     * filter and applyPending on the old draft; refreshList resets the flag.
     */
    void resetForNewProject() {
        refreshing = true;
        selected = null;
        search.setText("");
        status.setText(" ");
        refreshList();
    }

    /**
     * An empty query matches every slot, since every string contains the empty string.
     */
    public void refreshList() {
        refreshing = true;
        visible.clear();
        String query = search.getText().toLowerCase(Locale.ROOT).trim();
        for (StrategySlotConfig slot : state.getStrategySlots()) {
            keys.computeIfAbsent(slot, s -> UUID.randomUUID().toString());
            if (summary(slot).toLowerCase(Locale.ROOT).contains(query)) visible.add(slot);
        }
        // Firing the data change clears the table selection; refreshing keeps selectionChanged
        // from treating that as a user choice.
        model.fireTableDataChanged();
        int index = visible.indexOf(selected);
        // A selected slot hidden by the filter is dropped, with a message only when a filter is
        // active, and the first visible slot is selected instead.
        if (index < 0) { if (selected != null && !query.isEmpty()) status.setText("The selected strategy is outside the current filter."); selected = null; }
        else table.setRowSelectionInterval(index, index);
        if (selected == null && !visible.isEmpty()) { selected = visible.getFirst(); table.setRowSelectionInterval(0, 0); }
        // The editor is reloaded on every refresh with the current bit labels; null is passed when
        // nothing is visible.
        editor.load(selected, settings.getBits().stream().map(BitSetting::getLabel).toList());
        empty.setVisible(visible.isEmpty());
        empty.setText(state.getStrategySlots().isEmpty() ? "No strategies configured — use Add" : "No strategies match the filter");
        refreshing = false;
        updateActions();
    }

    /**
     * If the editor draft cannot be committed, the table selection returns to the previous row.
     * The refreshing guard keeps that rollback from re-entering this method.
     */
    private void selectionChanged() {
        if (refreshing) return;
        int index = table.getSelectedRow();
        StrategySlotConfig next = index < 0 ? null : visible.get(index);
        if (next == selected) return;
        if (busy || applyPending()) { selected = next; status.setText(" "); editor.load(selected, settings.getBits().stream().map(BitSetting::getLabel).toList()); updateActions(); return; }
        refreshing = true;
        int old = visible.indexOf(selected);
        if (old >= 0) table.setRowSelectionInterval(old, old);
        refreshing = false;
    }

    /**
     * Save preset also needs a presetSaver, a strategy type and a non-blank bit label; up and down
     * check the slot's position in the full list.
     */
    private void updateActions() {
        add.setEnabled(!busy);
        boolean has = selected != null && !busy;
        edit.setEnabled(has); remove.setEnabled(has); toggle.setEnabled(has);
        savePreset.setEnabled(has && presetSaver != null && selected.getStrategyType() != null && selected.getBitLabel() != null && !selected.getBitLabel().isBlank());
        // The toggle label names the opposite of the slot's current state.
        toggle.putValue(Action.NAME, selected != null && selected.isEnabled() ? "Disable" : "Enable");
        int index = state.getStrategySlots().indexOf(selected);
        up.setEnabled(has && index > 0); down.setEnabled(has && index + 1 < state.getStrategySlots().size());
    }

    /**
     * Used by filtering, tooltips and the editor callback, so the filter matches the strategy and
     * bit labels as shown, with the same fallbacks for null.
     */
    private static String summary(StrategySlotConfig slot) { return (slot.getStrategyType() == null ? "Not configured" : slot.getStrategyType().getLabel()) + " — " + Objects.toString(slot.getBitLabel(), "No bit"); }

    /**
     * The body runs only while the action is enabled, whatever invokes it; the id property names
     * the tagged buttons and menu items.
     */
    private Action action(String label, String id, Runnable run) { Action action = new AbstractAction(label) { public void actionPerformed(ActionEvent e) { if (isEnabled()) run.run(); } }; action.putValue("id", id); return action; }
    private JButton button(Action action) { JButton button = tag(new JButton(action), "strategies." + action.getValue("id"), "secondaryAction", "click", "focus"); button.setMargin(new Insets(4, 6, 4, 6)); return button; }
    private static void bind(JComponent c, KeyStroke key, String id, Action action) { c.getInputMap(WHEN_FOCUSED).put(key, id); c.getActionMap().put(id, action); }
    private static <T extends JComponent> T tag(T c, String id, String role, String... capabilities) { return CncUiMetadata.tag(c, id, role, capabilities); }

    /**
     * Reads straight from visible, so rows change only when this panel fires model events. The
     * business key and column identifiers describe the table to the inspection runtime.
     */
    private final class Model extends AbstractTableModel implements InspectableSwingTableModel {
        private final String[] columns = { "Active", "Strategy", "Bit", "" };
        public int getRowCount() { return visible.size(); }
        public int getColumnCount() { return columns.length; }
        public String getColumnName(int col) { return columns[col]; }
        /**
         * The last column reports Settings required for enabled slots that need it, ahead of any
         * cached status. Slots setCachePlan has not seen default to Requires processing or
         * Disabled.
         */
        public Object getValueAt(int row, int col) { StrategySlotConfig slot = visible.get(row); return switch (col) { case 0 -> slot.isEnabled(); case 1 -> slot.getStrategyType() == null ? "Not configured" : slot.getStrategyType().getLabel(); case 2 -> Objects.toString(slot.getBitLabel(), "No bit"); default -> slot.isEnabled() && slot.isSettingsRequired() ? "Settings required" : processingStates.getOrDefault(slot, slot.isEnabled() ? "Requires processing" : "Disabled"); }; }
        public Class<?> getColumnClass(int col) { return col == 0 ? Boolean.class : String.class; }
        /**
         * Only the Active checkbox is editable, and not while busy. setValueAt routes it through
         * setEnabled so a pending draft is committed first.
         */
        public boolean isCellEditable(int row, int col) { return col == 0 && !busy; }
        public void setValueAt(Object value, int row, int col) { if (col == 0 && !busy && value instanceof Boolean enabled) setEnabled(visible.get(row), enabled); }
        public String businessKeyName() { return "strategyId"; }
        public String businessKeyAt(int row) { return keys.get(visible.get(row)); }
        public List<String> columnIdentifiers() { return List.of("enabled", "strategy", "bit", "processingStatus"); }
    }
}
