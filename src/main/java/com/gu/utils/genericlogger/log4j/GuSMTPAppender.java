package com.gu.utils.genericlogger.log4j;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

/**
 * GuSMTPAppender extends the standard Log4j SMTPAppender to add the following
 * behaviours:
 *
 * * Adds the ability to trigger email notifications periodically.
 * This is useful so that email recipients don't get lots of emails
 * if errors occur.
 *
 * * The user can set the number of stack layers to send.
 * The default setting is zero, so that by default no stack trace lines
 * are added by this appender.
 */
public class GuSMTPAppender extends SMTPAppender implements TriggeringEventEvaluator {
    /**
     * Count of events buffered since the last send; it is reset only in sendBuffer.
     */
    private int numEvents;
    private int numTriggerEvents;
    private int stackTraceDepth;
    private long triggerPeriodMs;
    private Timer triggerPeriodTimer = null;
    /**
     * All buffered text for the next e-mail, shared by append and the timer thread; both lock on
     * it while they add or send.
     */
    StringBuffer buff = new StringBuffer();

    // Periodically sends any buffered events
    private class TriggerTimerTask extends TimerTask {
        GuSMTPAppender myAppender;

        TriggerTimerTask(GuSMTPAppender appender) {
            myAppender = appender;
        }

        public void run() {
            // Skips sending when nothing was logged during the period, so empty e-mails are never
            // sent.
            if (myAppender.buff.length() > 0) {
                synchronized (myAppender.buff) {
                    myAppender.sendBuffer();
                }
            }
        }
    }

    public GuSMTPAppender() {
        // let the base class know our Evaluator
        evaluator = this;
        numEvents = 0;
        setStackTraceDepth(0);
        // With the default of 10, the tenth buffered event sends one e-mail holding all ten.
        numTriggerEvents = 10;
    }

    public void activateOptions() {
        // SMTPAppender activates an evaluator that is an OptionHandler; this appender is its own
        // evaluator, so it is left out of that call, which would otherwise recurse.
        evaluator = null;
        super.activateOptions();
        evaluator = this;
    }

    public boolean isTriggeringEvent(LoggingEvent event) {
        if (triggerPeriodTimer == null) {
            // Count mode applies only while no timer is set; once a timer exists, sending happens
            // only from the timer task.
            return (numEvents >= numTriggerEvents);
        }
        // always return false because we want to send e-mails
        // from timer instead
        return false;
    }

    public void append(LoggingEvent event) {
        if (!checkEntryConditions()) {
            return;
        }
        // The event is buffered before the check so that the triggering event is part of the
        // e-mail it causes.
        synchronized (buff) {
            addEventToBuffer(event);
            if (evaluator.isTriggeringEvent(event)) {
                sendBuffer();
            }
        }
    }

    void addEventToBuffer(LoggingEvent event) {
        // Only the initial event in the triggered sequence will have
        // the thread and NDC information.
        event.getThreadName();
        event.getNDC();

        if (getLocationInfo()) {
            event.getLocationInformation();
        }

        String t;
        numEvents++;
        t = layout.getHeader();

        if (t != null) {
            buff.append(t);
        }

        // Each event becomes its formatted text followed by CRLF; the whole e-mail is this buffer.
        buff.append(layout.format(event).trim());
        buff.append("\r\n");

        if (layout.ignoresThrowable()) {
            // Throwable lines are added only when the layout leaves them out, to avoid printing
            // them twice.
            if (stackTraceDepth != 0) {  // default (0) is to do nothing
                String[] s = event.getThrowableStrRep();
                if (s != null) {
                    int len;
                    len = s.length;
                    // Caps the lines copied; with depth 5 and a 40-line trace, only the first 5
                    // lines are sent.
                    if (len > stackTraceDepth) {
                        len = stackTraceDepth;
                    }

                    for (int j = 0; j < len; j++) {
                        buff.append(s[j].trim());
                        buff.append("\r\n");
                    }
                }
            }
        }

        t = layout.getFooter();

        if (t != null) {
            buff.append(t);
        }
        buff.append("\r\n");
    }

