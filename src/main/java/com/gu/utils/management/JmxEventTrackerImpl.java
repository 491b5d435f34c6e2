/*
 * Stores, for each event message, the times it was recorded and derives counts and rates from
 * them, as EventTracker does, but nothing drops old entries in the background. Lists grow until a
 * caller runs forgetEventsBefore or flush. Here getEventRateSinceLastRead gives events per second,
 * and getEventCountSinceLastRead is public.
 */
package com.gu.utils.management;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JmxEventTrackerImpl implements JmxEventTracker {
	/**
	 * Maps each message to a LinkedList of Long times, oldest first because recordEvent only
	 * appends. The map's lock guards these lists.
	 */
	private  Map eventNameToTimestampList;
	private Map eventReadTimestamp;
	/**
	 * Per message, the total count at the last read; eventReadTimestamp holds when that read was.
	 */
	private  Map eventReadIndex;
	private long lastFlush;

	public JmxEventTrackerImpl() {
		super();
		resetLastFlush();
		eventNameToTimestampList = Collections.synchronizedMap(new HashMap());
		eventReadTimestamp = Collections.synchronizedMap(new HashMap());
		eventReadIndex = Collections.synchronizedMap(new HashMap());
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
				// Counts back from the newest time until one falls before now minus millis. If
				// every time is inside the window, the whole list size is returned.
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
		// Held for the whole walk so that recordEvent cannot append to a list while its iterator
		// removes entries.
		synchronized (eventNameToTimestampList) {
			Iterator listIt = timestampLists.iterator();
			while (listIt.hasNext()) {
				List timestampList = (List)listIt.next();
				// Only leading entries are removed: with now 10000, millis 2000 and times 7000,
				// 8500, 9000, the 7000 goes and the scan stops at 8500.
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
		// Average since lastFlush: 30 events 15000 ms after a flush give 2.0.
		double countsPerSecond = (1000.0d * totalEvents) /
			(System.currentTimeMillis() - lastFlush);
		return countsPerSecond;
	}

    public long getLatestEventTime(JmxReportableEvent event) {
		String eventName = event.getJmxMessage();
		List timestampList = (List)eventNameToTimestampList.get(eventName);
		// Expects at least one stored time for the message.
		Long lastTime = (Long)timestampList.get(timestampList.size() - 1);
	    return lastTime.longValue();
    }
    
    public int getEventCountSinceLastRead(JmxReportableEvent event) {
		String eventName = event.getJmxMessage();
		Integer readIndex = (Integer) eventReadIndex.get(eventName);
		int totalEvents = getEventCount(event);
		// The current total becomes the next mark, so reads at 5 and then 8 events return 5 and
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
		// Called after lastRead is fetched, because it overwrites the read time with now.
		int eventCount = getEventCountSinceLastRead(event);
		double eventRate;
		if (timeGap != 0) {
			// Events per second: 3 events over a 1500 ms gap give 2.0.
			eventRate = (eventCount * 1000.0d) / timeGap;
		} else {
			eventRate = 0;
		}
		return eventRate;
	}



}
