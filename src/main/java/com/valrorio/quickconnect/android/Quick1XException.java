/*
 * Checked exception that carries either a message for the user or a wrapped cause.
 */
package com.valrorio.quickconnect.android;

/**
 * Raised when a configuration cannot be stored or fetched.
 */
public class Quick1XException extends Exception {

	private static final long serialVersionUID = 1L;

	public Quick1XException(String message) {
		super(message);
	}

	public Quick1XException(Exception cause) {
		super(cause);
	}
}
