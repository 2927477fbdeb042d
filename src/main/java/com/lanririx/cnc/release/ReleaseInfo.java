/*
 * Loads the version, commit and source hash from a classpath properties file and turns them into
 * the strings shown on the command line and in support text. A missing resource or blank values
 * fall back to fixed placeholders, so an unpackaged run still yields a complete identity.
 */
package com.lanririx.cnc.release;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Human-readable release identity read from {@code release.properties}. */
public record ReleaseInfo(String version, String commit, String sourceSha256) {
    public static ReleaseInfo current() {
        try (InputStream stream = ReleaseInfo.class.getResourceAsStream("/release.properties")) {
            return read(stream);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read release information", error);
        }
    }

    static ReleaseInfo read(InputStream stream) throws IOException {
        Properties properties = new Properties();
        // getResourceAsStream gives null when the resource is absent; the properties then stay
        // empty and every field takes its fallback.
        if (stream != null) properties.load(stream);
        return new ReleaseInfo(value(properties, "version", "development"),
                value(properties, "commit", "unpackaged"),
                value(properties, "sourceSha256", "unavailable"));
    }

    private static String value(Properties properties, String key, String fallback) {
        String value = properties.getProperty(key, "").trim();
        return value.isEmpty() ? fallback : value;
    }

    public String buildReference() {
        // A 40-character commit keeps its first 12 characters, and a trailing -dirty marker is
        // added back so it survives the cut. The source hash is appended after a slash, also cut
        // to 12, unless it holds the fallback value.
        String base = commit.endsWith("-dirty") ? commit.substring(0, commit.length() - 6) : commit;
        String shortCommit = base.length() > 12 ? base.substring(0, 12) : base;
        if (commit.endsWith("-dirty")) shortCommit += "-dirty";
        if (!sourceSha256.equals("unavailable")) shortCommit += " / " + sourceSha256.substring(0,
                Math.min(12, sourceSha256.length()));
        return shortCommit;
    }

    public String commandLine() {
        return "Mekabits " + version + " (" + commit + ")";
    }

    public String supportText() {
        return "Mekabits\nVersion: " + version + "\nBuild: " + commit
                + "\nSource snapshot SHA-256: " + sourceSha256
                + "\nAuthor: Sam Doe\nCopyright \u00a9 2026 Sam Doe";
    }
}
