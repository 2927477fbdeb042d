/*
 * Shows a modal Swing dialog that lists Snapmaker machines, lets the user tick project files, and
 * uploads the ticked files to the chosen machine. Discovery runs on a SwingWorker through the
 * Network seam, and its results are merged into the list model by host. Sending runs on
 * SendWorker, which connects (possibly waiting for touchscreen approval), uploads files in order
 * and publishes Object[] updates that process applies to the progress bar and the per-file arrays.
 * The arrays selected, state and percent follow the order of files and are shared by the table
 * model, the renderer and the worker callbacks on the event thread. A non-null sendWorker means a
 * send is running, and refreshSend uses it to lock the controls and turn Close into Cancel.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.snapmaker.SnapmakerDiscovery;
import com.lanririx.cnc.snapmaker.SnapmakerHttpConnection;
import com.lanririx.cnc.snapmaker.SnapmakerMachine;
import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Sends the project's G-code files to a Snapmaker over its local HTTP API.
 * Machines that speak SACP are reported but not supported yet.
 *
 * <p>A connection may need one tap on the touchscreen prompt; the progress
 * text asks for it meanwhile. The approved token is remembered and reused.
 */
final class SnapmakerSendDialog {

  /** How long the touchscreen prompt can take before we give up. */
  static final Duration APPROVAL_TIMEOUT = Duration.ofMinutes(2);

  /** One file of the current project that will be sent. The tool and
   *  strategy details are for display only. */
  record SendFile(String fileName, String tool, String strategies, byte[] content) {
    /**
     * The content array is cloned, so later changes to the caller's array do not alter the bytes
     * that get sent.
     */
    SendFile {
      Objects.requireNonNull(fileName, "fileName");
      content = content.clone();
    }
  }

  /** Remembered target: the last machine connected to, and its token. */
  record Remembered(String host, String name, String token) {}

  /** Network seams: discovery and opening a connection. */
  interface Network {
    /**
     * Returns the machines that answered; the list may be empty.
     */
    java.util.List<SnapmakerMachine> discover() throws IOException;
    /**
     * The token may be empty when no approved token is known for this host.
     */
    SnapmakerHttpConnection open(SnapmakerMachine machine, String token);
  }

  /**
   * Delegates discovery to SnapmakerDiscovery with its default timeout and builds a connection
   * from the machine's host and the given token.
   */
  static final Network REAL_NETWORK = new Network() {
    @Override
    public java.util.List<SnapmakerMachine> discover() throws IOException {
      return SnapmakerDiscovery.discover(SnapmakerDiscovery.DEFAULT_TIMEOUT);
    }

    @Override
    public SnapmakerHttpConnection open(SnapmakerMachine machine, String token) {
      return new SnapmakerHttpConnection(machine.host(), token);
    }
  };

  /**
   * These strings are stored in state[], compared with equals in the worker, model and renderer,
   * and shown as table text, so a change here changes both matching and display.
   */
  static final String WAITING = "Waiting";
  static final String SENDING = "Sending";
  static final String SENT = "Sent";
  static final String FAILED = "Failed";
  static final String NOT_SENT = "Not sent";

  private final javax.swing.JDialog dialog;
  private final Network network;
  private final java.util.function.Consumer<Remembered> remember;
  /**
   * Not final: saveRemembered replaces it after every connection attempt, and startSend reuses its
   * token only when the host matches.
   */
  private Remembered remembered;

  /**
   * Fixed copy of the files; selected, state and percent share its indexes and length.
   */
  private final List<SendFile> files;
  /**
   * Every file starts ticked, and a file is unticked once it is sent.
   */
  private final boolean[] selected;
  /**
   * A null entry means the file was never queued, and it shows a blank status.
   */
  private final String[] state;
  /**
   * Only shown while the state is SENDING.
   */
  private final int[] percent;

  private final javax.swing.DefaultListModel<SnapmakerMachine> machines =
      new javax.swing.DefaultListModel<>();
  private final javax.swing.JList<SnapmakerMachine> machineList =
      CncUiMetadata.tag(new javax.swing.JList<>(machines), "snapmaker.machines", "list",
          "selectValue", "focus");
  private final javax.swing.JLabel searchStatus =
      CncUiMetadata.tag(new javax.swing.JLabel(" "), "snapmaker.search-status", "statusMessage");
  private final javax.swing.JButton search =
      CncUiMetadata.tag(new javax.swing.JButton("Search again"), "snapmaker.search",
          "secondaryAction", "click", "focus");
  private final javax.swing.JButton addAddress =
      CncUiMetadata.tag(new javax.swing.JButton("Add by IP address…"), "snapmaker.add-address",
          "secondaryAction", "click", "focus");

