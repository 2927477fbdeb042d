/*
 * Runs a modal dialog that collects an issue description, optional attachment files and a log
 * choice, builds a support bundle preview on a background thread, and saves it as a ZIP only after
 * that preview succeeds. show builds the dialog and blocks in setVisible until finish stores a
 * Result and disposes the window. Any edit to the description fields, the log checkbox or the
 * attachment list calls invalidatePreview, which drops the prepared bundle and disables Save, so a
 * save always writes a bundle built from the current inputs. Only one SwingWorker runs at a time,
 * tracked in worker.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.release.ReleaseInfo;
import com.lanririx.cnc.support.SupportBundle;
import com.lanririx.cnc.support.SupportDiagnostics;
import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/** User-reviewed preparation of one support ZIP. */
final class SupportBundleDialog {

    enum Outcome { SAVED, CANCELLED }
    /**
     * file is null for CANCELLED and the absolute saved path for SAVED.
     */
    record Result(Outcome outcome, Path file) { }
    record Input(Map<String, String> session) {
        /**
         * Map.copyOf detaches the session from the caller's map and throws NullPointerException on
         * any null key or value, including a null rendering or theme detail.
         */
        Input { session = Map.copyOf(session); }
        /**
         * Starts from the simulation entries and then puts rendering, theme and runtime values, so
         * a simulation entry with one of these keys is overwritten.
         */
        static Input from(ApplicationContext context, Map<String, String> simulation) {
            LinkedHashMap<String, String> values = new LinkedHashMap<>(simulation);
            values.put("rendering.requested", context.rendering().requested().name());
            values.put("rendering.effective", context.rendering().effective().name());
            values.put("rendering.status", context.rendering().status().name());
            values.put("rendering.detail", context.rendering().detail());
            values.put("theme.requested", context.theme().requested().name());
            values.put("theme.effective", context.theme().effective());
            values.put("theme.fallback", Boolean.toString(context.theme().fallback()));
            values.put("theme.detail", context.theme().detail());
            values.put("processors", Integer.toString(Runtime.getRuntime().availableProcessors()));
            // maxMemory returns Long.MAX_VALUE when the JVM has no heap limit, so the recorded
            // text can be that value.
            values.put("maxHeapBytes", Long.toString(Runtime.getRuntime().maxMemory()));
            return new Input(values);
        }
    }

    private final JDialog dialog;
    private final JPanel body = new JPanel(new BorderLayout(0, 16));
    private final JTabbedPane tabs = CncUiMetadata.tag(new JTabbedPane(), "support.tabs",
            "tabContainer", "focus");
    /**
     * All three description areas share the DocumentListener registered in the constructor, so
     * typing in any of them invalidates the preview.
     */
    private final JTextArea steps = field("support.steps"), expected = field("support.expected"),
            actual = field("support.actual");
    private final JCheckBox includeLog = CncUiMetadata.tag(new JCheckBox(
            "Include recent session log", true), "support.include-log", "field",
            "click", "focus");
    /**
     * Holds attachment paths in the order they were added; the list renders only each file name.
     */
    private final DefaultListModel<Path> attachmentModel = new DefaultListModel<>();
    private final JList<Path> attachments = CncUiMetadata.tag(new JList<>(attachmentModel), "support.attachments",
            "list", "focus");
    /**
     * Filled with the bundle's entry names after a successful preview; choosing one shows that
     * entry's text in preview.
     */
    private final JComboBox<String> entries = CncUiMetadata.tag(new JComboBox<>(), "support.preview-file",
            "field", "selectValue", "focus");
    private final JTextArea preview = field("support.preview"), error = field("support.error");
    private final JLabel status = CncUiMetadata.tag(new JLabel(
            "Describe the issue, then prepare a preview."), "support.status", "statusMessage");
    private final JButton prepare = CncUiMetadata.tag(new JButton("Prepare preview"),
            "support.prepare", "secondaryAction", "click", "focus");
    private final JButton save = CncUiMetadata.tag(new JButton("Save ZIP…"), "support.save",
            "primaryAction", "click", "focus");
    private final JButton cancel = CncUiMetadata.tag(new JButton("Cancel"),
            "support.cancel", "secondaryAction", "click", "focus");
    private final JButton remove = CncUiMetadata.tag(new JButton("Remove selected"),
            "support.remove-files", "secondaryAction", "click", "focus");
    private final Input input;
    private final UUID interaction;
    /**
     * Non-null only between a successful prepare and the next invalidatePreview; Save is enabled
     * only while it is set.
     */
    private SupportBundle bundle;
    /**
     * Non-null while a preview or save worker runs and cleared in that worker's done, which is
     * what lets prepare and chooseDestination refuse overlapping work.
     */
    private SwingWorker<?, ?> worker;
    /**
     * True only while the save worker runs; finish ignores every call then, so Cancel, Escape and
     * window closing cannot abandon a write in progress.
     */
    private boolean saving;
    /**
     * Set once by finish; a non-null value also tells a late preview worker's done to do nothing.
     */
    private Result result;

