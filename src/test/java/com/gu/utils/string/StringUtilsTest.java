/*
 * Checks that wrap puts brackets around text, with null giving [], that field turns null into ""
 * and other objects into their string, and what isEmpty returns for text, "" and null.
 */
package com.gu.utils.string;

import junit.framework.TestCase;

public class StringUtilsTest extends TestCase {

    public void testWrapFieldAndIsEmpty() {
        assertEquals("[ a ]", StringUtils.wrap(" a "));
        assertEquals("[]", StringUtils.wrap(null));
        assertEquals("", StringUtils.field(null));
        assertEquals("5", StringUtils.field(new Integer(5)));
        // as its javadoc says: true when not null and not ""
        assertTrue(StringUtils.isEmpty("x"));
        assertFalse(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(null));
    }
}
