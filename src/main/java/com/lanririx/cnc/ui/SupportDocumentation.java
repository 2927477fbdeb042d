/*
 * Maps documentation topic names to relative help paths using a bundled properties resource,
 * checks each mapped path against one fixed pattern, and builds the online address from the same
 * checked path.
 */
package com.lanririx.cnc.ui;

import java.net.URI;

/** Resolves documentation topics to bundled paths and their online counterpart. */
final class SupportDocumentation {

    private SupportDocumentation() { }

    /**
     * Reloads the resource on each call; a missing resource throws IOException and an unknown
     * topic throws IllegalArgumentException.
     */
    static String topicPath(String topic) throws java.io.IOException {
        java.util.Properties topics = new java.util.Properties();
        try (java.io.InputStream input = SupportDocumentation.class
                .getResourceAsStream("/support/topics.properties")) {
            if (input == null) throw new java.io.IOException("Documentation topic registry is missing");
            topics.load(input);
        }
        String path = topics.getProperty(topic);
        if (path == null) throw new IllegalArgumentException("Unknown documentation topic: " + topic);
        checkedPath(path);
        return path;
    }

    static URI onlineUri(String topic) throws java.io.IOException {
        return URI.create("https://vendor.example/support/docs/help/" + topicPath(topic));
    }

    static void checkedPath(String name) throws java.io.IOException {
        // Accepts "index.html" or "en/getting-started.html#install", but rejects parent-directory
        // segments, subfolders and uppercase names.
        if (!name.matches("(?:index\\.html|en/[a-z0-9-]+\\.html)(?:#[a-z0-9-]+)?")) {
            throw new java.io.IOException("Invalid documentation topic path: " + name);
        }
    }
}
