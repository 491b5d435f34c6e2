/*
 * Polls the Calendar field whose constant is given, such as Calendar.HOUR_OF_DAY, and reports true
 * once each time its value differs from the last value seen.
 */
package com.gu.utils.general;

import java.util.Calendar;

public class TimePeriodTracker
{
	private int lastPeriod;
	private int notifyPeriod;
	private Calendar cal;
	
	public TimePeriodTracker(int notifyPeriod)
	{
		cal = Calendar.getInstance();
		this.notifyPeriod=notifyPeriod;
		this.lastPeriod=cal.get(notifyPeriod);
	}

	public synchronized boolean isPeriodOver()
	{
		boolean ret=false;
		cal = Calendar.getInstance();
		int thisPeriod;
		// Only values are compared, so with HOUR_OF_DAY a poll exactly one day later sees the same
		// hour and gives false.
		if((thisPeriod=cal.get(notifyPeriod))!=lastPeriod)
		{
			ret=true;
			this.lastPeriod=thisPeriod;
		}
		return ret;
	}
	
	public int getCurrent()
	{
		return lastPeriod;
	}
}
