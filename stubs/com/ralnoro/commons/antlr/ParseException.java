/*
 * Stand-in for the SAS commons filter parser (not served by any registry): the error of a filter
 * that does not follow the REST filter syntax.
 */
package com.ralnoro.commons.antlr;

/**
 * Signals a filter expression that does not follow the REST filter syntax.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message what is wrong and where
	 */
	public ParseException(String message) {
		super(message);
	}
}
