/*
 * Holds a fixed message and bases equality, hash code and string form on it. Any two events with
 * the same message are equal, even across implementing classes. The message must not be null for
 * equals and hashCode to work.
 */
package com.gu.utils.management;

/**
 * Base implementation of a reportable event identified by its JMX message.
 */
public abstract class JmxReportableEventImpl implements JmxReportableEvent {
	
	private String jmxMessage;
	
	protected JmxReportableEventImpl(String jmxMessage) {
		this.jmxMessage = jmxMessage;
	}
	
	public String getJmxMessage() {
		return jmxMessage;
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof JmxReportableEvent)) {
			return false;
		} else {
			return (jmxMessage.equals(((JmxReportableEvent) obj).getJmxMessage()));
		}
	}
	
	public int hashCode() {
		return jmxMessage.hashCode();
	}
	
	public String toString() {
		return jmxMessage;
	}

}
