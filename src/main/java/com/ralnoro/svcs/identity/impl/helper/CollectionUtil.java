package com.ralnoro.svcs.identity.impl.helper;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.svcs.identity.dao.CredentialDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sorts and pages lists.
 */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * Sorts a list.
	 *
	 * @param <T> item type
	 * @param collection the items
	 * @param sortKeys sort keys, or null for the default order
	 * @param locale locale to compare strings in
	 * @param processor the comparators of the items
	 * @return a sorted copy
	 * @throws com.ralnoro.svcs.identity.client.InvalidRequestException if a key names no property
	 */
	public static <T> List<T> sortCollection(List<T> collection, List<SortKey> sortKeys, Locale locale,
			AbstractSortProcessor<T> processor) {
		// This sorts a copy, so the caller's list keeps its order.
		List<T> sorted = new ArrayList<T>(collection);
		sorted.sort(processor.getComparator(sortKeys, locale));
		return sorted;
	}

	/**
	 * Returns the page of a list that the options ask for.
	 *
	 * @param <T> item type
	 * @param collection the items
	 * @param options start and limit of the page
	 * @return the page
	 */
	public static <T> List<T> pageCollection(List<T> collection, CredentialDAO.QueryOptions options) {
		return pageCollection(collection, options.getStart(), options.getLimit());
	}

	/**
	 * Returns a page of a list.
	 *
	 * @param <T> item type
	 * @param collection the items
	 * @param start index of the first item of the page
	 * @param limit the largest number of items of the page
	 * @return the page
	 */
	public static <T> List<T> pageCollection(List<T> collection, long start, int limit) {
		// A negative start is read as 0, and a start past the end gives an empty page.
		int from = (int) Math.min(Math.max(start, 0), collection.size());
		// The sum is taken as a long so a large limit cannot overflow int. For example, 10 items
		// with start 8 and limit 5 give indices 8 to 10, which is two items. A negative limit
		// gives an empty page.
		int to = (int) Math.min((long) from + Math.max(limit, 0), collection.size());
		// The page is copied, so it does not change with the source list.
		return new ArrayList<T>(collection.subList(from, to));
	}
}
