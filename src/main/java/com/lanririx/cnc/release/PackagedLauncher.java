/*
 * Decides at startup whether to print the release identity, check the installed files against a
 * checksum inventory, or pass every argument unchanged to the UI launcher. The two release options
 * are recognised only when they are the sole argument; anything else, including no arguments, goes
 * to AppLauncher. Verification reads an inventory file beside the running jar, with one 64-digit
 * lower-case hex SHA-256 and one relative path per line. It stops with an IOException at the first
 * bad line, missing file or mismatch.
 */
package com.lanririx.cnc.release;

import com.lanririx.cnc.ui.AppLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/** Entry point of the packaged application; handles the release options before starting the UI. */
public final class PackagedLauncher {
    private PackagedLauncher() {}

    public static void main(String[] arguments) throws Exception {
        if (arguments.length == 1 && arguments[0].equals("--version")) {
            System.out.println(ReleaseInfo.current().commandLine());
            return;
        }
        if (arguments.length == 1 && arguments[0].equals("--verify-installation")) {
            // The jar's location comes from the code source of this class, so the inventory is
            // looked up in the directory that holds the jar, whatever the working directory is.
            Path jar = Path.of(PackagedLauncher.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            verifyInstallation(jar.getParent());
            return;
        }
        AppLauncher.main(arguments);
    }

    private static void verifyInstallation(Path directory) throws Exception {
        Path root = directory.toAbsolutePath().normalize();
        List<String> entries = Files.readAllLines(root.resolve("payload.sha256"));
        if (entries.isEmpty()) throw new IOException("Empty installation inventory");
        for (String line : entries) {
            // A valid line is 64 hex digits, two spaces, then the path, so the path always starts
            // at index 66. For example, a hash, two spaces and lib/app.jar gives lib/app.jar.
            // Upper-case digits or a single space fail the pattern.
            if (!line.matches("[a-f0-9]{64}  .+")) throw new IOException("Invalid installation inventory");
            Path file = root.resolve(line.substring(66)).normalize();
            // Normalising before startsWith turns a path such as ../x into one outside the root,
            // which is then refused; directories and symbolic links are refused as well.
            if (!file.startsWith(root) || !Files.isRegularFile(file) || Files.isSymbolicLink(file)) {
                throw new IOException("Missing or unsafe installation file: " + line.substring(66));
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) >= 0) digest.update(buffer, 0, count);
            }
            // HexFormat writes lower-case digits, the only case the pattern accepts, so a plain
            // string comparison is enough.
            if (!HexFormat.of().formatHex(digest.digest()).equals(line.substring(0, 64))) {
                throw new IOException("Installation checksum mismatch: " + line.substring(66));
            }
        }
        System.out.println("Installation verified: " + entries.size() + " payload files");
    }
}
