/*
 * Checks that StackTraceUtils names the calling test class, and that it builds a message from a
 * text, the exception and its stack.
 */
package com.gu.utils.lang;

import junit.framework.TestCase;

public class StackTraceUtilsTest extends TestCase {

    public void testExecutingClassSkipsFilteredClasses() {
        assertEquals(getClass().getName(), StackTraceUtils.getExecutingClassName());
    }

    public void testStackTraceMessage() {
        String message = StackTraceUtils.createStackTraceMessage("failed", new IllegalStateException("bad"));
        assertTrue(message.startsWith("failed: java.lang.IllegalStateException: bad"));
        // The stack frames follow the header, so this method's name appears in the message.
        assertTrue(message.indexOf("testStackTraceMessage") > 0);
    }
}
