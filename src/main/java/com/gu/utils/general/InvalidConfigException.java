package com.gu.utils.general;

/**
 * Signals a config that cannot be read: a missing file, an I/O failure or a key that cannot be
 * obtained.
 */
public class InvalidConfigException extends Exception {

	public InvalidConfigException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so callers can tell a key that cannot be obtained from other failures.
	 */
	public InvalidConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidConfigException(Throwable cause) {
		super(cause);
	}

}
