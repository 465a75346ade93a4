package com.ralnoro.svcs.identity.client;

/**
 * The signed-in user may not perform the operation.
 */
public class InvalidPermissionException extends IdentityException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message error message
	 * @param errorCode error code
	 */
	public InvalidPermissionException(String message, int errorCode) {
		// Checked through IdentityException, so callers must declare or catch it.
		super(message, errorCode);
	}
}
