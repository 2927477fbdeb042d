/*
 * Modal dialog that edits a working copy of a material library. The filtered materials table on
 * the left drives a details form, and that form's presets table drives a values editor for one
 * preset's strategy, bit and numeric parameters. Every edit is written straight into
 * MaterialLibraryDraft rows, and refreshState then recomputes action enablement, inline validation
 * and the save blocker. A shared loading flag makes listeners ignore changes the code makes
 * itself. An imported preset from Input is merged into its material when that material is first
 * loaded, and the dialog records exactly one SAVED or CANCELLED Result, which showDialog returns.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import fr.lilianchamontin.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.lilianchamontin.mcpswing.runtime.table.InspectableSwingTableModel;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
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

/** Edits materials and all their cutting presets through one library draft. */
final class MaterialLibraryDialog extends JDialog {
  /**
   * Prefix for every component id tagged through CncUiMetadata, so ids read like
   * "material-library.search".
   */
  private static final String PREFIX = "material-library.";
  /**
   * PAD is the outer border and the vertical gap between sections; FIELD_WIDTH is the preferred
   * width that row() gives every labelled input.
   */
  private static final int PAD = 16, FIELD_WIDTH = 235;
  private final Input input;
  private final MaterialLibraryStore store;
  /**
   * Baseline for the library as it was on opening: refreshState compares draft snapshots against
   * it, and save passes it to the store.
   */
  private final MaterialLibrary opened;
  /**
   * Edited in place; its material and preset row objects are shared by identity with the tables
   * and the selected-row fields.
   */
  private final MaterialLibraryDraft draft;
  /**
   * Filtered view of draft.materials in draft order. Materials table row indices index into this
   * list, not into draft.materials. It starts empty so the model can answer before the first
   * refresh.
   */
  private List<MaterialLibraryDraft.MaterialRow> visibleMaterials = List.of();
  private final MaterialsModel materialsModel = new MaterialsModel();
  private final PresetsModel presetsModel = new PresetsModel();
  /**
   * Field initializers run before the constructor body, so both models and tables exist before any
   * pane is built.
   */
  private final JTable materials = table(materialsModel, "materials-table");
  private final JTable presets = table(presetsModel, "presets-table");
  private final JTextField search = field("search", "Filter the list by material name."),
      name = field("name", "Name used in New project. Names are unique regardless of case.");
  private final JComboBox<StrategyType> strategy = choice("strategy", "Operation that uses this cutting preset.");
  private final JComboBox<DisplayChoice<MaterialLibrary.BitReference>> bit = choice(
      "bit", "Exact tool selected from Bit Library.");
  /**
   * One text field and one labelled row per Parameter, filled by valuesEditor; EnumMap iterates in
   * declaration order.
   */
  private final Map<MaterialLibrary.Parameter, JTextField> fields =
      new EnumMap<>(MaterialLibrary.Parameter.class);
  private final Map<MaterialLibrary.Parameter, JPanel> fieldRows =
      new EnumMap<>(MaterialLibrary.Parameter.class);
  /**
   * Labels start as a single space so they keep a line's height while empty and the layout does
   * not jump when a message appears.
   */
  private final JLabel listNote = CncUiMetadata.tag(new JLabel(" "), PREFIX + "list-status", "statusMessage"),
      instruction = CncUiMetadata.tag(new JLabel(" "), PREFIX + "details-empty", "emptyState"),
      presetNote = CncUiMetadata.tag(new JLabel(" "), PREFIX + "preset-note", "statusMessage"),
      error = CncUiMetadata.tag(new JLabel(" "), PREFIX + "error", "errorMessage"),
      status = CncUiMetadata.tag(new JLabel(" "), PREFIX + "status", "statusMessage");
  /**
   * detailCards switches between "editor" and "empty", and presetCards between "values" and
   * "empty"; the names must match the show calls.
   */
  private final JPanel detailCards = CncUiMetadata.tag(new JPanel(new CardLayout()), PREFIX + "details",
      "detailsPanel"),
      presetCards = new JPanel(new CardLayout());
  /**
   * Each action's command id is also its key-binding name and its context-menu item suffix.
   * refreshState toggles the enabled state of every one of these.
   */
  private final Action
      addMaterial = action("New", "add-material", "Create a material and edit its name.", this::addMaterial),
      copyMaterial = action(
          "Duplicate", "duplicate-material",
          "Copy the selected material and all its cutting presets.", this::duplicateMaterial),
      deleteMaterial = action(
          "Delete", "remove-material",
          "Remove the selected material and its presets from the draft library.", this::removeMaterial),
      renameMaterial = action("Rename", "rename-material", "Edit the name of the selected material.", this::focusName),
      addPreset = action("Add preset", "new-preset", "Set up another strategy and bit for this material.",
          this::addPreset),
      copyPreset = action("Duplicate preset", "duplicate-preset",
          "Copy the values and choose a different bit or strategy.", this::duplicatePreset),
      deletePreset = action("Delete preset", "remove-preset", "Remove the selected preset from the draft library.",
          this::removePreset);
  /**
   * Cancel runs dispose, which this class overrides so that closing records CANCELLED.
   */
  private final JButton save = button(action("Save library", "save", "Save all material and preset changes together.",
      this::save), "primaryAction"),
      cancel = button(action("Cancel", "cancel", "Close and discard the changes made in this dialog.",
          this::dispose), "secondaryAction");
  /**
   * Mirror the table selections; only loadMaterial and loadPreset assign them.
   */
  private MaterialLibraryDraft.MaterialRow selectedMaterial;
  private MaterialLibraryDraft.PresetRow selectedPreset;
  /**
   * Preset carried in by Input. It stays non-null until loadMaterial merges it into a material,
   * and Save stays disabled while it is set.
   */
  private PresetDraft pendingImport;
  /**
   * True while the code itself rewrites text, table data or selection. Document and selection
   * listeners skip events then, so programmatic updates are not taken as user edits.
   */
  private boolean loading;
  /**
   * Null until finish records the single outcome.
   */
  private Result result;

