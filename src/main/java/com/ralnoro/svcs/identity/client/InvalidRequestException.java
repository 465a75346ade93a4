package com.ralnoro.svcs.identity.client;

/**
 * A request that cannot be served as it stands, such as an unknown sort key.
 */
public class InvalidRequestException extends IdentityRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so methods may throw it without a throws clause.
	 */
	private final ErrorCondition errorCondition;

	/**
	 * Creates the exception.
	 *
	 * @param message error message
	 * @param errorCode error code
	 */
	public InvalidRequestException(String message, int errorCode) {
		super(message);
		// Details stay null. getErrorCode reads the code from this condition, so both always
		// report the same value.
		this.errorCondition = new ErrorCondition(errorCode, message, null);
	}

	/**
	 * @return what went wrong
	 */
	public ErrorCondition getErrorCondition() {
		return errorCondition;
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCondition.getCode();
	}
}
