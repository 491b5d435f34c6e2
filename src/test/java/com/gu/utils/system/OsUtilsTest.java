/*
 * Checks that OsUtils decides Unix or Windows from the os.name system property, read at each call,
 * and reports that name.
 */
package com.gu.utils.system;

import junit.framework.TestCase;

public class OsUtilsTest extends TestCase {

    public void testOsFromOsName() {
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Linux");
            assertTrue(OsUtils.isRunningOnUnix());
            System.setProperty("os.name", "Windows 10");
            assertTrue(OsUtils.isRunningOnWindows());
            assertFalse(OsUtils.isRunningOnUnix());
            assertEquals("Windows 10", OsUtils.getOsName());
        } finally {
            // Restores the real value so later tests see the actual system.
            System.setProperty("os.name", osName);
        }
    }
}
