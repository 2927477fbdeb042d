/*
 * Builds a one-line status string from the phase message, done/total counts, total elapsed time
 * and a phase ETA. Callers must pass the same clock to the constructor and to every `describe`
 * call; a new message restarts the phase timer.
 */
package com.lanririx.cnc.ui;

/** Tracks elapsed time and per-phase progress for the process worker. */
final class ProcessPhaseProgress {
    private final long started;
    private long phaseStarted;
    private String phase = "";

    ProcessPhaseProgress(long now) { started = now; phaseStarted = now; }

    String describe(String message, int completed, int total, long now) {
        if (!phase.equals(message)) { phase = message; phaseStarted = now; }
        // `completed` is clamped to 0..total. An ETA is shown only after one second in the phase
        // with some work done: 10 s spent for 25 of 100 gives 10000×75/25 = 30000 ms, shown as
        // "30s".
        int done = Math.max(0, Math.min(completed, total));
        String counts = total > 0 ? " · " + UiNumbers.integer(done) + "/" + UiNumbers.integer(total)
                + " (phase " + Math.round(100.0 * done / total) + "%)" : "";
        String estimate = " · phase ETA pending";
        if (total > 0 && done >= total) estimate = " · phase complete; finalizing…";
        else if (done > 0 && now - phaseStarted >= 1000)
            estimate = " · phase ETA ~" + duration(Math.round((double) ((now - phaseStarted)
                    * (total - done)) / done));
        return "Process · " + message + counts + " · elapsed " + duration(now - started) + estimate;
    }

    /**
     * Negative spans show as 0s, and 60 s or more shows as minutes plus seconds, for example
     * 125000 ms gives "2m 5s".
     */
    private static String duration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return seconds >= 60 ? (seconds / 60) + "m " + (seconds % 60) + "s" : seconds + "s";
    }
}
