/*
 * Checks the file logger, whose settings come from a properties file named by the
 * GenericLoggerSettings.CONFIG_FILE_PROPERTY system property. setUp points that property at a
 * fresh temp directory holding a log path, application name, log level and stack-trace level. The
 * tests build loggers through LoggerFactory, through the global Logger and directly, then read the
 * log file back. They check line format, level filtering, recreation of a deleted file, fallback
 * to standard out and where stack traces go. testLeftOutKeysKeepDefaults swaps in a partial config
 * and depends on Logger not having been used yet in the JVM.
 */
package com.gu.utils.genericlogger;

import com.gu.utils.unittest.UnitTestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import junit.framework.TestCase;

/**
 * The file logger configured by the com.gu.utils.genericlogger.config_file property.
 */
public class GenericLoggerImplTest extends TestCase {

    /**
     * Assigned anew in setUp for each test, inside its own temp directory, so each test starts
     * with no log file.
     */
    private File logFile;

    protected void setUp() throws IOException {
        File dir = Files.createTempDirectory("genericlogger").toFile();
        logFile = new File(dir, "app.log");
        File config = new File(dir, "logger.properties");
        FileWriter writer = new FileWriter(config);
        writer.write("logFileName=" + logFile.getAbsolutePath() + "\n"
            + "applicationName=TESTAPP\nautoAppend=false\nlogLevel=info\nstackTraceLevel=error\n");
        writer.close();
        // Settings built later in the test read this file; testStackTraceOnlyAtStackTraceLevel
        // depends on this to find its output in logFile.
        System.setProperty(GenericLoggerSettings.CONFIG_FILE_PROPERTY, config.getAbsolutePath());
    }

    private String logText() throws IOException {
        return new String(Files.readAllBytes(logFile.toPath()));
    }

    public void testConfiguredLoggerWritesFormattedLines() throws IOException {
        GenericLogger logger = LoggerFactory.makeLogger();
        assertTrue(logger instanceof GenericLoggerImpl);

        // logLevel=info drops debug, so only the info line reaches the file.
        logger.debug("left out");
        logger.info("kept");
        String text = logText();
        // The expected line is: level, a pipe, a word, then digits/word/four digits and an
        // eight-character time, a pipe, the configured application name, a pipe, and the message.
        assertTrue(text, text.matches("info \\| \\w+ \\d+/\\w+/\\d{4} [\\d:]{8} \\| TESTAPP \\| kept\n"));

        // the file is made again when it is deleted while logging
        assertTrue(logFile.delete());
        // Warning passes the info threshold, so this line is written into the recreated file.
        logger.warning("after delete");
        assertTrue(logText().startsWith("warning | "));
        assertTrue(logText().endsWith("| TESTAPP | after delete\n"));
    }

    public void testUnopenableFileFallsBackToStandardOut() throws Exception {
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The path treats logFile as a directory, which does not exist, so the handler cannot
            // open the file.
            GenericFileHandler handler = new GenericFileHandler(new File(logFile, "no such dir/app.log").getPath(), false,
                new GenericLoggerSettings());
            handler.setFormatter(new SimpleFormatter());
            // Both records are expected on standard out, so the fallback serves every publish, not
            // only the first.
            handler.publish(new LogRecord(Level.SEVERE, "first"));
            handler.publish(new LogRecord(Level.SEVERE, "second"));
            // Printing after the publishes shows that the handler left the replacement standard
            // out usable.
            System.out.print("still open");
        } finally {
            System.setOut(oldOut);
        }
        // (?s) lets .* cross line ends, because SimpleFormatter output spans several lines.
        assertTrue(out.toString(), out.toString().matches("(?s).*first.*second.*still open"));
    }

    public void testLeftOutKeysKeepDefaults() throws IOException {
        File config = new File(logFile.getParentFile(), "partial.properties");
        FileWriter writer = new FileWriter(config);
        writer.write("logFileName=" + logFile.getAbsolutePath() + "\nlogLevel=info\nstackTraceLevel=error\n");
        writer.close();
        // An existing line is written first so that the overwrite can be seen.
        writer = new FileWriter(logFile);
        writer.write("old line\n");
        writer.close();
        System.setProperty(GenericLoggerSettings.CONFIG_FILE_PROPERTY, config.getAbsolutePath());

        // no other test here uses Logger, so this is its first use, setting itself up from the file
        assertTrue(Logger.log instanceof GenericLoggerImpl);
        Logger.log.info("first line");
        // autoAppend left out overwrites the file
        assertTrue(logText(), logText().matches("info \\| .* \\| GENERIC_LOGGER \\| first line\n"));
    }

    public void testStackTraceOnlyAtStackTraceLevel() throws Exception {
        // The settings read setUp's file: level info, with stack traces only at error.
        GenericLogger logger = new GenericLoggerImpl(new GenericLoggerSettings());

        logger.warn("warned", new IllegalStateException("one"));
        logger.info("informed", new IllegalArgumentException("two"));
        logger.error("failed", new UnsupportedOperationException("three"));
        String[] lines = logText().split("\n");

        // Below the stack-trace level, a throwable adds its message in brackets and its class name
        // to the same line. At error the line ends after the message, and the class name and trace
        // follow on their own "   ***" lines.
        assertTrue(lines[0].endsWith("warned [one] java.lang.IllegalStateException"));
        assertTrue(lines[1].endsWith("informed [two] java.lang.IllegalArgumentException"));
        assertTrue(lines[2].endsWith("failed [three]"));
        assertEquals("   *** java.lang.UnsupportedOperationException", lines[3]);
        // The first frame is where the exception was made, this test method, so the line names
        // this class.
        assertTrue(lines[4].startsWith("   *** exception trace:  " + getClass().getName()));
    }

    public void testSettings() throws Exception {
        GenericLoggerSettings settings = new GenericLoggerSettings();
        // Default settings log to a file, and an empty file name turns that off.
        assertTrue(settings.shouldLogToFile());
        settings.setLogFileName("");
        assertFalse(settings.shouldLogToFile());

        // With the under-test flag set, the default level is SEVERE; the flag is cleared in
        // finally so later settings see the normal default.
        System.setProperty(UnitTestUtils.IS_UNDER_TEST, "true");
        try {
            settings = new GenericLoggerSettings();
        } finally {
            System.clearProperty(UnitTestUtils.IS_UNDER_TEST);
        }
        assertEquals(java.util.logging.Level.SEVERE, settings.getLogLevel());
    }

    public void testSettingsFromKeyinfo() throws Exception {
        // With keyinfoProject set, every value differs from setUp's file (name, application,
        // level), so the keyinfo values take precedence over that file.
        System.setProperty("keyinfoProject", "kiproj");
        GenericLoggerSettings settings;
        try {
            settings = new GenericLoggerSettings();
        } finally {
            System.clearProperty("keyinfoProject");
        }
        assertEquals("/tmp/keyinfo logger.log", settings.getLogFileName());
        assertEquals("KEYINFOAPP", settings.getApplicationName());
        assertFalse(settings.isAutoAppend());
        assertEquals(java.util.logging.Level.WARNING, settings.getLogLevel());
        assertEquals(java.util.logging.Level.SEVERE, settings.getStackTraceLevel());
    }
}
