package com.ralnoro.svcs.identity.client;

/**
 * A refused identity operation, with its error code.
 */
public class IdentityException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept beside the message; the subclasses pass it through unchanged.
	 */
	private final int errorCode;

	/**
	 * Creates the exception.
	 *
	 * @param message error message
	 * @param errorCode error code
	 */
	public IdentityException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
