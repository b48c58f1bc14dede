package com.tormerix.database.exception;

/**
 * Raised by the table store: not initialised, table description unreadable, or a failed statement.
 */
public class BwDatabaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BwDatabaseException(String message) {
		super(message);
	}
}
