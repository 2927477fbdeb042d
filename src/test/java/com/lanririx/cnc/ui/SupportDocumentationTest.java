/*
 * Help > Documentation…, the welcome tutorial link, the wizard help buttons and every dock's
 * "Documentation…" item resolve a topic through SupportDocumentation: each kind of registered path
 * gives its online address, every topic the window can ask for is registered, and unknown topics
 * or unsafe paths are refused.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import org.junit.jupiter.api.Test;

class SupportDocumentationTest {
    private static final String BASE = "https://vendor.example/support/docs/help/";

    @Test
    void eachKindOfTopicResolvesToItsAddress() throws IOException {
        assertEquals(URI.create(BASE + "index.html"), SupportDocumentation.onlineUri("home"));
        assertEquals(URI.create(BASE + "en/strategies.html"), SupportDocumentation.onlineUri("strategies"));
        assertEquals(URI.create(BASE + "en/analysis.html#section-analysis"),
                SupportDocumentation.onlineUri("section-analysis"));
    }

    @Test
    void everyTopicTheWindowAsksForIsRegistered() {
        List<String> docks = List.of("project", "visibility", "stock", "engine", "verification", "strategies",
                "model", "fixtures", "simulated-stock", "inspection", "toolpaths", "analysis-visibility",
                "rendering-controls", "hq", "report", "section-1", "other");
        for (String dock : docks) {
            String topic = DockableHelp.topic("Design", dock);
            assertDoesNotThrow(() -> SupportDocumentation.topicPath(topic), dock);
        }
        for (String topic : List.of("home", "first-cockpit-tutorial")) {
            assertDoesNotThrow(() -> SupportDocumentation.topicPath(topic), topic);
        }
    }

    @Test
    void unknownTopicsAndUnsafePathsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> SupportDocumentation.topicPath("no-such-topic"));
        for (String path : List.of("../secret.html", "en/Guide.html", "en/a/b.html", "en/page.htm")) {
            assertThrows(IOException.class, () -> SupportDocumentation.checkedPath(path), path);
        }
    }
}
