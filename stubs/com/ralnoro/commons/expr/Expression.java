/*
 * Stand-in for the SAS commons expression model (not served by any registry): a parsed REST filter.
 */
package com.ralnoro.commons.expr;

import java.util.List;

/**
 * A filter function applied to its arguments. The arguments of and, or and not are
 * expressions; those of a comparison are a property name followed by a string value.
 */
public class Expression {

	private final String function;
	private final List<Object> arguments;

	/**
	 * Creates an expression.
	 *
	 * @param function function name, e.g. eq or and
	 * @param arguments nested expressions, or a property name and a value
	 */
	public Expression(String function, List<Object> arguments) {
		this.function = function;
		this.arguments = arguments;
	}

	/**
	 * @return the function name
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * @return the arguments
	 */
	public List<Object> getArguments() {
		return arguments;
	}
}
