package com.ralnoro.svcs.identity.client;

/**
 * The operation is not allowed on the identity.
 */
public class IllegalOperationException extends IdentityException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message error message
	 * @param errorCode error code
	 */
	public IllegalOperationException(String message, int errorCode) {
		// Checked through IdentityException, so callers must declare or catch it.
		super(message, errorCode);
	}
}