  MaterialLibraryDialog(JFrame owner, Input input, MaterialLibraryStore store, MaterialLibrary opened) {
    // Modal, so setVisible in showDialog blocks until the dialog is disposed.
    super(owner, "Material Library", true);
    this.input = input;
    this.store = store;
    this.opened = opened;
    this.draft = new MaterialLibraryDraft(opened);
    // Read before the panes are built because the initial refreshMaterials consumes it through
    // loadMaterial.
    this.pendingImport = input.preset();
    CncUiMetadata.window(this, PREFIX + "dialog");
    JComponent content = (JComponent) getContentPane();
    // Client properties let an external inspector read the interaction id, the calling window, the
    // possible outcomes and that closing counts as CANCELLED.
    SwingUiMetadata.setInteractionId(content, input.interactionId());
    content.putClientProperty("ui.callerWindowInstanceId", input.callerWindowId());
    content.putClientProperty("ui.availableOutcomes", "SAVED,CANCELLED");
    content.putClientProperty("ui.closePolicy", "CANCELLED");
    content.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));
    content.setLayout(new BorderLayout(0, PAD));
    // The combo items must exist before any preset is loaded, because loadPreset selects among
    // them.
    configureChoices();
    JSplitPane split = CncUiMetadata.tag(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, materialsPane(), detailsPane()),
        PREFIX + "split", "section");
    split.setBorder(null);
    split.setDividerSize(8);
    split.setDividerLocation(267);
    split.setResizeWeight(0.0);
    content.add(split, BorderLayout.CENTER);
    content.add(footer(), BorderLayout.SOUTH);
    // Listeners come after both panes so every component they touch exists, and before the first
    // refresh.
    installListeners();
    installShortcuts();
    // Tab stops only on text fields, tables, combo boxes and buttons; labels, panels and scroll
    // panes are skipped.
    setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy() {
      @Override
      protected boolean accept(Component component) {
        return super.accept(component)
            && (component instanceof JTextField
                || component instanceof JTable
                || component instanceof JComboBox
                || component instanceof JButton);
      }
    });
    // With DO_NOTHING_ON_CLOSE, the window close button reaches the overridden dispose through
    // windowClosing, so it records CANCELLED just like Cancel and Escape.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        dispose();
      }

      @Override
      public void windowOpened(WindowEvent event) {
        // input.preset() is checked here rather than pendingImport, because a successful merge has
        // already cleared pendingImport. When the merged preset's cutting feed field is visible,
        // it gets focus. An import still pending with materials listed focuses the table so the
        // user can pick one. An empty list focuses the search field.
        JTextField feed = fields.get(MaterialLibrary.Parameter.CUTTING_FEED);
        if (input.preset() != null && selectedPreset != null && feed.isShowing()) {
          feed.requestFocusInWindow();
        } else if (pendingImport != null && !visibleMaterials.isEmpty()) {
          materials.requestFocusInWindow();
        } else if (visibleMaterials.isEmpty()) {
          search.requestFocusInWindow();
        } else {
          materials.requestFocusInWindow();
        }
      }
    });
    // Without an import this picks the first draft material. With one, it picks the first material
    // whose key equals the key of the import's material name, or null when none matches.
    MaterialLibraryDraft.MaterialRow initial = draft.materials.stream()
        .filter(row -> pendingImport == null
            || MaterialLibrary.key(row.name).equals(MaterialLibrary.key(pendingImport.material())))
        .findFirst().orElse(null);
    // selectFirst is false during an import, so an unmatched import leaves nothing selected and
    // the instruction asks the user to choose or add the material.
    refreshMaterials(initial, pendingImport == null);
    setMinimumSize(new Dimension(870, 650));
    setPreferredSize(new Dimension(975, 677));
    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * Returns after the modal loop ends. Every close path goes through finish, so the Result is set
   * by then.
   */
  Result showDialog() {
    setVisible(true);
    return result;
  }

  private void configureChoices() {
    for (StrategyType type : StrategyType.values()) strategy.addItem(type);
    strategy.setRenderer(new StrategyTypeRenderer());
    // Bit choices come only from input.bits(), in that order.
    for (MaterialLibrary.BitReference reference : input.bits()) bit.addItem(new DisplayChoice<>(reference));
    // The prompt appears when the value is null, for example after loadPreset calls
    // setSelectedIndex(-1).
    bit.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(
          JList<?> list, Object value, int index, boolean selected, boolean focused) {
        return super.getListCellRendererComponent(
            list, value == null ? "Choose a bit…" : value, index, selected, focused);
      }
    });
  }

  private JPanel materialsPane() {
    JPanel panel = CncUiMetadata.tag(new JPanel(new BorderLayout(0, 8)), PREFIX + "materials", "section");
    panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
    JPanel top = new JPanel(new BorderLayout(0, 8));
    top.add(PreparationPanels.heading("Materials", PREFIX + "materials-title"), BorderLayout.NORTH);
    search.putClientProperty("JTextField.placeholderText", "Find a material…");
    JLabel filter = CncUiMetadata.tag(new JLabel("Find"), PREFIX + "search-label", "label");
    filter.setLabelFor(search);
    JPanel filters = CncUiMetadata.tag(new JPanel(new BorderLayout(8, 0)), PREFIX + "filters", "filterSection");
    filters.add(filter, BorderLayout.WEST);
    filters.add(search, BorderLayout.CENTER);
    top.add(filters, BorderLayout.SOUTH);
    panel.add(top, BorderLayout.NORTH);
    // The list has a single column, so it is shown without a header.
    materials.setTableHeader(null);
    panel.add(new JScrollPane(materials), BorderLayout.CENTER);
    JPanel bottom = new JPanel(new BorderLayout(0, 6));
    bottom.add(listNote, BorderLayout.NORTH);
    bottom.add(buttons("materials-actions", FlowLayout.LEADING, addMaterial, copyMaterial, deleteMaterial),
        BorderLayout.CENTER);
    panel.add(bottom, BorderLayout.SOUTH);
    // Rename is the table's edit action here, so Enter, double-click and the context menu's edit
    // item all move focus to the name field.
    configureTableActions(materials, "material", renameMaterial, addMaterial, copyMaterial, deleteMaterial);
    return panel;
  }

  private JPanel detailsPane() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(0, PAD, 0, 0));
    JPanel form = CncUiMetadata.tag(new JPanel(new BorderLayout(0, PAD)), PREFIX + "material-editor", "form");
    ValidationFeedback.attach(name);
    form.add(row("name", "Name", name), BorderLayout.NORTH);
    JPanel presetSection = CncUiMetadata.tag(new JPanel(new BorderLayout(0, 8)), PREFIX + "cutting-presets",
        "section");
    JPanel listBlock = new JPanel(new BorderLayout(0, 8));
    listBlock.add(PreparationPanels.heading("Cutting presets", PREFIX + "presets-title"), BorderLayout.NORTH);
    JScrollPane scroll = new JScrollPane(presets);
    // Header plus four visible rows.
    int listHeight = presets.getTableHeader().getPreferredSize().height + 4 * presets.getRowHeight()
        + scroll.getInsets().top + scroll.getInsets().bottom;
    // Rows are 26 pixels high from table(), so the four rows add 104 pixels to the header and
    // scroll insets.
    scroll.setPreferredSize(new Dimension(430, listHeight));
    presets.getColumnModel().getColumn(0).setPreferredWidth(220);
    presets.getColumnModel().getColumn(1).setPreferredWidth(180);
    listBlock.add(scroll, BorderLayout.CENTER);
    listBlock.add(buttons("preset-actions", FlowLayout.LEADING, addPreset, copyPreset, deletePreset),
        BorderLayout.SOUTH);
    presetSection.add(listBlock, BorderLayout.NORTH);
    presetCards.add(valuesEditor(), "values");
    presetCards.add(emptyPanel(CncUiMetadata.tag(new JLabel(
        "Add a preset to set cutting values for a strategy and bit."),
        PREFIX + "presets-empty", "emptyState")), "empty");
    presetSection.add(presetCards, BorderLayout.CENTER);
    form.add(presetSection, BorderLayout.CENTER);
    detailCards.add(form, "editor");
    detailCards.add(emptyPanel(instruction), "empty");
    panel.add(detailCards, BorderLayout.CENTER);
    // The preset table's edit action only moves focus to the bit choice, and does nothing when no
    // preset is selected.
    configureTableActions(presets, "preset", action(
        "Edit preset", "edit-preset", "Move focus to the preset values.", () -> {
          if (selectedPreset != null) bit.requestFocusInWindow();
        }),
        addPreset, copyPreset, deletePreset);
    return panel;
  }

  /**
   * Builds a row for every Parameter up front; loadPreset later hides the rows the selected
   * strategy does not use.
   */
  private JComponent valuesEditor() {
    JPanel form = CncUiMetadata.tag(new JPanel(), PREFIX + "preset-values", "form");
    form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
    addValueRow(form, row("strategy", "Strategy", strategy));
    ValidationFeedback.attach(bit);
    addValueRow(form, row("bit", "Bit", bit));
    for (MaterialLibrary.Parameter parameter : MaterialLibrary.Parameter.values()) {
      // For example CUTTING_FEED becomes "cutting-feed", which is used for both the field id and
      // the label id.
      String id = parameter.name().toLowerCase(Locale.ROOT).replace('_', '-');
      JTextField field = UiNumbers.rightAligned(field(id, parameterHelp(parameter)));
      ValidationFeedback.attach(field);
      fields.put(parameter, field);
      JPanel row = row(id, parameter.label, field);
      fieldRows.put(parameter, row);
      addValueRow(form, row);
    }
    presetNote.setAlignmentX(0);
    form.add(presetNote);
    return PreparationPanels.formScroll(form);
  }

  /**
   * The switch covers every constant with no default, so a new Parameter does not compile until it
   * has help text.
   */
  private static String parameterHelp(MaterialLibrary.Parameter parameter) {
    return switch (parameter) {
      case STEPOVER, DETAIL_STEPOVER -> "Spacing between neighboring passes, in millimetres.";
      case STEP_DOWN -> "Depth removed per layer, in millimetres.";
      case CUTTING_FEED -> "Feed during cutting. A blank field uses the application preference.";
      case PLUNGE_FEED -> "Feed during descent into the stock. A blank field uses the application preference.";
      case SPINDLE_RPM -> "Spindle revolutions per minute. A blank field uses the application preference.";
    };
  }

  private JComponent footer() {
    JPanel panel = CncUiMetadata.tag(new JPanel(new BorderLayout(12, 0)), PREFIX + "footer", "actionBar");
    error.setForeground(UiStyle.errorColor());
    JPanel messages = new JPanel(new BorderLayout(0, 2));
    messages.add(error, BorderLayout.NORTH);
    messages.add(status, BorderLayout.SOUTH);
    panel.add(messages, BorderLayout.CENTER);
    JPanel choices = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 0));
    choices.add(cancel);
    choices.add(save);
    panel.add(choices, BorderLayout.EAST);
    // As the default button, Save is reached by Enter in text fields; save() still checks the
    // button's enabled state.
    getRootPane().setDefaultButton(save);
    return panel;
  }

  private void installListeners() {
    // Re-filters the list, keeping the current material when it still matches and otherwise
    // selecting the first match.
    observe(search, () -> refreshMaterials(selectedMaterial, true));
    observe(name, () -> {
      // Name edits go straight into the row. If a non-blank new name no longer matches the filter,
      // the filter is cleared under loading so the search listener does not refresh as well. The
      // list is then rebuilt once, so the row being renamed stays in view.
      if (selectedMaterial == null) return;
      selectedMaterial.name = name.getText();
      if (!selectedMaterial.name.isBlank() && !matchesSearch(selectedMaterial)) {
        loading = true;
        search.setText("");
        loading = false;
        refreshMaterials(selectedMaterial, false);
        info("Filter cleared to keep the renamed material visible.");
      } else {
        // When the name still matches, only that row is repainted and validation rerun.
        int row = visibleMaterials.indexOf(selectedMaterial);
        if (row >= 0) materialsModel.fireTableRowsUpdated(row, row);
        refreshState();
      }
    });
    // Skips adjusting events and programmatic changes; the selected index maps through
    // visibleMaterials.
    materials.getSelectionModel().addListSelectionListener(event -> {
      if (!loading && !event.getValueIsAdjusting()) {
        int row = materials.getSelectedRow();
        loadMaterial(row < 0 ? null : visibleMaterials.get(row));
      }
    });
    presets.getSelectionModel().addListSelectionListener(event -> {
      // Preset rows are not filtered, so the index maps straight into selectedMaterial.presets.
      if (!loading && !event.getValueIsAdjusting() && selectedMaterial != null) {
        int row = presets.getSelectedRow();
        loadPreset(row < 0 ? null : selectedMaterial.presets.get(row));
      }
    });
    strategy.addActionListener(event -> {
      if (loading || selectedPreset == null) return;
      // After changeStrategy updates the row, loadPreset reloads the whole editor so the visible
      // parameter rows and field texts follow the new strategy. The table row is then repainted.
      selectedPreset.changeStrategy((StrategyType) strategy.getSelectedItem());
      loadPreset(selectedPreset);
      updatePresetRow();
    });
    bit.addActionListener(event -> {
      if (loading || selectedPreset == null) return;
      selectedPreset.bit = DisplayChoice.selected(bit);
      selectedPreset.edited = true;
      updatePresetRow();
    });
    // Text is stored unparsed for each parameter and marked as edited; refreshState then shows
    // whatever draft.presetIssue reports for it.
    fields.forEach((parameter, field) -> observe(field, () -> {
      if (selectedPreset == null) return;
      selectedPreset.text.put(parameter, field.getText());
      selectedPreset.edited = true;
      refreshState();
    }));
  }

  /**
   * All three document callbacks share one handler that is skipped while loading. A programmatic
   * setText fires a remove and an insert, so without the flag one load would run the edit twice.
   */
  private void observe(JTextField field, Runnable edit) {
    field.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent event) {
        changed();
      }

      @Override
      public void removeUpdate(DocumentEvent event) {
        changed();
      }

      @Override
      public void changedUpdate(DocumentEvent event) {
        changed();
      }

      private void changed() {
        if (!loading) edit.run();
      }
    });
  }

  /**
   * Chooses the next selection: preferred if it is still visible, otherwise the first visible row
   * when selectFirst is set, otherwise none. For example, with the filter hiding the preferred row
   * and selectFirst true, the first match is chosen. loadMaterial runs only when the selection's
   * identity changes; otherwise refreshState alone keeps the current preset open.
   */
  private void refreshMaterials(
      MaterialLibraryDraft.MaterialRow preferred, boolean selectFirst) {
    visibleMaterials =
        draft.materials.stream().filter(this::matchesSearch).toList();
    MaterialLibraryDraft.MaterialRow next =
        visibleMaterials.contains(preferred)
            ? preferred
            : selectFirst && !visibleMaterials.isEmpty() ? visibleMaterials.getFirst() : null;
    // Data and selection change under loading, so the selection listener cannot load a material
    // from a stale index in between.
    loading = true;
    materialsModel.fireTableDataChanged();
    selectRow(materials, visibleMaterials.indexOf(next));
    loading = false;
    if (next != selectedMaterial) loadMaterial(next);
    else refreshState();
  }

  /**
   * A substring test on the MaterialLibrary.key forms of the row name and the search text.
   */
  private boolean matchesSearch(MaterialLibraryDraft.MaterialRow row) {
    return MaterialLibrary.key(row.name).contains(MaterialLibrary.key(search.getText()));
  }

  /**
   * Switches the details card and defaults to the first preset. When an import is pending, it is
   * merged into this material before the presets are shown.
   */
  private void loadMaterial(MaterialLibraryDraft.MaterialRow row) {
    selectedMaterial = row;
    loading = true;
    name.setText(row == null ? "" : row.name);
    loading = false;
    ((CardLayout) detailCards.getLayout()).show(detailCards, row == null ? "empty" : "editor");
    MaterialLibraryDraft.PresetRow initial =
        row == null || row.presets.isEmpty() ? null : row.presets.getFirst();
    if (row != null && pendingImport != null) {
      MaterialLibraryDraft.PresetRow imported =
          new MaterialLibraryDraft.PresetRow(
              pendingImport.strategy(), pendingImport.bit(), pendingImport.values());
      int existing = -1;
      // The loop does not break, so when several presets share the import's strategy and an equal
      // bit, the last one is replaced.
      for (int i = 0; i < row.presets.size(); i++) {
        MaterialLibraryDraft.PresetRow candidate = row.presets.get(i);
        if (candidate.strategy == imported.strategy && imported.bit.equals(candidate.bit)) existing = i;
      }
      if (existing < 0) row.presets.add(imported);
      else row.presets.set(existing, imported);
      initial = imported;
      // Cleared here so the import is merged only once, into the first material that gets loaded.
      pendingImport = null;
      info(existing < 0
          ? "Imported the strategy values into a new preset."
          : "Imported the strategy values into the selected preset.");
    }
    refreshPresets(initial);
  }

  /**
   * Reloads the presets table under loading and then calls loadPreset directly, because the
   * selection listener is skipped. A preferred row that is null or not in the list clears the
   * selection.
   */
  private void refreshPresets(MaterialLibraryDraft.PresetRow preferred) {
    loading = true;
    presetsModel.fireTableDataChanged();
    selectRow(
        presets,
        selectedMaterial == null ? -1 : selectedMaterial.presets.indexOf(preferred));
    loading = false;
    loadPreset(preferred);
  }

  private void loadPreset(MaterialLibraryDraft.PresetRow row) {
    // A null row shows the "empty" card; the fields keep their old text but are hidden.
    selectedPreset = row;
    ((CardLayout) presetCards.getLayout()).show(presetCards, row == null ? "empty" : "values");
    loading = true;
    if (row != null) {
      strategy.setSelectedItem(row.strategy);
      // The previous preset's bit is cleared first, so nothing stale stays selected if select
      // finds no match.
      bit.setSelectedIndex(-1);
      DisplayChoice.select(bit, row.bit);
      // Row visibility follows Parameter.forStrategy, while every field still receives the row's
      // stored text, blank when the row has none.
      List<MaterialLibrary.Parameter> activeFields =
          MaterialLibrary.Parameter.forStrategy(row.strategy);
      fields.forEach(
          (parameter, field) -> {
            fieldRows.get(parameter).setVisible(activeFields.contains(parameter));
            field.setText(row.text.getOrDefault(parameter, ""));
          });
    }
    loading = false;
    refreshState();
  }

  /**
   * Callers only reach this when a preset is selected, which implies a selected material.
   */
  private void updatePresetRow() {
    int index = selectedMaterial.presets.indexOf(selectedPreset);
    if (index >= 0) presetsModel.fireTableRowsUpdated(index, index);
    refreshState();
  }

  /**
   * Central recomputation that runs after every edit and selection change: action enablement, the
   * empty-state texts, inline field errors, the footer error and Save.
   */
  private void refreshState() {
    boolean hasMaterial = selectedMaterial != null;
    boolean hasPreset = selectedPreset != null;
    for (Action action : List.of(copyMaterial, deleteMaterial, renameMaterial, addPreset)) {
      action.setEnabled(hasMaterial);
    }
    copyPreset.setEnabled(hasPreset);
    deletePreset.setEnabled(hasPreset);
    instruction.setText(
        pendingImport != null
            ? "Select or add the material for the imported preset."
            : "Select a material to edit its cutting presets.");
    if (!hasMaterial) ((CardLayout) detailCards.getLayout()).show(detailCards, "empty");
    listNote.setText(
        draft.materials.isEmpty()
            ? "No materials yet"
            : visibleMaterials.isEmpty() ? "No matching materials" : " ");
    // Issues are checked in order: the material name first, then the selected preset, then
    // anything in the whole draft. A preset issue with no parameter is shown on the bit choice;
    // one with a parameter is shown only on that field.
    String nameIssue = !hasMaterial ? null : draft.nameIssue(selectedMaterial);
    ValidationFeedback.error(name, nameIssue);
    MaterialLibraryDraft.Issue presetIssue =
        !hasPreset ? null : draft.presetIssue(selectedMaterial, selectedPreset, input.bits());
    ValidationFeedback.error(
        bit, presetIssue != null && presetIssue.parameter() == null ? presetIssue.message() : null);
    fields.forEach(
        (parameter, field) ->
            ValidationFeedback.error(
                field,
                presetIssue != null && presetIssue.parameter() == parameter
                    ? presetIssue.message()
                    : null));
    // Asks for a bit only when the preset is unedited and has no bit, as a freshly added one does.
    // Any edit switches to the note about defaults.
    presetNote.setText(
        !hasPreset
            ? " "
            : selectedPreset.edited || DisplayChoice.selected(bit) != null
                ? "Blank speeds use the application defaults."
                : "Choose a bit to use this preset.");
    MaterialLibraryDraft.Issue blocker =
        nameIssue != null
            ? new MaterialLibraryDraft.Issue(selectedMaterial, null, null, nameIssue)
            : presetIssue != null ? presetIssue : draft.issue(input.bits());
    if (blocker != null) {
      // A blocker is local when it concerns the selected material and either no particular preset
      // or the selected one. Otherwise the message names the other material by its toString.
      boolean local =
          blocker.material() == selectedMaterial
              && (blocker.preset() == null || blocker.preset() == selectedPreset);
      error.setText(
          local ? blocker.message() : "Complete the edits for “" + blocker.material() + "” before saving.");
      error.setToolTipText(error.getText());
    } else {
      error.setText(" ");
      error.setToolTipText(null);
    }
    // Save needs no blocker, no pending import and a snapshot that differs from opened, so an
    // unchanged or fully reverted draft cannot be saved.
    save.setEnabled(blocker == null && pendingImport == null && !draft.snapshot().equals(opened));
  }

  /**
   * The name field gets focus with its text selected, so typing replaces "New material" at once.
   */
  private void addMaterial() {
    revealMaterial(draft.addMaterial("New material"));
    info("Material added to the draft.");
    focusName();
  }

  private void duplicateMaterial() {
    revealMaterial(draft.duplicate(selectedMaterial));
    info("Material and cutting presets copied.");
    focusName();
  }

  /**
   * Clears a filter that would hide the row under loading, so the one following refreshMaterials
   * is the only rebuild.
   */
  private void revealMaterial(MaterialLibraryDraft.MaterialRow row) {
    if (!matchesSearch(row)) {
      loading = true;
      search.setText("");
      loading = false;
    }
    refreshMaterials(row, false);
  }

  private void focusName() {
    name.requestFocusInWindow();
    name.selectAll();
  }

  /**
   * Declining the confirmation returns focus to the materials table. After deleting, the row now
   * at the same visible index is selected, clamped to the last one. For example, deleting visible
   * row 2 of three selects index min(2, 1) = 1.
   */
  private void removeMaterial() {
    if (!UiConfirmations.confirm(getContentPane(), new UiConfirmations.Input(
        "Delete material",
        "Delete “" + selectedMaterial + "” and its cutting presets from the library?",
        List.of(),
        "Cancel",
        "Delete"))) {
      materials.requestFocusInWindow();
      return;
    }
    // The index must be taken before removal.
    int index = visibleMaterials.indexOf(selectedMaterial);
    draft.materials.remove(selectedMaterial);
    List<MaterialLibraryDraft.MaterialRow> remaining =
        draft.materials.stream().filter(this::matchesSearch).toList();
    refreshMaterials(
        remaining.isEmpty() ? null : remaining.get(Math.min(index, remaining.size() - 1)), false);
    info("Material removed from the draft.");
    if (visibleMaterials.isEmpty()) search.requestFocusInWindow();
    else materials.requestFocusInWindow();
  }

  /**
   * A new preset starts on LONGITUDINAL_ROUGHING with no bit and no values, and runs the same
   * strategy setup that a strategy change would.
   */
  private void addPreset() {
    MaterialLibraryDraft.PresetRow row =
        new MaterialLibraryDraft.PresetRow(StrategyType.LONGITUDINAL_ROUGHING, null, Map.of());
    row.changeStrategy(row.strategy);
    selectedMaterial.presets.add(row);
    refreshPresets(row);
    strategy.requestFocusInWindow();
  }

  /**
   * The copy is appended, selected and given bit focus, since a copy usually differs in its bit.
   */
  private void duplicatePreset() {
    MaterialLibraryDraft.PresetRow row = selectedPreset.duplicate();
    selectedMaterial.presets.add(row);
    refreshPresets(row);
    info("Preset values copied. Choose a bit for the copy.");
    bit.requestFocusInWindow();
  }

  /**
   * Uses the same confirm, focus and clamped-reselection pattern as removeMaterial, applied to the
   * preset list.
   */
  private void removePreset() {
    if (!UiConfirmations.confirm(getContentPane(), new UiConfirmations.Input(
        "Delete cutting preset",
        "Delete the selected “" + selectedPreset.strategy.getLabel() + "” preset?",
        List.of(),
        "Cancel",
        "Delete"))) {
      presets.requestFocusInWindow();
      return;
    }
    int index = selectedMaterial.presets.indexOf(selectedPreset);
    selectedMaterial.presets.remove(index);
    List<MaterialLibraryDraft.PresetRow> remaining = selectedMaterial.presets;
    refreshPresets(
        remaining.isEmpty() ? null : remaining.get(Math.min(index, remaining.size() - 1)));
    info("Preset removed from the draft.");
    presets.requestFocusInWindow();
  }

  private void save() {
    // refreshState toggles only the button, not its action, so this check stops Enter or shortcuts
    // from saving a blocked or unchanged draft.
    if (!save.isEnabled()) return;
    try {
      // On success the dialog closes as SAVED. On an IOException or IllegalArgumentException it
      // stays open and shows the failure message, which the next refreshState replaces.
      store.save(opened, draft.snapshot());
      finish(Outcome.SAVED);
    } catch (IOException | IllegalArgumentException failure) {
      status.setText(" ");
      error.setText(failure.getMessage());
      error.setToolTipText(failure.getMessage());
    }
  }

  /**
   * Every close route ends here; finish calls super.dispose directly, so there is no recursion.
   */
  @Override
  public void dispose() {
    finish(Outcome.CANCELLED);
  }

  /**
   * The first outcome wins: a dispose that follows SAVED changes nothing. The outcome is also
   * written to a client property for inspectors.
   */
  private void finish(Outcome outcome) {
    if (result != null) return;
    result = new Result(input.interactionId(), outcome);
    ((JComponent) getContentPane()).putClientProperty("ui.outcome", outcome.name());
    super.dispose();
  }

  private void info(String message) {
    status.setText(message);
    status.setToolTipText(message);
  }

  private void installShortcuts() {
    JRootPane root = getRootPane();
    // Ctrl or Command, whichever the platform uses for menu shortcuts.
    int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    bind(root, JComponent.WHEN_IN_FOCUSED_WINDOW, KeyStroke.getKeyStroke(KeyEvent.VK_N, menu), addMaterial);
    bind(root, JComponent.WHEN_IN_FOCUSED_WINDOW, KeyStroke.getKeyStroke(KeyEvent.VK_F, menu),
        action("Find", "find", "", () -> {
          search.requestFocusInWindow();
          search.selectAll();
        }));
    bind(root, JComponent.WHEN_IN_FOCUSED_WINDOW, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        cancel.getAction());
    UiShortcuts.bindSave(root, save);
    int focused = JComponent.WHEN_FOCUSED;
    // The same shortcut is bound on both tables with WHEN_FOCUSED, so it duplicates whatever is
    // selected in the focused list.
    bind(materials, focused, KeyStroke.getKeyStroke(KeyEvent.VK_D, menu), copyMaterial);
    bind(presets, focused, KeyStroke.getKeyStroke(KeyEvent.VK_D, menu), copyPreset);
    bind(materials, focused, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), renameMaterial);
  }

  /**
   * Gives a table a context menu ordered add, edit, copy, delete, together with mouse and keyboard
   * routes to the same actions.
   */
  private void configureTableActions(
      JTable table, String id, Action edit, Action add, Action copy, Action delete) {
    JPopupMenu popup = CncUiMetadata.tag(new JPopupMenu(), PREFIX + id + "-context", "contextMenu");
    for (Action action : List.of(add, edit, copy, delete)) {
      popup.add(
          CncUiMetadata.tag(
              new JMenuItem(action),
              PREFIX + id + "-context." + action.getValue(Action.ACTION_COMMAND_KEY),
              "secondaryAction",
              "click",
              "focus"));
    }
    table.setComponentPopupMenu(popup);
    SwingUiMetadata.setSupportsContextMenu(table, true);
    // A right press or release selects the row under the pointer first, so the menu acts on that
    // row. Both events are handled because platforms raise the popup trigger on either one.
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        selectForPopup(event);
      }

      @Override
      public void mouseReleased(MouseEvent event) {
        selectForPopup(event);
      }

      private void selectForPopup(MouseEvent event) {
        int index = table.rowAtPoint(event.getPoint());
        if (index >= 0 && (event.isPopupTrigger() || SwingUtilities.isRightMouseButton(event))) {
          selectRow(table, index);
        }
      }

      @Override
      public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2
            && SwingUtilities.isLeftMouseButton(event)
            && table.rowAtPoint(event.getPoint()) >= 0) {
          // The actions ignore their event, so null is passed; a disabled action still does
          // nothing.
          edit.actionPerformed(null);
        }
      }
    });
    bind(table, JComponent.WHEN_FOCUSED, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), edit);
    bind(table, JComponent.WHEN_FOCUSED, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), delete);
    bind(table, JComponent.WHEN_FOCUSED, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), delete);
    // Shift+F10 opens the menu below the selected row's first cell, or at the table's top-left
    // when nothing is selected.
    bind(
        table,
        JComponent.WHEN_FOCUSED,
        KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK),
        action("Context menu", id + "-popup", "", () -> {
          int selected = table.getSelectedRow();
          Rectangle cell = selected < 0 ? new Rectangle() : table.getCellRect(selected, 0, true);
          popup.show(table, cell.x, cell.y + cell.height);
        }));
  }

  /**
   * A negative row clears the selection; otherwise that single row is selected and scrolled into
   * view.
   */
  private static void selectRow(JTable table, int row) {
    if (row < 0) table.clearSelection();
    else {
      table.setRowSelectionInterval(row, row);
      table.scrollRectToVisible(table.getCellRect(row, 0, true));
    }
  }

  /**
   * The command id is the key in both the input map and the action map, so two actions with the
   * same id on one component replace each other.
   */
  private static void bind(JComponent component, int scope, KeyStroke key, Action action) {
    String name = action.getValue(Action.ACTION_COMMAND_KEY).toString();
    component.getInputMap(scope).put(key, name);
    component.getActionMap().put(name, action);
  }

  private static JPanel emptyPanel(JLabel label) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
    panel.add(label, BorderLayout.NORTH);
    return panel;
  }

  /**
   * A fixed 155 by 28 label, a 12-pixel gap, then the input at FIELD_WIDTH by 28.
   */
  private static JPanel row(String id, String text, JComponent input) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
    JLabel label = CncUiMetadata.tag(new JLabel(text), PREFIX + id + "-label", "label");
    label.setLabelFor(input);
    label.setPreferredSize(new Dimension(155, 28));
    panel.add(label);
    panel.add(Box.createHorizontalStrut(12));
    input.setPreferredSize(new Dimension(FIELD_WIDTH, 28));
    panel.add(input);
    return panel;
  }

  private static void addValueRow(JPanel form, JPanel row) {
    // Left alignment keeps the rows flush in the vertical BoxLayout; the bottom border spaces them
    // 8 pixels apart.
    row.setAlignmentX(Component.LEFT_ALIGNMENT);
    row.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
    form.add(row);
  }

  private static JTextField field(String id, String help) {
    JTextField field = CncUiMetadata.tag(new JTextField(), PREFIX + id,
        id.equals("search") ? "filterField" : "field", "setValue", "focus", "hover");
    field.setToolTipText(help);
    return field;
  }

  private static <T> JComboBox<T> choice(String id, String help) {
    JComboBox<T> box = CncUiMetadata.tag(new JComboBox<>(), PREFIX + id, "field", "selectValue", "focus",
        "hover");
    box.setToolTipText(help);
    return box;
  }

  /**
   * Single-row selection with a custom tint. Tab and Shift+Tab are reset so they leave the table
   * instead of moving between cells.
   */
  private static JTable table(AbstractTableModel model, String id) {
    JTable table = CncUiMetadata.tag(new JTable(model), PREFIX + id, "resultsTable", "selectRowByIndex",
        "selectRowByKey", "doubleClickRow", "openContextMenuOnRow", "focus");
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setRowHeight(26);
    table.setFillsViewportHeight(true);
    table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(
          JTable source,
          Object value,
          boolean selected,
          boolean focused,
          int row,
          int column) {
        super.getTableCellRendererComponent(source, value, selected, focused, row, column);
        setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        // Selected rows are tinted whether or not the table has focus, and the text keeps the
        // table's foreground.
        setBackground(source.isRowSelected(row) ? selectionTint(source.getBackground()) : source.getBackground());
        setForeground(source.getForeground());
        return this;
      }
    });
    table.getTableHeader().setReorderingAllowed(false);
    table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
        Set.of(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0)));
    table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
        Set.of(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK)));
    return table;
  }

  /**
   * Each channel is two parts base and one part accent, with integer division. For example, a base
   * channel of 255 and an accent channel of 0 give 170. A fixed colour is used when the
   * look-and-feel defines no focus colour.
   */
  private static Color selectionTint(Color base) {
    Color accent = UIManager.getColor("Component.focusColor");
    if (accent == null) accent = new Color(0x558EE6);
    return new Color(
        (2 * base.getRed() + accent.getRed()) / 3,
        (2 * base.getGreen() + accent.getGreen()) / 3,
        (2 * base.getBlue() + accent.getBlue()) / 3);
  }

  private static Action action(String title, String id, String help, Runnable invoke) {
    Action action =
        new AbstractAction(title) {
          @Override
          public void actionPerformed(ActionEvent event) {
            // The enabled check makes key bindings and double-clicks on disabled actions do
            // nothing.
            if (isEnabled()) invoke.run();
          }
        };
    action.putValue(Action.ACTION_COMMAND_KEY, id);
    action.putValue(Action.SHORT_DESCRIPTION, help);
    return action;
  }

  /**
   * The metadata id comes from the command id, for example "material-library.save".
   */
  private static JButton button(Action action, String role) {
    return CncUiMetadata.tag(
        new JButton(action),
        PREFIX + action.getValue(Action.ACTION_COMMAND_KEY),
        role,
        "click",
        "focus",
        "hover");
  }

  private static JPanel buttons(String id, int alignment, Action... actions) {
    JPanel bar = CncUiMetadata.tag(new JPanel(new FlowLayout(alignment, 6, 0)), PREFIX + id, "actionBar");
    for (Action action : actions) bar.add(button(action, "secondaryAction"));
    return bar;
  }

  /**
   * Reads visibleMaterials live, so fireTableDataChanged is all it needs after a refilter; the
   * cell text and business key both come from the row's toString.
   */
  private final class MaterialsModel extends AbstractTableModel implements InspectableSwingTableModel {
    @Override
    public int getRowCount() {
      return visibleMaterials.size();
    }

    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public String getColumnName(int col) {
      return "Material";
    }

    @Override
    public Object getValueAt(int row, int col) {
      return visibleMaterials.get(row).toString();
    }

    @Override
    public String businessKeyName() {
      return "material";
    }

    @Override
    public String businessKeyAt(int row) {
      return visibleMaterials.get(row).toString();
    }

    @Override
    public List<String> columnIdentifiers() {
      return List.of("material");
    }
  }

  /**
   * Reads selectedMaterial live. Column 1 shows a prompt for a missing bit and marks bits not in
   * input.bits() as unavailable. The business key joins both cell texts, as "<strategy> · <bit>".
   */
  private final class PresetsModel extends AbstractTableModel implements InspectableSwingTableModel {
    @Override
    public int getRowCount() {
      return selectedMaterial == null ? 0 : selectedMaterial.presets.size();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public String getColumnName(int col) {
      return col == 0 ? "Strategy" : "Bit";
    }

    @Override
    public Object getValueAt(int row, int col) {
      MaterialLibraryDraft.PresetRow preset = selectedMaterial.presets.get(row);
      if (col == 0) return preset.strategy.getLabel();
      if (preset.bit == null) return "Choose a bit…";
      if (!input.bits().contains(preset.bit)) return preset.bit.label() + " (unavailable)";
      return preset.bit.label();
    }

    @Override
    public String businessKeyName() {
      return "preset";
    }

    @Override
    public String businessKeyAt(int row) {
      return getValueAt(row, 0) + " · " + getValueAt(row, 1);
    }

    @Override
    public List<String> columnIdentifiers() {
      return List.of("strategy", "bit");
    }
  }

  /**
   * Preset handed in for import. values is copied into an unmodifiable map, and Map.copyOf rejects
   * null maps, keys and values.
   */
  record PresetDraft(
      String material,
      StrategyType strategy,
      MaterialLibrary.BitReference bit,
      Map<MaterialLibrary.Parameter, Double> values) {
    PresetDraft {
      values = Map.copyOf(values);
    }
  }

  /**
   * bits is copied, and List.copyOf rejects null. A null preset means there is nothing to import.
   */
  record Input(
      String interactionId,
      String callerWindowId,
      List<MaterialLibrary.BitReference> bits,
      PresetDraft preset) {
    Input {
      bits = List.copyOf(bits);
    }
  }

  enum Outcome {
    SAVED,
    CANCELLED
  }

  /**
   * Carries the caller's interaction id back together with how the dialog closed.
   */
  record Result(String interactionId, Outcome outcome) {}
}
