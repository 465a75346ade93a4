package com.ralnoro.svcs.identity.client;

/**
 * The identity does not exist.
 */
public class IdentityNotFoundException extends IdentityException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message error message
	 * @param errorCode error code
	 */
	public IdentityNotFoundException(String message, int errorCode) {
		// Checked through IdentityException, so callers must declare or catch it.
		super(message, errorCode);
	}
}
