package com.ralnoro.svcs.identity.client;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;

import java.util.List;
import java.util.Locale;

/**
 * What an identity search asks for: a filter, sort keys, the page and the locale to sort in.
 */
public class IdentityQueryOptions {

	/**
	 * A new instance has no filter, no sort keys, start 0, limit 0 and no locale, so a search must
	 * set what it needs.
	 */
	private Expression filter;
	private List<SortKey> sortKeys;
	/**
	 * A long here, while the credential store pages with an int start.
	 */
	private long start;
	private int limit;
	/**
	 * A null locale is kept as it is; this class supplies no fallback locale.
	 */
	private Locale locale;
	private boolean descriptorBased;

	/**
	 * @return the filter, or null for all identities
	 */
	public Expression getFilter() {
		return filter;
	}

	/**
	 * @param filter the filter, or null for all identities
	 */
	public void setFilter(Expression filter) {
		this.filter = filter;
	}

	/**
	 * @return the sort keys, or null for the default order
	 */
	public List<SortKey> getSortKeys() {
		return sortKeys;
	}

	/**
	 * @param sortKeys the sort keys, or null for the default order
	 */
	public void setSortKeys(List<SortKey> sortKeys) {
		this.sortKeys = sortKeys;
	}

	/**
	 * @return index of the first result to return
	 */
	public long getStart() {
		return start;
	}

	/**
	 * @param start index of the first result to return
	 */
	public void setStart(long start) {
		this.start = start;
	}

	/**
	 * @return the largest number of results to return
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * @param limit the largest number of results to return
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * @return the locale to sort in
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @param locale the locale to sort in
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * @param descriptorBased whether summaries are enough
	 */
	public void setDescriptorBased(boolean descriptorBased) {
		this.descriptorBased = descriptorBased;
	}
}
