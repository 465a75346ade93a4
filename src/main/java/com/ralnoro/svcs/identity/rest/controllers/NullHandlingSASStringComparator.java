package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.nls.collator.SASStringComparator;

import java.util.Locale;

/**
 * Compares strings in the collation order of a locale; null sorts before any string.
 */
public class NullHandlingSASStringComparator extends SASStringComparator {

	/**
	 * Creates a comparator.
	 *
	 * @param locale the locale whose collation is used
	 */
	public NullHandlingSASStringComparator(Locale locale) {
		super(locale);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			// Two nulls are equal, and a null sorts before any string. The locale comparator only
			// ever sees non-null strings.
			return s1 == s2 ? 0 : (s1 == null ? -1 : 1);
		}
		return super.compare(s1, s2);
	}
}
