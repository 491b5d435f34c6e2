/*
 * Checks what Logger.log becomes in three setups. When the generic logger cannot be configured, it
 * is a commons-logging wrapper that, with log4j present, reaches the log4j logger named
 * LoggerFactory.DEFAULT_LOGGER. After Logger.setLogger with a log4j logger, each level maps to the
 * matching log4j level and the level checks follow that logger's threshold. SystemOutLoggerImpl
 * splits its output between standard out and standard error. RecordingAppender keeps the delivered
 * events so the tests can read their levels and messages. testDefaultLoggerReachesCommonsLog
 * depends on being the first use of Logger.log.
 */
package com.gu.utils.genericlogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logger.log: the commons logging default, log4j through setLogger, and standard out.
 */
public class LoggerTest extends TestCase {

    /** Collects the events log4j hands it. */
    private static class RecordingAppender extends AppenderSkeleton {
        /**
         * Events are kept in arrival order, so the index matches the order of the log calls.
         */
        List events = new ArrayList();

        protected void append(LoggingEvent event) {
            events.add(event);
        }

        /**
         * Events are stored and never formatted, so no layout is needed.
         */
        public boolean requiresLayout() {
            return false;
        }

        public void close() {
        }

        Level levelOf(int i) {
            return ((LoggingEvent) events.get(i)).getLevel();
        }
    }

    public void testDefaultLoggerReachesCommonsLog() throws IOException {
        // commons logging finds log4j on the class path, so its log is a log4j logger
        RecordingAppender appender = new RecordingAppender();
        org.apache.log4j.Logger.getLogger(LoggerFactory.DEFAULT_LOGGER).addAppender(appender);

        // Logger.log's first use here tries the generic logger's settings from keyinfo, which lacks the keys
        File config = File.createTempFile("logger", ".properties");
        config.deleteOnExit();
        System.setProperty(GenericLoggerSettings.CONFIG_FILE_PROPERTY, config.getAbsolutePath());
        System.setProperty("keyinfoProject", "incomplete");
        GenericLogger log = Logger.log;
        // Cleared right after the first read so that settings built later in this JVM don't pick
        // them up.
        System.clearProperty(GenericLoggerSettings.CONFIG_FILE_PROPERTY);
        System.clearProperty("keyinfoProject");
        // The generic logger could not be set up, so the factory fell back to the commons-logging
        // wrapper.
        assertTrue(log instanceof GenericLoggerCommonsLoggingWrapper);
        assertEquals(LoggerFactory.DEFAULT_LOGGER, Logger.log.loggerApplicationName());
        Logger.log.error("an error");
        Logger.log.warning("a warning");

        // A count of two shows that each message reached the appender once.
        assertEquals(2, appender.events.size());
        assertEquals("an error", ((LoggingEvent) appender.events.get(0)).getMessage());
        assertEquals(Level.ERROR, appender.levelOf(0));
        assertEquals(Level.WARN, appender.levelOf(1));
    }

    public void testSetLoggerRoutesToLog4j() {
        org.apache.log4j.Logger log4jLogger = org.apache.log4j.Logger.getLogger("LoggerTest.log4j");
        // DEBUG lets all five levels through to the appender.
        log4jLogger.setLevel(Level.DEBUG);
        RecordingAppender appender = new RecordingAppender();
        log4jLogger.addAppender(appender);

        Logger.setLogger(log4jLogger);
        Logger.log.debug("d");
        Logger.log.info("i");
        Logger.log.warning("w");
        // Passing a throwable does not change the event's level.
        Logger.log.error("e", new RuntimeException());
        Logger.log.fatal("f");

        Level[] expected = { Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL };
        assertEquals(expected.length, appender.events.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], appender.levelOf(i));
        }
        assertEquals("LoggerTest.log4j", Logger.log.loggerApplicationName());

        // Raising the log4j level after setLogger changes what the wrapper reports, so its checks
        // read the log4j logger's current level each time.
        log4jLogger.setLevel(Level.WARN);
        assertFalse(Logger.log.isLoggingInfo());
        assertTrue(Logger.log.isLoggingWarning());
    }

    public void testSystemOutLoggerWritesToOutAndErr() {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            GenericLogger logger = new SystemOutLoggerImpl();
            logger.info("to out");
            logger.error("to err");
            logger.fatal("dead");
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        // trim drops the line end that info adds.
        assertEquals("to out", out.toString().trim());
        assertTrue(err.toString().indexOf("to err") >= 0);
        assertTrue(err.toString().indexOf("*** FATAL *** dead") >= 0);
    }
}
