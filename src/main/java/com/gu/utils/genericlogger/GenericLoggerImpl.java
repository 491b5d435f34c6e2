package com.gu.utils.genericlogger;

import com.gu.utils.management.JmxReportableEvent;
import com.gu.utils.unittest.UnitTestUtils;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Commons Log over the JDK global logger, with trace mapped to debug and fatal to error with a
 * prefix.
 */
public class GenericLoggerImpl implements GenericLogger {
    private GenericLoggerSettings loggerSettings;
    private java.util.logging.Logger jdkLogger;
    // these are the levels in which it is legal to log
    private static final int DEBUG = Level.FINE.intValue();
    private static final int INFO = Level.INFO.intValue();
    private static final int WARNING = Level.WARNING.intValue();
    private static final int ERROR = Level.SEVERE.intValue();
    public static final String FATAL = "*** FATAL *** ";

    public GenericLoggerImpl(GenericLoggerSettings settings) {
        loggerSettings = settings;
        jdkLogger = makeLogger();

        // The default name is only warned about outside unit tests, where tests leave it
        // unconfigured.
        if (!UnitTestUtils.isUnderTest() && loggerSettings.getApplicationName().equals(GenericLoggerSettings.DEFAULT_APPLICATION_NAME)) {
            StringBuffer warningBuf = new StringBuffer("WARNING: You have not configured the Application Name.");
            warningBuf.append("Defalt name of ");
            warningBuf.append(GenericLoggerSettings.DEFAULT_APPLICATION_NAME);
            warningBuf.append(" will be used");
            System.err.println(warningBuf.toString());
        }
    }

    public String loggerApplicationName() {
        return loggerSettings.getApplicationName();
    }

    public boolean isLoggingDebug() {
        // Example: configured INFO is 800 and DEBUG is FINE, 500, so 800 <= 500 is false and debug
        // is off.
        return loggerSettings.getLogLevel().intValue() <= DEBUG;
    }

    public boolean isLoggingInfo() {
        return loggerSettings.getLogLevel().intValue() <= INFO;
    }
    
    public boolean isLoggingError() {
        return loggerSettings.getLogLevel().intValue() <= ERROR;
    }

    public boolean isLoggingWarning() {
        return loggerSettings.getLogLevel().intValue() <= WARNING;
    }

    public boolean isTraceEnabled() {
        return isLoggingDebug();
    }

    public boolean isDebugEnabled() {
        return isLoggingDebug();
    }

    public boolean isErrorEnabled() {
        return isLoggingError();
    }

    public boolean isFatalEnabled() {
        return isLoggingError();
    }

    public boolean isInfoEnabled() {
        return isLoggingInfo();
    }

    public boolean isWarnEnabled() {
        return isLoggingWarning();
    }

    public void trace(Object message) {
        debug(message);
    }

    public void trace(Object message, Throwable t) {
        debug(message, t);
    }

    public void debug(Object message) {
       // message.toString() throws if message is null, in every Object method here.
       jdkLogger.log(Level.FINE, message.toString());
    }

    public void debug(Object message, Throwable t) {
        jdkLogger.log(Level.FINE, makeStackTraceLogMessage(message.toString(), t, Level.FINE));
    }

    public void info(Object message) {
        jdkLogger.log(Level.INFO, message.toString());
    }

    public void info(Object message, Throwable t) {
        jdkLogger.log(Level.INFO, makeStackTraceLogMessage(message.toString(), t, Level.INFO));
    }

    public void warn(Object message) {
        jdkLogger.log(Level.WARNING, message.toString());
    }

    public void warn(Object message, Throwable t) {
        jdkLogger.log(Level.WARNING, makeStackTraceLogMessage(message.toString(), t, Level.WARNING) );
    }

    public void warning(final String message) {
        warn(message);
    }

    public void warning(final String message, final Throwable t) {
        warn(message, t);
    }

    public void fatal(Object message, Throwable t) {
        jdkLogger.log(Level.SEVERE, makeStackTraceLogMessage(FATAL + message.toString(), t, Level.SEVERE));
    }

    public void fatal(Object message) {
       jdkLogger.log(Level.SEVERE, FATAL + message.toString());
    }

    public void error(Object message) {
        jdkLogger.log(Level.SEVERE, message.toString());
    }

    public void error(Object message, Throwable t) {
        jdkLogger.log(Level.SEVERE, makeStackTraceLogMessage(message.toString(), t, Level.SEVERE));
    }

    public void jmx(final String message) {
        jdkLogger.log(Level.CONFIG, message);
    }

    public void jmx(final JmxReportableEvent event) {
        jdkLogger.log(Level.CONFIG, event.getJmxMessage());
    }

