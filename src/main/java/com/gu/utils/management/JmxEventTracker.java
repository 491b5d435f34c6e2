package com.gu.utils.management;

/**
 * A JMX flight recorder - for tracking individual events 
 * and timing them
 * 
 *
 */
public interface JmxEventTracker {
	
	/**
	 * record the event occurrance
	 * @param event the event to record. Its message should be representative of the class of event
	 */
	public abstract void recordEvent(JmxReportableEvent event);

	/**
	 * Get the total number of occurrences of the indicated event 
	 * since the start of the recorder
	 */
	public abstract int getEventCount(JmxReportableEvent event);
	
	/**
	 * Get the number of occurrences of the indicated event over the last time period
	 */
	public abstract int getEventCountSince(JmxReportableEvent event, long millis);

	/**
	 * Optional - remove events which occurred before this number of milliseconds ago
	 * @param millis the time at which events cease to be counted
	 */
	public abstract void forgetEventsBefore(long millis);
	
	/**
	 * Remove all events
	 */
	public abstract void flush();
	

	/**
	 * Calculate the average number of this event per second since the last flush
	 */
	public abstract double getEventsPerSecond(JmxReportableEvent event);

    /**
     * Time in epoch milliseconds of the most recent recorded occurrence of the event.
     */
    public abstract long getLatestEventTime(JmxReportableEvent event);
    
    
}
