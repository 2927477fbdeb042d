/*
 * Small stand-in for the agent library fr.lilianchamontin.mcpswing, written for this project
 * because that library is not available from any registry. It serves, on 127.0.0.1 only, a
 * plain-text listing of the showing windows and of their tagged components, read from the
 * metadata that SwingUiMetadata stores. The listing is collected on the Event Dispatch Thread,
 * because Swing components may only be read there. Only GET / is answered.
 */
package fr.lilianchamontin.mcpswing.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.lilianchamontin.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.lilianchamontin.mcpswing.runtime.table.InspectableSwingTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Local HTTP server listing the open windows for an agent.
 *
 * <p>Example response:
 * <pre>
 * window "Mekabits" id=main.window#4f3c… interaction=-
 *   main.open role=primaryAction actions=click,focus
 *   strategies.table role=table actions=focus contextMenu
 *     table key=strategyId keys=[s1, s2] columns=[enabled, strategy, bit, processingStatus]
 * </pre>
 */
public final class AgentHttpServer {

    private HttpServer server;

    /**
     * Starts listening on 127.0.0.1 at the given port (0 picks a free one) and returns a line
     * naming the address. A port that cannot be bound throws UncheckedIOException.
     */
    public synchronized String start(int port) {
        if (server != null) throw new IllegalStateException("Agent server already started");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot listen on 127.0.0.1:" + port, failure);
        }
        server.createContext("/", AgentHttpServer::handle);
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        RuntimeLog.log("Agent server listening on " + address);
        return "listening on " + address + " (GET lists the open windows)";
    }

    /**
     * Stops the server at once; does nothing when it is not running.
     */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        RuntimeLog.log("Agent server stopped");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            int code;
            String body;
            if (!path.equals("/")) {
                code = 404;
                body = "Not found: " + path + "\n";
            } else if (!method.equals("GET")) {
                code = 405;
                body = "Only GET is supported\n";
                exchange.getResponseHeaders().set("Allow", "GET");
            } else {
                try {
                    FutureTask<String> listing = new FutureTask<>(AgentHttpServer::listing);
                    SwingUtilities.invokeAndWait(listing);
                    body = listing.get();
                    code = 200;
                } catch (Exception failure) {
                    code = 500;
                    body = "Cannot read the windows: " + failure + "\n";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            RuntimeLog.log(method + " " + path + " " + code);
        }
    }

    /**
     * Lists every showing window with its tagged, showing components in depth-first order. Runs on
     * the Event Dispatch Thread.
     */
    private static String listing() {
        StringBuilder out = new StringBuilder();
        for (Window window : Window.getWindows()) {
            if (!window.isShowing()) continue;
            String title = window instanceof Frame frame ? frame.getTitle()
                : window instanceof Dialog dialog ? dialog.getTitle() : window.getClass().getSimpleName();
            String interaction = null;
            if (window instanceof RootPaneContainer root
                    && root.getContentPane() instanceof JComponent content) {
                interaction = (String) content.getClientProperty(SwingUiMetadata.INTERACTION_ID);
            }
            out.append("window \"").append(title).append("\" id=")
                .append(orDash(SwingUiMetadata.windowInstanceId(window)))
                .append(" interaction=").append(orDash(interaction)).append('\n');
            components(window, out);
        }
        return out.isEmpty() ? "No open windows\n" : out.toString();
    }

    private static void components(Container parent, StringBuilder out) {
        for (Component child : parent.getComponents()) {
            if (!child.isShowing()) continue;
            if (child instanceof JComponent component
                    && component.getClientProperty(SwingUiMetadata.TAG) != null) {
                out.append("  ").append(component.getClientProperty(SwingUiMetadata.TAG))
                    .append(" role=").append(orDash(component.getClientProperty(SwingUiMetadata.ROLE)))
                    .append(" actions=").append(actions(component));
                if (Boolean.TRUE.equals(component.getClientProperty(SwingUiMetadata.SUPPORTS_CONTEXT_MENU))) {
                    out.append(" contextMenu");
                }
                out.append('\n');
                if (component instanceof JTable table
                        && table.getModel() instanceof InspectableSwingTableModel model) {
                    List<String> keys = new ArrayList<>();
                    for (int row = 0; row < table.getModel().getRowCount(); row++) {
                        keys.add(model.businessKeyAt(row));
                    }
                    out.append("    table key=").append(model.businessKeyName())
                        .append(" keys=").append(keys)
                        .append(" columns=").append(model.columnIdentifiers()).append('\n');
                }
            }
            if (child instanceof Container container) components(container, out);
        }
    }

    private static String actions(JComponent component) {
        if (!(component.getClientProperty(SwingUiMetadata.ACTIONS) instanceof List<?> actions)
                || actions.isEmpty()) {
            return "-";
        }
        List<String> names = new ArrayList<>();
        for (Object action : actions) names.add(String.valueOf(action));
        return String.join(",", names);
    }

    private static String orDash(Object value) {
        return value == null ? "-" : value.toString();
    }
}
