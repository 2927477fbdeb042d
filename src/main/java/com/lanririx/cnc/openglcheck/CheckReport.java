/*
 * Result of one OpenGL diagnostic run, as built by CheckSupervisor: overall status, the six steps
 * with their outcome and time, what the graphics process reported, a snapshot of the environment,
 * and the process's plain output. text() renders it for the console and the window, and save
 * writes it to a new ZIP (the report text plus the raw worker output) and never replaces an
 * existing file. clean() turns exception and worker text into one bounded line, and
 * environmentInfo() describes the Java runtime, the operating system and the display.
 */
package com.lanririx.cnc.openglcheck;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One diagnostic report. The lists and maps are copied, so later changes by the caller (such as
 * late worker lines) do not reach the report.
 *
 * @param runId         random id of the run (a UUID string)
 * @param startedAt     start instant, as Instant.toString()
 * @param status        overall outcome
 * @param elapsedMillis total time of the run
 * @param steps         one result per step, in Step order
 * @param environment   snapshot from environmentInfo()
 * @param info          values reported by the graphics process (vendor, renderer, …)
 * @param detail        one-sentence explanation of the status
 * @param log           plain output of the graphics process
 * @param workerStopped false when the graphics process could not be stopped
 */
public record CheckReport(String runId, String startedAt, Status status, long elapsedMillis,
                          List<StepResult> steps, Map<String, String> environment,
                          Map<String, String> info, String detail, String log,
                          boolean workerStopped) {

    /**
     * Longest text clean() returns, in chars, before its ellipsis.
     */
    static final int MAX_CLEAN_LENGTH = 1000;

    /** Overall outcome of a run. */
    public enum Status { PASSED, FAILED, TIMED_OUT, CANCELLED }

    /**
     * The six checks, in the order the graphics process runs them.
     */
    public enum Step {
        NATIVES("Loading the OpenGL native libraries"),
        CONTEXT("Creating an OpenGL context"),
        SHADERS("Compiling the shaders"),
        RENDER("Rendering the test scene"),
        PIXELS("Checking the rendered pixels"),
        CLEANUP("Releasing the graphics resources");

        private final String label;

        Step(String label) {
            this.label = label;
        }

        /** Progress text shown while the step runs. */
        public String label() {
            return label;
        }
    }

    /**
     * Outcome of one step: "PASSED", the run's status name for the step that was interrupted, or
     * "NOT_RUN".
     */
    public record StepResult(Step step, String status, long millis) {
    }

    public CheckReport {
        steps = List.copyOf(steps);
        environment = Collections.unmodifiableMap(new LinkedHashMap<>(environment));
        info = Collections.unmodifiableMap(new LinkedHashMap<>(info));
    }

    /**
     * Human-readable report ending with a newline. Every value shown passes through clean(); the
     * worker output is left out and only counted, since it goes into the saved ZIP.
     */
    public String text() {
        StringBuilder out = new StringBuilder();
        out.append("Mekabits OpenGL Check report\n")
            .append("Result:   ").append(status.name().replace('_', ' ')).append('\n')
            .append("Detail:   ").append(clean(detail)).append('\n')
            .append("Run id:   ").append(runId).append('\n')
            .append("Started:  ").append(startedAt).append('\n')
            .append("Duration: ").append(elapsedMillis).append(" ms\n")
            .append("Tool:     ").append(clean(OpenGlCheck.version())).append('\n')
            .append("Process:  ").append(workerStopped ? "stopped"
                : "STILL RUNNING; close it before retrying").append('\n');
        out.append("\nChecks\n");
        for (StepResult result : steps) {
            out.append(String.format(Locale.ROOT, "  %-38s %-10s %6d ms\n",
                result.step().label(), result.status(), result.millis()));
        }
        section(out, "Graphics (reported by the test process)", info);
        section(out, "Environment", environment);
        out.append('\n').append(status == Status.PASSED ? "Limits\n" : "Next steps\n")
            .append("  ").append(advice()).append('\n');
        long lines = log.isEmpty() ? 0 : log.lines().count();
        out.append("\nWorker output: ").append(lines).append(lines == 1 ? " line" : " lines")
            .append(lines == 0 ? "" : " (included in the saved ZIP as worker-output.txt)").append('\n');
        return out.toString();
    }

    /**
     * Writes the report to a new ZIP at path: report.txt and, when the graphics process printed
     * anything, worker-output.txt. An existing file (or link) at path makes it throw
     * FileAlreadyExistsException and stay untouched. A file left incomplete by a write error is
     * deleted before the error is thrown.
     */
    public void save(Path path) throws IOException {
        OutputStream file = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE);
        try (ZipOutputStream zip = new ZipOutputStream(file, StandardCharsets.UTF_8)) {
            entry(zip, "report.txt", text());
            if (!log.isEmpty()) entry(zip, "worker-output.txt", log);
        } catch (IOException | RuntimeException failure) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException suppressed) {
                failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }

    /**
     * Makes exception or worker text safe for one line of the report or the window: null gives "",
     * each run of control characters (line breaks, tabs, escapes) becomes one space, the ends are
     * trimmed, and text longer than MAX_CLEAN_LENGTH is cut and marked with "…".
     */
    public static String clean(String text) {
        if (text == null) return "";
        String line = text.replaceAll("\\p{Cc}+", " ").strip();
        if (line.length() <= MAX_CLEAN_LENGTH) return line;
        int end = Character.isHighSurrogate(line.charAt(MAX_CLEAN_LENGTH - 1))
            ? MAX_CLEAN_LENGTH - 1 : MAX_CLEAN_LENGTH;
        return line.substring(0, end) + "…";
    }

    /**
     * Snapshot of the Java runtime, the operating system, the desktop session and the screens, in
     * a fixed order. Values are cleaned; environment variables that are not set are left out.
     */
    public static Map<String, String> environmentInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        for (String key : List.of("java.version", "java.vendor", "java.vm.name", "os.name",
                "os.version", "os.arch")) {
            info.put(key, clean(System.getProperty(key)));
        }
        info.put("processors", String.valueOf(Runtime.getRuntime().availableProcessors()));
        info.put("maxMemory", Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        for (String variable : List.of("XDG_SESSION_TYPE", "XDG_CURRENT_DESKTOP", "DISPLAY",
                "WAYLAND_DISPLAY")) {
            String value = System.getenv(variable);
            if (value != null) info.put(variable, clean(value));
        }
        info.put("screens", clean(screens()));
        return info;
    }

    /**
     * Describes each screen as "1920x1080 @60 Hz"; a headless or unreachable display is reported
     * instead of failing the snapshot.
     */
    private static String screens() {
        if (GraphicsEnvironment.isHeadless()) return "none (headless)";
        try {
            List<String> screens = new ArrayList<>();
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                DisplayMode mode = device.getDisplayMode();
                screens.add(mode.getWidth() + "x" + mode.getHeight()
                    + (mode.getRefreshRate() == DisplayMode.REFRESH_RATE_UNKNOWN
                        ? "" : " @" + mode.getRefreshRate() + " Hz"));
            }
            return screens.isEmpty() ? "none" : String.join(", ", screens);
        } catch (RuntimeException | Error failure) {
            return "unavailable (" + failure + ")";
        }
    }

    private String advice() {
        return switch (status) {
            case PASSED -> "The checks cover the OpenGL functions Mekabits uses, on this computer, "
                + "display and driver, today. They do not measure speed with large models, and "
                + "another display, driver update or remote session may behave differently.";
            case FAILED -> "Update the graphics driver, make sure the program runs on a local "
                + "graphical desktop (not a remote or virtual session), then run the test again. "
                + "If it still fails, save the report and review it before sending it to support.";
            case TIMED_OUT -> "Close other 3D applications, check that the test window was not "
                + "hidden or blocked by a system dialog, and run the test again. A graphics driver "
                + "that hangs may need an update.";
            case CANCELLED -> "The test was stopped before it finished. Run it again to get a result.";
        };
    }

    private static void section(StringBuilder out, String title, Map<String, String> values) {
        out.append('\n').append(title).append('\n');
        if (values.isEmpty()) out.append("  (none)\n");
        values.forEach((key, value) -> out.append("  ").append(key).append(": ")
            .append(clean(value)).append('\n'));
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
