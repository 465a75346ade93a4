package com.ralnoro.svcs.identity.client;

/**
 * An identity with the same ID exists.
 */
public class IdentityExistsException extends IdentityException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message error message
	 * @param errorCode error code
	 */
	public IdentityExistsException(String message, int errorCode) {
		// Checked through IdentityException, so callers must declare or catch it.
		super(message, errorCode);
	}
}
