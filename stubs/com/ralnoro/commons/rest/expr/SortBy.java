/*
 * Stand-in for the SAS commons REST support (not served by any registry): the sortBy parameter parser.
 */
package com.ralnoro.commons.rest.expr;

import com.ralnoro.commons.expr.SortKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses sortBy values such as {@code name}, {@code name:descending} or
 * {@code id:ascending,name:descending}.
 */
public final class SortBy {

	private SortBy() {
	}

	/**
	 * Parses a sortBy value.
	 *
	 * @param sortBy the value, may be null
	 * @return the sort keys in order; empty when there are none
	 * @throws IllegalArgumentException if a key is empty or its direction unknown
	 */
	public static List<SortKey> parseSortKeys(String sortBy) {
		List<SortKey> keys = new ArrayList<SortKey>();
		if (sortBy == null || sortBy.trim().isEmpty()) {
			return keys;
		}
		for (String part : sortBy.split(",", -1)) {
			String[] pieces = part.trim().split(":", -1);
			String direction = pieces.length > 1 ? pieces[1] : "ascending";
			if (pieces.length > 2 || pieces[0].isEmpty()
					|| !("ascending".equals(direction) || "descending".equals(direction))) {
				throw new IllegalArgumentException("Invalid sort key: " + part);
			}
			keys.add(new SortKey(pieces[0], "ascending".equals(direction)));
		}
		return keys;
	}
}
