/*
 * Trackers group and count events by the string this returns.
 */
package com.gu.utils.management;

public interface JmxReportableEvent {
	public String getJmxMessage();
}
