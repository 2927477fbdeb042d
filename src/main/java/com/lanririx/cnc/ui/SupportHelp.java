/*
 * Builds a "Documentation…" menu item and opens a help topic's online page in the system browser
 * without blocking the event thread. `open` disables the button and sets its outcome property to
 * "OPENING". A SwingWorker then resolves and browses the URI in the background. Its `done` step
 * runs back on the event thread, re-enables the button and records "BROWSER_REQUESTED" or
 * "FAILED". A failure also shows an error dialog that includes the documentation address.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingWorker;

final class SupportHelp {

    private SupportHelp() {
    }

    static JMenuItem menuItem(String identifier, String topic) {
        var item = CncUiMetadata.tag(new JMenuItem("Documentation…"),
                identifier, "secondaryAction", "click", "focus");
        item.putClientProperty("cnc.helpTopic", topic);
        item.setToolTipText(
                "Open the online guide in your browser; Internet access is required");
        // The item passes itself to `open` so that it can be disabled while the request is in
        // flight.
        item.addActionListener(event -> open(item, topic));
        return item;
    }

    static void open(AbstractButton source, String topic) {
        // A click on a disabled button returns at once, so each button runs at most one browse
        // request at a time.
        if (!source.isEnabled()) return;
        source.setEnabled(false);
        source.putClientProperty("ui.helpTopic", topic);
        source.putClientProperty("ui.helpOutcome", "OPENING");
        new SwingWorker<URI, Void>() {
            // Any exception raised here, including one from `onlineUri`, reaches `done` through
            // `get()` and follows the FAILED path.
            @Override protected URI doInBackground() throws Exception {
                var uri = SupportDocumentation.onlineUri(topic);
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri);
                    return uri;
                }
                // Throwing instead of returning null sends the no-browser case through the same
                // error dialog as any other failure.
                throw new IOException(
                        "No browser is available. Documentation: " + uri);
            }

            @Override protected void done() {
                // The button is re-enabled before the result is inspected, so it recovers after
                // both success and failure.
                source.setEnabled(true);
                try {
                    var uri = get();
                    source.putClientProperty("ui.helpOutcome",
                            "BROWSER_REQUESTED");
                    source.putClientProperty("ui.helpUri", uri.toASCIIString());
                    source.setToolTipText(
                            "Online documentation requested in your browser");
                    Logger.getLogger(SupportHelp.class.getName())
                            .info("Help topic=" + topic + " uri=" + uri);
                } catch (Exception failure) {
                    source.putClientProperty("ui.helpOutcome", "FAILED");
                    // `get()` wraps a background failure in an ExecutionException, so unwrapping
                    // shows the underlying message, such as the "No browser is available" text.
                    var cause = failure.getCause() == null
                            ? failure : failure.getCause();
                    String online;
                    // The URI is resolved again because the failure may have come from `onlineUri`
                    // itself; if it fails again, a fixed fallback address is shown instead.
                    try {
                        online = SupportDocumentation.onlineUri(topic).toString();
                    } catch (Exception unavailable) {
                        online = "https://vendor.example/support/docs/help/";
                    }
                    UiMessages.showError(source,
                            "Cannot open the online documentation.\n"
                            + cause.getMessage() + "\n\nOnline documentation: "
                            + online);
                }
            }
        }.execute();
    }
}
