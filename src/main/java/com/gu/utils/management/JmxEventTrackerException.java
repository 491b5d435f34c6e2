/*
 * Checked exception for tracker failures; EventTracker throws it, wrapping the cause, when its
 * auto-flush task cannot be scheduled.
 */
package com.gu.utils.management;

public class JmxEventTrackerException extends Exception {

	public JmxEventTrackerException() {
		super();
	}

	public JmxEventTrackerException(String message) {
		super(message);
	}

	public JmxEventTrackerException(String message, Throwable cause) {
		super(message, cause);
	}

	public JmxEventTrackerException(Throwable cause) {
		super(cause);
	}

}
