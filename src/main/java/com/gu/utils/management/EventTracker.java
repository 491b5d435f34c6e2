/*
 * Keeps, for each event message, a list of the times that event was recorded, and answers counts
 * and rates from those lists. recordEvent only appends the current time, so each list runs oldest
 * to newest, and the count and forget methods stop at the first entry outside their window. A
 * one-thread scheduler runs forgetEventsBefore with the auto-flush interval as both period and age
 * limit. Per-message read marks support rates since the last read, and destroy must be the last
 * call.
 */
package com.gu.utils.management;

import com.gu.utils.genericlogger.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tracks event occurrences and periodically forgets events older than
 * the auto-flush interval.
 */
public class EventTracker  {
	/**
	 * Maps each message to a LinkedList of Long millisecond times. Its own lock also guards the
	 * lists inside it, and emptied lists stay as entries.
	 */
	private  Map eventNameToTimestampList;
	private Map eventReadTimestamp;
	/**
	 * Per message, the total count at that message's last read; eventReadTimestamp holds when that
	 * read happened.
	 */
	private  Map eventReadIndex;
	/**
	 * Time of construction or of the last flush; the base for getEventsPerSecond and for a
	 * message's first rate read.
	 */
	private long lastFlush;
	private final ScheduledExecutorService schedulerService = Executors.newScheduledThreadPool(1);
	protected ScheduledFuture autoflushScheduler;
	private long autoFlushEventsMillis;

	class AutoFlushEvents implements Runnable {
		
		/**
		 * Catches everything because a scheduleAtFixedRate task that throws is never run again.
		 */
		public void run() {
			try {
				forgetEventsBefore(autoFlushEventsMillis);
			} catch (Throwable t) {
				Logger.log.error("Problems during autoflush of JMX events in " +  getClass().getName(), t);
			}
		}	
	}
	
