/*
 * Checks GuSMTPAppender by configuring it through log4j properties to mail ERROR events from the
 * mailtest logger to a Wiser SMTP server on a free local port. One test sends a mail every
 * NumberOfTriggerEvents events, with stack traces cut to StackTraceDepth lines. The other buffers
 * events and mails them all once the EmailTriggerTimer period passes. setUp builds the shared
 * properties, each test adds its own keys before PropertyConfigurator.configure, and tearDown
 * shuts log4j down before stopping the server.
 */
package com.gu.utils.genericlogger.log4j;

import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.internet.MimeMultipart;

import junit.framework.TestCase;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * GuSMTPAppender configured through log4j, mailing to an in-process SMTP server.
 */
public class GuSMTPAppenderTest extends TestCase {

    private Wiser wiser;
    private Properties config = new Properties();

    protected void setUp() throws Exception {
        // Port 0 makes the system pick a free port; the socket is then closed so that Wiser can
        // bind to it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        wiser = new Wiser();
        wiser.setHostname("localhost");
        wiser.setPort(port);
        wiser.start();

        // Only ERROR and above from the mailtest logger reach the mail appender.
        config.setProperty("log4j.logger.mailtest", "ERROR, mail");
        config.setProperty("log4j.appender.mail", GuSMTPAppender.class.getName());
        config.setProperty("log4j.appender.mail.SMTPHost", "localhost");
        config.setProperty("log4j.appender.mail.SMTPPort", String.valueOf(port));
        config.setProperty("log4j.appender.mail.From", "app@localhost");
        config.setProperty("log4j.appender.mail.To", "ops@localhost");
        config.setProperty("log4j.appender.mail.Subject", "errors");
        config.setProperty("log4j.appender.mail.layout", "org.apache.log4j.PatternLayout");
        // %p %m%n gives lines such as "ERROR first", and the mail body separates lines with \r\n.
        config.setProperty("log4j.appender.mail.layout.ConversionPattern", "%p %m%n");
    }

    protected void tearDown() {
        // Log4j closes its appenders here, while the server they mail to is still running.
        LogManager.shutdown();
        wiser.stop();
    }

    private String mailText(int index) throws Exception {
        WiserMessage message = (WiserMessage) wiser.getMessages().get(index);
        // The body is read as a multipart, and its first part holds the text.
        MimeMultipart content = (MimeMultipart) message.getMimeMessage().getContent();
        return (String) content.getBodyPart(0).getContent();
    }

    public void testMailsEveryNumberOfTriggerEventsWithTraceDepth() throws Exception {
        // Two events per mail and two lines per stack trace.
        config.setProperty("log4j.appender.mail.NumberOfTriggerEvents", "2");
        config.setProperty("log4j.appender.mail.StackTraceDepth", "2");
        PropertyConfigurator.configure(config);
        Logger logger = Logger.getLogger("mailtest");

        logger.error("first", new RuntimeException("boom"));
        // One event is below the trigger count of 2, so nothing has been sent yet.
        assertEquals(0, wiser.getMessages().size());
        logger.error("second");

        assertEquals(1, wiser.getMessages().size());
        String[] lines = mailText(0).split("\r\n");
        assertEquals("ERROR first", lines[0]);
        // With depth 2 the trace is the exception line plus one frame (this test method), followed
        // by a blank line before the next event.
        assertEquals("java.lang.RuntimeException: boom", lines[1]);
        assertTrue(lines[2].startsWith("at " + getClass().getName()));
        assertEquals("", lines[3]);
        assertEquals("ERROR second", lines[4]);
    }

    public void testMailsBufferedEventsAfterTimerPeriod() throws Exception {
        config.setProperty("log4j.appender.mail.EmailTriggerTimer", "300");
        PropertyConfigurator.configure(config);
        Logger logger = Logger.getLogger("mailtest");

        // Twelve events are logged with no trigger count set, and the assertion after the loop
        // shows none was mailed at once.
        for (int i = 0; i < 12; i++) {
            logger.error("event " + i);
        }
        assertEquals(0, wiser.getMessages().size());
        // Polls up to 50 times at 100 ms, about five seconds, waiting for the timer's mail.
        for (int wait = 0; wait < 50 && wiser.getMessages().isEmpty(); wait++) {
            Thread.sleep(100);
        }
        assertEquals(1, wiser.getMessages().size());
        String text = mailText(0);
        // All twelve events arrive in one mail, from event 0 through event 11.
        assertTrue(text.startsWith("ERROR event 0\r\n"));
        assertTrue(text.indexOf("ERROR event 11\r\n") > 0);
    }
}
