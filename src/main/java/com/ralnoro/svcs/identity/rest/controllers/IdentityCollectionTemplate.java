package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.identity.rest.model.BaseIdentityData;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Interface for a template for searching, processing and populating a
 * particular type of collection. The template abstracts the summary search
 * call, transformation of "chatty" query results into summary dto model
 * and adding any additional links.
 *
 *
 * @param <T>  Search query result type
 * @param <D> Summary dto model to render
 */
public interface IdentityCollectionTemplate<T, D extends BaseIdentityData> {
	/**
	 * Perform the summary query for the specific collection.
	 *
	 * @param sortKeys   user supplied sort keys
	 * @param start  starting index for results
	 * @param limit  max number of items returned
	 * @param defaultLocale default Locale
	 * @see QueryResult
	 * @return QueryResult of type T.
	 */
	public QueryResult<T> populateCollection(List<SortKey> sortKeys, long start, int limit, Locale defaultLocale)
			throws CollectionFailedException;

	/**
	 * Transform the query result returned by
	 * {@link #populateCollection(List, long, int, Locale)} into the dtoModel. Null
	 * return value results in the associated data item not being rendered for
	 * the collection.
	 *
	 * @param resultItem Query result to transform
	 * @return BaseIdentityData dto model
	 */
	public D populateDataItem(T resultItem);

	/**
	 * Get the links specific to the collection such as "next" link or "alternate"
	 * link
	 *
	 * @param params Map of query params passed in
	 * @return List of additional links to insert into collection
	 */
	public List<Link> getCollectionLinks(Map<String, ?> params);

}
