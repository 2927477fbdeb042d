/*
 * Reads the desktop program's launch options through ApplicationLaunchOptions.parse.
 */
package com.lanririx.cnc.ui.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * Parses launch option arrays, checks the values taken and checks that an unknown option or an
 * empty path is refused with IllegalArgumentException.
 */
class ApplicationLaunchOptionsTest {
    @Test
    void readsProjectSettingsAndResetOptions() {
        ApplicationLaunchOptions options = ApplicationLaunchOptions.parse(new String[] {
            "--project=part.cncproj", "--settings-dir=try", "--reset-bit-library",
            "--enable-agent-interactions", "--agent-interactions-port=0"});
        // A relative project path comes back absolute and normalized, resolved against the working
        // directory.
        assertEquals(Path.of("part.cncproj").toAbsolutePath().normalize(), options.project());
        assertTrue(options.resetBitLibrary());
        assertTrue(options.agent().enabled());
        // Port 0 is accepted as given.
        assertEquals(0, options.agent().port());
    }

    @Test
    void refusesUnknownOptionAndBlankPath() {
        assertThrows(IllegalArgumentException.class,
                () -> ApplicationLaunchOptions.parse(new String[] {"--fullscreen"}));
        // "--project=" with nothing after the equals sign counts as a blank path.
        assertThrows(IllegalArgumentException.class,
                () -> ApplicationLaunchOptions.parse(new String[] {"--project="}));
    }
}
