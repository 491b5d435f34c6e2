/*
 * Checks how GetHostName cuts a host name down to its last characters.
 */
package com.gu.utils.system;

import junit.framework.TestCase;

public class GetHostNameTest extends TestCase {

    public void testSubstringRules() {
        // Both 7 and -7 take the last seven characters of the 13-character name; 0 or the full
        // length 13 leaves it whole, and null stays null.
        assertEquals("example", GetHostName.getHostNameSubstring("web01.example", 7));
        assertEquals("example", GetHostName.getHostNameSubstring("web01.example", -7));
        assertEquals("web01.example", GetHostName.getHostNameSubstring("web01.example", 0));
        assertEquals("web01.example", GetHostName.getHostNameSubstring("web01.example", 13));
        assertNull(GetHostName.getHostNameSubstring(null, 3));
        String host = GetHostName.getHostName();
        assertEquals(host.substring(host.length() - 1), GetHostName.getHostName(1));
    }
}
