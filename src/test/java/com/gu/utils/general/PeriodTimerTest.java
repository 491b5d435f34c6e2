/*
 * Checks that PeriodTimer and TimePeriodTracker, both built on Calendar.YEAR, report the current
 * year and say the period is not over right after they are created.
 */
package com.gu.utils.general;

import java.util.Calendar;

import junit.framework.TestCase;

public class PeriodTimerTest extends TestCase {

    public void testNotOverWhileFieldUnchanged() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        PeriodTimer timer = new PeriodTimer(Calendar.YEAR);
        TimePeriodTracker tracker = new TimePeriodTracker(Calendar.YEAR);
        assertFalse(timer.isPeriodOver());
        assertFalse(tracker.isPeriodOver());
        assertEquals(year, timer.getCurrent());
        assertEquals(year, tracker.getCurrent());
    }
}
