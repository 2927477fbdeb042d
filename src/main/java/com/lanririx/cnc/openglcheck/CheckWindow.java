/*
 * Runs a graphics diagnostic on a background SwingWorker, shows its stage messages and the
 * resulting CheckReport, and lets the user save that report to a ZIP path chosen in a modal
 * picker. The single `worker` field serializes the two background jobs, the test run and the
 * report save. start and chooseReport refuse while it is set, and each job's done() clears it,
 * restores buttons through busy() and completes a pending close. Cancellation is cooperative: an
 * AtomicBoolean is handed to the Runner. Every component is tagged with a name, client properties
 * and accessible text, so states such as "ui.state", "ui.runOutcome" and "ui.lastOutcome" can be
 * read from outside.
 */
package com.lanririx.cnc.openglcheck;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/** OpenGL diagnostic window with cancellation and a local report save flow. */
public final class CheckWindow extends JFrame {

  /**
   * Called only from doInBackground, off the event thread; stage text reaches the UI solely
   * through the listener, which publishes to process().
   */
  private final Runner runner;

  public record Input() {}

  @FunctionalInterface
  interface Runner {
    CheckReport run(AtomicBoolean cancelled, Consumer<String> listener);
  }

  private final JPanel body = tag(new JPanel(new BorderLayout(0, 16)), "opengl-check.window", "window");
  private final JTextArea status =
      text("opengl-check.status", "statusMessage", 2);
  private final JTextArea error =
      text("opengl-check.error", "errorMessage", 2);
  private final JTextArea details =
      text("opengl-check.report", "detailsPanel", 16);
  private final JTextArea empty =
      text("opengl-check.empty", "emptyState", 2);
  private final JProgressBar progress =
      tag(new JProgressBar(), "opengl-check.progress", "statusMessage");
  private final JButton run = button("Run test", "opengl-check.run", "primaryAction");
  private final JButton cancel =
      button("Cancel test", "opengl-check.cancel", "secondaryAction");
  private final JButton save =
      button("Save report…", "opengl-check.save", "secondaryAction");
  private final JButton close =
      button("Close", "opengl-check.close", "secondaryAction");

  /**
   * Last completed report; null before the first run, during a run and after a failed collection,
   * which keeps Save disabled.
   */
  private CheckReport report;
  /**
   * Replaced on every run, so an older worker keeps checking its own captured flag.
   */
  private AtomicBoolean cancellation;
  /**
   * Non-null while either the test or the save job runs; both jobs share it so only one can exist
   * at a time.
   */
  private SwingWorker<?, ?> worker;
  /**
   * Never reset once set, so after a close request start and chooseReport do nothing.
   */
  private boolean closing;
  /**
   * Tells the save job apart from the test job, since both occupy worker; a save cannot be
   * cancelled.
   */
  private boolean saving;

  /**
   * Builds the default runner around a CheckSupervisor created before delegating to the main
   * constructor.
   */
  public CheckWindow(final Input input) {
    final var supervisor = new CheckSupervisor();
    this(input, (cancelled, listener) ->
        supervisor.run(cancelled, listener));
  }