    /**
     * this retrieves a stack trace and appends it to the normal log message
     */
    private String makeStackTraceLogMessage(String message, Throwable throwable, Level level) {
        // Higher intValue means more severe; a stack trace is written only when the record's level
        // is at or above the configured stack trace level.
        int levelValue = level.intValue();
        int systemLevel = loggerSettings.getStackTraceLevel().intValue();

        // start with the message
        StringBuffer buf = new StringBuffer();
        buf.append(message);


        if (throwable != null) {
            String tMessage = throwable.getMessage();

            // The throwable's message is only added when it differs from the text already logged,
            // to avoid printing it twice.
            if (tMessage != null && !tMessage.equals(message)) {
                buf.append(" [");
                buf.append(tMessage);
                buf.append("]");
            }

            // only do the stack trace if it is enabled
            if (levelValue >= systemLevel) {
                // The cause is written one indent deeper than the top exception, six spaces
                // against three.
                StringBuffer indentBuf = new StringBuffer("   ");
                addExceptionStackTrace(buf, throwable, indentBuf.toString());

                // Only one level of cause is followed; deeper causes are not written.
                Throwable cause = throwable.getCause();

                if (cause != null) {
                    // put in a description of the exception if msg is there
                    String cMessage = cause.getMessage();
                    indentBuf.append("   ");

                    if (cMessage != null && !cMessage.equals(message)) {
                        buf.append(" inner exception [");
                        buf.append(cMessage);
                        buf.append("]");
                    }

                    addExceptionStackTrace(buf, cause, indentBuf.toString());
                }
            }
            else {
                // just append the exception type to the end
                if (throwable != null) {
                    // Below the stack trace level only the exception class name is appended to the
                    // message.
                    buf.append(" ");
                    buf.append(throwable.getClass().getName());
                }
                else {
                    buf.append("<null exception>");
                }
            }
        }

        return buf.toString();
    }

    /**
     * append the stack trace this throwable to teh buffer
     */
    private void addExceptionStackTrace(StringBuffer buf, Throwable throwable, String indent) {
        // start a newline
        StackTraceElement[] elements = throwable.getStackTrace();
        // Each trace is a header line with the type, then one indented line per frame.
        String exceptionType = throwable.getClass().getName();
        buf.append("\n");
        buf.append(indent);
        buf.append("*** ");
        buf.append(exceptionType);
        buf.append("\n");

        // loop through the stack trace
        for (int stIndex = 0; stIndex < elements.length; stIndex++) {
            StackTraceElement stackTraceLine = elements[stIndex];
            // indent if required and put in the exception details
            buf.append(indent);
            buf.append("*** exception trace:  ");
            buf.append(stackTraceLine);
            buf.append("\n");
        }
    }

    /**
     * returns the global logger, with a console and a file handler attached
     * if a log file name was configured
     */
    private java.util.logging.Logger makeLogger() {
        // Get the log manager and create the logger
        LogManager logManager = LogManager.getLogManager();
        // The global logger is shared process wide, so each GenericLoggerImpl adds its handlers to
        // the same logger.
        java.util.logging.Logger logger = logManager.getLogger("global");
        // check if ANY logging has been set up
        String logFileName = loggerSettings.getLogFileName();
        // set the log level
        logger.setLevel(loggerSettings.getLogLevel());
        // don't use parent handlers
        logger.setUseParentHandlers(false);

        // With no file name no handler is added at all, and the logger keeps no parent handlers.
        if (logFileName != null && logFileName.length() != 0) {
            // check if the log file should be appended to
            boolean shouldAppend = loggerSettings.isAutoAppend();
            Formatter logFormatter = new GuardianLogFormatter(loggerSettings);

            // plug a stream handler for the console in, unless under test
            if (!UnitTestUtils.isUnderTest()) {
                // The console handler flushes after every record, as the file handler does.
                Handler consoleHandler = new StreamHandler(System.out, logFormatter) {
                    public synchronized void publish(LogRecord record) {
                        super.publish(record);
                        flush();
                    }
                };
                logger.addHandler(consoleHandler);
            }

            try {
                GenericFileHandler fileHandler = new GenericFileHandler(logFileName, shouldAppend, loggerSettings);
                GenericLoggerErrorManager errorHandler = new GenericLoggerErrorManager(fileHandler);
                // The error manager is set before the handler is attached so the first failed
                // write can already reopen.
                fileHandler.setErrorManager(errorHandler);
                fileHandler.setFormatter(logFormatter);
                logger.addHandler(fileHandler);
            }
            catch (Exception e) {
                // the file handler is not added
                System.err.println("Log file [" + logFileName + "] could not be opened: " + e);
            }

        }
        else {
            String loggerFileName = GenericLoggerSettings.getLoggerConfigFileName();
            System.err.println("Log file name was null. Check the logger config file in [" + loggerFileName + "]");
        }

        return logger;
    }
}
