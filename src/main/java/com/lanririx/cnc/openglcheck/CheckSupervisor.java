/*
 * Runs a graphics self-test in a separate JVM and turns what that process prints into a
 * CheckReport. The supervisor builds a java command that relaunches the diagnostic with --worker
 * and starts it inside a fresh temporary directory. It then polls the process until it exits, the
 * timeout passes or the cancel flag is set. A daemon thread feeds the merged output, line by line,
 * into a synchronized State, which validates the Base64 protocol lines written by emit and keeps
 * all other lines as a log. Once the child is stopped, the directory is deleted and State builds
 * the report, filling in steps that never finished.
 */
package com.lanririx.cnc.openglcheck;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CheckSupervisor {
    /**
     * Default limit for the public run; it covers the whole run, including the time to launch the
     * process.
     */
    public static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Only lines beginning with this exact text, trailing tab included, are parsed as protocol
     * lines.
     */
    static final String PREFIX = "MBGL1\t";
    /**
     * Only INFO names in this set are stored; any other INFO name falls through to the final else
     * in State.line and marks the protocol invalid.
     */
    private static final Set<String> INFO_KEYS = Set.of("vendor", "renderer", "version", "depthBits", "framebuffer",
            "geometryUploads", "contextsCreated", "contextsDisposed", "liveBuffers", "pixelChecks",
            "reverseOrderChecks", "jogl", "gluegen");

    /**
     * Any exception from workerCommand, such as the IllegalStateException for an unlocatable JAR,
     * reaches the caller directly because it is thrown before the guarded block in run.
     */
    public CheckReport run(AtomicBoolean cancelled, Consumer<String> progress) { return run(workerCommand(), TIMEOUT, cancelled, progress); }

    static List<String> workerCommand() {
        List<String> c = new ArrayList<>();
        // The java launcher under java.home is used, so the worker runs on the same runtime as the
        // supervisor.
        String exe = System.getProperty("os.name", "").startsWith("Windows") ? "java.exe" : "java";
        c.add(Path.of(System.getProperty("java.home"), "bin", exe).toString());
        c.add("--enable-native-access=ALL-UNNAMED");
        c.add("--add-exports=java.desktop/sun.awt=ALL-UNNAMED");
        c.add("-Djava.awt.headless=false");
        c.add("-Dsun.java2d.opengl=false");
        // The crash-log path is relative, so it resolves inside the child's working directory,
        // which is the temporary directory that run creates.
        c.add("-XX:ErrorFile=hs_err_pid%p.log");
        c.add("-XX:-CreateCoredumpOnCrash");
        try {
            // When the code source is a regular .jar file, the worker is started with -jar;
            // otherwise, for example a classes directory, it falls back to the class path.
            Path source = Path.of(OpenGlCheck.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(source) && source.toString().endsWith(".jar")) {
                c.add("-jar"); c.add(source.toAbsolutePath().toString()); c.add("--worker");
                return List.copyOf(c);
            }
        } catch (Exception ex) { throw new IllegalStateException("Cannot locate the diagnostic JAR", ex); }
        c.add("-cp");
        // Class path entries are made absolute because the child's working directory is the
        // temporary directory, where relative entries would resolve to the wrong place.
        c.add(Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(v -> Path.of(v).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator)));
        c.add(OpenGlCheck.class.getName()); c.add("--worker");
        return List.copyOf(c);
    }

    CheckReport run(List<String> command, Duration timeout, AtomicBoolean cancelled, Consumer<String> progress) {
        // A zero or negative timeout is rejected before anything is started.
        if (timeout.isNegative() || timeout.isZero()) throw new IllegalArgumentException("Positive timeout required");
        long start = System.nanoTime();
        String startedAt = Instant.now().toString();
        State state = new State(start, progress);
        // childStopped starts true, so a cancel before launch or a launch failure never adds the
        // "could not be stopped" message.
        Process process = null; Thread reader = null; Path temp = null; boolean childStopped = true;
        // These defaults are what gets reported if an exception escapes before a later branch sets
        // its own values.
        CheckReport.Status status = CheckReport.Status.FAILED;
        String detail = "The test could not be started.";
        try {
            if (cancelled.get()) {
                status = CheckReport.Status.CANCELLED;
                detail = "Cancelled before starting the graphics process.";
            } else {
                temp = Files.createTempDirectory("mekabits-opengl-");
                // Merging stderr into stdout lets a single reader thread drain everything, so the
                // child cannot stall on a full, unread error pipe.
                process = new ProcessBuilder(command).directory(temp.toFile()).redirectErrorStream(true).start();
                Process owned = process;
                reader = new Thread(() -> read(owned, state), "opengl-check-output");
                // The reader is a daemon thread, so a read that never returns cannot keep the JVM
                // alive.
                reader.setDaemon(true); reader.start();
                // The deadline counts from start, so creating the directory and launching the
                // process use up part of the timeout: with 30 s and a 2 s launch, the child has
                // about 28 s.
                long deadline = start + timeout.toNanos();
                // Waiting in 50 ms slices means a cancel is noticed within about 50 ms.
                while (process.isAlive() && !cancelled.get() && System.nanoTime() < deadline)
                    process.waitFor(50, TimeUnit.MILLISECONDS);
                // Cancellation is checked first, so it takes priority even if the process has also
                // exited.
                if (cancelled.get()) {
                    status = CheckReport.Status.CANCELLED; detail = "The graphics test was cancelled.";
                } else if (process.isAlive()) {
                    status = CheckReport.Status.TIMED_OUT;
                    detail = "No completed result within " + timeout.toMillis() + " ms.";
                } else {
                    // The reader gets up to 1 s to deliver the last lines, such as DONE, before
                    // the exit code and State are judged.
                    reader.join(1000);
                    if (reader.isAlive()) detail = "The graphics process exited but its report stream did not close.";
                    else if (process.exitValue() != 0) detail = "The graphics process exited with code " + process.exitValue() + ". " + state.failure();
                    else if (!state.complete()) detail = "The graphics process did not produce a complete, valid test result. " + state.failure();
                    else {
                        // PASSED requires a finished reader, exit code 0 and a complete State, in
                        // that order.
                        status = CheckReport.Status.PASSED;
                        detail = "All six checks passed; the graphics process exited normally.";
                    }
                }
            }
        } catch (InterruptedException ex) { Thread.currentThread().interrupt(); status = CheckReport.Status.CANCELLED; detail = "Diagnostic supervisor interrupted.";
        } catch (IOException | RuntimeException ex) { detail = "Cannot run the graphics process: " + ex; }
        finally {
            // Every path stops the child here; closing its output stream also ends a read that is
            // still blocked in the reader thread.
            if (process != null) { childStopped = stop(process); try { process.getInputStream().close(); } catch (IOException ignored) {} }
            if (reader != null) { try { reader.join(500); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); } }
            // The temporary directory is only removed once the child process is gone.
            if (temp != null && childStopped) cleanup(temp);
        }
        // Any earlier status, including CANCELLED or TIMED_OUT, becomes FAILED when the child
        // outlives stop.
        if (!childStopped) { status = CheckReport.Status.FAILED; detail += " The graphics process could not be stopped; close it before retrying."; }
        return state.report(startedAt, status, detail, childStopped);
    }

    /**
     * Sends a normal destroy, waits 300 ms, then destroys forcibly and waits up to 1.5 s more. A
     * pending interrupt is cleared first so waitFor does not throw at once, and it is restored
     * afterwards. Returns whether the process is gone.
     */
    private static boolean stop(Process process) {
        if (!process.isAlive()) return true;
        boolean interrupted = Thread.interrupted();
        try {
            process.destroy();
            if (!process.waitFor(300, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                process.waitFor(1500, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ex) {
            interrupted = true; process.destroyForcibly();
        } finally { if (interrupted) Thread.currentThread().interrupt(); }
        return !process.isAlive();
    }
    private static void cleanup(Path directory) {
        try (Stream<Path> paths = Files.walk(directory)) {
            // In reverse order a path sorts after its parent, so files and subdirectories are
            // deleted before the directories that hold them; a failed deletion is skipped.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) try { Files.deleteIfExists(path); } catch (IOException ignored) {}
        } catch (IOException ignored) {}
    }
    /**
     * Splits the stream on '\n' by hand and caps each line at 8192 chars; a longer line is
     * replaced entirely by a placeholder, so a 10000-char line arrives only as that marker. A '\r'
     * stays in the text, and a final line without a newline is still delivered.
     */
    private static void read(Process process, State state) {
        try (InputStreamReader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[2048]; StringBuilder line = new StringBuilder(); boolean large = false; int count;
            while ((count = reader.read(buffer)) != -1) for (int i = 0; i < count; i++) {
                char c = buffer[i];
                if (c == '\n') { state.line(large ? "[oversized worker output omitted]" : line.toString()); line.setLength(0); large = false; }
                else if (line.length() < 8192) line.append(c); else large = true;
            }
            if (!line.isEmpty()) state.line(large ? "[oversized worker output omitted]" : line.toString());
        } catch (IOException ex) { state.line("Worker output closed: " + ex.getClass().getSimpleName()); }
    }

    // Writes one protocol line: prefix, then Base64 key and Base64 value separated by a tab.
    static void emit(String name, String value) {
        // Base64 keeps tabs or newlines in either field from breaking the one-line framing; the
        // flush makes each line reach the supervisor right away, even if the worker later crashes.
        var encoder = Base64.getEncoder();
        System.out.println(PREFIX + encoder.encodeToString(name.getBytes(StandardCharsets.UTF_8)) + '\t'
            + encoder.encodeToString(value.getBytes(StandardCharsets.UTF_8)));
        System.out.flush();
    }

    private static long elapsed(long start) { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start); }

    /**
     * Every method is synchronized because line runs on the reader thread while run calls
     * complete, failure and report on its own thread.
     */
    private static final class State {
        private final long start; private final Consumer<String> progress;
        private final List<CheckReport.StepResult> steps = new ArrayList<>();
        private final Map<String, String> info = new LinkedHashMap<>();
        private final StringBuilder log = new StringBuilder();
        /**
         * active is the step that has been started but not yet passed; invalid never resets once
         * set.
         */
        private CheckReport.Step active; private long stageStart; private boolean done; private boolean invalid;
        private String failure = "";
        State(long start, Consumer<String> progress) { this.start = start; this.progress = progress; }
        /**
         * A FAIL line only records its message, yet complete then returns false. Any protocol
         * error replaces failure with a fixed text.
         */
        synchronized void line(String raw) {
            // Lines without the protocol prefix are kept as a bounded plain-text log.
            if (!raw.startsWith(PREFIX)) {
                log.append(raw).append('\n');
                // Only the last 32768 chars are kept: at 40000 chars, the first 7232 are dropped.
                if (log.length() > 32_768) log.delete(0, log.length() - 32_768);
                return;
            }
            try {
                // stripTrailing removes a trailing '\r'. With limit -1, a line with an extra tab
                // gives three fields and is rejected, and any protocol line after DONE is rejected
                // as well.
                String[] fields = raw.substring(PREFIX.length()).stripTrailing().split("\t", -1);
                if (fields.length != 2 || done) throw new IllegalArgumentException();
                // Invalid Base64 throws IllegalArgumentException, which the catch turns into an
                // invalid protocol.
                String name = new String(Base64.getDecoder().decode(fields[0]), StandardCharsets.UTF_8);
                String value = new String(Base64.getDecoder().decode(fields[1]), StandardCharsets.UTF_8);
                if (name.equals("START")) {
                    // START must name the next step in enum order while no step is active, so each
                    // step runs once and in declaration order.
                    if (active != null || steps.size() >= CheckReport.Step.values().length || !CheckReport.Step.values()[steps.size()].name().equals(value)) throw new IllegalArgumentException();
                    active = CheckReport.Step.valueOf(value); stageStart = System.nanoTime(); progress.accept(active.label());
                } else if (name.equals("PASS")) {
                    // PASS must name the active step; its time is measured from that step's START.
                    if (active == null || !active.name().equals(value)) throw new IllegalArgumentException();
                    steps.add(new CheckReport.StepResult(active, "PASSED", CheckSupervisor.elapsed(stageStart))); active = null;
                } else if (name.startsWith("INFO:") && INFO_KEYS.contains(name.substring(5))) info.put(name.substring(5), CheckReport.clean(value));
                else if (name.equals("FAIL")) failure = CheckReport.clean(value);
                else if (name.equals("DONE") && value.equals("PASSED")) { if (active != null || steps.size() != CheckReport.Step.values().length) throw new IllegalArgumentException(); done = true; }
                else throw new IllegalArgumentException();
            } catch (IllegalArgumentException ex) { invalid = true; failure = "Invalid worker protocol."; }
        }
        /**
         * Needs DONE, no protocol error and no FAIL message.
         */
        synchronized boolean complete() { return done && !invalid && failure.isEmpty(); }
        synchronized String failure() { return failure; }
        synchronized CheckReport report(String startedAt, CheckReport.Status status, String detail, boolean childStopped) {
            List<CheckReport.StepResult> results = new ArrayList<>(steps);
            // A step still in progress gets the overall status name, for example TIMED_OUT,
            // together with its time so far.
            if (active != null) results.add(new CheckReport.StepResult(active, status.name(), CheckSupervisor.elapsed(stageStart)));
            // For example, with two steps passed and one active, every later step is listed as
            // NOT_RUN with 0 ms.
            for (int i = results.size(); i < CheckReport.Step.values().length; i++)
                results.add(new CheckReport.StepResult(CheckReport.Step.values()[i], "NOT_RUN", 0L));
            // Each report gets a new random id, and its total time is measured from the
            // supervisor's start.
            return new CheckReport(UUID.randomUUID().toString(), startedAt, status, CheckSupervisor.elapsed(start), results,
                    CheckReport.environmentInfo(), info, detail, log.toString(), childStopped);
        }
    }
}
