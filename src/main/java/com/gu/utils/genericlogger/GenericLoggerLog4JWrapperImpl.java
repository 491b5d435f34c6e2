package com.gu.utils.genericlogger;

import com.gu.utils.management.JmxReportableEvent;

import org.apache.log4j.Level;

/**
 * Presents a log4j Logger as a GenericLogger: each level goes to log4j's, jmx messages to info.
 */
public class GenericLoggerLog4JWrapperImpl implements GenericLogger {

    private final org.apache.log4j.Logger logger;

    public GenericLoggerLog4JWrapperImpl(final org.apache.log4j.Logger logger) {
        this.logger = logger;
    }

    public String loggerApplicationName() {
        return logger.getName();
    }

    public boolean isLoggingDebug() {
        return logger.isEnabledFor(Level.DEBUG);
    }

    public boolean isLoggingInfo() {
        return logger.isEnabledFor(Level.INFO);
    }

    public boolean isLoggingError() {
        return logger.isEnabledFor(Level.ERROR);
    }

    public boolean isLoggingWarning() {
        return logger.isEnabledFor(Level.WARN);
    }

    public void warning(final String message) {
        logger.warn(message);
    }

    public void warning(final String message, final Throwable t) {
        logger.warn(message, t);
    }

    public void jmx(final String message) {
        logger.info(message);
    }

    public void jmx(final JmxReportableEvent event) {
        logger.info(event.getJmxMessage());
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    public void fatal(Object message) {
        logger.fatal(message);
    }

    public void fatal(Object message, Throwable t) {
        logger.fatal(message, t);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void trace(Object message) {
        logger.trace(message);
    }

    public void trace(Object message, Throwable t) {
        logger.trace(message, t);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
    }

    public boolean isDebugEnabled() {
        return isLoggingDebug();
    }

    public boolean isErrorEnabled() {
        return isLoggingError();
    }

    public boolean isFatalEnabled() {
        return logger.isEnabledFor(Level.FATAL);
    }

    public boolean isInfoEnabled() {
        return isLoggingInfo();
    }

    public boolean isTraceEnabled() {
        return logger.isEnabledFor(Level.TRACE);
    }

    public boolean isWarnEnabled() {
        return isLoggingWarning();
    }
}
