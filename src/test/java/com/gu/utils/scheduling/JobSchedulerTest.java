/*
 * Checks JobScheduler as a bounded queue of jobs between threads: blocking and timed put and get,
 * first-in first-out order, stopping once the queue drains, refusal of negative timeouts, and the
 * JobTracker that follows job groups. MapJob is a minimal Job whose properties live in a map keyed
 * by the int property numbers.
 */
package com.gu.utils.scheduling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class JobSchedulerTest extends TestCase {

    /** A job holding its properties in a map. */
    static class MapJob implements Job {
        /**
         * Keys are boxed ints, so a number stored and later looked up through separate Integer
         * objects still matches by equals.
         */
        private Map properties = new HashMap();

        MapJob(Object id, Object group) {
            properties.put(new Integer(JOB_ID_PROPERTY), id);
            properties.put(new Integer(JOB_GROUP_PROPERTY), group);
        }

        public void addProperty(int key, Object property) {
            properties.put(new Integer(key), property);
        }

        public Object getProperty(int key) {
            return properties.get(new Integer(key));
        }
    }

    public void testJobsPassBetweenThreadsInOrder() throws Exception {
        // A capacity of 2 makes the producer block once two jobs are unread, so the two threads
        // take turns, and the ten jobs must still arrive as 0 to 9.
        final JobScheduler scheduler = new JobScheduler(2);
        Thread producer = new Thread() {
            public void run() {
                for (int i = 0; i < 10; i++) {
                    scheduler.put(new MapJob(new Integer(i), null));
                }
            }
        };
        producer.start();
        for (int i = 0; i < 10; i++) {
            assertEquals(new Integer(i), scheduler.get().getProperty(Job.JOB_ID_PROPERTY));
        }
        producer.join(5000);
        assertFalse(producer.isAlive());
    }

    public void testTimeouts() throws Exception {
        JobScheduler scheduler = new JobScheduler(1);
        // On an empty queue get waits 20 ms and gives null; with capacity 1 the first timed put
        // succeeds and the second times out with false.
        assertNull(scheduler.get(20));
        assertTrue(scheduler.put(new MapJob("a", null), 20));
        assertFalse(scheduler.put(new MapJob("b", null), 20));
        assertEquals("a", scheduler.get(20).getProperty(Job.JOB_ID_PROPERTY));
    }

    public void testStopReturnsOnceDrained() throws Exception {
        final JobScheduler scheduler = new JobScheduler();
        scheduler.put(new MapJob("a", null));
        scheduler.put(new MapJob("b", null));
        final List got = new ArrayList();
        Thread consumer = new Thread() {
            public void run() {
                Job job;
                while ((job = scheduler.get()) != null) {
                    got.add(job);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        consumer.start();
        // Returns only once the consumer has taken both jobs; the consumer's next get then gives
        // null, which ends its loop.
        scheduler.stopScheduler();
        // nothing is left queued once stop returns
        assertNull(scheduler.get(10));
        assertFalse(scheduler.isRunning());
        consumer.join(5000);
        assertFalse(consumer.isAlive());
        assertEquals(2, got.size());
    }

    public void testStopAfterCallsRefusedForTheirTimeout() throws Exception {
        final JobScheduler scheduler = new JobScheduler();
        for (int i = 0; i < JobScheduler.DEFAULT_MAX_NON_BLOCKING_JOBS; i++) {
            scheduler.put(new MapJob(new Integer(i), null));
        }
        try {
            // A negative timeout is refused with IllegalArgumentException, both for put on a full
            // queue and for get on an empty one.
            scheduler.put(new MapJob("late", null), -5);
            fail();
        } catch (IllegalArgumentException e) {
        }
        while (scheduler.get(50) != null) {
        }
        try {
            scheduler.get(-5);
            fail();
        } catch (IllegalArgumentException e) {
        }
        // The refused calls leave no waiting get counted, and stopScheduler must then return
        // within the five seconds its daemon thread is given.
        assertEquals(0, scheduler.getGetsWaiting());

        Thread stopper = new Thread() {
            public void run() {
                scheduler.stopScheduler();
            }
        };
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive());
    }

    public void testTrackerFollowsGroup() {
        JobScheduler scheduler = new JobScheduler();
        JobTracker tracker = scheduler.getJobTracker();
        MapJob first = new MapJob("a", "group");
        // True for a group not yet tracked; jobs put afterwards with that group are counted, and
        // the job with a null group is not, giving 2.
        assertTrue(tracker.startJobGroup(first));
        scheduler.put(first);
        scheduler.put(new MapJob("b", "group"));
        scheduler.put(new MapJob("c", null));
        assertEquals(2, tracker.countJobGroupMembers(first));

        // Marks the group finished, but isGroupFinished stays false while its two jobs remain
        // queued and becomes true once both are taken; either a job or a group name serves as the
        // key.
        tracker.finishJobGroup("group");
        assertFalse(tracker.isGroupFinished(first));
        scheduler.get();
        scheduler.get();
        assertTrue(tracker.isGroupFinished("group"));

        // Closing ends tracking, and the member count of an untracked group is -1.
        tracker.closeGroup(first);
        assertFalse(tracker.isGroupTracked("group"));
        assertEquals(-1, tracker.countJobGroupMembers("group"));
    }
}
