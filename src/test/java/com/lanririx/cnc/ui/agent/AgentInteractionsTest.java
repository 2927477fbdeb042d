/*
 * Agent interactions as AppLauncher starts them: the launch options give the port and log file,
 * RuntimeLog takes the file and AgentHttpServer listens on 127.0.0.1 (port 0: an ephemeral one).
 * A GET lists a showing window tagged by CncUiMetadata with its tagged button, the log gets the
 * request, and after stop the port is closed. A port out of range is refused at parse time.
 * Needs a display (DISPLAY, as CI's Xvfb gives).
 */
package com.lanririx.cnc.ui.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lilianchamontin.mcpswing.server.AgentHttpServer;
import fr.lilianchamontin.mcpswing.server.RuntimeLog;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentInteractionsTest {
    @TempDir Path dir;

    @Test
    void serverListsTaggedComponentsOnLoopbackUntilStopped() throws Exception {
        Path log = dir.resolve("agent.log");
        ApplicationLaunchOptions options = ApplicationLaunchOptions.parse(new String[] {
            "--enable-agent-interactions", "--agent-interactions-port=0",
            "--agent-interactions-log-file=" + log});
        RuntimeLog.configureFile(options.agent().logFilePath());
        AgentHttpServer server = new AgentHttpServer();
        JFrame[] frame = new JFrame[1];
        try {
            Matcher address = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/")
                    .matcher(server.start(options.agent().port()));
            assertTrue(address.find());
            URI uri = URI.create(address.group());
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new JFrame("Agent test");
                CncUiMetadata.window(frame[0], "agent-test.window");
                frame[0].add(CncUiMetadata.tag(new JButton("Open…"), "startup.open-project",
                        "secondaryAction", "click", "focus"));
                frame[0].pack();
                frame[0].setVisible(true);
            });
            HttpClient client = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(uri).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertTrue(response.body().contains("window \"Agent test\" id=agent-test.window#"), response.body());
            assertTrue(response.body().contains("startup.open-project role=secondaryAction actions=click,focus"),
                    response.body());
            server.stop();
            assertTrue(Files.readString(log).contains("GET / 200"));
            assertThrows(IOException.class, () -> client.send(HttpRequest.newBuilder(uri).build(),
                    HttpResponse.BodyHandlers.ofString()));
        } finally {
            server.stop();
            RuntimeLog.configureFile(null);
            SwingUtilities.invokeAndWait(() -> { if (frame[0] != null) frame[0].dispose(); });
        }
    }

    @Test
    void portOutOfRangeOrNotANumberIsRefused() {
        for (String port : new String[] {"65536", "http"}) {
            assertThrows(IllegalArgumentException.class, () -> ApplicationLaunchOptions.parse(
                    new String[] {"--enable-agent-interactions", "--agent-interactions-port=" + port}), port);
        }
    }
}