  private final FilesModel filesModel = new FilesModel();
  /**
   * The tooltip shows the file name, tool and strategies, HTML-escaped because the text is wrapped
   * in html tags.
   */
  private final javax.swing.JTable fileTable = CncUiMetadata.tag(
      new javax.swing.JTable(filesModel) {
        @Override public String getToolTipText(MouseEvent event) {
          int row = rowAtPoint(event.getPoint());
          // rowAtPoint gives -1 below the last row, and null then means no tooltip.
          if (row < 0) return null;
          SendFile file = files.get(row);
          return "<html>" + escape(file.fileName()) + "<br>"
              + escape(file.tool()) + "<br>" + escape(file.strategies()) + "</html>";
        }
      }, "snapmaker.files", "table", "click", "focus");

  private final javax.swing.JLabel progressText =
      CncUiMetadata.tag(new javax.swing.JLabel(" "), "snapmaker.status", "statusMessage");
  /**
   * The range 0 to 1000 gives tenth-of-percent steps; process maps sent bytes onto it.
   */
  private final javax.swing.JProgressBar progress = new javax.swing.JProgressBar(0, 1000);
  private final javax.swing.JButton send =
      CncUiMetadata.tag(new javax.swing.JButton(), "snapmaker.send", "primaryAction", "click", "focus");
  private final javax.swing.JButton close =
      CncUiMetadata.tag(new javax.swing.JButton("Close"), "snapmaker.close", "secondaryAction", "click", "focus");

  /**
   * Kept so that overlapping searches are refused and a running search can be cancelled on close.
   */
  private javax.swing.SwingWorker<?, ?> searchWorker;
  /**
   * Null whenever no send is running; it serves as the idle flag for the whole dialog.
   */
  private SendWorker sendWorker;

