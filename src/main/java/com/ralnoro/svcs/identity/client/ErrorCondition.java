package com.ralnoro.svcs.identity.client;

import java.util.List;

/**
 * What went wrong: an error code, a message and details.
 */
public class ErrorCondition {

	/**
	 * Immutable apart from the details list, whose contents the caller may still change.
	 */
	private final int code;
	private final String message;
	private final List<String> details;

	/**
	 * Creates a condition.
	 *
	 * @param code error code
	 * @param message error message
	 * @param details details, or null
	 */
	public ErrorCondition(int code, String message, List<String> details) {
		this.code = code;
		this.message = message;
		// Kept as passed, not copied: later changes to that list show through getDetails, and null
		// stays null.
		this.details = details;
	}

	/**
	 * @return the error code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return the error message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the details, or null
	 */
	public List<String> getDetails() {
		return details;
	}
}
