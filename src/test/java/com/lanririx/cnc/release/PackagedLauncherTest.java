/*
 * Runs PackagedLauncher from a jar made in the test, with a payload.sha256 inventory beside it, as
 * an installed copy runs; and reads the release identity through --version and ReleaseInfo.
 */
package com.lanririx.cnc.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackagedLauncherTest {
    /**
     * Each test gets a fresh folder that plays the role of the installation directory.
     */
    @TempDir
    Path dir;
    /**
     * This holds the merged stdout and stderr of the last verify run and serves as the assertion
     * message.
     */
    private String output = "";

    @Test
    void verifiesTheInventoryBesideTheJar() throws Exception {
        // The jar holds only the launcher and ReleaseInfo classes, copied from the test class
        // path, so the child JVM sees nothing else.
        Path jar = dir.resolve("app.jar");
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
            for (Class<?> type : new Class<?>[] {PackagedLauncher.class, ReleaseInfo.class}) {
                String name = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                // The leading slash makes the class-file name absolute on the class path.
                try (InputStream in = type.getResourceAsStream("/" + name)) {
                    in.transferTo(out);
                }
            }
        }
        Path data = Files.createDirectories(dir.resolve("lib")).resolve("data.bin");
        Files.writeString(data, "payload");
        // Each inventory line is a lowercase hex SHA-256, two spaces, then a path relative to the
        // folder; the jar lists itself too.
        String inventory = sha256(jar) + "  app.jar\n" + sha256(data) + "  lib/data.bin\n";

        // Exit code 0 means every listed file matched its hash.
        assertEquals(0, verify(inventory), output);
        assertEquals("Installation verified: 2 payload files", output.strip());

        // Changing the payload after the inventory was written must make its hash disagree.
        Files.writeString(data, "changed");
        assertEquals(1, verify(inventory), output);
        assertTrue(output.contains("Installation checksum mismatch: lib/data.bin"), output);
        // A path leaving the folder and a hash in upper case are refused before any hashing.
        assertEquals(1, verify(sha256(jar) + "  ../app.jar\n"), output);
        assertTrue(output.contains("Missing or unsafe installation file: ../app.jar"), output);
        // Only the case of the hex digits changes here, yet the whole inventory is rejected as
        // invalid.
        assertEquals(1, verify(sha256(jar).toUpperCase() + "  app.jar\n"), output);
        assertTrue(output.contains("Invalid installation inventory"), output);
    }

    @Test
    void versionPrintsTheReleaseIdentity() throws Exception {
        // --version runs in this JVM, so System.out is swapped to capture what it prints.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            PackagedLauncher.main(new String[] {"--version"});
        } finally {
            System.setOut(out);
        }
        // No release.properties is built into the classes, so the fallbacks are printed.
        assertEquals("Mekabits development (unpackaged)", printed.toString(StandardCharsets.UTF_8).strip());

        // ReleaseInfo is read from properties text passed as ISO-8859-1 bytes.
        ReleaseInfo release = ReleaseInfo.read(new ByteArrayInputStream(("version=1.4.0\n"
                + "commit=0123456789abcdef0123456789abcdef01234567-dirty\nsourceSha256=abcdef0123456789ff\n")
                .getBytes(StandardCharsets.ISO_8859_1)));
        // commandLine gives the product name, the version and the full commit string in
        // parentheses.
        assertEquals("Mekabits 1.4.0 (0123456789abcdef0123456789abcdef01234567-dirty)", release.commandLine());
        // buildReference keeps the first 12 characters of the commit ("0123456789ab") with its
        // -dirty suffix, then the first 12 of the source hash ("abcdef012345").
        assertEquals("0123456789ab-dirty / abcdef012345", release.buildReference());
    }

    /**
     * This writes the inventory beside app.jar, starts java from this JVM's java.home with only
     * app.jar on the class path, and returns the exit code.
     */
    private int verify(String inventory) throws Exception {
        Files.writeString(dir.resolve("payload.sha256"), inventory);
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", dir.resolve("app.jar").toString(), PackagedLauncher.class.getName(), "--verify-installation")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the child process.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /**
     * HexFormat.of() formats in lowercase, which is the case the inventory requires.
     */
    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
