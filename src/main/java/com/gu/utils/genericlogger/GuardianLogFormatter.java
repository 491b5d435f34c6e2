/*
 * Turns each log record into one line of four fields joined by " | ": a lower-case severity name,
 * the record time, the configured application name and the message, which ends in a newline
 * instead of a separator.
 */
package com.gu.utils.genericlogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class GuardianLogFormatter extends Formatter {
    /**
     * Keyed by Level names; a level with no entry here, such as FINER or ALL, maps to null, which
     * addLogInfo then writes as the text "null".
     */
    private static final Map SEVERITY_MAP = new HashMap();

    static {
        // from java.util.logging.Level, map the names to usable names
        SEVERITY_MAP.put("SEVERE", "error");
        SEVERITY_MAP.put("WARNING", "warning");
        SEVERITY_MAP.put("INFO", "info");
        SEVERITY_MAP.put("FINE", "debug");
        SEVERITY_MAP.put("CONFIG", "jmx");
    }

    /**
     * SimpleDateFormat is not thread safe, so this one instance, shared by every format call on
     * the formatter, is only used inside a synchronized block.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d/MMM/yyyy HH:mm:ss");
    private GenericLoggerSettings settings;

    public GuardianLogFormatter(GenericLoggerSettings loggerSettings) {
        settings = loggerSettings;
    }

    @Override
    public String format(LogRecord record) {
       StringBuffer logMessage = new StringBuffer();
       addLogInfo(logMessage, SEVERITY_MAP.get(record.getLevel().getName()));
       Calendar calendar = new GregorianCalendar();
       calendar.setTimeInMillis(record.getMillis());
       addLogInfo(logMessage, calendar);
       addLogInfo(logMessage, settings.getApplicationName());
       // Only the message field takes a newline rather than the separator, so each record is a
       // single line unless the message itself holds line breaks.
       addLogInfo(logMessage, record.getMessage(), "\n");
       return logMessage.toString();
    }

    private void addLogInfo(StringBuffer message, Object info, String separator) {
        if (info != null) {
            message.append(info.toString());
        } else {
            message.append("null");
        }
        message.append(separator);
    }

    private void addLogInfo(StringBuffer message, Calendar calendar) {
        Date date = calendar.getTime();
        String formattedDate;

        // synchronise on the formatter
        synchronized(dateFormat) {
            formattedDate = dateFormat.format(date);
        }

        addLogInfo(message, formattedDate);
    }

    private void addLogInfo(StringBuffer message, Object info) {
        addLogInfo(message, info, " | ");
    }
}