  private SnapmakerSendDialog(Window owner, List<SendFile> files, String verification,
                              Remembered remembered, java.util.function.Consumer<Remembered> remember,
                              Network network) {
    // The arrays below are sized from the same list, so their indexes match this copy.
    this.files = List.copyOf(files);
    this.selected = new boolean[files.size()];
    java.util.Arrays.fill(selected, true);
    this.state = new String[files.size()];
    this.percent = new int[files.size()];
    // A null argument becomes a blank record, so later isBlank and equals checks need no null
    // test.
    this.remembered = remembered == null ? new Remembered("", "", "") : remembered;
    this.remember = remember;
    this.network = network;

    dialog = new javax.swing.JDialog(owner, "Send to Snapmaker",
        Dialog.ModalityType.APPLICATION_MODAL);
    javax.swing.JPanel body = new javax.swing.JPanel(new BorderLayout(0, 12));
    body.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
    dialog.setContentPane(body);
    CncUiMetadata.window(dialog, "snapmaker.dialog");

    javax.swing.JPanel content = new javax.swing.JPanel();
    content.setLayout(new javax.swing.BoxLayout(content, javax.swing.BoxLayout.Y_AXIS));

    // Machine selection.
    content.add(section("1. Machine"));
    machineList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    machineList.setVisibleRowCount(3);
    machineList.setCellRenderer(new MachineRenderer());
    // The prototype lets the JList size its cells without measuring every entry; its text only
    // sets the row size.
    machineList.setPrototypeCellValue(new SnapmakerMachine(
        "Snapmaker name", "192.168.100.100", "Snapmaker 2 Model A350", "IDLE", false));
    machineList.addListSelectionListener(event -> refreshSend());
    content.add(left(new javax.swing.JScrollPane(machineList)));
    javax.swing.JPanel machineActions =
        new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 4));
    machineActions.add(search);
    machineActions.add(javax.swing.Box.createHorizontalStrut(8));
    machineActions.add(addAddress);
    machineActions.add(javax.swing.Box.createHorizontalStrut(12));
    machineActions.add(searchStatus);
    content.add(left(machineActions));

    content.add(javax.swing.Box.createVerticalStrut(10));

    // File selection.
    content.add(section("2. Files of the current project"));
    fileTable.setFillsViewportHeight(true);
    fileTable.setRowSelectionAllowed(false);
    fileTable.getColumnModel().getColumn(0).setMaxWidth(36);
    fileTable.getColumnModel().getColumn(1).setPreferredWidth(240);
    fileTable.getColumnModel().getColumn(2).setPreferredWidth(240);
    fileTable.getColumnModel().getColumn(3).setMaxWidth(80);
    fileTable.getColumnModel().getColumn(4).setPreferredWidth(90);
    fileTable.getColumnModel().getColumn(4).setMaxWidth(110);
    fileTable.getColumnModel().getColumn(4).setCellRenderer(new StatusRenderer());
    javax.swing.JScrollPane fileScroll = new javax.swing.JScrollPane(fileTable);
    // The viewport shows between 2 and 6 rows: with 10 files and a row height of 16 it is 6 × 16 =
    // 96 pixels high, and with 1 file it is 2 rows high.
    fileTable.setPreferredScrollableViewportSize(new Dimension(770,
        fileTable.getRowHeight() * Math.max(2, Math.min(6, files.size()))));
    content.add(left(fileScroll));

    content.add(javax.swing.Box.createVerticalStrut(8));
    javax.swing.JLabel notice = CncUiMetadata.tag(new javax.swing.JLabel(
        "<html>Files are stored on the machine only. Change the tool, set the origin, "
            + "then start each file from the Snapmaker touchscreen.<br>"
            + "Verification: " + verification + "</html>"), "snapmaker.notice", "statusMessage");
    // scaled dereferences the icon, so a look-and-feel without this icon leaves the label without
    // one.
    notice.setIcon(UIManager.getIcon("OptionPane.warningIcon") == null ? null
        : scaled(UIManager.getIcon("OptionPane.warningIcon")));
    content.add(left(notice));

    content.add(javax.swing.Box.createVerticalStrut(10));
    content.add(left(progressText));
    content.add(left(progress));

    body.add(content, BorderLayout.CENTER);

    javax.swing.JPanel buttons = new javax.swing.JPanel(
        new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
    buttons.add(close);
    buttons.add(send);
    body.add(buttons, BorderLayout.SOUTH);
    dialog.getRootPane().setDefaultButton(send);

    search.addActionListener(event -> startSearch());
    addAddress.addActionListener(event -> addByAddress());
    send.addActionListener(event -> startSend());
    close.addActionListener(event -> closeOrCancel());
    // The window's close box is routed to closeOrCancel, so closing during a send cancels it
    // instead of disposing the dialog mid-upload.
    dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent event) { closeOrCancel(); }
    });

    // The remembered host is listed before any search, with an empty model and status; the
    // renderer marks it as not found, and a later discovery of the same host replaces it in place
    // through merge.
    if (!this.remembered.host().isBlank()) {
      machines.addElement(new SnapmakerMachine(
          this.remembered.name(), this.remembered.host(), "", "", false));
      machineList.setSelectedIndex(0);
    }
    refreshSend();
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
  }

  /**
   * The constructor builds everything, and invokeLater queues the pack and the first search.
   * setVisible then blocks because the dialog is modal, and the queued task runs inside the modal
   * event loop once the dialog is up.
   */
  static void show(Window owner, List<SendFile> files, String verification,
                   Remembered remembered, java.util.function.Consumer<Remembered> remember,
                   Network network) {
    SnapmakerSendDialog view = new SnapmakerSendDialog(
        owner, files, verification, remembered, remember, network);
    javax.swing.SwingUtilities.invokeLater(() -> {
      view.dialog.pack();
      view.startSearch();
    });
    view.dialog.setVisible(true);
  }

  // --- discovery ---------------------------------------------------------

  private void startSearch() {
    // Ignores the request while a search is still running.
    if (searchWorker != null && !searchWorker.isDone()) return;
    searchStatus.setText("Searching the network…");
    search.setEnabled(false);
    searchWorker = new javax.swing.SwingWorker<java.util.List<SnapmakerMachine>, Void>() {
      @Override protected java.util.List<SnapmakerMachine> doInBackground() throws Exception {
        return network.discover();
      }

      @Override protected void done() {
        // Search stays disabled if a send started meanwhile.
        search.setEnabled(sendWorker == null);
        try {
          // get rethrows a failure of discover wrapped in an ExecutionException, which is handled
          // below.
          java.util.List<SnapmakerMachine> found = get();
          merge(found);
          searchStatus.setText(found.isEmpty()
              ? "No Snapmaker answered. Check it's on the same Wi-Fi, or add its IP address."
              : found.size() == 1 ? "1 Snapmaker found" : found.size() + " Snapmakers found");
        } catch (ExecutionException ex) {
          searchStatus.setText("Search failed: " + message(ex.getCause()));
        } catch (InterruptedException | java.util.concurrent.CancellationException ex) {
          // Reached when closeOrCancel cancels the search; the status is simply cleared.
          searchStatus.setText(" ");
        }
      }
    };
    searchWorker.execute();
  }

  /** Updates the list; a machine found again replaces its (possibly
   *  manual) entry, keeping the current selection by host. */
  private void merge(java.util.List<SnapmakerMachine> found) {
    // The selection is read before elements are replaced, because set swaps in a new machine
    // object at that index.
    SnapmakerMachine current = machineList.getSelectedValue();
    for (SnapmakerMachine machine : found) {
      int existing = indexOf(machine.host());
      if (existing >= 0) {
        // A host already listed is replaced in place, so its position and any selection by index
        // stay put.
        machines.set(existing, machine);
      } else {
        machines.addElement(machine);
      }
    }
    int keep = current == null ? -1 : indexOf(current.host());
    // Keeps the earlier selection by host. Otherwise the first entry is selected, and -1 clears
    // the selection when the list is empty.
    machineList.setSelectedIndex(keep >= 0 ? keep : (machines.isEmpty() ? -1 : 0));
    refreshSend();
  }

  private int indexOf(String host) {
    for (int i = 0; i < machines.size(); i++) {
      if (machines.get(i).host().equals(host)) return i;
    }
    return -1;
  }

  private void addByAddress() {
    String host = javax.swing.JOptionPane.showInputDialog(dialog,
        "Snapmaker IP address (shown in the touchscreen's Wi-Fi settings):",
        "Add Snapmaker", javax.swing.JOptionPane.PLAIN_MESSAGE);
    // Null means the input dialog was cancelled.
    if (host == null) return;
    host = host.trim();
    // Only letters, digits, dots, colons and hyphens are allowed, so hostnames and colon-separated
    // forms pass, while spaces and empty input are rejected.
    if (!host.matches("[A-Za-z0-9.:\\-]+")) {
      UiMessages.showError(dialog, "Enter an IP address such as 192.168.1.42.");
      return;
    }
    merge(List.of(SnapmakerMachine.manual(host)));
    // merge restores the previous selection, so the new host is selected explicitly afterwards.
    machineList.setSelectedIndex(indexOf(host));
  }

  // --- sending -----------------------------------------------------------

  private void refreshSend() {
    int count = selectedCount();
    send.setText(count == 0 ? "Send files"
        : count == 1 ? "Send 1 file" : "Send " + count + " files");
    boolean idle = sendWorker == null;
    // Sending needs an idle dialog, at least one ticked file and a selected machine.
    send.setEnabled(idle && count > 0 && machineList.getSelectedValue() != null);
    machineList.setEnabled(idle);
    addAddress.setEnabled(idle);
    // While a search runs the button stays disabled even when idle.
    search.setEnabled(idle && (searchWorker == null || searchWorker.isDone()));
    fileTable.setEnabled(idle);
    close.setText(idle ? "Close" : "Cancel");
  }

  private int selectedCount() {
    int count = 0;
    for (boolean value : selected) if (value) count++;
    return count;
  }

  private void startSend() {
    SnapmakerMachine machine = machineList.getSelectedValue();
    // Guards against a second press, including Enter on the default button, while a send is
    // running.
    if (machine == null || selectedCount() == 0 || sendWorker != null) return;
    if (machine.sacp()) {
      UiMessages.showError(dialog,
          "This Snapmaker uses the SACP protocol, which Mekabits does not "
              + "support yet.");
      return;
    }
    // A machine that does not report idle asks for confirmation and shows its status text;
    // anything but OK aborts.
    if (!machine.idle()
        && javax.swing.JOptionPane.showConfirmDialog(dialog,
            "The Snapmaker reports \"" + machine.status() + "\". Send the files anyway?",
            "Snapmaker busy", javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.WARNING_MESSAGE) != javax.swing.JOptionPane.OK_OPTION) {
      return;
    }

    // chosen keeps table order; each ticked file is marked WAITING, and unticked files keep their
    // earlier status.
    List<Integer> chosen = new ArrayList<>();
    for (int i = 0; i < files.size(); i++) {
      if (selected[i]) {
        chosen.add(i);
        state[i] = WAITING;
      }
    }
    filesModel.fireTableDataChanged();

    // The remembered token is passed only to the same host; any other host gets an empty token.
    String token = machine.host().equals(remembered.host()) ? remembered.token() : "";
    sendWorker = new SendWorker(machine, token, chosen);
    progress.setValue(0);
    refreshSend();
    sendWorker.execute();
  }

  private void closeOrCancel() {
    if (sendWorker != null) {
      // The flag is polled by connect's cancel check and before each file, and cancel(true) also
      // interrupts the worker thread. The dialog stays open until done resets sendWorker.
      sendWorker.cancelled = true;
      sendWorker.cancel(true);
      progressText.setText("Cancelling…");
      return;
    }
    // When idle, any running search is cancelled and the dialog closes.
    if (searchWorker != null) searchWorker.cancel(true);
    dialog.dispose();
  }

  private void saveRemembered(SnapmakerMachine machine, String token) {
    remembered = new Remembered(machine.host(), machine.name(),
        token == null ? "" : token);
    // The callback is optional.
    if (remember != null) remember.accept(remembered);
  }

  private void markFile(int index, String value, int filePercent) {
    state[index] = value;
    percent[index] = filePercent;
    // A sent file is unticked, so a later Send sends only the files that remain.
    if (SENT.equals(value)) selected[index] = false;
    filesModel.fireTableRowsUpdated(index, index);
  }

  // --- the worker --------------------------------------------------------

  private final class SendWorker extends javax.swing.SwingWorker<Integer, Object[]> {
    private final SnapmakerMachine machine;
    private final String token;
    private final List<Integer> chosen;
    /**
     * At least 1, so process never divides by zero when every chosen file is empty.
     */
    private final long totalBytes;
    /**
     * Volatile because it is set on the event thread and read on the worker thread.
     */
    volatile boolean cancelled;
    /**
     * Counts completed uploads; done uses it for the partial-result text after a failure or
     * cancellation.
     */
    private int sentFiles;

    SendWorker(SnapmakerMachine machine, String token, List<Integer> chosen) {
      this.machine = machine;
      this.token = token;
      this.chosen = chosen;
      long total = 0;
      for (int index : chosen) total += files.get(index).content().length;
      this.totalBytes = Math.max(1, total);
    }

    @Override protected Integer doInBackground() throws Exception {
      // Update layout: slot 0 is the status text or null and slot 1 is a Long byte count, where -1
      // means indeterminate. File updates add the index, state and percent. The L suffix matters
      // because process casts slot 1 to Long.
      publish(new Object[] { "Connecting to " + machine.name() + "…", -1L });
      try (SnapmakerHttpConnection connection = network.open(machine, token)) {
        try {
          // connect gets a callback that publishes the touchscreen prompt, the approval timeout,
          // and a check that reports cancellation.
          connection.connect(
              () -> publish(new Object[] {
                  "Tap Yes on the Snapmaker touchscreen. The machine confirms about 10 s later.", -1L }),
              APPROVAL_TIMEOUT, () -> cancelled);
        } finally {
          // Save the token whatever the outcome, so a later attempt can
          // reuse an approval already given on the touchscreen.
          String approved = connection.token();
          // The token is read on the worker thread but saved on the event thread, because
          // saveRemembered changes dialog state and calls the callback.
          javax.swing.SwingUtilities.invokeLater(
              () -> saveRemembered(machine, approved));
        }
        long done = 0;
        for (int number = 0; number < chosen.size(); number++) {
          int index = chosen.get(number);
          // Thrown inside doInBackground, so done sees an ExecutionException with an
          // InterruptedException cause and reports a cancellation.
          if (cancelled) throw new InterruptedException("Cancelled");
          SendFile file = files.get(index);
          long before = done;
          // Clamped to 1 only for the percent division; an empty file still counts as 0 bytes
          // overall.
          long length = Math.max(1, file.content().length);
          publish(new Object[] { "Sending " + file.fileName() + "…", before, index,
              SENDING, 0 });
          // Per-file percent is bytes × 100 / length, capped at 100. With a 30,000-byte file
          // already sent and 12,500 of a 50,000-byte file uploaded, the overall count is 42,500
          // and the file shows 25 %.
          connection.upload(file.fileName(), file.content(), bytes -> publish(new Object[] {
              null, before + bytes, index, SENDING,
              (int) Math.min(100, bytes * 100 / length) }));
          // The real length is added, not the clamped one, so done finally equals the unclamped
          // sum behind totalBytes.
          done += file.content().length;
          sentFiles++;
          publish(new Object[] { null, done, index, SENT, 100 });
        }
        return sentFiles;
      }
    }

    @Override protected void process(List<Object[]> updates) {
      for (Object[] update : updates) {
        if (update[0] != null) progressText.setText((String) update[0]);
        // Every update must carry a Long here, or the cast fails.
        long bytes = (Long) update[1];
        progress.setIndeterminate(bytes < 0);
        if (bytes >= 0) {
          // Example: 42,500 of 80,000 bytes gives 42,500 × 1000 / 80,000 = 531.
          progress.setValue((int) Math.min(1000, bytes * 1000 / totalBytes));
        }
        if (update.length > 2) {
          markFile((Integer) update[2], (String) update[3], (Integer) update[4]);
        }
      }
    }

    @Override protected void done() {
      // Cleared first, so isCellEditable and the refreshSend at the end see an idle dialog.
      sendWorker = null;
      progress.setIndeterminate(false);
      // Files never started become NOT_SENT, and a file interrupted mid-upload becomes FAILED.
      for (int index : chosen) {
        if (WAITING.equals(state[index])) markFile(index, NOT_SENT, 0);
        else if (SENDING.equals(state[index])) markFile(index, FAILED, 0);
      }
      String partial = sentFiles == 0 ? "No file was sent."
          : sentFiles + " of " + chosen.size() + " file(s) already on the machine.";
      try {
        // get throws CancellationException after cancel(true) and ExecutionException when the
        // background work threw.
        int count = get();
        progress.setValue(1000);
        progressText.setText(count + (count == 1 ? " file" : " files")
            + " sent to " + machine.name() + ". Start each one from the touchscreen.");
      } catch (java.util.concurrent.CancellationException | InterruptedException ex) {
        progressText.setText("Sending cancelled. " + partial);
      } catch (ExecutionException ex) {
        Throwable cause = ex.getCause();
        if (cause instanceof InterruptedException) {
          progressText.setText("Sending cancelled. " + partial);
        } else {
          progressText.setText("Sending failed: " + message(cause) + " " + partial);
          System.err.println("SNAPMAKER_SEND failed host=" + machine.host()
              + " sent=" + sentFiles + "/" + chosen.size());
          if (cause != null) cause.printStackTrace();
          UiMessages.showError(dialog, message(cause) + "\n" + partial);
        }
      }
      refreshSend();
    }
  }

  private static String message(Throwable error) {
    // A refused connection, no route, or a connect timeout gets a plain message; other timeouts
    // keep their own text.
    if (error instanceof java.net.ConnectException
        || error instanceof java.net.NoRouteToHostException
        || (error instanceof java.net.SocketTimeoutException
            && "connect timed out".equals(error.getMessage()))) {
      return "The Snapmaker did not answer. Check that it's on and on the same Wi-Fi.";
    }
    String text = error == null ? null : error.getMessage();
    // When there is no usable message, it falls back to the throwable's toString, or "null" for a
    // null error.
    return text == null || text.isBlank() ? String.valueOf(error) : text;
  }

  // --- rendering helpers -------------------------------------------------

  static String size(long bytes) {
    // Example: 1,536 bytes gives "2 KB" because 1.5 rounds half up, and 3,145,728 gives "3.0 MB".
    // Locale.ROOT keeps the dot as the decimal separator.
    if (bytes < 1024) return bytes + " B";
    if (bytes < 1024 * 1024) return String.format(java.util.Locale.ROOT, "%.0f KB", bytes / 1024.0);
    return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
  }

  private static javax.swing.JLabel section(String title) {
    javax.swing.JLabel label = new javax.swing.JLabel("<html><b>" + title + "</b></html>");
    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
    return left(label);
  }

  /** Pins a component to the left edge of the dialog's BoxLayout column;
   *  without this, sections and rows end up centered individually. */
  private static <T extends javax.swing.JComponent> T left(T component) {
    component.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);
    return component;
  }

  /** Caps the oversized stock warning icons to a sane size. */
  private static Icon scaled(Icon icon) {
    // Icons up to 20 pixels high are returned as they are. Larger ones are painted into an ARGB
    // image and scaled to 20 × 20, so their aspect ratio is not kept.
    if (icon.getIconHeight() <= 20) return icon;
    java.awt.image.BufferedImage image =
        new java.awt.image.BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
            java.awt.image.BufferedImage.TYPE_INT_ARGB);
    java.awt.Graphics2D graphics = image.createGraphics();
    icon.paintIcon(null, graphics, 0, 0);
    graphics.dispose();
    return new javax.swing.ImageIcon(image.getScaledInstance(20, 20,
        java.awt.Image.SCALE_SMOOTH));
  }

  private final class FilesModel extends javax.swing.table.AbstractTableModel {
    private final String[] columns = { "", "File", "Tool and strategies", "Size", "Status" };
    /**
     * The functions are indexed by column; columns 0 and 4 return null because getValueAt answers
     * them from the arrays.
     */
    private final List<java.util.function.Function<SendFile, Object>> values = List.of(
        file -> null,
        SendFile::fileName,
        file -> file.tool() + " · " + file.strategies(),
        file -> size(file.content().length),
        file -> null);

    @Override public int getRowCount() { return files.size(); }
    @Override public int getColumnCount() { return columns.length; }
    @Override public String getColumnName(int column) { return columns[column]; }
    @Override public Class<?> getColumnClass(int column) {
      // The Boolean class makes JTable use its check-box renderer and editor for column 0.
      return column == 0 ? Boolean.class : String.class;
    }
    @Override public boolean isCellEditable(int row, int column) {
      // Check boxes can be changed only while no send runs.
      return column == 0 && sendWorker == null;
    }

    @Override public Object getValueAt(int row, int column) {
      if (column == 0) return selected[row];
      if (column == 4) {
        if (state[row] == null) return "";
        // For example, "Sending 25 %" while uploading, otherwise the plain state text.
        return SENDING.equals(state[row])
            ? "Sending " + percent[row] + " %" : state[row];
      }
      return values.get(column).apply(files.get(row));
    }

    @Override public void setValueAt(Object value, int row, int column) {
      if (column != 0) return;
      // Any non-TRUE value, including null, unticks the file.
      selected[row] = Boolean.TRUE.equals(value);
      fireTableCellUpdated(row, column);
      refreshSend();
    }
  }

  private static final class StatusRenderer extends javax.swing.table.DefaultTableCellRenderer {
    @Override public java.awt.Component getTableCellRendererComponent(
        javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      String text = value == null ? "" : value.toString();
      // false is passed for hasFocus, so a cell never draws the focus border.
      super.getTableCellRendererComponent(table, text, isSelected, false, row, column);
      Color color = table.getForeground();
      // Matches on the displayed text, so "Sending n %" falls through to the table's normal color.
      if (text.equals(SENT)) {
        setText("✔ " + text);
        color = uiColor("Actions.Green", new Color(60, 160, 70));
      } else if (text.equals(FAILED)) {
        setText("✖ " + text);
        color = uiColor("Actions.Red", new Color(208, 69, 69));
      } else if (text.equals(WAITING)
          || text.equals(NOT_SENT)) {
        // Uses the table foreground when the look-and-feel has no disabled color.
        color = UIManager.getColor("Label.disabledForeground") == null
            ? color : UIManager.getColor("Label.disabledForeground");
      }
      setForeground(color);
      return this;
    }

    private static Color uiColor(String key, Color fallback) {
      Color color = UIManager.getColor(key);
      return color == null ? fallback : color;
    }
  }

  private static final class MachineRenderer extends javax.swing.DefaultListCellRenderer {
    @Override public java.awt.Component getListCellRendererComponent(
        javax.swing.JList<?> list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof SnapmakerMachine machine) {
        // An empty model marks an entry that discovery has not filled in, such as the remembered
        // target built in the constructor.
        String details = machine.model().isEmpty()
            ? machine.host() + " · not found by the last search"
            : machine.model() + " · " + machine.host() + " · " + machine.protocolLabel()
                + (machine.status().isEmpty() ? "" : " · " + machine.status());
        // The name and details are escaped because the cell text is rendered as HTML.
        setText("<html><b>" + escape(machine.name()) + "</b>&nbsp;&nbsp;"
            + escape(details) + "</html>");
      }
      setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
      return this;
    }
  }

  private static String escape(String text) {
    // The ampersand is replaced first, so the entities added by the later replacements are not
    // escaped twice.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