  CheckWindow(final Input input, final Runner runner) {
    super("Mekabits OpenGL Check");
    // Input carries no data; it is only required to be non-null.
    Objects.requireNonNull(input);
    this.runner = runner;

    final var icon =
        CheckWindow.class.getResource(
            "/com/lanririx/cnc/ui/brand/mekabits-icon.png");
    // A missing icon resource leaves the platform default icon.
    if (icon != null) setIconImage(new ImageIcon(icon).getImage());

    body.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    setContentPane(body);
    window(this, "opengl-check.window");

    final var header = tag(new JPanel(new BorderLayout(0, 12)),
        "opengl-check.introduction", "section");
    final var title = tag(new JLabel("Check OpenGL compatibility"),
        "opengl-check.title", "section");
    title.setFont(title.getFont().deriveFont(
        Font.BOLD, title.getFont().getSize2D() + 5));
    header.add(title, BorderLayout.NORTH);
    final var description = text("opengl-check.description",
        "section", 3);
    description.setText(
        "Test the graphics functions used by Mekabits. A small test scene "
            + "will open briefly. The test runs separately and stops after "
            + "30 seconds if it does not respond.\n"
            + "No project or settings are read. Nothing is sent automatically.");
    header.add(description, BorderLayout.CENTER);
    body.add(header, BorderLayout.NORTH);

    final var center = tag(new JPanel(new BorderLayout(0, 12)),
        "opengl-check.results", "section");
    empty.setText("Ready to test. You can review and save the report afterwards.");
    center.add(empty, BorderLayout.NORTH);
    details.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    // Unlike the other text areas from text(), the report is focusable so keyboard users can
    // scroll it.
    details.setFocusable(true);
    details.putClientProperty("ui.interactions", List.of("focus"));
    // Plain Tab and Shift+Tab replace the text area's default traversal keys, so focus can move
    // out of the report with the usual keys.
    details.setFocusTraversalKeys(
        KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
        Set.of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
    details.setFocusTraversalKeys(
        KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
        Set.of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
            InputEvent.SHIFT_DOWN_MASK)));
    details.setText(
        "The report will appear here after the test.\n"
            + "Java 25 and a graphical desktop are required.");
    final var scroll = tag(new JScrollPane(details),
        "opengl-check.report-scroll", "detailsPanel");
    center.add(scroll, BorderLayout.CENTER);
    body.add(center, BorderLayout.CENTER);

    final var footer = new JPanel(new BorderLayout(0, 12));
    final var messages = tag(new JPanel(new BorderLayout(0, 12)),
        "opengl-check.feedback", "section");
    status.setText("Ready");
    messages.add(status, BorderLayout.NORTH);
    // The error line stays hidden until a failure or a save error fills it.
    error.setForeground(new java.awt.Color(170, 35, 35));
    error.setText("");
    error.setVisible(false);
    messages.add(error, BorderLayout.CENTER);
    progress.setIndeterminate(false);
    progress.setVisible(false);
    messages.add(progress, BorderLayout.SOUTH);
    footer.add(messages, BorderLayout.CENTER);

    final var actions = tag(new JPanel(
        new FlowLayout(FlowLayout.RIGHT, 12, 0)), "opengl-check.actions",
        "actionBar");
    // With right-aligned FlowLayout the order leaves Close leftmost and Run rightmost.
    actions.add(close);
    actions.add(cancel);
    actions.add(save);
    actions.add(run);
    footer.add(actions, BorderLayout.SOUTH);
    body.add(footer, BorderLayout.SOUTH);