	/**
	 * @param autoFlushEventsMillis interval of the auto-flush, and the age beyond which events are forgotten
	 */
	public EventTracker(long autoFlushEventsMillis) throws JmxEventTrackerException {
		resetLastFlush();
		this.autoFlushEventsMillis = autoFlushEventsMillis;
		
		eventNameToTimestampList = Collections.synchronizedMap(new HashMap());
		eventReadTimestamp = Collections.synchronizedMap(new HashMap());
		eventReadIndex = Collections.synchronizedMap(new HashMap());
		try {
			// The first run comes one interval after construction, then every interval. A zero or
			// negative interval makes scheduleAtFixedRate throw IllegalArgumentException, which is
			// not wrapped.
			autoflushScheduler = 
				schedulerService.scheduleAtFixedRate(new AutoFlushEvents(), autoFlushEventsMillis, autoFlushEventsMillis, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException re) {
			throw new JmxEventTrackerException("Could not start autoflush events thread", re);
		}
	}
	
	public void recordEvent(JmxReportableEvent event) {
		String name = event.getJmxMessage();
		// The lists are changed and read under the map's lock, which forgetEventsBefore holds too.
		synchronized (eventNameToTimestampList) {
			List timestampList = (List)eventNameToTimestampList.get(name); 
			Long now = new Long(System.currentTimeMillis());
			if (timestampList == null) {
				timestampList = new LinkedList(); 
			}
			timestampList.add(now);
			eventNameToTimestampList.put(name, timestampList);
		}
	}

	public int getEventCount(JmxReportableEvent event) {
		String name = event.getJmxMessage();
		List timestampList = (List)eventNameToTimestampList.get(name); 
		if (timestampList == null) {
			return 0;
		} else {
			return timestampList.size();
		}
	}
	
	public int getEventCountSince(JmxReportableEvent event, long millis) {
		String name = event.getJmxMessage();
		List timestampList = (List)eventNameToTimestampList.get(name); 
		if (timestampList == null) {
			return 0;
		} else {
			long now = System.currentTimeMillis();
			int count = 0;
			synchronized (eventNameToTimestampList) {
				// Walks back from the newest entry: with now 10000, millis 3000 and times 5000,
				// 8000, 9500, it counts 9500 and 8000, then stops at 5000, below 7000, giving 2.
				for (int i = timestampList.size()-1; i >= 0; i--) {
					long timestamp = ((Long)timestampList.get(i)).longValue();
					if (timestamp < (now - millis)) {
						return count;
					}
					count ++;
				}
			}
			return count;
		}
	}
	
	/**
	 * Remove any events which occurred before this many milliseconds ago
	 * @param millis the time at which events cease to be counted
	 */
	public void forgetEventsBefore(long millis) {
		long now = System.currentTimeMillis();
		Collection timestampLists = eventNameToTimestampList.values();
		// Iterating a synchronizedMap view requires holding the map's own lock, which also guards
		// the inner lists.
		synchronized (eventNameToTimestampList) {
			Iterator listIt = timestampLists.iterator();
			while (listIt.hasNext()) {
				List timestampList = (List)listIt.next();
				// Removes from the oldest end only; the first entry still inside the window ends
				// the scan of that list.
				for (Iterator iterator = timestampList.iterator(); iterator.hasNext();) {
					long timestamp = ((Long)iterator.next()).longValue();
					if (timestamp < (now - millis)) {
						iterator.remove();
					} else {
						// no need to look any further - everything from here on is "new"
						break;
					}
				}
			}
		}
	}
	
	public void flush() {
		eventNameToTimestampList.clear();
		eventReadIndex.clear();
		eventReadTimestamp.clear();
		resetLastFlush();
	} 
	
	private void resetLastFlush() {
		lastFlush = System.currentTimeMillis();
	}

	public double getEventsPerSecond(JmxReportableEvent event) {
		int totalEvents = getEventCount(event);
		// With 30 events 15000 ms after a flush this gives 2.0. If no millisecond has passed, the
		// double division gives Infinity, or NaN for no events.
		double countsPerSecond = (1000.0d * totalEvents) /
			(System.currentTimeMillis() - lastFlush);
		return countsPerSecond;
	}

    public long getLatestEventTime(JmxReportableEvent event) {
		String eventName = event.getJmxMessage();
		List timestampList = (List)eventNameToTimestampList.get(eventName);
		// Expects at least one stored time for the message; the last element is the most recent
		// record.
		Long lastTime = (Long)timestampList.get(timestampList.size() - 1);
	    return lastTime.longValue();
    }
    
    protected int getEventCountSinceLastRead(JmxReportableEvent event) {
		String eventName = event.getJmxMessage();
		Integer readIndex = (Integer) eventReadIndex.get(eventName);
		int totalEvents = getEventCount(event);
		// Stores the current total as the new mark, so reads at 5 and then 8 events return 5 and
		// then 3.
		eventReadIndex.put(eventName, new Integer(totalEvents));
		Long now = new Long(System.currentTimeMillis());
		eventReadTimestamp.put(eventName,now);
		if (readIndex == null) {
			return totalEvents;
		} else {
			int index = readIndex.intValue();
			return (totalEvents - index);	
		}
	}
	
    /**
     * Calculate the rate of this event per minute since the last read
     * @param event
     * @return events per minute
     */
	public double getEventRateSinceLastRead(JmxReportableEvent event) {
		String eventName = event.getJmxMessage();
		Long lastRead = (Long) eventReadTimestamp.get(eventName);
		long readTime;
		if (lastRead == null) {
			readTime = lastFlush;
		} else {
			readTime = lastRead.longValue();
		}
		long now = System.currentTimeMillis();
		long timeGap = now - readTime;
		// Must come after eventReadTimestamp is read, since this call overwrites that time with
		// now.
		int eventCount = getEventCountSinceLastRead(event);
		double eventRate;
		if (timeGap != 0) {
			// Events per minute: 3 events over a 30000 ms gap give 3 × 60000 / 30000 = 6.0.
			eventRate = ((eventCount * 1000.0d) * 60) / timeGap;
		} else {
			eventRate = 0;
		}
		return eventRate;
	}

	/**
	 * @return Returns the autoFlushEventsMillis.
	 */
	public long getAutoFlushEventsMillis() {
		return autoFlushEventsMillis;
	}

	public void destroy() {
		// cancel(true) interrupts a running flush and returns false if the task is already done or
		// cancelled. Afterwards the maps are null, so no other method can be used.
		if (!autoflushScheduler.cancel(true)) {
			Logger.log.warn("Could not cancel autoflush schedulerService");
		};
		schedulerService.shutdown();
		flush();
		eventNameToTimestampList = null;
		eventReadTimestamp = null;
		eventReadIndex = null;
	}



}
