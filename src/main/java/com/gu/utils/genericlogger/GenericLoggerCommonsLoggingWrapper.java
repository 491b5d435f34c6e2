/*
 * Adapts a commons logging Log to GenericLogger by forwarding each call to the Log it holds. The
 * GenericLogger-style level checks (isLoggingDebug and the like) and the Log-style ones
 * (isDebugEnabled and the like) ask the same Log methods, so the two sets always agree. The name
 * given at construction is only returned by loggerApplicationName and is never passed to the Log.
 * The two final fields are the only state.
 */
package com.gu.utils.genericlogger;

import com.gu.utils.management.JmxReportableEvent;

import org.apache.commons.logging.Log;

/**
 * Presents a commons logging Log as a GenericLogger: warnings go to warn, jmx messages to info.
 */
public class GenericLoggerCommonsLoggingWrapper implements GenericLogger {

    /**
     * Returned by loggerApplicationName; it is kept apart from the Log, whose own name may differ.
     */
    private final String name;
    /**
     * Receives every call; it is set once in the constructor and never replaced.
     */
    private final Log log;

    /**
     * Neither argument is checked, so a null log only fails, with NullPointerException, on the
     * first call that uses it.
     */
    public GenericLoggerCommonsLoggingWrapper(final String name, final Log log) {
        this.name = name;
        this.log = log;
    }

    public String loggerApplicationName() {
        return name;
    }

    public boolean isLoggingDebug() {
        return log.isDebugEnabled();
    }

    public boolean isLoggingInfo() {
        return log.isInfoEnabled();
    }

    public boolean isLoggingError() {
        return log.isErrorEnabled();
    }

    public boolean isLoggingWarning() {
        return log.isWarnEnabled();
    }

    public void warning(final String message) {
        log.warn(message);
    }

    public void warning(final String message, final Throwable t) {
        log.warn(message, t);
    }

    public void jmx(final String message) {
        log.info(message);
    }

    /**
     * Only the event's jmx message text reaches the log, and a null event throws
     * NullPointerException here.
     */
    public void jmx(final JmxReportableEvent event) {
        log.info(event.getJmxMessage());
    }

    public void debug(Object message) {
        log.debug(message);
    }

    public void debug(Object message, Throwable t) {
        log.debug(message, t);
    }

    public void error(Object message) {
        log.error(message);
    }

    public void error(Object message, Throwable t) {
        log.error(message, t);
    }

    public void fatal(Object message) {
        log.fatal(message);
    }

    public void fatal(Object message, Throwable t) {
        log.fatal(message, t);
    }

    public void info(Object message) {
        log.info(message);
    }

    public void info(Object message, Throwable t) {
        log.info(message, t);
    }

    public void trace(Object message) {
        log.trace(message);
    }

    public void trace(Object message, Throwable t) {
        log.trace(message, t);
    }

    public void warn(Object message) {
        log.warn(message);
    }

    public void warn(Object message, Throwable t) {
        log.warn(message, t);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    public boolean isFatalEnabled() {
        return log.isFatalEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }
}