    // Save waits for a report; Cancel waits for a running test; busy() manages both afterwards.
    cancel.setEnabled(false);
    save.setEnabled(false);
    run.setToolTipText(
        "Run six graphics checks in an isolated process, with a 30-second limit.");
    cancel.setToolTipText(
        "Stop this diagnostic's graphics process and keep a cancellation report.");
    save.setToolTipText(
        "Choose a new ZIP file for the report shown above; existing files are never overwritten.");
    run.addActionListener(event -> start());
    cancel.addActionListener(event -> cancel());
    save.addActionListener(event -> chooseReport());
    close.addActionListener(event -> close());
    // The close box is routed through close(), which waits for a running job instead of disposing
    // at once.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override public void windowOpened(final WindowEvent event) {
        run.requestFocusInWindow();
      }
      @Override public void windowClosing(final WindowEvent event) {
        close();
      }
    });
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-or-close", () -> {
      // Escape stops a running test; while saving or idle it requests a close, which then waits
      // for the save to finish.
      if (worker != null && !saving) cancel(); else close();
    });
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_S,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
        "save-report", () -> {
          // Checking isEnabled makes the shortcut follow exactly the same state rules as the
          // button.
          if (save.isEnabled()) chooseReport();
        });
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
        "close", this::close);
    // Enter runs the test while the focused component does not consume it.
    getRootPane().setDefaultButton(run);
    body.putClientProperty("ui.state", "READY");
    setMinimumSize(new java.awt.Dimension(620, 520));
    setSize(820, 680);
    setLocationRelativeTo(null);
  }

  private void start() {
    // Ignores a second start while any job runs, and any start after a close request.
    if (worker != null || closing) return;
    report = null;
    cancellation = new AtomicBoolean();
    empty.setVisible(false);
    error.setVisible(false);
    details.setText(
        "Running the isolated graphics test…\n"
            + "The results will replace this message when the process has stopped.");
    body.putClientProperty("ui.state", "RUNNING");
    body.putClientProperty("ui.runOutcome", "");
    status.setText("Starting graphics process…");
    busy(true);
    progress.setVisible(true);
    progress.setIndeterminate(true);
    // Captured so this worker reads its own flag even after the field is replaced by a later run.
    final var owned = cancellation;
    final SwingWorker<CheckReport, String> task = new SwingWorker<>() {
      @Override protected CheckReport doInBackground() {
        return runner.run(
            owned, stage -> publish(stage));
      }

      @Override protected void process(final List<String> chunks) {
        // Drops chunks that arrive after this worker finished or was replaced, or once closing;
        // publish may batch several stages, so only the newest is shown.
        if (worker != this || isDone() || closing) return;
        // After cancellation, stage updates are suppressed so the "Stopping…" text stays visible.
        if (!owned.get() && !chunks.isEmpty()) {
          status.setText(chunks.get(chunks.size() - 1) + "…");
        }
      }

      @Override protected void done() {
        try {
          report = get();
          details.setText(report.text());
          details.setCaretPosition(0);
          // The enum name becomes the status prefix, e.g. TIMED_OUT gives "TIMED OUT — Review the
          // report for details and suggested next steps."
          status.setText(report.status().name().replace('_', ' ')
              + (report.status() == CheckReport.Status.PASSED
                  ? " — All six graphics checks passed. Review the report for details and limits."
                  : " — Review the report for details and suggested next steps."));
          body.putClientProperty("ui.runOutcome", report.status().name());
          body.putClientProperty("ui.runId", report.runId());
          // Only FAILED and TIMED_OUT copy the detail into the red error line; other outcomes are
          // described in the report text alone.
          if (report.status() == CheckReport.Status.FAILED
              || report.status() == CheckReport.Status.TIMED_OUT) {
            error.setText(report.detail());
            error.setVisible(true);
          }
        } catch (final Exception exception) {
          report = null;
          error.setText("The diagnostic could not complete: "
              + CheckReport.clean(exception.toString()));
          error.setVisible(true);
          status.setText("Failed to collect the diagnostic result.");
          body.putClientProperty("ui.runOutcome", "FAILED");
        } finally {
          // Clearing worker first lets busy() and later actions treat the window as idle.
          worker = null;
          progress.setIndeterminate(false);
          progress.setVisible(false);
          busy(false);
          body.putClientProperty("ui.state",
              report == null ? "FAILED" : report.status().name());
          // Do not start another graphics context while the previous
          // worker may still be running.
          if (report != null && !report.workerStopped()) {
            run.setEnabled(false);
          }
          // A close requested during the run completes here, after the result has been recorded.
          if (closing) finishClose();
          else if (save.isEnabled()) save.requestFocusInWindow();
          else run.requestFocusInWindow();
        }
      }
    };
    worker = task;
    task.execute();
    // During a run, Cancel is the only enabled action, so focus moves there.
    cancel.requestFocusInWindow();
  }

  private void cancel() {
    // Does nothing when idle or while saving.
    if (cancellation == null || worker == null || saving) return;
    cancellation.set(true);
    // The worker keeps running until the runner returns; done() re-enables the buttons.
    cancel.setEnabled(false);
    status.setText("Stopping the graphics process…");
  }

  private void close() {
    // Set first so the running job's done() calls finishClose instead of the window disposing
    // under it.
    closing = true;
    if (worker != null) {
      if (!saving) cancel();
      else status.setText(
          "Finishing the report save before closing…");
    } else finishClose();
  }

  private void finishClose() {
    body.putClientProperty("ui.lastOutcome", "CLOSED");
    dispose();
  }

  private void chooseReport() {
    // Saving needs an idle window with a report and no pending close.
    if (worker != null || report == null || closing) return;
    // The save job writes this exact report, the one currently displayed.
    final var snapshot = report;
    // The random id links this request to the picker dialog through matching client properties.
    final var interaction = UUID.randomUUID().toString();
    body.putClientProperty("ui.interactionId", interaction);
    body.putClientProperty("ui.lastOutcome", "");
    // Blocks until the modal picker returns; the suggested file name embeds the first eight
    // characters of runId, so a runId shorter than eight throws here.
    final var selection = SavePicker.show(this, new SavePicker.Input(
        interaction,
        "mekabits-opengl-" + snapshot.runId().substring(0, 8) + ".zip"));
    body.putClientProperty("ui.lastOutcome", selection.outcome().name());
    body.putClientProperty("ui.lastInteractionId", interaction);
    if (selection.outcome() == SavePicker.Outcome.CANCELLED) {
      status.setText("Save cancelled. The report is still available.");
      save.requestFocusInWindow();
      return;
    }
    // Set before busy(true) so busy leaves Cancel disabled (active && !saving is false).
    saving = true;
    busy(true);
    cancel.setEnabled(false);
    error.setVisible(false);
    status.setText("Saving report…");
    final SwingWorker<Void, Void> task = new SwingWorker<>() {
      @Override protected Void doInBackground() throws Exception {
        snapshot.save(selection.path());
        return null;
      }
      @Override protected void done() {
        try {
          get();
          status.setText(
              "Report saved. Review the ZIP before sharing it with support@vendor.example.");
          body.putClientProperty("ui.lastOutcome", "SAVED");
        } catch (final Exception exception) {
          error.setText("Could not save the report. Choose a new file or check "
              + "folder permissions. "
              + CheckReport.clean(exception.getCause() == null
                  ? exception.toString() : exception.getCause().toString()));
          error.setVisible(true);
          status.setText("Report not saved. The result remains available for retry.");
          body.putClientProperty("ui.lastOutcome", "SAVE_FAILED");
        } finally {
          // Clearing worker and saving lets the user retry a failed save or run again.
          worker = null;
          saving = false;
          busy(false);
          // A close requested during the save takes effect only after the file write has finished.
          if (closing) finishClose();
          else save.requestFocusInWindow();
        }
      }
    };
    worker = task;
    task.execute();
  }

  /**
   * Example: after a PASSED run whose worker stopped, busy(false) enables Run and Save and
   * disables Cancel; if workerStopped is false, Run stays disabled.
   */
  private void busy(final boolean active) {
    run.setEnabled(!active && (report == null || report.workerStopped()));
    save.setEnabled(!active && report != null);
    cancel.setEnabled(active && !saving);
  }

  private void bind(final KeyStroke stroke, final String key,
      final Runnable action) {
    // WHEN_IN_FOCUSED_WINDOW makes the shortcuts fire whichever component in the frame holds
    // focus.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(stroke, key);
    getRootPane().getActionMap().put(key, new javax.swing.AbstractAction() {
      @Override public void actionPerformed(final ActionEvent event) {
        action.run();
      }
    });
  }

  /**
   * Sets the component name, test id, role and interaction list, and mirrors id and role into the
   * accessible name and description; it returns the same component so field initializers can chain
   * it.
   */
  static <T extends JComponent> T tag(final T component, final String id,
      final String role, final String... interactions) {
    component.setName(id);
    component.putClientProperty("ui.testId", id);
    component.putClientProperty("ui.role", role);
    component.putClientProperty("ui.interactions", List.of(interactions));
    if (component.getAccessibleContext() != null) {
      component.getAccessibleContext().setAccessibleName(id);
      component.getAccessibleContext().setAccessibleDescription(role);
    }
    return component;
  }

  /**
   * Builds a read-only, word-wrapped, transparent, non-focusable area that behaves like a
   * multi-line label.
   */
  private static JTextArea text(final String id, final String role, final int rows) {
    final var area = tag(new JTextArea(rows, 0), id, role);
    area.setEditable(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setOpaque(false);
    area.setFocusable(false);
    return area;
  }

  private static JButton button(final String label, final String id, final String role) {
    return tag(new JButton(label), id, role, "click", "focus");
  }

  /**
   * The instance id appends a fresh UUID to the definition, e.g. "opengl-check.window#<uuid>", so
   * two windows of the same kind stay distinct.
   */
  static void window(final RootPaneContainer window, final String definition) {
    final var content = (JComponent) window.getContentPane();
    tag(content, definition, "window");
    content.putClientProperty("ui.windowDefinitionId", definition);
    content.putClientProperty("ui.windowInstanceId", definition + "#" + UUID.randomUUID());
  }

  /** Modal chooser that only selects the destination path for a report. */
  static final class SavePicker {
    enum Outcome { SELECTED, CANCELLED }

    record Input(String interactionId, String suggestedName) {}
    record Result(Outcome outcome, Path path) {}

    /**
     * APPLICATION_MODAL makes setVisible(true) block until finish disposes the dialog, so the
     * result is known when show returns.
     */
    static Result show(final Window owner, final Input input) {
      final JFileChooser chooser = tag(
          new JFileChooser(),
          "opengl-save.chooser",
          "field",
          "focus");
      chooser.setDialogType(JFileChooser.SAVE_DIALOG);
      chooser.setSelectedFile(new File(input.suggestedName()));
      chooser.setFileFilter(new FileNameExtensionFilter(
          "Diagnostic report (*.zip)", "zip"));
      final var dialog = new JDialog(
          owner, "Save OpenGL report", Dialog.ModalityType.APPLICATION_MODAL);
      final var content = new JPanel(new BorderLayout());
      content.add(chooser);
      dialog.setContentPane(content);
      window(dialog, "opengl-save.dialog");
      content.putClientProperty("ui.interactionId", input.interactionId());
      content.putClientProperty(
          "ui.availableOutcomes", "SELECTED,CANCELLED");
      // Records the caller window's instance id so the dialog can be traced back to the window
      // that opened it.
      if (owner instanceof RootPaneContainer root) {
        content.putClientProperty(
            "ui.callerWindowInstanceId",
            ((JComponent) root.getContentPane()).getClientProperty("ui.windowInstanceId"));
      }
      // A one-element array lets the lambdas below store the outcome, since they cannot assign a
      // local.
      final Result[] result = {null};
      final Consumer<Result> finish = value -> {
        // The first outcome wins; any later event is ignored, so the dialog is disposed once.
        if (result[0] != null) return;
        result[0] = value;
        content.putClientProperty("ui.lastOutcome", value.outcome().name());
        dialog.dispose();
      };
      chooser.addActionListener(event -> {
        if (JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())
            && chooser.getSelectedFile() != null) {
          var path = chooser.getSelectedFile().toPath();
          // The extension check ignores case: "report" becomes "report.zip" while "REPORT.ZIP" is
          // kept.
          if (!path.getFileName().toString().toLowerCase(java.util.Locale.ROOT)
              .endsWith(".zip")) {
            path = path.resolveSibling(path.getFileName() + ".zip");
          }
          // A relative selection is resolved against the process working directory.
          finish.accept(new Result(Outcome.SELECTED, path.toAbsolutePath()));
        } else if (JFileChooser.CANCEL_SELECTION.equals(event.getActionCommand())) {
          finish.accept(new Result(Outcome.CANCELLED, null));
        }
      });
      // The close box and Escape both yield CANCELLED, so every way of dismissing the dialog
      // produces an outcome.
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      dialog.addWindowListener(new WindowAdapter() {
        @Override public void windowClosing(final WindowEvent event) {
          finish.accept(new Result(Outcome.CANCELLED, null));
        }
      });
      dialog.getRootPane().registerKeyboardAction(
          event -> finish.accept(new Result(Outcome.CANCELLED, null)),
          KeyStroke.getKeyStroke("ESCAPE"),
          JComponent.WHEN_IN_FOCUSED_WINDOW);
      dialog.pack();
      // Runs after pack() and matches the chooser's buttons by their "Save" and "Cancel" labels,
      // so buttons with other labels stay untagged.
      tagChooser(chooser);
      dialog.setLocationRelativeTo(owner);
      dialog.setVisible(true);
      // Fails loudly if the modal loop ended without any handler recording an outcome.
      return Objects.requireNonNull(result[0],
          "Save picker closed without an outcome");
    }

    /**
     * Walks the component tree depth-first, since the chooser's buttons sit inside nested panels.
     */
    private static void tagChooser(final java.awt.Container container) {
      for (final var child : container.getComponents()) {
        if (child instanceof JButton button) {
          if ("Save".equals(button.getText())) {
            tag(button, "opengl-save.confirm", "primaryAction", "click", "focus");
          } else if ("Cancel".equals(button.getText())) {
            tag(button, "opengl-save.cancel", "secondaryAction", "click", "focus");
          }
        }
        if (child instanceof java.awt.Container nested) tagChooser(nested);
      }
    }
  }
}
