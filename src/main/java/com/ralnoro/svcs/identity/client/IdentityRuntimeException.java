package com.ralnoro.svcs.identity.client;

/**
 * An unexpected failure of the identities service.
 */
public class IdentityRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message error message
	 */
	public IdentityRuntimeException(String message) {
		// Unchecked, unlike IdentityException, and it carries no error code.
		super(message);
	}
}
