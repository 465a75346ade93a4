package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.antlr.ParseException;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.QueryExpression;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.svcs.identity.client.IdentityRuntimeException;
import com.ralnoro.svcs.identity.client.InvalidRequestException;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.identity.rest.model.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for frequently used methods in REST interface.
 *
 */
public class IdentityRESTUtil {

	protected static Locale DEFAULT_LOCALE = Locale.US;

	/**
	 * Returns true if the request contains the specified header value.
	 * Eg. checks if Accept: application/json header is present.
	 *
	 * @param request HTTP ServletRequest
	 * @param header Header name attribute e.g. "Accepts"
	 * @param headerToVerify Header value to verify
	 * @return true if request contains header value
	 */
	public static boolean containsHeader(HttpServletRequest request,
			String header, String headerToVerify) {
		// The servlet API allows getHeaders to return null when the container denies header
		// access, so null is treated as absent.
		Enumeration<?> headerValues = request.getHeaders(header);
		if ((headerValues == null) || (!headerValues.hasMoreElements())) {
			return false;
		}
		while (headerValues.hasMoreElements()) {
			String value = (String)headerValues.nextElement();
			// Each header value is compared exactly and case-sensitively. One header holding
			// several comma-separated values matches only if the whole string equals
			// headerToVerify.
			if (headerToVerify.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Utility method called by controllers that are rendering collections of
	 * resources. Page links such as first, prev, next, and last are created
	 * depending on current user start and limit.
	 *
	 * @param start start index for results
	 * @param limit max items in each page
	 * @param collectionSize number of total results found
	 * @param baseUrl resource URL to intercept
	 *
	 * @return List of paging links
	 */
	public static List<Link> createPaginationLinks(int start, int limit,
			int collectionSize, String baseUrl) {
		return createPaginationLinks(start, limit, collectionSize, baseUrl, null);
	}

	/**
	 * Utility method called by controllers that are rendering collections of
	 * resources. Page links such as first, prev, next, and last are created
	 * depending on current user start and limit.
	 *
	 * @param start start index for results
	 * @param limit max items in each page
	 * @param collectionSize number of total results found
	 * @param baseUrl resource URL to intercept
	 * @param params query params to add to links
	 *
	 * @return List of paging links
	 */
	public static List<Link> createPaginationLinks(int start, int limit,
			long collectionSize, String baseUrl, Map<String, ?> params) {
		String paramsFilter = "";
		// Each pair gets a leading "&" because the links below already open the query with
		// "?start=..&limit=..". Null values and null list elements are skipped. A List value
		// repeats the key once per element, and any other type throws IdentityRuntimeException.
		if (params != null && !params.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value == null) {
					continue;
				}
				if (value instanceof String) {
					sb.append("&");
					sb.append(key);
					sb.append("=");
					sb.append(Util.encodeResourceId(value.toString()));
				} else if (value instanceof List <?>) {
					for (Object o : (List <?>) value) {
						if (o != null) {
							sb.append("&");
							sb.append(key);
							sb.append("=");
							sb.append(Util.encodeResourceId(o.toString()));
						}
					}
				} else {
					throw new IdentityRuntimeException(
							"calling this method with an unsupported argument");
				}
			}
			paramsFilter = sb.toString();
		}
		List <Link> paginationLinks = new ArrayList <Link>(6);
		// create first, prev links
		if (start > 0) {
			paginationLinks.add(new Link("GET",
					"first", baseUrl +
					"?start=0&limit=" + limit + paramsFilter));
			int newStart = start - limit;
			// prev is added only when it would start past 0. For start 30 and limit 50 the prev
			// start would be -20, so only first is given. When start equals limit, prev would
			// equal first and is omitted.
			if (newStart > 0) {
				paginationLinks.add(new Link("GET",
						"prev", baseUrl +
						"?start=" + newStart + "&limit=" + limit + paramsFilter));
			}
		}
		// create last, next links
		if (collectionSize > start + limit) {
			int newStart = start + limit;
			paginationLinks.add(new Link("GET",
					"next", baseUrl +
					"?start=" + newStart + "&limit=" + limit + paramsFilter));
			// For 120 items and limit 50 the remainder is 20, so last starts at 100. For 100 items
			// the remainder is 0, so last starts at 50.
			int remainder = (int)(collectionSize % limit);
			// a full last page starts one page before the end
			int lastStart = (int)collectionSize - (remainder == 0 ? limit : remainder);
			paginationLinks.add(new Link("GET",
					"last", baseUrl + "?start=" + lastStart + "&limit=" +
					limit + paramsFilter));
		}
		return paginationLinks;
	}

	/**
	 * Translate the REST filter syntax into a {@link Expression} that
	 * can be used to query the IdentityInfoService.
	 *
	 * @param req HTTP servlet request
	 * @param queryText Text to parse
	 * @return Filter expression
	 * @throws ParseException
	 */
	public static Expression buildFilterExpression(HttpServletRequest req,
			String queryText) throws ParseException {
		if (queryText == null) {
			return null;
		}
		// queryText only decides whether a filter exists. The expression is built from the
		// request's "filter" parameter, so both must come from the same request.
		QueryExpression qe = new QueryExpression(new String[0]);
		return qe.build(req, "filter");
	}

	/**
	 * Parse the sort keys in the sortBy query, if any were found.
	 *
	 * @param sortBy The sortBy query string.
	 * @throws InvalidRequestException if utilities cant parse the key(s).
	 */
	public static List<SortKey> parseSortKeys(String sortBy) {
		try {
			// Parse failures become InvalidRequestException with code 1100, which the collection
			// executor maps to 400.
			return SortBy.parseSortKeys(sortBy);
		} catch (IllegalArgumentException e) {
			throw new InvalidRequestException(e.getMessage(), 1100);
		}
	}

	/**
	 * Checks if two <code>User</code> objects have the same id attribute.
	 *
	 * @param user1 The first <code>User</code> object to be checked.
	 * @param user2 The second <code>User</code> object to be checked.
	 * @return true if id attributes of both users are equal, false otherwise.
	 */
	public static boolean areUsersSame(User user1, User user2) {
		// Null users or null ids never count as the same, even when both are null.
		if ((user1 == null) || (user2 == null)) {
			return false;
		}
		String userId1 = user1.getId();
		String userId2 = user2.getId();
		if ((userId1 == null) || (userId2 == null)) {
			return false;
		}
		return userId1.equals(userId2);
	}

	/**
	 * Create collection "self" and "create" links for the given HTTP request.
	 * @param request the HTTP servlet request
	 * @param mediaType the media type associated with the "create" link
	 * @return a list of links for the given query or resource
	 */
	public static List<Link> createCollectionLinks(
			HttpServletRequest request, String mediaType) {
		// getPathInfo is the path below the servlet mapping, so both links are relative to it.
		String baseUrl = request.getPathInfo();
		String queryString = request.getQueryString();
		List<Link> collectionLinks = new ArrayList<Link>(2);
		String selfURL = "";
		if (queryString == null || queryString.isEmpty()) {
			selfURL = baseUrl;
		} else {
			selfURL = baseUrl + "?" + queryString;
		}
		Link selfLink = new Link("GET", "self", selfURL);
		collectionLinks.add(selfLink);
		// The create link drops the query string, while the self link keeps it verbatim.
		Link postLink = new Link("POST", "create", baseUrl);
		postLink.setType(mediaType);
		collectionLinks.add(postLink);
		return collectionLinks;
	}

	/**
	 * Creates link to self for collection with query parameters.
	 *
	 * @param endpoint collection endpoint
	 * @param params query parameters to include with link
	 * @return self URL with query parameters
	 */
	public static Link createCollectionSelfLink(String endpoint,
			Map<String, ?> params) {
		String paramsFilter = buildSelfLinkParameterString(params);
		return new Link("GET", "self", endpoint + paramsFilter);
	}

	/*
	 * Helper method. Takes a map of parameters and builds a parameter String that will
	 * be appended to a URI.
	 */
	private static String buildSelfLinkParameterString(Map<String, ?> params) {
		String paramsFilter = "";
		if (params != null && !params.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value == null) {
					continue;
				}
				// The first emitted pair opens with "?" and later ones use "&", because the
				// endpoint carries no query yet. Null values are skipped before any separator is
				// added.
				if (sb.length() == 0) {
					sb.append("?");
				} else {
					sb.append("&");
				}
				if (value instanceof String) {
					sb.append(key);
					sb.append("=");
					sb.append(Util.encodeResourceId(value.toString()));
				} else if (value instanceof List <?>) {
					List<?> objList = (List<?>) value;
					for (int i = 0; i < objList.size(); i++) {
						Object o = objList.get(i);
						if (o != null) {
							if (i > 0) {
								sb.append("&");
							}
							sb.append(key);
							sb.append("=");
							sb.append(Util.encodeResourceId(o.toString()));
						}
					}
				} else {
					throw new IdentityRuntimeException(
					"calling this method with an unsupported argument");
				}
			}
			paramsFilter = sb.toString();
		}
		return paramsFilter;
	}
}
