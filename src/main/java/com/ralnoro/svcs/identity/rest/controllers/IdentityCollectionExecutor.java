/*
 * Runs one collection template's query and turns the results into a 200 ResourceCollection
 * response, or into an error response if the query fails. The flow is: parse sortBy into sort
 * keys, call the template's populateCollection, then map each result item through
 * populateDataItem. When start and limit are given, it also builds first/prev/next/last paging
 * links plus any links the template adds. The constructor's URL, name and accept type are fixed
 * per instance and reused on every call.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.identity.client.ErrorCondition;
import com.ralnoro.svcs.identity.client.InvalidRequestException;
import com.ralnoro.svcs.identity.rest.model.BaseIdentityData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * This class executes and renders the results of a specific collection
 * instance.
 *
 */
public class IdentityCollectionExecutor {
	/**
	 * Base path for the paging links; they are built as this URL followed by "?start=...".
	 */
	private String collectionUrl;
	/**
	 * collectionName and accept are passed unchanged into the ResourceCollection that execute
	 * builds.
	 */
	private String collectionName;
	private String accept;

	public IdentityCollectionExecutor(String collectionUrl,
			String collectionName, String accept) {
		this.collectionUrl = collectionUrl;
		this.collectionName = collectionName;
		this.accept = accept;
	}

	/**
	 * Executes the search of the template-specific collection.
	 *
	 * @param <T>  collection result type
	 * @param <D>  collection data type
	 * @param template collection template
	 * @param locale default locale
	 */
	public <T, D extends BaseIdentityData> ResponseEntity<?> execute(
			IdentityCollectionTemplate<T, D> template, Locale locale,
			String sortBy, Integer start, Integer limit) {
		// With null paging params, the paging and template links carry only sortBy besides start
		// and limit.
		return execute(template, locale, sortBy, start, limit, null);
	}

	/**
	 * Executes the search of the template-specific collection.
	 *
	 * @param <T> collection result type
	 * @param <D> collection data type
	 * @param template collection template
	 * @param locale Default locale
	 * @return ResponseEntity
	 */
	@SuppressWarnings({ "unchecked" })
	public <T, D extends BaseIdentityData> ResponseEntity<?> execute(
			IdentityCollectionTemplate<T, D> template, Locale locale,
			String sortBy, Integer start, Integer limit,
			Map<String, String> pagingParams) {
		QueryResult<T> result = null;
		// Templates run search query
		List<T> resultList = null;
		try {
			// populate the result list
			List<SortKey> sortKeys = null;
			if (sortBy != null) {
				sortKeys = IdentityRESTUtil.parseSortKeys(sortBy);
			}
			result = template.populateCollection(sortKeys,
					start.intValue(), limit, locale);
			resultList = result.getResultList();
			// A null or empty result list gives 200 with a bare ResourceCollection, so no links,
			// counts or template links are produced.
			if (resultList == null || resultList.isEmpty()) {
				return new ResponseEntity<ResourceCollection>(
						new ResourceCollection(),
								HttpStatus.OK);
			}
		} catch (CollectionFailedException e) {
			// The exception supplies the status; the response has no body.
			return new ResponseEntity(e.getStatus());
		} catch (InvalidRequestException e) {
			ErrorCondition error = e.getErrorCondition();
			// Raised, for example, when sortBy cannot be parsed: parseSortKeys rethrows the
			// IllegalArgumentException with code 1100, which becomes a 400 carrying that code,
			// message and details.
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST, error.getCode(),
					error.getMessage(), error.getDetails(), null, null, null);
		}
		// transform list of query objects into rest model dto
		List<D> dataList = new ArrayList<D>();
		for (T resultItem : resultList) {
			// Items the template maps to null are dropped, so the items shown can be fewer than
			// result.getCount().
			D dataItem = template.populateDataItem(resultItem);
			if (dataItem != null) {
				dataList.add(dataItem);
			}
		}
		List<Link> collectionLinks = new ArrayList<Link>();
		List<Link> additionalLinks = null;
		if (start != null && limit != null) {
			// Insertion order fixes the query-string order with sortBy first; a pagingParams entry
			// with the same key replaces it. Null values, such as an absent sortBy or filter, are
			// skipped when the links are built.
			Map<String, String> params = new LinkedHashMap<String, String>(5);
			params.put("sortBy", sortBy);
			if (pagingParams != null && !pagingParams.isEmpty()) {
				params.putAll(pagingParams);
			}
			List<Link> paginationLinks = IdentityRESTUtil.createPaginationLinks(start,
					limit, result.getCount(), collectionUrl, params);
			for (Link pagingLink : paginationLinks) {
				collectionLinks.add(pagingLink);
			}
			// start and limit are put ahead of the other params. For example, start 0, limit 50,
			// no sortBy and filter "x" give the template ?start=0&limit=50&filter=x.
			Map<String, String> allParams = new LinkedHashMap<String, String>(7);
			allParams.put("start", Integer.toString(start));
			allParams.put("limit", Integer.toString(limit));
			allParams.putAll(params);
			additionalLinks = template.getCollectionLinks(allParams);
		}
		if (additionalLinks != null && (!additionalLinks.isEmpty())) {
			collectionLinks.addAll(additionalLinks);
		}
		// Create links
		Links links = new Links(collectionLinks);
		// Start, limit and count come from the query result rather than from the request values.
		ResourceCollection<D> resourceCollection = new ResourceCollection<D>(
				dataList, new Long(result.getStart()),
				Integer.valueOf(result.getLimit()),
						Long.valueOf(result.getCount()), links, accept,
								collectionName);
		return new ResponseEntity<ResourceCollection<D>>(
				resourceCollection, HttpStatus.OK);
	}

}
