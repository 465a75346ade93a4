package com.ralnoro.svcs.identity.impl.helper;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.svcs.identity.client.InvalidRequestException;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Turns sort keys into the comparator of one kind of item.
 *
 * @param <T> item type
 */
public abstract class AbstractSortProcessor<T> {

	/**
	 * @param locale locale to compare strings in
	 * @return the order of items when no sort key is given
	 */
	public abstract Comparator<T> getDefaultComparator(Locale locale);

	/**
	 * @param key a sort key, ascending
	 * @param locale locale to compare strings in
	 * @return the order of the key
	 * @throws InvalidRequestException if the key names no property of the items
	 */
	protected abstract Comparator<T> getComparator(SortKey key, Locale locale);

	/**
	 * Returns the order of sort keys: each key orders the items that the keys before it tie.
	 *
	 * @param sortKeys sort keys, or null
	 * @param locale locale to compare strings in
	 * @return the order
	 * @throws InvalidRequestException if a key names no property of the items
	 */
	public Comparator<T> getComparator(List<SortKey> sortKeys, Locale locale) {
		// A null or empty key list uses the default order instead of a comparator chain.
		if (sortKeys == null || sortKeys.isEmpty()) {
			return getDefaultComparator(locale);
		}
		Comparator<T> order = null;
		for (SortKey key : sortKeys) {
			Comparator<T> comparator = getComparator(key, locale);
			// Descending reverses only this key's order, not the order of the keys before it.
			if (!key.isAscending()) {
				comparator = comparator.reversed();
			}
			// The first key starts the chain, and each later key only breaks ties. For example,
			// [name, id descending] orders by name, then orders equal names by ID descending.
			order = order == null ? comparator : order.thenComparing(comparator);
		}
		return order;
	}

	/**
	 * @param keyName the key that names no property
	 * @return the exception to throw
	 */
	protected InvalidRequestException createInvalidSortException(String keyName) {
		return new InvalidRequestException("Invalid sort key: " + keyName, 1100);
	}
}
