/*
 * Help > About's License, Safety and Third-party tabs read their texts through ApplicationNotices;
 * each must be bundled, and the third-party text from a classes folder is the bundled file alone,
 * with no read failure appended.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApplicationNoticesTest {
    @Test
    void theThreeNoticesAreBundled() {
        assertTrue(ApplicationNotices.license().startsWith("License\n"));
        assertTrue(ApplicationNotices.safety().startsWith("Safety\n"));
        String thirdParty = ApplicationNotices.thirdParty();
        assertTrue(thirdParty.startsWith("Third-party software\n"));
        assertFalse(thirdParty.contains("Unable to read additional bundled notices"));
    }
}
