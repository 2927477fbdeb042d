/*
 * Command-line entry point that picks a mode from the arguments. `--worker` runs `GraphicsWorker`
 * and exits with its status. `--version` and `--help` print text. `--run`, optionally followed by
 * `--output` and a path, runs `CheckSupervisor` and prints its report. No arguments opens
 * `CheckWindow` on the Swing event thread. The locale and the Java2D setting are fixed before any
 * mode starts.
 */
package com.lanririx.cnc.openglcheck;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class OpenGlCheck {
  private OpenGlCheck() {
  }

  /**
   * Falls back to "development (local sources)" when the properties resource is absent or cannot
   * be read.
   */
  public static String version() {
    var properties = new Properties();
    try (var stream = OpenGlCheck.class.getResourceAsStream("/opengl-check.properties")) {
      if (stream != null) {
        properties.load(stream);
      }
    } catch (IOException ignored) {
    }
    return properties.getProperty("version", "development") + " ("
            + properties.getProperty("source", "local sources") + ")";
  }

  public static void main(String[] args) {
    // Turns off Java2D's own OpenGL pipeline. It is set before any AWT graphics initialise,
    // because it only takes effect at that point.
    System.setProperty("sun.java2d.opengl", "false");
    Locale.setDefault(Locale.ENGLISH);
    JComponent.setDefaultLocale(Locale.ENGLISH);
    if (args.length == 1 && args[0].equals("--worker")) {
      System.exit(GraphicsWorker.run());
      return;
    }
    if (args.length == 1 && args[0].equals("--version")) {
      System.out.println("Mekabits OpenGL Check " + version());
      return;
    }
    if (args.length == 1 && args[0].equals("--help")) {
      usage();
      return;
    }
    // Accepts only `["--run"]` or `["--run", "--output", path]`. Anything else, such as `["--run",
    // "--output"]`, prints the usage text and exits with status 64.
    if (args.length > 0
        && (!args[0].equals("--run")
            || args.length != 1 && (args.length != 3 || !args[1].equals("--output")))) {
      usage();
      System.exit(64);
      return;
    }
    if (args.length > 0) {
      try {
        var output = args.length == 3 ? Path.of(args[2]).toAbsolutePath() : null;
        // Refuses an existing path before the check runs. `NOFOLLOW_LINKS` makes a dangling
        // symlink count as existing too.
        if (output != null && Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
          throw new FileAlreadyExistsException(output.toString());
        }
        var report = new CheckSupervisor()
                .run(new AtomicBoolean(), System.err::println);
        System.out.print(report.text());
        if (output != null) {
          report.save(output);
          System.out.println("Report saved: " + output);
        }
        // Exit code reflects the diagnostic outcome
        System.exit(switch (report.status()) {
          case PASSED -> 0;
          case FAILED -> 1;
          case TIMED_OUT -> 2;
          case CANCELLED -> 3;
        });
      } catch (Exception ex) {
        System.err.println("Cannot complete diagnostic: " + CheckReport.clean(ex.toString()));
        System.exit(1);
      }
      return;
    }
    // When the named look and feel cannot be loaded, the cross-platform default is used. Any
    // failure after that ends the process with status 1.
    SwingUtilities.invokeLater(() -> {
      try {
        try {
          UIManager.setLookAndFeel("com.formdev.flatlaf.FlatLightLaf");
        } catch (Exception ignored) {
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
        new CheckWindow(new CheckWindow.Input()).setVisible(true);
      } catch (Exception ex) {
        System.err.println("Cannot open diagnostic window: " + CheckReport.clean(ex.toString()));
        System.exit(1);
      }
    });
  }

  private static void usage() {
    System.out.println(
            "Mekabits OpenGL Check \u2014 Java 25 required\n"
                    + "java -jar Mekabits-OpenGL-Check.jar                 Open the diagnostic window\n"
                    + "java -jar Mekabits-OpenGL-Check.jar --run [--output report.zip]\n"
                    + "java -jar Mekabits-OpenGL-Check.jar --version\n"
                    + "A graphical desktop is required for the test. No project/settings are read. Nothing is uploaded.");
  }
}
