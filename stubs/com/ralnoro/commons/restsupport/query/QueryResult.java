/*
 * Stand-in for the SAS commons query support (not served by any registry): a page of query results.
 */
package com.ralnoro.commons.restsupport.query;

import java.util.List;

/**
 * The results of one page of a query, with the count of all matches.
 *
 * @param <T> result type
 */
public class QueryResult<T> {

	private final List<T> resultList;
	private final long start;
	private final int limit;
	private final long count;

	/**
	 * Creates a result.
	 *
	 * @param resultList the results of the page
	 * @param start index of the first result among all matches
	 * @param limit the page size asked for
	 * @param count number of all matches
	 */
	public QueryResult(List<T> resultList, long start, int limit, long count) {
		this.resultList = resultList;
		this.start = start;
		this.limit = limit;
		this.count = count;
	}

	/**
	 * @return the results of the page
	 */
	public List<T> getResultList() {
		return resultList;
	}

	/**
	 * @return index of the first result among all matches
	 */
	public long getStart() {
		return start;
	}

	/**
	 * @return the page size asked for
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * @return number of all matches
	 */
	public long getCount() {
		return count;
	}
}
