package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.antlr.ParseException;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.Identity;
import com.ralnoro.svcs.identity.client.IdentityQueryOptions;
import com.ralnoro.svcs.identity.client.IdentityType;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.identity.rest.model.IdentityData;
import com.ralnoro.svcs.identity.rest.model.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring REST controller that supports identities endpoint.
 *
 */
@Controller
@RequestMapping("/identities")
public class IdentityController extends AbstractController {

	/**
	 * Returns basic information about users and groups in the system. User and
	 * group details can be retrieved by using the "/users" and "/groups"
	 * endpoints.
	 * <p>
	 * An optional start and limit may be specified.
	 * <p>
	 * Requests:
	 * curl -X GET
	 * -H 'Accept: application/vnd.sas.collection+json'
	 * <p>
	 * Responses:
	 * 200: success. Returns a JSON object collection of identities.
	 * 400: Invalid query syntax. There is a error in your request syntax.
	 * 401: Unauthorized. You are not authorized to call this endpoint.
	 *
	 * @param request HTTP servlet request
	 * @param locale HTTP client preferred locale
	 * @param start Starting index
	 * @param limit Maximum number of results
	 * @param sortBy list of properties and directions to sort by
	 * @param filter query filter
	 * @return 200 object collection of identities
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<?> getIdentities(HttpServletRequest request, Locale locale,
			@RequestParam(value = "start", defaultValue = "0", required = false) int start,
			@RequestParam(value = "limit", defaultValue = "50", required = false) int limit,
			@RequestParam(value = "sortBy", required = false) String sortBy,
			@RequestParam(value = "filter", required = false) String filter) {
		// Checked before the filter is parsed, so unauthorized callers get 401 and never a filter
		// syntax error.
		if (!AuthorizationUtil.isUserAuthorizedForEndpoint()) {
			return ErrorResponseFactory.
					newResponseEntity(HttpStatus.UNAUTHORIZED, 1250, "Unauthorized for this endpoint.");
		}
		// Stays null when no filter parameter is given, and the query options then receive no
		// filter.
		Expression filterExpression = null;
		try {
			filterExpression = IdentityRESTUtil.buildFilterExpression(request, filter);
		} catch (ParseException e) {
			// Error code 1200 marks a bad filter, and the parser message is appended for the
			// client.
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST,
					1200, "Invalid filter syntax. " + e.getMessage());
		}
		String url = "/identities";
		// A new template per request because it holds this request's filter.
		IdentitiesCollection template = new IdentitiesCollection(filterExpression);
		IdentityCollectionExecutor executor = getCollectionExecutor(url,
				"identities", "application/vnd.sas.identity");
		// The raw filter text is carried so paging and self links repeat the same filter. A null
		// value is skipped when the link query is built.
		Map<String, String> params = new HashMap<String, String>(1);
		params.put("filter", filter);
		return executor.execute(template, locale, sortBy, Integer.valueOf(start),
				Integer.valueOf(limit), params);
	}

	/**
	 * Identities collection template. The identities collection contains a
	 * list of identities (users or groups).
	 *
	 */
	protected final class IdentitiesCollection
	implements IdentityCollectionTemplate<Identity, IdentityData> {
		final static String COLLECTION_NAME = "identities";

		private Expression filter;

		/**
		 * @param filter filter expression
		 */
		protected IdentitiesCollection(Expression filter) {
			super();
			this.filter = filter;
		}

		@Override
		public QueryResult<Identity> populateCollection(List<SortKey> sortKeys, long start,
				int limit, Locale locale) {
			// start and limit pass through unchanged, and the returned result's start, limit and
			// count drive the envelope and paging links.
			IdentityQueryOptions options = createQueryOptions(
					filter, sortKeys, start, limit, locale, true);
			return identityInfoService.searchIdentities(options);
		}

		@Override
		public IdentityData populateDataItem(Identity identity) {
			IdentityData data = new IdentityData(identity);
			// The id is encoded before it is placed in the self link path.
			String linkIdentityId = Util.encodeResourceId(identity.getId());
			Link link = null;
			// Users and groups link to their own endpoints with their own media types, and the
			// type field follows the same split.
			if (identity instanceof User) {
				data.setType(IdentityType.USER.value());
				link = new Link("GET", "self", "/users/" + linkIdentityId);
				link.setType("application/vnd.sas.identity.user");
			} else if (identity instanceof Group) {
				data.setType(IdentityType.GROUP.value());
				link = new Link("GET", "self", "/groups/" + linkIdentityId);
				link.setType("application/vnd.sas.identity.group");
			}
			data.addLink(link);
			return data;
		}

		@Override
		public List<Link> getCollectionLinks(Map<String, ?> params) {
			List<Link> links = new ArrayList<Link>(1);
			// Built from the full start, limit, sortBy and filter map that the executor passes in.
			links.add(IdentityRESTUtil.createCollectionSelfLink("/identities", params));
			return links;
		}
	}

}