    protected void sendBuffer() {
        try {
            MimeBodyPart part = new MimeBodyPart();
            // All buffered events go out as one MIME body part of the layout's content type.
            part.setContent(buff.toString(), layout.getContentType());
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(part);
            msg.setContent(mp);
            msg.setSentDate(new Date());
            Transport.send(msg);
        } catch (Exception e) {
            // A failed send is reported to log4j's internal log rather than thrown, so logging
            // never fails the caller.
            LogLog.error("Error occured while sending e-mail notification.", e);
        } finally {
            // The buffer and count are cleared even when sending fails, so those events are
            // dropped rather than resent.
            buff.setLength(0);
            numEvents = 0;
        }
    }

    /**
     * Set the stacktrace depth to be sent to the mail recipients.
     * The default (0) means no stacktrace lines are added; negative values are treated as 0.
     *
     * @param depth the stacktrace depth to be sent
     */
    public void setStackTraceDepth(int depth) {
        stackTraceDepth = (depth >= 0) ? depth : 0;
    }

    /**
     * Get the stacktrace depth being sent to the mail recipients.
     * The default (0) means no stacktrace lines are added.
     *
     * @return Returns the stacktrace depth being sent to the mail recipients
     */
    public int getStackTraceDepth() {
        return stackTraceDepth;
    }

    /**
     * Set the number of logger events that will trigger the sending
     * of an email. The default is 10. Setting this disables the periodic timer.
     *
     * @param triggerEvents the number of trigger events
     */
    public void setNumberOfTriggerEvents(int triggerEvents) {
        // A value of 0 or less makes every event trigger a send in count mode.
        numTriggerEvents = triggerEvents;
        // disable the periodic timer
        if (triggerPeriodTimer != null) {
            triggerPeriodTimer.cancel();
            triggerPeriodTimer = null;
        }
    }

    /**
     * Get the number of logger events that will trigger the sending
     * of an email. The default is 10.
     *
     * @return Returns the number of events that trigger notification e-mails
     */
    public int getNumberOfTriggerEvents() {
        return numTriggerEvents;
    }

    /**
     * Set the time in ms between periodic e-mail events.
     * The default is 0 which means the append(LoggingEvent) method
     * decides based on the number of trigger events and email is
     * sent during the append.
     *
     * @param triggerPeriodMillis Time period in ms
     */
    public void setEmailTriggerTimer(long triggerPeriodMillis) {
        triggerPeriodMs = triggerPeriodMillis;
        if (triggerPeriodTimer != null) {
            triggerPeriodTimer.cancel();
        }
        // A daemon timer, so a pending send never keeps the JVM running.
        triggerPeriodTimer = new Timer(true);
        try {
            // Zero or negative periods make scheduleAtFixedRate throw IllegalArgumentException,
            // which falls back to count mode below.
            triggerPeriodTimer.scheduleAtFixedRate(new TriggerTimerTask(this),
                triggerPeriodMillis, triggerPeriodMillis);
        } catch (IllegalArgumentException iae) {
            LogLog.error("Error occured trying to setup a " +
                "timer trigger with period " + triggerPeriodMs, iae);
            // Clearing the timer puts the appender back in count-based triggering.
            triggerPeriodTimer.cancel();
            triggerPeriodTimer = null;
        }
    }

    /**
     * Get the time in ms between periodic e-mail events.
     * The default is 0 which means the append(LoggingEvent) method
     * decides based on the number of trigger events and email is
     * sent during the append.
     *
     * @return Returns the time period in ms
     */
    public long getEmailTriggerTimer() {
        return triggerPeriodMs;
    }

    public void close() {
        // The timer is stopped after the base close so periodic sends stop for a closed appender.
        super.close();
        if (triggerPeriodTimer != null) {
            triggerPeriodTimer.cancel();
            triggerPeriodTimer = null;
        }
    }
}
