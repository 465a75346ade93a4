/*
 * Stand-in for the SAS commons expression model (not served by any registry): one key of a sortBy.
 */
package com.ralnoro.commons.expr;

/**
 * A property to sort by and its direction.
 */
public class SortKey {

	private final String keyName;
	private final boolean ascending;

	/**
	 * Creates a sort key.
	 *
	 * @param keyName property name
	 * @param ascending true to sort ascending, false descending
	 */
	public SortKey(String keyName, boolean ascending) {
		this.keyName = keyName;
		this.ascending = ascending;
	}

	/**
	 * @return the property name
	 */
	public String getKeyName() {
		return keyName;
	}

	/**
	 * @return true when ascending
	 */
	public boolean isAscending() {
		return ascending;
	}
}
