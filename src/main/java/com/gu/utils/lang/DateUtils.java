package com.gu.utils.lang;

import java.util.Calendar;

public class DateUtils {

    public static java.sql.Date makeSqlDate(java.util.Date util) {
        // Drops no fields itself, but java.sql.Date is meant to carry only the date part. A null
        // argument throws.
        return new java.sql.Date(util.getTime());

    }

    /**
     * Set up a Calendar with the current timestamp, and return it.
     */
    public static Calendar rightNow() {
        Calendar calendar = Calendar.getInstance();
        // getInstance already holds the current time; this sets it again.
        calendar.setTime(new java.util.Date());

        return calendar;
    }

}
