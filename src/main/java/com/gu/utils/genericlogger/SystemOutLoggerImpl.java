package com.gu.utils.genericlogger;

import com.gu.utils.management.JmxReportableEvent;

/**
 * A logger implementation that basically sends everything to the standard system out and error streams.
 */
public class SystemOutLoggerImpl implements GenericLogger {

    /**
     * All commons logging bridges should get their application name from here
     */
    public String loggerApplicationName() {
        // Always empty, so any bridge asking this logger for an application name gets no name.
        return "";
    }

    /**
     * Every level is enabled, so callers that guard on these checks always build their messages.
     */
    public boolean isLoggingDebug() {
        return true;
    }

    public boolean isLoggingInfo() {
        return true;
    }

    public boolean isLoggingError() {
        return true;
    }

    public boolean isLoggingWarning() {
        return true;
    }

    /**
     * Write out some additional information if it exists
     */
    public void debug(Object message) {
		// Debug output goes to the error stream while plain info goes to standard out; a null
		// message throws NullPointerException here.
		System.err.println(message.toString());
    }

    /**
     * Write out some additional information if it exists
     */
    public void debug(Object message, Throwable t) {
		System.err.println(message.toString());
	    t.printStackTrace(System.err);
    }

    /**
     * This should contain information that you will want for basic production systems analysis.
     */
    public void info(Object message) {
		System.out.println(message.toString());
    }

    /**
     * This should contain information that you will want for basic production systems analysis.
     */
    public void info(Object message, Throwable t) {
		// Unlike info(Object), info with a throwable goes to the error stream so the message stays
		// next to its stack trace.
		System.err.println(message.toString());
	    t.printStackTrace(System.err);
    }

    /**
     * Warnings about unexpected, but recoverable applications.
     */
    public void warn(Object message) {
	    // Delegates to warning(String), so warnings without a throwable go to standard out.
	    warning(message.toString());
    }

    /**
     * Warnings about unexpected, but recoverable applications.
     */
    public void warn(Object message, Throwable t) {
	    warning(message.toString(), t);
    }

    /**
     * Warnings about unexpected, but recoverable applications.
     */
    public void warning(String message) {
		System.out.println(message);
    }

    /**
     * Warnings about unexpected, but recoverable applications.
     */
    public void warning(String message, Throwable t) {
		System.err.println(message);
	    t.printStackTrace(System.err);
    }

    /**
     * An error in the application.
     */
    public void error(Object message) {
		System.err.println(message.toString());
    }

    /**
     * An error in the application.
     */
    public void error(Object message, Throwable t) {
		System.err.println(message.toString());
	    t.printStackTrace(System.err);
    }

    /**
     * Some interesting message for JMX to log to the JMX log.
     * Used to provide feedback to sys admins running the server about important application events.
     */
    public void jmx(JmxReportableEvent event) {
		// JMX events are printed to standard out; nothing is registered with JMX here.
		System.out.println(event.getJmxMessage());
    }

	public void trace(Object o) {
		debug(o);
	}

	public void trace(Object o, Throwable throwable) {
		debug(o, throwable);
	}

	public void fatal(Object o, Throwable throwable) {
		// The prefix marks fatal messages, since they share the error stream with debug, warning
		// and error output.
		System.err.println(GenericLoggerImpl.FATAL + o.toString());
	    throwable.printStackTrace(System.err);
	}

	public void fatal(Object o) {
		System.err.println(GenericLoggerImpl.FATAL + o.toString());
	}

	/**
	 * Some interesting message for JMX to log to the JMX log.
	 * Used to provide feedback to sys admins running the server about important application events.
	 */
	public void jmx(String message) {
		System.out.println(message);
	}

	public boolean isTraceEnabled() {
		// Trace has no flag of its own and follows the debug setting.
		return isLoggingDebug();
	}

	public boolean isDebugEnabled() {
		return isLoggingDebug();
	}

	public boolean isErrorEnabled() {
		return isLoggingError();
	}

	public boolean isFatalEnabled() {
		// Fatal follows the error setting.
		return isLoggingError();
	}

	public boolean isInfoEnabled() {
		return isLoggingInfo();
	}

	public boolean isWarnEnabled() {
		return isLoggingWarning();
	}
}
