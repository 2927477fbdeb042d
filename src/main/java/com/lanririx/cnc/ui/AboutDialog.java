/*
 * Builds a modal dialog with four tabs (release identity, license, safety notes, third-party
 * notices) and blocks until the user dismisses it, then returns how it ended. show assembles the
 * title, tabs and footer, and tags components and client properties so the interaction id, the
 * available outcomes, the active tab and the final outcome can be read from the component tree.
 * Every way out (the Close button, Enter, Escape and the window's close control) goes through one
 * finish callback, which records only the first outcome and disposes the dialog. The helper
 * methods build read-only, word-wrapped text areas for both the overview tab and the document
 * tabs.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.release.ReleaseInfo;
import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.UIManager;

/** Readable support identity and legal documents owned by one Mekabits window. */
final class AboutDialog {
  /**
   * The order of these constants must match the order in which show adds tabs: ordinal() selects
   * the initial tab and the change listener maps the selected index back through values(), so
   * reordering either side mislabels tabs.
   */
  enum Page { ABOUT, LICENSE, SAFETY, THIRD_PARTY }
  enum Outcome { ACKNOWLEDGED, CANCELLED }

  private AboutDialog() {}

  /**
   * owner may be null, in which case the dialog is placed at 80,80; interaction must not be null
   * because its toString() is stored. Returns ACKNOWLEDGED for Close or Enter, CANCELLED for
   * Escape or the window's close control.
   */
  static Outcome show(Window owner, Page initialPage, UUID interaction) {
    var release = ReleaseInfo.current();
    JDialog dialog = new JDialog(owner, "About Mekabits", Dialog.ModalityType.APPLICATION_MODAL);
    JPanel body = new JPanel(new BorderLayout(0, 16));
    body.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    dialog.setContentPane(body);
    dialog.setIconImage(ApplicationIdentity.icon());
    CncUiMetadata.window(dialog, "about.dialog");
    body.putClientProperty("ui.interactionId", interaction.toString());
    body.putClientProperty("ui.availableOutcomes", "ACKNOWLEDGED,CANCELLED");
    body.putClientProperty("ui.initialPage", initialPage.name());
    // The caller's window instance id is copied only when the owner has a root pane; the cast
    // assumes that content pane is a JComponent.
    if (owner instanceof RootPaneContainer root) {
      body.putClientProperty("ui.callerWindowInstanceId",
          ((JComponent) root.getContentPane()).getClientProperty("ui.windowInstanceId"));
    }

    JLabel title = CncUiMetadata.tag(new JLabel("Mekabits"),
        "about.title", "section");
    // Enlarges the current label font by 8 points and makes it bold.
    title.setFont(title.getFont().deriveFont(Font.BOLD,
        title.getFont().getSize2D() + 8f));
    title.setIcon(new ImageIcon(ApplicationIdentity.icon()
        .getScaledInstance(48, 48, Image.SCALE_SMOOTH)));
    title.setIconTextGap(12);
    body.add(title, BorderLayout.NORTH);

    JTabbedPane tabs = CncUiMetadata.tag(new JTabbedPane(),
        "about.tabs", "tabContainer", "focus");
    tabs.addTab("About", overview(release));
    tabs.addTab("License", document("about.license",
        ApplicationNotices.license()));
    tabs.addTab("Safety", document("about.safety",
        ApplicationNotices.safety()));
    tabs.addTab("Third-party notices", document("about.third-party",
        ApplicationNotices.thirdParty()));
    tabs.setSelectedIndex(initialPage.ordinal());
    tabs.putClientProperty("ui.tabIds", "ABOUT,LICENSE,SAFETY,THIRD_PARTY");
    tabs.putClientProperty("ui.activeTab", initialPage.name());
    // Keeps ui.activeTab in step with every tab switch, not just the initial page.
    tabs.addChangeListener(event -> tabs.putClientProperty("ui.activeTab",
        Page.values()[tabs.getSelectedIndex()].name()));
    body.add(tabs, BorderLayout.CENTER);

    // A one-element array lets the finish lambda store the result that show reads after the modal
    // setVisible call returns.
    Outcome[] outcome = { null };
    Consumer<Outcome> finish = value -> {
      // First outcome wins: a second trigger, such as Escape pressed while Close is being handled,
      // is ignored, so the outcome is logged once and dispose runs once.
      if (outcome[0] != null) {
        return;
      }
      outcome[0] = value;
      body.putClientProperty("ui.outcome", value.name());
      Logger.getLogger(AboutDialog.class.getName()).info("About interaction="
          + interaction + " outcome=" + value);
      dialog.dispose();
    };

    JPanel footer = new JPanel(new BorderLayout(12, 0));
    JLabel status = CncUiMetadata.tag(new JLabel(" "),
        "about.status", "statusMessage");
    footer.add(status, BorderLayout.CENTER);
    JPanel actions = CncUiMetadata.tag(new JPanel(
        new FlowLayout(FlowLayout.RIGHT, 12, 0)),
        "about.actions", "actionBar");
    JButton copy = CncUiMetadata.tag(new JButton("Copy information"),
        "about.copy", "secondaryAction", "click", "focus");
    copy.setToolTipText("Copy the public version, full build reference and source snapshot for a support request.");
    // A clipboard failure is shown in the status label, with the exception message as its tooltip,
    // rather than propagating out of the listener.
    copy.addActionListener(event -> {
      try {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
            new StringSelection(release.supportText()), null);
        status.setText("Information copied.");
      } catch (IllegalStateException | SecurityException error) {
        status.setText("Clipboard unavailable.");
        status.setToolTipText(error.getMessage());
      }
    });
    JButton close = CncUiMetadata.tag(new JButton("Close"),
        "about.close", "primaryAction", "click", "focus");
    close.addActionListener(event -> finish.accept(Outcome.ACKNOWLEDGED));
    actions.add(copy);
    actions.add(close);
    footer.add(actions, BorderLayout.EAST);
    body.add(footer, BorderLayout.SOUTH);

