/*
 * Stand-in for the SAS NLS collator (not served by any registry): it hands on to java.text.Collator.
 */
package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares strings in the collation order of a locale.
 */
public class SASStringComparator implements Comparator<String> {

	private final Collator collator;

	/**
	 * Creates a comparator.
	 *
	 * @param locale the locale whose collation is used
	 */
	public SASStringComparator(Locale locale) {
		this.collator = Collator.getInstance(locale);
	}

	/**
	 * Compares two strings in the locale's collation order.
	 *
	 * @param s1 first string
	 * @param s2 second string
	 * @return negative, zero or positive as s1 sorts before, with or after s2
	 */
	@Override
	public int compare(String s1, String s2) {
		return collator.compare(s1, s2);
	}
}
