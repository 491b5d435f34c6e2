/*
 * Extends the commons-logging Log contract with level checks, warning overloads and jmx entry
 * points, so callers can log through one interface whatever implementation backs it.
 */
package com.gu.utils.genericlogger;

import com.gu.utils.management.JmxReportableEvent;

import org.apache.commons.logging.Log;

public interface GenericLogger extends Log {

    String loggerApplicationName();

    boolean isLoggingDebug();

    boolean isLoggingInfo();

    boolean isLoggingError();

    boolean isLoggingWarning();

    void warning(final String message);

    void warning(final String message, final Throwable t);

    void jmx(final String message);

    void jmx(final JmxReportableEvent event);

}
