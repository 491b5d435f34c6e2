/*
 * Checks that isUnderTest is true whenever the IS_UNDER_TEST property is set, even to an empty
 * value, and false when it is absent.
 */
package com.gu.utils.unittest;

import junit.framework.TestCase;

public class UnitTestUtilsTest extends TestCase {

    public void testUnderTestFromProperty() {
        assertFalse(UnitTestUtils.isUnderTest());
        System.setProperty(UnitTestUtils.IS_UNDER_TEST, "");
        try {
            assertTrue(UnitTestUtils.isUnderTest());
        } finally {
            System.clearProperty(UnitTestUtils.IS_UNDER_TEST);
        }
    }
}