    // With DO_NOTHING_ON_CLOSE, the close control only fires windowClosing, which records
    // CANCELLED before finish disposes the dialog; with a dispose default, the dialog could close
    // with no outcome recorded.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent event) {
        close.requestFocusInWindow();
      }

      @Override
      public void windowClosing(WindowEvent event) {
        finish.accept(Outcome.CANCELLED);
      }
    });
    // Enter activates Close, so it yields ACKNOWLEDGED; Escape is bound separately to CANCELLED.
    dialog.getRootPane().setDefaultButton(close);
    dialog.getRootPane().registerKeyboardAction(
        event -> finish.accept(Outcome.CANCELLED),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    dialog.setMinimumSize(new Dimension(480, 360));
    // Asks for 720×620 at a 40 px offset from the owner (or at 80,80 without one) and passes that,
    // the 480×360 minimum and the available screens to WorkspaceScreens.fit for the final bounds.
    dialog.setBounds(WorkspaceScreens.fit(new Rectangle(
        owner == null ? 80 : owner.getX() + 40,
        owner == null ? 80 : owner.getY() + 40, 720, 620),
        new Dimension(480, 360), WorkspaceScreens.available()));
    // The dialog is application-modal, so this call blocks until finish calls dispose.
    dialog.setVisible(true);
    // Throws NullPointerException if the dialog became hidden without any path calling finish.
    return Objects.requireNonNull(outcome[0], "About dialog closed without outcome");
  }

  /**
   * Label/value rows take grid rows 0–4; the note in row 5 spans both columns and takes all extra
   * vertical space (weighty 1). Everything sits in a borderless scroll pane.
   */
  private static JScrollPane overview(ReleaseInfo release) {
    JPanel panel = CncUiMetadata.tag(new WrappingPanel(), "about.identity", "section");
    panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    row(panel, 0, "Version", release.version(), "about.version");
    row(panel, 1, "Build", release.buildReference(), "about.build");
    row(panel, 2, "Author", "Jordan Sample", "about.author");
    row(panel, 3, "Copyright", "© 2026 Jordan Sample", "about.copyright");
    row(panel, 4, "License", "Proprietary software", "about.license-summary");
    JTextArea note = text("about.access", "Beta testers have free access to Mekabits and "
        + "previews of future versions, including personal, professional and commercial use. "
        + "See License for the terms.\n\nVerify generated G-code before machining. See Safety before running a program.\n\ncnc-app.example");
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 5;
    constraints.gridwidth = 2;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new java.awt.Insets(16, 0, 0, 0);
    panel.add(note, constraints);
    JScrollPane scroll = new JScrollPane(panel);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    return scroll;
  }

  /**
   * The label column gets a fixed 140 px preferred width so that values line up. The same
   * constraints object is then reused for the value in column 1, keeping gridy and the NORTHWEST
   * anchor, and adding horizontal fill, weight and no right inset.
   */
  private static void row(JPanel panel, int row, String label, String value, String id) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.insets = new java.awt.Insets(0, 0, 12, 12);
    JLabel name = new JLabel(label);
    name.setPreferredSize(new Dimension(140, name.getPreferredSize().height));
    panel.add(name, constraints);
    JTextArea field = text(id, value);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new java.awt.Insets(0, 0, 12, 0);
    panel.add(field, constraints);
  }

  /**
   * Each document tab is a single text area with 16 px padding inside a borderless scroll pane.
   */
  private static JScrollPane document(String id, String value) {
    JTextArea text = text(id, value);
    text.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    JScrollPane scroll = new JScrollPane(text);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    return scroll;
  }

  /**
   * A read-only, word-wrapped area styled with the label font, the label foreground and the panel
   * background so it reads like a label but can be selected and focused. Setting the caret to 0
   * keeps the scroll pane showing the start of the text.
   */
  private static JTextArea text(String id, String value) {
    JTextArea text = CncUiMetadata.tag(new JTextArea(value), id,
        "detailsPanel", "focus");
    text.setEditable(false);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    text.setFont(UIManager.getFont("Label.font"));
    text.setBackground(UIManager.getColor("Panel.background"));
    text.setForeground(UIManager.getColor("Label.foreground"));
    text.setCaretPosition(0);
    return text;
  }

  /**
   * Tracking the viewport width forces the wrapped text areas to the viewport's width so they wrap
   * instead of widening the panel. Not tracking the height lets the vertical scrollbar appear when
   * the rows are taller than the tab.
   */
  private static final class WrappingPanel extends JPanel implements Scrollable {
    WrappingPanel() {
      super(new GridBagLayout());
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
      return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
      // One page minus 16 px of overlap, and never less than 16: a 400 px tall view scrolls 384 px
      // per block.
      return Math.max(16, visible.height - 16);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }
}
