/*
 * Keeps a support log for the current Java session in one shared SessionLog. install routes
 * standard output and error through that log and hooks the default uncaught-exception handler.
 * recordMessage and recordFailure add timestamped entries, and recentLog returns a snapshot of the
 * text. Direct record calls work at any time, but console output is captured only after install
 * has run.
 */
package com.lanririx.cnc.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/** Captures current-session information for support without introducing persistent telemetry. */
public final class SupportDiagnostics {
    private static final SessionLog LOG = new SessionLog(256 * 1024);
    private static boolean installed;

    private SupportDiagnostics() {}

    public static synchronized void install() {
        // The synchronized method and this flag make wrapping happen once; a second install would
        // tee streams that are already teed.
        if (installed) return;
        installed = true;
        System.setOut(LOG.tee(System.out));
        System.setErr(LOG.tee(System.err));
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // With an earlier handler, the failure is logged here and then passed on. Without one, the
        // trace goes to System.err, which after the setErr above also feeds the log.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (previous != null) { recordFailure("Uncaught exception in " + thread.getName(), error); previous.uncaughtException(thread, error); }
            else { System.err.println("Uncaught exception in " + thread.getName()); error.printStackTrace(System.err); }
        });
        recordMessage("Support log started " + Instant.now() + "; current Java session only.");
    }

    public static void recordMessage(String message) {
        // Each entry is one UTF-8 line: the timestamp, " | ", then the message. Multi-line
        // messages such as stack traces keep their own line breaks.
        byte[] bytes = (Instant.now() + " | " + message + "\n").getBytes(StandardCharsets.UTF_8);
        LOG.append(bytes, 0, bytes.length);
    }

    public static void recordFailure(String message, Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        recordMessage(message + "\n" + writer);
    }

    public static String recentLog() { return LOG.snapshot(); }
}
