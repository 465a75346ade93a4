/*
 * Stand-in for the SAS commons REST support (not served by any registry): the REST filter parser.
 */
package com.ralnoro.commons.rest.expr;

import com.ralnoro.commons.antlr.ParseException;
import com.ralnoro.commons.expr.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses a REST filter such as {@code and(eq(name,'Alice'),not(contains(id,"x")))}:
 * the functions and, or, not over expressions, and eq, ne, contains, startsWith,
 * endsWith over a property name and a quoted value.
 */
public class QueryExpression {

	private static final List<String> LOGICAL = Arrays.asList("and", "or", "not");
	private static final List<String> COMPARISONS =
			Arrays.asList("eq", "ne", "contains", "startsWith", "endsWith");

	private final List<String> properties;
	private String text;
	private int position;

	/**
	 * Creates a parser.
	 *
	 * @param properties the property names a filter may name; none given, any
	 */
	public QueryExpression(String[] properties) {
		this.properties = Arrays.asList(properties);
	}

	/**
	 * Parses a request parameter.
	 *
	 * @param request HTTP servlet request
	 * @param parameterName name of the parameter that holds the filter
	 * @return the expression, or null when the parameter is absent
	 * @throws ParseException if the filter is not well formed
	 */
	public Expression build(HttpServletRequest request, String parameterName) throws ParseException {
		text = request.getParameter(parameterName);
		if (text == null) {
			return null;
		}
		position = 0;
		Expression expression = parseExpression();
		skipSpaces();
		if (position < text.length()) {
			throw error("the end of the filter");
		}
		return expression;
	}

	private Expression parseExpression() throws ParseException {
		int start = position;
		String function = parseName();
		expect('(');
		List<Object> arguments = new ArrayList<Object>();
		if (LOGICAL.contains(function)) {
			do {
				arguments.add(parseExpression());
			} while (accept(','));
			if ("not".equals(function) ? arguments.size() != 1 : arguments.size() < 2) {
				throw new ParseException("Wrong number of arguments to " + function + " at position " + start + ".");
			}
		} else if (COMPARISONS.contains(function)) {
			int propertyStart = position;
			String property = parseName();
			if (!properties.isEmpty() && !properties.contains(property)) {
				throw new ParseException("Unknown property " + property + " at position " + propertyStart + ".");
			}
			arguments.add(property);
			expect(',');
			arguments.add(parseString());
		} else {
			throw new ParseException("Unknown function " + function + " at position " + start + ".");
		}
		expect(')');
		return new Expression(function, arguments);
	}

	private String parseName() throws ParseException {
		skipSpaces();
		int start = position;
		while (position < text.length()
				&& (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
			position++;
		}
		if (start == position) {
			throw error("a name");
		}
		return text.substring(start, position);
	}

	private String parseString() throws ParseException {
		skipSpaces();
		char quote = position < text.length() ? text.charAt(position) : ' ';
		int end = text.indexOf(quote, position + 1);
		if ((quote != '\'' && quote != '"') || end < 0) {
			throw error("a quoted value");
		}
		String value = text.substring(position + 1, end);
		position = end + 1;
		return value;
	}

	private boolean accept(char c) {
		skipSpaces();
		if (position < text.length() && text.charAt(position) == c) {
			position++;
			return true;
		}
		return false;
	}

	private void expect(char c) throws ParseException {
		if (!accept(c)) {
			throw error("'" + c + "'");
		}
	}

	private void skipSpaces() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
	}

	private ParseException error(String expected) {
		return new ParseException("Expected " + expected + " at position " + position + ".");
	}
}