    private SupportBundleDialog(Window owner, Input input, UUID interaction) {
        this.input = input;
        this.interaction = interaction;
        // APPLICATION_MODAL makes setVisible in show block until finish disposes the dialog.
        dialog = new JDialog(owner, "Export support bundle", Dialog.ModalityType.APPLICATION_MODAL);
        body.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        dialog.setContentPane(body);
        CncUiMetadata.window(dialog, "support.dialog");
        body.putClientProperty("ui.interactionId", interaction.toString());
        body.putClientProperty("ui.availableOutcomes", "SAVED,CANCELLED");
        // Copies the owner's window instance id so the dialog's metadata points back at its
        // caller; the cast assumes the owner's content pane is a JComponent.
        if (owner instanceof RootPaneContainer root) {
            body.putClientProperty("ui.callerWindowInstanceId",
                    ((JComponent) root.getContentPane()).getClientProperty("ui.windowInstanceId"));
        }
        JLabel heading = CncUiMetadata.tag(new JLabel("<html><b>Prepare a support bundle</b><br>"
                + "Review the contents before sharing. Nothing is sent automatically.<br>"
                + "After saving, email the ZIP to <b>help@vendor.example</b>.</html>"),
                "support.heading", "section");
        body.add(heading, BorderLayout.NORTH);
        tabs.addTab("Issue", issuePanel());
        tabs.addTab("Attachments", attachmentsPanel());
        tabs.addTab("Review", reviewPanel());
        // The ids follow the order the tabs were added above, and the change listener maps the
        // selected index into that same order, so index 2 is REVIEW.
        tabs.putClientProperty("ui.tabIds", "ISSUE,ATTACHMENTS,REVIEW");
        tabs.putClientProperty("ui.activeTab", "ISSUE");
        tabs.addChangeListener(event -> tabs.putClientProperty("ui.activeTab",
                (new String[] {"ISSUE", "ATTACHMENTS", "REVIEW"})[tabs.getSelectedIndex()]));
        body.add(tabs, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(0, 12));
        error.setEditable(false);
        error.setForeground(UiStyle.errorColor());
        error.setBackground(UIManager.getColor("Panel.background"));
        error.setRows(2);
        error.setText(" ");
        CncUiMetadata.tag(error, "support.error", "errorMessage");
        footer.add(error, BorderLayout.NORTH);
        footer.add(status, BorderLayout.CENTER);
        JPanel actions = CncUiMetadata.tag(new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0)),
                "support.actions", "actionBar");
        cancel.addActionListener(event -> finish(new Result(Outcome.CANCELLED, null)));
        prepare.addActionListener(event -> prepare());
        save.addActionListener(event -> chooseDestination());
        // Save stays disabled until a preview succeeds.
        save.setEnabled(false);
        actions.add(cancel);
        actions.add(prepare);
        actions.add(save);
        footer.add(actions, BorderLayout.SOUTH);
        body.add(footer, BorderLayout.SOUTH);

        DocumentListener changed = new DocumentListener() {
            public void insertUpdate(DocumentEvent event) { invalidatePreview(); }
            public void removeUpdate(DocumentEvent event) { invalidatePreview(); }
            public void changedUpdate(DocumentEvent event) { invalidatePreview(); }
        };
        for (JTextArea field : java.util.List.of(steps, expected, actual)) {
            field.getDocument().addDocumentListener(changed);
        }
        includeLog.addActionListener(event -> invalidatePreview());
        // Closing is routed through windowClosing to finish instead of disposing directly, so a
        // close during a save is ignored like Cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent event) {
                steps.requestFocusInWindow();
            }
            @Override public void windowClosing(WindowEvent event) {
                finish(new Result(Outcome.CANCELLED, null));
            }
        });
        dialog.getRootPane().registerKeyboardAction(event -> finish(new Result(Outcome.CANCELLED, null)),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setMinimumSize(new Dimension(600, 480));
        // Proposes an 820 by 740 window offset 40 pixels from the owner, or at 80,80 with no
        // owner, and lets WorkspaceScreens.fit adjust it to the available screens with the 600 by
        // 480 minimum.
        dialog.setBounds(WorkspaceScreens.fit(new Rectangle(
                owner == null ? 80 : owner.getX() + 40, owner == null ? 80 : owner.getY() + 40,
                820, 740), new Dimension(600, 480), WorkspaceScreens.available()));
    }

    static Result show(Window owner, Input input, UUID interaction) {
        SupportBundleDialog view = new SupportBundleDialog(owner, input, interaction);
        view.dialog.setVisible(true);
        // Every path that disposes the dialog goes through finish, which sets result first; if the
        // dialog closes any other way this throws with the given message.
        return Objects.requireNonNull(view.result, "Support dialog closed without outcome");
    }

    private JPanel issuePanel() {
        // Three grid rows give the three description areas equal height.
        JPanel panel = new JPanel(new GridLayout(3, 1, 0, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        panel.add(labeled("Steps to reproduce (optional)", steps));
        panel.add(labeled("Expected result (optional)", expected));
        panel.add(labeled("Actual result (optional)", actual));
        return panel;
    }

    private JPanel attachmentsPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 16));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JTextArea note = field("support.attachment-note");
        note.setEditable(false);
        CncUiMetadata.tag(note, "support.attachment-note", "detailsPanel", "focus");
        note.setText("No project, STL, screenshot or G-code is added automatically.\n"
                + "Selected files are copied as they are, without anonymization. "
                + "Examine them before sharing.\nUp to 8 files, 10 MiB per file, 25 MiB total payload.");
        panel.add(note, BorderLayout.NORTH);
        attachments.setCellRenderer(new DefaultListCellRenderer() {
            @Override public java.awt.Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, ((Path) value).getFileName().toString(),
                        index, selected, focus);
            }
        });
        panel.add(new JScrollPane(attachments), BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        JButton add = CncUiMetadata.tag(new JButton("Add files…"), "support.add-files",
                "secondaryAction", "click", "focus");
        remove.setEnabled(false);
        attachments.addListSelectionListener(event -> remove.setEnabled(!attachments.isSelectionEmpty()));
        add.addActionListener(event -> {
            // Overriding createDialog tags the chooser's window and attaches child interaction
            // metadata before it is shown.
            JFileChooser chooser = new JFileChooser() {
                @Override protected JDialog createDialog(java.awt.Component parent) {
                    JDialog child = super.createDialog(parent);
                    CncUiMetadata.window(child, "support-attach.dialog");
                    childInteraction(this, child);
                    return child;
                }
            };
            chooser.setMultiSelectionEnabled(true);
            if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                // The whole selection is rejected when the total would exceed eight: with 6 files
                // listed, choosing 3 gives 9 and nothing is added, while the existing preview
                // stays valid.
                if (attachmentModel.size() + chooser.getSelectedFiles().length > 8) {
                    error.setText("Select at most eight attachments.");
                    return;
                }
                for (File file : chooser.getSelectedFiles()) attachmentModel.addElement(file.toPath());
                invalidatePreview();
            }
        });
        remove.addActionListener(event -> {
            // Walks from the last selected index down, rereading the selection each pass, so each
            // removal leaves the indices still to be removed unchanged; selection 1, 3, 5 removes
            // 5, then 3, then 1.
            for (int i = attachments.getSelectedIndices().length - 1; i >= 0; i--) {
                attachmentModel.remove(attachments.getSelectedIndices()[i]);
            }
            invalidatePreview();
        });
        actions.add(add);
        actions.add(remove);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel reviewPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JPanel top = new JPanel(new BorderLayout(0, 12));
        includeLog.setToolTipText("Only the bounded tail of this Java session. Common "
                + "private patterns are masked; inspect the log before sharing.");
        top.add(includeLog, BorderLayout.NORTH);
        JTextArea reviewNote = field("support.review-note");
        reviewNote.setEditable(false);
        reviewNote.setRows(3);
        reviewNote.setBackground(UIManager.getColor("Panel.background"));
        reviewNote.setText("Common private patterns are masked in diagnostics. "
                + "Descriptions and attachments are included as provided.\n"
                + "Review all files below; omit the log if it still contains private data.");
        CncUiMetadata.tag(reviewNote, "support.review-note", "detailsPanel", "focus");
        top.add(reviewNote, BorderLayout.CENTER);
        top.add(entries, BorderLayout.SOUTH);
        panel.add(top, BorderLayout.NORTH);
        preview.setEditable(false);
        preview.setText("Prepare a preview to inspect the exact bundle contents.");
        CncUiMetadata.tag(preview, "support.preview", "detailsPanel", "focus");
        // Clearing or refilling the combo box fires action events; the null checks skip those that
        // arrive while no bundle is prepared or nothing is selected.
        entries.addActionListener(event -> {
            if (bundle != null && entries.getSelectedItem() != null) {
                preview.setText(bundle.preview((String) entries.getSelectedItem()));
                preview.setCaretPosition(0);
            }
        });
        panel.add(new JScrollPane(preview), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Also resets the error text, so an earlier message such as the attachment limit disappears on
     * the next edit.
     */
    private void invalidatePreview() {
        bundle = null;
        save.setEnabled(false);
        entries.removeAllItems();
        preview.setText("Contents changed. Prepare a new preview before saving.");
        status.setText("Prepare a preview to inspect the current contents.");
        error.setText(" ");
    }

    private void prepare() {
        // Ignores the click while a preview or save is already running.
        if (worker != null) return;
        ArrayList<Path> files = new ArrayList<>();
        for (int i = 0; i < attachmentModel.size(); i++) files.add(attachmentModel.get(i));
        SupportBundle.Input request = new SupportBundle.Input(steps.getText(), expected.getText(),
                actual.getText(), includeLog.isSelected(), files);
        // Release info, environment and recent log are captured on the event thread before the
        // worker starts, so the background task uses only these values and the immutable session
        // map.
        ReleaseInfo release = ReleaseInfo.current();
        java.util.Map<String, String> environment = SupportBundle.environment(System.getProperties());
        String log = SupportDiagnostics.recentLog();
        bundle = null;
        error.setText(" ");
        // busy disables every input while the preview is built, so the request cannot drift from
        // what the fields show.
        busy(true);
        status.setText("Preparing preview…");
        worker = new SwingWorker<SupportBundle, Void>() {
            @Override protected SupportBundle doInBackground() throws Exception {
                return SupportBundle.prepare(request, release, environment, input.session(), log);
            }
            @Override protected void done() {
                // When finish has already run, the dialog is disposed and the result is left
                // untouched.
                if (result != null) return;
                worker = null;
                busy(false);
                try {
                    bundle = get();
                    entries.removeAllItems();
                    for (String name : bundle.entryNames()) entries.addItem(name);
                    entries.setSelectedIndex(0);
                    save.setEnabled(true);
                    tabs.setSelectedIndex(2);
                    // Size is rounded up to whole KiB: 1500 bytes gives (1500 + 1023) / 1024 = 2,
                    // and exactly 1024 gives 1.
                    status.setText(bundle.entryNames().size() + " files · "
                            + (bundle.size() + 1023) / 1024 + " KiB. Review before saving.");
                    // Making Save the default button lets Enter save once a preview is shown.
                    dialog.getRootPane().setDefaultButton(save);
                } catch (Exception failure) {
                    // Failures from get, whether from the background task or from cancellation,
                    // are reported through showFailure.
                    showFailure(failure);
                }
            }
        };
        worker.execute();
    }

    private void chooseDestination() {
        // Saving needs a prepared bundle and no running worker.
        if (bundle == null || worker != null) return;
        JFileChooser chooser = new JFileChooser() {
            @Override protected JDialog createDialog(java.awt.Component parent) {
                JDialog child = super.createDialog(parent);
                CncUiMetadata.window(child, "support-save.dialog");
                childInteraction(this, child);
                tagChooserButtons(this);
                return child;
            }
        };
        chooser.setDialogTitle("Save support bundle");
        chooser.setFileFilter(new FileNameExtensionFilter("ZIP archive (*.zip)", "zip"));
        chooser.setAcceptAllFileFilterUsed(false);
        // Suggests a name ending in a second-resolution UTC timestamp so repeated exports do not
        // collide.
        chooser.setSelectedFile(new File("Vendor-support-"
                + DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                .withZone(ZoneOffset.UTC).format(java.time.Instant.now()) + ".zip"));
        if (chooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
        Path destination = chooser.getSelectedFile().toPath();
        // The extension check ignores case with a locale-independent lowercase: "report" becomes
        // "report.zip", while "report.ZIP" is kept as typed.
        if (!destination.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            destination = destination.resolveSibling(destination.getFileName() + ".zip");
        }
        Path file = destination;
        // The worker writes this local reference, the bundle the user reviewed, rather than
        // reading the field later.
        SupportBundle snapshot = bundle;
        // Setting saving blocks finish and Cancel is disabled, so the dialog cannot close
        // mid-write.
        saving = true;
        busy(true);
        cancel.setEnabled(false);
        status.setText("Saving support bundle…");
        error.setText(" ");
        worker = new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                snapshot.save(file);
                return null;
            }
            @Override protected void done() {
                // State is cleared before finish is called because finish returns early while
                // saving is still true.
                worker = null;
                saving = false;
                busy(false);
                cancel.setEnabled(true);
                try {
                    get();
                    finish(new Result(Outcome.SAVED, file.toAbsolutePath()));
                } catch (Exception failure) {
                    save.setEnabled(bundle != null);
                    showFailure(failure);
                }
            }
        };
        worker.execute();
    }

    private void showFailure(Exception failure) {
        // get wraps a background exception in an ExecutionException, so one level is unwrapped; a
        // CancellationException has no cause and is shown as the cancelled message.
        Throwable cause = failure.getCause() == null ? failure : failure.getCause();
        error.setText(cause instanceof CancellationException
                ? "Preview cancelled." : String.valueOf(cause.getMessage()));
        status.setText("Correct the problem and try again.");
        SupportDiagnostics.recordFailure("Support bundle operation failed", cause);
    }

    private void busy(boolean busy) {
        prepare.setEnabled(!busy);
        // Save is re-enabled only when not busy and a bundle exists, and Remove only when
        // attachments are selected, so ending a busy phase restores the correct states.
        save.setEnabled(!busy && bundle != null);
        for (int i = 0; i < tabs.getTabCount(); i++) enableTree(tabs.getComponentAt(i), !busy);
        includeLog.setEnabled(!busy);
        remove.setEnabled(!busy && !attachments.isSelectionEmpty());
    }

    /**
     * Recurses through every nested container so fields inside scroll panes and panels are
     * disabled too.
     */
    private static void enableTree(java.awt.Component node, boolean enabled) {
        node.setEnabled(enabled);
        if (node instanceof Container container) {
            for (java.awt.Component child : container.getComponents()) enableTree(child, enabled);
        }
    }

    private void finish(Result value) {
        // Runs at most once and never during a save; later calls from Cancel, Escape or window
        // closing are ignored.
        if (result != null || saving) return;
        result = value;
        // Interrupts a running preview; its done then sees result set and returns without touching
        // the disposed dialog.
        if (worker != null) worker.cancel(true);
        body.putClientProperty("ui.outcome", value.outcome().name());
        Logger.getLogger(SupportBundleDialog.class.getName())
                .info("Support interaction=" + interaction + " outcome=" + value.outcome());
        // Disposing ends the modal loop, so show resumes and returns result.
        dialog.dispose();
    }

    private static JPanel labeled(String label, JTextArea field) {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        JLabel title = new JLabel(label);
        // setLabelFor ties the label to the text area for mnemonics and assistive technology.
        title.setLabelFor(field);
        panel.add(title, BorderLayout.NORTH);
        panel.add(new JScrollPane(field), BorderLayout.CENTER);
        return panel;
    }

    private static JTextArea field(String id) {
        JTextArea field = CncUiMetadata.tag(new JTextArea(), id,
                "field", "setValue", "focus");
        field.setLineWrap(true);
        field.setWrapStyleWord(true);
        // Uses the label font so the text areas match the surrounding labels.
        field.setFont(UIManager.getFont("Label.font"));
        return field;
    }

    /**
     * Finds the chooser's Save and Cancel buttons by comparing their text with the look-and-feel
     * strings, searching all nested containers.
     */
    private static void tagChooserButtons(Container node) {
        for (java.awt.Component child : node.getComponents()) {
            if (child instanceof JButton button) {
                if (javax.swing.UIManager.getString("FileChooser.saveButtonText").equals(button.getText())) {
                    CncUiMetadata.tag(button, "support-save.confirm", "primaryAction", "click", "focus");
                }
                if (javax.swing.UIManager.getString("FileChooser.cancelButtonText").equals(button.getText())) {
                    CncUiMetadata.tag(button, "support-save.cancel", "secondaryAction", "click", "focus");
                }
            }
            if (child instanceof Container container) tagChooserButtons(container);
        }
    }

    private void childInteraction(JFileChooser chooser, JDialog child) {
        // Each chooser gets a fresh random interaction id, separate from the dialog's own id.
        UUID id = UUID.randomUUID();
        JComponent content = (JComponent) child.getContentPane();
        content.putClientProperty("ui.interactionId", id.toString());
        content.putClientProperty("ui.availableOutcomes", "APPROVED,CANCELLED");
        content.putClientProperty("ui.callerWindowInstanceId",
                body.getClientProperty("ui.windowInstanceId"));
        // Records only the first outcome: approving and then closing the window keeps APPROVED,
        // and the same value is mirrored onto the main dialog as its last interaction.
        java.util.function.Consumer<String> route = outcome -> {
            if (content.getClientProperty("ui.outcome") == null) {
                content.putClientProperty("ui.outcome", outcome);
                body.putClientProperty("ui.lastInteraction", id.toString());
                body.putClientProperty("ui.lastOutcome", outcome);
            }
        };
        // Any command other than APPROVE_SELECTION counts as cancelled.
        chooser.addActionListener(event -> route.accept(
                JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand()) ? "APPROVED" : "CANCELLED"));
        child.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) {
                route.accept("CANCELLED");
            }
        });
    }
}
