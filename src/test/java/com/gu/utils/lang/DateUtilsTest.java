/*
 * Checks that DateUtils turns a Date into an SQL date with the same milliseconds, and that
 * rightNow reports a time between two clock reads.
 */
package com.gu.utils.lang;

import java.util.Date;

import junit.framework.TestCase;

public class DateUtilsTest extends TestCase {

    public void testSqlDateAndNow() {
        Date date = new Date(1234567890123L);
        assertEquals(date.getTime(), DateUtils.makeSqlDate(date).getTime());

        long before = System.currentTimeMillis();
        long now = DateUtils.rightNow().getTimeInMillis();
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }
}
