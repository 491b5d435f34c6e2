/*
 * Writes SQL literal text into a caller's StringBuffer: strings in single quotes with inner quotes
 * doubled, numbers by their string form, and dates as a TO_DATE call whose format mask matches the
 * fields written. The public methods are synchronized on the helper instance.
 */
package com.gu.utils.db;

import java.util.Calendar;
import java.util.Date;

public class Oracle8DatabaseQueryHelper implements DatabaseQueryHelper {
    /**
     * For O'Brien this appends 'O''Brien'; an empty value appends ''.
     */
    public synchronized void formatSQLString(StringBuffer str, String value) {
        int currentPos = 0;
        int lastPos = 0;

        str.append('\'');

        while ((currentPos = value.indexOf('\'', lastPos)) != -1) {
            str.append(value.substring(lastPos, currentPos));
            str.append("''");
            lastPos = currentPos + 1;
        }

        // Copies the text after the last quote; a value ending in a quote leaves nothing here.
        if (lastPos < value.length())
            str.append(value.substring(lastPos));

        str.append('\'');
    }

    public synchronized void formatSQLNumber(StringBuffer str, Number value) {
        str.append(value);
    }

    /**
     * Pads to two digits, so 7 becomes 07; values of 10 or more are appended unchanged.
     */
    private void formatDateValue(StringBuffer str, int value) {
        if (value < 10)
            str.append('0');

        str.append(value);
    }

    /**
     * Reads fields in the default time zone through Calendar and drops seconds; day 5 of Calendar
     * month 2 is written "05 03" followed by the year. With both flags false the literal is empty
     * but the DD MM YYYY mask is still used.
     */
    public synchronized void formatSQLDate(StringBuffer str, Date value, boolean setDate, boolean setTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);

        str.append("TO_DATE('");

        if (setDate) {
            formatDateValue(str, cal.get(Calendar.DAY_OF_MONTH));
            str.append(' ');
            formatDateValue(str, cal.get(Calendar.MONTH) + 1); // add 1 because Calendar.MONTH returns 0 to 11
            str.append(' ');
            str.append(cal.get(Calendar.YEAR));
        }

        if (setTime) {
            if (setDate)
                str.append(' ');

            formatDateValue(str, cal.get(Calendar.HOUR_OF_DAY));
            str.append(':');
            formatDateValue(str, cal.get(Calendar.MINUTE));
        }

        if (setDate && setTime)
            str.append("', 'DD MM YYYY HH24:MI')");
        else if (!setTime)
            str.append("', 'DD MM YYYY')");
        else
            str.append("', 'HH24:MI')");
    }
}
