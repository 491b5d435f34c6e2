/*
 * Polls the Calendar field whose constant is given, such as Calendar.MINUTE, and reports true once
 * each time its value differs from the last value seen.
 */
package com.gu.utils.general;

import java.util.Calendar;

public class PeriodTimer
{
	private int lastPeriod;
	private int notifyPeriod;
	private Calendar cal;
	
	public PeriodTimer(int notifyPeriod)
	{
		cal = Calendar.getInstance();
		this.notifyPeriod=notifyPeriod;
		// Created at 10:05 with MINUTE, a poll at 10:05:59 gives false, one at 10:06 gives true,
		// and the next gives false again.
		this.lastPeriod=cal.get(notifyPeriod);
	}

	public synchronized boolean isPeriodOver()
	{
		boolean ret=false;
		cal = Calendar.getInstance();
		int thisPeriod;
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
