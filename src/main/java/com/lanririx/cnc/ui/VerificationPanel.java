/*
 * Displays the outcome of a toolpath verification and offers navigation to the offending movement.
 * The constructor builds a summary of status, coverage and error labels, a diagnostics button
 * above a read-only details text, and an action bar with a view-movement button and a run button
 * driven by the supplied verify Action. display maps each result state to fixed texts and enables
 * both navigation buttons only when the result locates a movement in the given paths. The navigate
 * consumer receives false for selection only and true for selection plus framing. Components are
 * tagged through CncUiMetadata with identifiers and roles.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

final class VerificationPanel extends JPanel {

  private final JLabel status;
  private final JLabel coverage;
  private final JLabel error;
  private final JTextArea details;
  private final JButton diagnostics;
  private final JButton show;
  /**
   * Replaced on every display call and returned unchanged by result().
   */
  private PathVerification.Result result = PathVerification.Result.empty();

  VerificationPanel(Action verify, Consumer<Boolean> navigate) {
    super(new BorderLayout(0, 16));
    CncUiMetadata.tag(this, "analysis.verification", "section");
    setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    status = CncUiMetadata.tag(new JLabel("Not verified"), "verification.status", "statusMessage");
    // A single space rather than empty text keeps these labels at text height, so the layout does
    // not jump when messages appear.
    coverage = CncUiMetadata.tag(new JLabel(" "), "verification.coverage", "statusMessage");
    error = CncUiMetadata.tag(new JLabel(" "), "verification.error", "errorMessage");
    details = CncUiMetadata.tag(new JTextArea(), "verification.details", "detailsPanel", "focus");
    diagnostics = CncUiMetadata.tag(new JButton("No detected movement"), "verification.diagnostics",
        "secondaryAction", "click", "focus");
    show = CncUiMetadata.tag(new JButton("View movement"), "verification.view-movement", "secondaryAction",
        "click", "focus");
    JPanel summary = CncUiMetadata.tag(new JPanel(), "verification.summary", "section");
    summary.setLayout(new BoxLayout(summary, BoxLayout.Y_AXIS));
    JLabel title = new JLabel("Toolpath verification");
    title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 2));
    summary.add(title);
    summary.add(Box.createVerticalStrut(16));
    summary.add(status);
    summary.add(Box.createVerticalStrut(12));
    summary.add(coverage);
    summary.add(Box.createVerticalStrut(12));
    summary.add(error);
    add(summary, BorderLayout.NORTH);
    JPanel content = new JPanel(new BorderLayout(0, 12));
    diagnostics.setHorizontalAlignment(SwingConstants.LEFT);
    diagnostics.setToolTipText("Select this movement in global Analysis without moving the camera.");
    // false selects the movement without moving the camera; the show button below passes true to
    // also frame it.
    diagnostics.addActionListener(e -> navigate.accept(false));
    content.add(diagnostics, BorderLayout.NORTH);
    details.setEditable(false);
    details.setLineWrap(true);
    details.setWrapStyleWord(true);
    // The Label font makes the wrapped details read like the surrounding labels rather than in the
    // text area's default font.
    details.setFont(UIManager.getFont("Label.font"));
    content.add(new JScrollPane(details), BorderLayout.CENTER);
    add(content, BorderLayout.CENTER);
    JPanel actions = CncUiMetadata.tag(new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0)),
        "verification.actions", "actionBar");
    show.setToolTipText("Select and frame the detected movement in global Analysis. Changes the camera only when requested.");
    show.addActionListener(e -> navigate.accept(true));
    JButton run = CncUiMetadata.tag(new JButton(verify), "verification.run", "primaryAction",
        "click", "focus");
    actions.add(show);
    actions.add(run);
    add(actions, BorderLayout.SOUTH);
    // Renders the initial empty result with no paths, so every label and button starts in a
    // defined state.
    display(result, List.of());
  }

  /**
   * The diagnostics and show buttons are always enabled together, so show's state tells whether a
   * movement was located. Nothing happens while the panel is not on screen.
   */
  void focusResult() {
    if (!isShowing()) {
      return;
    }
    if (show.isEnabled()) {
      diagnostics.requestFocusInWindow();
    } else {
      details.requestFocusInWindow();
    }
  }

  PathVerification.Result result() {
    return result;
  }

  /**
   * paths must be the list the result was computed over, because path() is used as an index into
   * it for the label.
   */
  void display(PathVerification.Result value, List<ToolpathData> paths) {
    result = value;
    status.setText(switch (value.state()) {
      case NOT_VERIFIED -> "Not verified";
      case RUNNING -> "Verification in progress";
      case PASSED -> "Passed";
      case FAILED -> "Failed — stopped at the first detected inconsistency";
      case CANCELLED -> "Cancelled — verification incomplete";
      case INCOMPLETE -> "Incomplete";
      case OUTDATED -> "Outdated — run Process and verify again";
    });
    // Exposes the raw state name, for example "FAILED", as a client property on the panel.
    putClientProperty("ui.verificationState", value.state().name());
    coverage.setText(switch (value.state()) {
      case NOT_VERIFIED -> "Run Verify toolpaths after Process to check these movements.";
      case RUNNING -> "Checking finished toolpaths…";
      case OUTDATED -> "The previous result does not apply to the current inputs.";
      case CANCELLED, INCOMPLETE ->
          "Verification did not complete; unchecked movements remain unverified.";
      // Reached only for PASSED and FAILED, for example "Completed applicable strategies: 2 / 3 ·
      // strategy paths: 4".
      default -> "Completed applicable strategies: " + value.completed() + " / "
          + value.applicable() + " · strategy paths: " + value.total();
    });
    error.setForeground(UiStyle.errorColor());
    // FAILED shows the violated constraint. INCOMPLETE shows a generic message only when the
    // detail carries the controller's "Technical error:" prefix. Otherwise the text is a single
    // space.
    error.setText(value.state() == PathVerification.State.FAILED
        ? value.constraint()
        : value.state() == PathVerification.State.INCOMPLETE
              && value.detail().startsWith("Technical error:")
        ? "Verification could not complete"
        : " ");
    // An OUTDATED result is never navigable, even if its stored location still resolves, because
    // it describes earlier inputs.
    boolean located = value.globalSegment(paths) >= 0
        && value.state() != PathVerification.State.OUTDATED;
    // The strategy number is one-based and the segments are shown as stored; for example, path 0
    // gives "Strategy 1 · <label> · segment 5 (global 17, zero-based)".
    diagnostics.setText(located
        ? "Strategy " + (value.path() + 1) + " · " + paths.get(value.path()).getLabel()
            + " · segment " + value.segment() + " (global "
            + value.globalSegment(paths) + ", zero-based)"
        : "No detected movement");
    diagnostics.setEnabled(located);
    show.setEnabled(located);
    // One line per path; an empty path is reported before its final check is considered, for
    // example "Strategy 2: <label> — final check available".
    String scope = IntStream.range(0, paths.size())
        .mapToObj(i -> "Strategy " + (i + 1) + ": " + paths.get(i).getLabel() + " — "
            + (paths.get(i).isEmpty() ? "empty path"
            : paths.get(i).getFinalCheck() == null
                ? "no separate final check" : "final check available"))
        .collect(Collectors.joining("\n"));
    // The elapsed line appears only when nanos is positive; for example, 1_500_000_000 prints
    // "1.500 s". Locale.ROOT keeps the dot as the decimal separator.
    details.setText(value.detail() + "\n\n"
        + (value.nanos() > 0
            ? String.format(Locale.ROOT,
                "Verification elapsed: %.3f s%n%n", value.nanos() / 1_000_000_000d)
            : "") + scope
        + "\n\nChecks cover indexed and Longitudinal Roughing clearance, and finishing protection. "
        + "Rotary parallel has no separate final check.\n\n"
        + "A failure identifies an inconsistency in generated movements; no movements are changed. "
        + "Unchecked movements remain unverified after an interruption. Passed applies to the checks listed above.");
    // Moves the caret back to the start so the scroll pane shows the top of the new text.
    details.setCaretPosition(0);
  }
}
