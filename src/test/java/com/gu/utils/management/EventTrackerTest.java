/*
 * Runs one shared scenario against two event trackers: EventTracker wrapped by
 * EventTrackerAdapter, and JmxEventTrackerImpl. checkTracker records events, then checks counts,
 * time windows, forgetting, flushing and the rate since last read, timed by real sleeps. Further
 * tests record from four threads at once, and check that EventTracker drops events on its own
 * until destroy cancels its scheduler. The checks expect a new Event("a") to be counted together
 * with A.
 */
package com.gu.utils.management;

import junit.framework.TestCase;

public class EventTrackerTest extends TestCase {

    static class Event extends JmxReportableEventImpl {
        Event(String message) {
            super(message);
        }
    }

    static final Event A = new Event("a");
    static final Event B = new Event("b");

    /** The rules EventTracker and JmxEventTrackerImpl share; rateUnit is ms per rate unit. */
    static void checkTracker(JmxEventTracker tracker, double rateUnit) throws Exception {
        tracker.recordEvent(A);
        // A distinct object with the same message as A; the count of 2 below shows it is tallied
        // with A.
        tracker.recordEvent(new Event("a"));
        tracker.recordEvent(B);
        assertEquals(2, tracker.getEventCount(A));
        assertEquals(0, tracker.getEventCount(new Event("c")));

        // The three earlier events are now about 300 ms old, so a 150 ms window holds only the A
        // recorded next, while a 60 s window holds all three A events.
        Thread.sleep(300);
        long before = System.currentTimeMillis();
        tracker.recordEvent(A);
        assertEquals(1, tracker.getEventCountSince(A, 150));
        assertEquals(3, tracker.getEventCountSince(A, 60000));
        assertTrue(tracker.getLatestEventTime(A) >= before);

        // Drops events older than 150 ms, so only the latest A survives and B is gone entirely.
        tracker.forgetEventsBefore(150);
        assertEquals(1, tracker.getEventCount(A));
        assertEquals(0, tracker.getEventCount(B));

        tracker.flush();
        assertEquals(0, tracker.getEventCount(A));
        for (int i = 0; i < 6; i++) {
            tracker.recordEvent(A);
        }
        Thread.sleep(100);
        // For the per-second tracker the upper bound is 6 * 1000 / 100 = 60 events per second; the
        // lower bound divides by the whole time since before.
        double rate = rateOf(tracker, A);
        long elapsed = System.currentTimeMillis() - before;
        // 6 events over at least 100 ms and at most the time since the flush
        assertTrue("rate " + rate, rate <= 6 * rateUnit / 100 && rate >= 6 * rateUnit / elapsed);
        // The previous read resets the window and no event has arrived since, so the rate is zero.
        assertEquals(0.0, rateOf(tracker, A), 0.0);
    }

    /**
     * The adapter forwards only the JmxEventTracker methods, so getEventRateSinceLastRead is
     * reached through each concrete tracker.
     */
    static double rateOf(JmxEventTracker tracker, Event event) {
        if (tracker instanceof JmxEventTrackerImpl) {
            return ((JmxEventTrackerImpl) tracker).getEventRateSinceLastRead(event);
        }
        return ((EventTrackerAdapter) tracker).eventTracker.getEventRateSinceLastRead(event);
    }

    /** Presents EventTracker, which has the same members, as a JmxEventTracker for checkTracker. */
    static class EventTrackerAdapter implements JmxEventTracker {
        final EventTracker eventTracker;

        EventTrackerAdapter(EventTracker eventTracker) {
            this.eventTracker = eventTracker;
        }

        public void recordEvent(JmxReportableEvent event) { eventTracker.recordEvent(event); }
        public int getEventCount(JmxReportableEvent event) { return eventTracker.getEventCount(event); }
        public int getEventCountSince(JmxReportableEvent event, long millis) { return eventTracker.getEventCountSince(event, millis); }
        public void forgetEventsBefore(long millis) { eventTracker.forgetEventsBefore(millis); }
        public void flush() { eventTracker.flush(); }
        public double getEventsPerSecond(JmxReportableEvent event) { return eventTracker.getEventsPerSecond(event); }
        public long getLatestEventTime(JmxReportableEvent event) { return eventTracker.getLatestEventTime(event); }
    }

    public void testEventTrackerPerMinute() throws Exception {
        EventTracker tracker = new EventTracker(60000);
        checkTracker(new EventTrackerAdapter(tracker), 60000);
        tracker.destroy();
    }

    public void testJmxEventTrackerImplPerSecond() throws Exception {
        checkTracker(new JmxEventTrackerImpl(), 1000);
    }

    /**
     * Four threads each record B 20000 times while forgetting events older than a minute, which
     * none are, so all 4 * 20000 = 80000 must remain in each tracker.
     */
    public void testEventsRecordedAtOnceAreAllKept() throws Exception {
        EventTracker eventTracker = new EventTracker(60000);
        final JmxEventTracker[] trackers = { new EventTrackerAdapter(eventTracker), new JmxEventTrackerImpl() };
        for (int t = 0; t < trackers.length; t++) {
            final JmxEventTracker tracker = trackers[t];
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread() {
                    public void run() {
                        for (int n = 0; n < 20000; n++) {
                            tracker.recordEvent(B);
                            tracker.forgetEventsBefore(60000);
                        }
                    }
                };
                threads[i].start();
            }
            for (int i = 0; i < threads.length; i++) {
                threads[i].join();
            }
            assertEquals(80000, tracker.getEventCount(B));
        }
        eventTracker.destroy();
    }

    /**
     * With 100 passed to the constructor, an event recorded 400 ms earlier is gone without any
     * flush call; destroy must then cancel the autoflush task.
     */
    public void testAutoFlushDropsOldEventsUntilDestroyed() throws Exception {
        EventTracker tracker = new EventTracker(100);
        tracker.recordEvent(A);
        Thread.sleep(400);
        assertEquals(0, tracker.getEventCount(A));
        tracker.destroy();
        assertTrue(tracker.autoflushScheduler.isCancelled());
    }
}
