/*
 * Spring MVC controller that serves REST endpoints for authentication domains and for the password
 * credentials held under each domain. Every handler gets a CredentialDAO from the default provider
 * in the identity provider cache, runs its query or change, adds links to the returned data, and
 * wraps it in a ResponseEntity. The two collection handlers fetch the whole filtered list, sort it
 * in memory with locale-aware comparators, and page it with CollectionUtil. They then build
 * pagination links from the unpaged size. Create, update and delete first require the current user
 * to be an identity administrator, and handlers that take a path id decode it with
 * Util.decodeResourceId before use.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.svcs.identity.client.ErrorCondition;
import com.ralnoro.svcs.identity.client.IdentityAdminService;
import com.ralnoro.svcs.identity.client.IdentityService;
import com.ralnoro.svcs.identity.client.InvalidRequestException;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.identity.dao.CredentialDAO;
import com.ralnoro.svcs.identity.dao.IdentityProviderCache;
import com.ralnoro.svcs.identity.dao.ProviderHolder;
import com.ralnoro.svcs.identity.impl.helper.AbstractSortProcessor;
import com.ralnoro.svcs.identity.impl.helper.CollectionUtil;
import com.ralnoro.svcs.identity.rest.model.DomainData;
import com.ralnoro.svcs.identity.rest.model.PasswordCredentialData;
import com.ralnoro.svcs.identity.rest.model.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * All mappings sit under /domains, and the class keeps no per-request fields, so each handler
 * works only from its arguments and the injected services.
 */
@Controller
@RequestMapping(value = "/domains")
public class DomainController {
	private static final String QUERYPARM_ID = "id";
	private static final String QUERYPARM_OUTBOUND = "outbound";
	private static final String QUERYPARM_SORTBY = "sortBy";
	private static final String QUERYPARM_TRUSTED = "trusted";
	private static final String QUERYPARM_USERNAME = "userName";
	/**
	 * Collection names given to ResourceCollection; the credentials name also forms the last path
	 * segment of the getDomainCredentials mapping.
	 */
	private static final String COLLECTION_NAME = "domains";
	private static final String COLLECTION_NAME_CREDENTIALS = "credentials";

	/**
	 * Used together with identityAdminService to find the caller and check administrator rights
	 * before any create, update or delete.
	 */
	@Autowired
	private IdentityService identityService;
	@Autowired
	private IdentityAdminService identityAdminService;
	/**
	 * Supplies the default provider from which getDAO takes the CredentialDAO on every request.
	 */
	@Autowired
	private IdentityProviderCache identityProviderCache;

	/**
	 * Orders credentials by user name only, using a string comparator built for the request
	 * locale.
	 */
	private static class UserNameComparator implements Comparator<PasswordCredentialData> {
		private SASStringComparator stringComparator;

		public UserNameComparator(Locale locale) {
			stringComparator = new NullHandlingSASStringComparator(locale);
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(PasswordCredentialData cd1, PasswordCredentialData cd2) {
			// Because only user names are compared, Collections.sort, which is stable, keeps
			// credentials with equal user names in the order the DAO returned them.
			return stringComparator.compare(cd1.getUserName(), cd2.getUserName());
		}
	}

	/* Sort comparator by domain id */
	private static class DomainIdComparator implements Comparator<DomainData> {
		/**
		 * Built per locale in the constructor, so one instance serves the one request that created
		 * it.
		 */
		private SASStringComparator stringComparator;

		public DomainIdComparator(Locale locale) {
			stringComparator = new NullHandlingSASStringComparator(locale);
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(DomainData dd1, DomainData dd2) {
			// Also the default comparator, so a domain list sorts by id when DomainSortProcessor
			// falls back to its default.
			return stringComparator.compare(dd1.getId(), dd2.getId());
		}
	}

	/* Sort comparator by domain description */
	private static class DomainDescriptionComparator implements Comparator<DomainData> {
		private SASStringComparator stringComparator;

		public DomainDescriptionComparator(Locale locale) {
			stringComparator = new NullHandlingSASStringComparator(locale);
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(DomainData dd1, DomainData dd2) {
			// Compares descriptions with the same locale-aware comparator used for ids.
			return stringComparator.compare(dd1.getDescription(), dd2.getDescription());
		}
	}

	/* Sort comparator by domain trusted property */
	private static class DomainTrustedComparator implements Comparator<DomainData> {
		public DomainTrustedComparator() {
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(DomainData dd1, DomainData dd2) {
			// Boolean.compareTo orders false before true, so an ascending sort on trusted lists
			// untrusted domains first.
			return new Boolean(dd1.isTrusted()).compareTo(new Boolean (dd2.isTrusted()));
		}
	}

	/* Sort comparator by domain outbound property */
	private static class DomainOutboundComparator implements Comparator<DomainData> {
		public DomainOutboundComparator() {
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(DomainData dd1, DomainData dd2) {
			// Same ordering as the trusted comparator: domains with outbound false come before
			// those with true.
			return new Boolean(dd1.isOutbound()).compareTo(new Boolean (dd2.isOutbound()));
		}
	}

	/* Helper class to handle sorting */
	private static class DomainSortProcessor extends AbstractSortProcessor<DomainData> {
		private static final String SORT_FIELD_ID = "id";
		private static final String SORT_FIELD_DESCRIPTION = "description";
		private static final String SORT_FIELD_TRUSTED = "trusted";
		private static final String SORT_FIELD_OUTBOUND = "outbound";

		/**
		 * Returns the id comparator for the given locale as this processor's default ordering.
		 */
		public Comparator<DomainData> getDefaultComparator(Locale locale) {
			return new DomainIdComparator(locale);
		}

		protected Comparator<DomainData> getComparator(SortKey key, Locale locale) {
			String keyName = key.getKeyName();

			// Key names match case-insensitively, so sortBy=Description or sortBy=DESCRIPTION both
			// select DomainDescriptionComparator.
			if (SORT_FIELD_ID.equalsIgnoreCase(keyName)) {
				return new DomainIdComparator(locale);
			} else if (SORT_FIELD_DESCRIPTION.equalsIgnoreCase(keyName)) {
				return new DomainDescriptionComparator(locale);
			} else if (SORT_FIELD_TRUSTED.equalsIgnoreCase(keyName)) {
				return new DomainTrustedComparator();
			} else if (SORT_FIELD_OUTBOUND.equalsIgnoreCase(keyName)) {
				return new DomainOutboundComparator();
			} else {
				// An unknown key such as "name" does not fall back to the default; it throws what
				// createInvalidSortException builds.
				throw createInvalidSortException(keyName);
			}
		}
	}

	/**
	 * Lists domains, applying the id, outbound and trusted filters in the DAO and then sorting and
	 * paging in memory; start defaults to 0 and limit to 50.
	 */
	@RequestMapping(method = RequestMethod.GET, produces = { "application/vnd.sas.collection+json",
			"application/vnd.sas.collection+xml" })
	@ResponseBody
	public ResponseEntity<?> getDomains(HttpServletRequest request, Locale locale,
			@RequestParam(value = "start", defaultValue = "0", required = false) int start,
			@RequestParam(value = "limit", defaultValue = "50", required = false) int limit,
			@RequestParam(value = QUERYPARM_SORTBY, required = false) String sortBy,
			@RequestParam(value = QUERYPARM_ID, required = false) List<String> ids,
			@RequestParam(value = QUERYPARM_OUTBOUND, required = false) Boolean outbound,
			@RequestParam(value = QUERYPARM_TRUSTED, required = false) Boolean trusted) {
		// The request path info becomes the base of the pagination links, so they point back at
		// the same collection path.
		String baseUrl = request.getPathInfo();
		List<DomainData> resultList;
		List<SortKey> sortKeys;

		CredentialDAO dao = getDAO();
		CredentialDAO.DomainQueryOptions queryOptions = new CredentialDAO.DomainQueryOptions();

		// queryOptions goes to the DAO and later to pageCollection, so start and limit are set
		// here together with the filters.
		queryOptions.setStart(start);
		queryOptions.setLimit(limit);
		queryOptions.setIds(ids);
		queryOptions.setOutbound(outbound);
		queryOptions.setTrusted(trusted);

		/* Parse sort keys */
		try {
			// Sort keys are parsed before the DAO is queried, so a malformed sortBy returns 400
			// without running the find.
			sortKeys = IdentityRESTUtil.parseSortKeys(sortBy);
		} catch (InvalidRequestException ire) {
			ErrorCondition error = ire.getErrorCondition();
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, error.getCode(), error.getMessage(),
					error.getDetails(), null, null, null);
		}

		/* Execute a find request against the DAO */
		List<DomainData> completeList = dao.findAllDomains(queryOptions);

		/* Sort results */
		try {
			// The full result is sorted before paging, so each page is a slice of one global order
			// rather than a sort within the page.
			completeList = CollectionUtil.sortCollection(completeList, sortKeys, locale, new DomainSortProcessor());
		} catch (InvalidRequestException ire) {
			ErrorCondition error = ire.getErrorCondition();
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, error.getCode(), error.getMessage(),
					error.getDetails(), null, null, null);
		}

		/* Page collection items */
		resultList = CollectionUtil.pageCollection(completeList, queryOptions);

		// An empty page returns an empty collection with no links or counts, which also covers a
		// start beyond the last item.
		if (resultList.isEmpty())
			return new ResponseEntity<ResourceCollection<DomainData>>(new ResourceCollection<DomainData>(),
					HttpStatus.OK);

		// Add links
		for (DomainData result : resultList) {
			// Links are added only to the items on the returned page, not to the whole result.
			result.addLinks();
		}

		/* Create paging links */
		List<Link> collectionLinks;
		// Holds the request filters so the pagination links repeat them; sortBy is always put,
		// even when it is null.
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("sortBy", sortBy);

		if (ids != null) {
			params.put("id", ids);
		}

		if (outbound != null) {
			// The Boolean filter is put as the string "true" or "false" rather than as the Boolean
			// object.
			params.put("outbound", ((outbound.booleanValue()) ? "true" : "false"));
		}

		if (trusted != null) {
			params.put("trusted", ((trusted.booleanValue()) ? "true" : "false"));
		}

		collectionLinks = new ArrayList<Link>();

		// The total passed here is the size of the unpaged list, so links can reach later pages;
		// for example 120 matching domains with limit 50 give a total of 120 while the page holds
		// 50.
		List<Link> paginationLinks = IdentityRESTUtil.createPaginationLinks(start, limit, completeList.size(), baseUrl,
				params);
		collectionLinks.addAll(paginationLinks);

		collectionLinks.addAll(IdentityRESTUtil.createCollectionLinks(request,
				"application/vnd.sas.authentication.domain"));

		Links links = new Links(collectionLinks);
		// The collection records start, limit and the full count; with start=50, limit=50 and 120
		// domains it reports count 120 alongside the page built by pageCollection.
		ResourceCollection<DomainData> resourceCollection = new ResourceCollection<DomainData>(resultList, new Long(
				start), Integer.valueOf(limit), new Long(completeList.size()), links,
				"application/vnd.sas.authentication.domain", COLLECTION_NAME);

		return new ResponseEntity<ResourceCollection<DomainData>>(resourceCollection, HttpStatus.OK);
	}

	/**
	 * Creates a domain from the request body and answers 201 with the stored domain.
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = { "application/vnd.sas.authentication.domain+xml",
			"application/vnd.sas.authentication.domain+json" }, produces = { "application/xml",
			"application/json", "application/vnd.sas.authentication.domain+xml",
			"application/vnd.sas.authentication.domain+json" })
	@ResponseBody
	public ResponseEntity<?> createDomain(@RequestBody DomainData data) {
		// The administrator check comes first, so a non-administrator gets 403 even when the body
		// is invalid.
		User currentUser = identityService.getCurrentUser();
		if (!identityAdminService.isIdentityAdministrator(currentUser)) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, 0,
					"The user does not have permission to perform this action.");
		}
		
		String id = data.getId();

		// A null or empty id is rejected with code 1000 before the DAO is reached.
		if (id == null || id.isEmpty())
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST,
					1000, "No domain id specified in request body.");

		try {
			CredentialDAO dao = getDAO();
			// Links are added to the domain the DAO returns, not to the request body.
			DomainData newData = dao.createDomain(data);
			newData.addLinks();
			return new ResponseEntity<DomainData>(newData, HttpStatus.CREATED);
		} 
		catch (CredentialDAO.ItemExistsException e){
			// A duplicate id maps to 409 with the requested id in the message.
			String errMsg = "Domain with name " + id + " already exists.";
			return ErrorResponseFactory.newResponseEntity(HttpStatus.CONFLICT, errMsg, null);
		}
		catch(InvalidRequestException ire){
			// Other validation failures raised by the DAO map to 400, keeping the exception's own
			// error code and message.
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST,
					ire.getErrorCode(), ire.getMessage());
		}
	}

	/**
	 * Deletes a domain; only identity administrators may call it.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = { "/{domainId}" })
	@ResponseBody
	public ResponseEntity<?> deleteDomain(@PathVariable String domainId) {
		User currentUser = identityService.getCurrentUser();
		if (!identityAdminService.isIdentityAdministrator(currentUser)) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, 0,
					"The user does not have permission to perform this action.");
		}
		
		try{
			// Any exception while decoding the path id maps to 400 with code 1000, before the DAO
			// is used.
			domainId = Util.decodeResourceId(domainId);
		}
		catch(Exception e){
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
					"Unable to decode resource id. " + e.getMessage());
		}
		
		try {
			CredentialDAO dao = getDAO();
			dao.deleteDomain(domainId);
			// Success returns 204 with no body.
			return new ResponseEntity<Object>(HttpStatus.NO_CONTENT);
		} catch (CredentialDAO.ItemNotFoundException infe) {
			String errMsg = domainId + " does not exist.";
			return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
		}
	}

	/**
	 * Existence check with no administrator check; the answer is carried only by the status, 200
	 * or 404.
	 */
	@RequestMapping(method = RequestMethod.HEAD, value = { "/{domainId}" })
	@ResponseBody
	public ResponseEntity<?> domainExists(@PathVariable String domainId) {
		try{
			domainId = Util.decodeResourceId(domainId);
		}
		catch(Exception e){
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
					"Unable to decode resource id. " + e.getMessage());
		}
		
		CredentialDAO dao = getDAO();
		// Uses the DAO's boolean check, so a missing domain gives 404 without any exception
		// handling.
		if (dao.domainExists(domainId))
			return new ResponseEntity<Object>(HttpStatus.OK);

		return new ResponseEntity<Object>(HttpStatus.NOT_FOUND);
	}

	/**
	 * Returns one domain by its decoded id; there is no administrator check on reads.
	 */
	@RequestMapping(method = RequestMethod.GET, value = { "/{domainId}" }, produces = { "application/xml",
			"application/json", "application/vnd.sas.authentication.domain+xml",
			"application/vnd.sas.authentication.domain+json" })
	@ResponseBody
	public ResponseEntity<?> getDomain(@PathVariable String domainId) {
		try{
			domainId = Util.decodeResourceId(domainId);
		}
		catch(Exception e){
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
					"Unable to decode resource id. " + e.getMessage());
		}
		
		try {
			CredentialDAO dao = getDAO();
			DomainData data = dao.findDomain(domainId);
			// Links are added only after the DAO found the domain; a missing domain raises
			// ItemNotFoundException, which maps to 404.
			data.addLinks();
			return new ResponseEntity<DomainData>(data, HttpStatus.OK);
		} catch (CredentialDAO.ItemNotFoundException infe) {
			String errMsg = domainId + " does not exist.";
			return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
		}
	}

	/**
	 * Replaces a domain; the path id and the body id must name the same domain.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = { "/{domainId}" }, consumes = {
			"application/vnd.sas.authentication.domain+json", "application/vnd.sas.authentication.domain+xml" }, produces = {
			"application/xml", "application/json",
			"application/vnd.sas.authentication.domain+xml", "application/vnd.sas.authentication.domain+json" })
	@ResponseBody
	public ResponseEntity<?> updateDomain(@PathVariable String domainId, @RequestBody DomainData data) {
		/* Verify client making request is authorized to administer identity service */
		User currentUser = identityService.getCurrentUser();
		// The administrator check runs before decoding, so a non-administrator gets 403 even for a
		// malformed id.
		if (!identityAdminService.isIdentityAdministrator(currentUser)) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, 0,
					"The user does not have permission to perform this action.");
		}
		
		try{
			domainId = Util.decodeResourceId(domainId);
		}
		catch(Exception e){
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
					"Unable to decode resource id. " + e.getMessage());
		}
		
		// The comparison uses the decoded path id, so an encoded path id still matches the raw id
		// in the body; a body with no id never matches and gives 400.
		if(!domainId.equals(data.getId())){
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
					"Invalid resource id.  The id of the resource does not match the request body.");
		}
		
		try {
			/* Execute update */
			CredentialDAO dao = getDAO();
			// The DAO's returned domain, not the request body, is sent back with links.
			DomainData newData = dao.updateDomain(data);
			newData.addLinks();
			return new ResponseEntity<DomainData>(newData, HttpStatus.OK);
		} catch (CredentialDAO.ItemNotFoundException infe) {
			String errMsg = domainId + " does not exist.";
			return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
		}
	}

	/**
	 * Lists the credentials of one domain, optionally filtered by user names, always sorted by
	 * user name and paged in memory.
	 */
	@RequestMapping(method = RequestMethod.GET, value = { "/{domainId}/" + COLLECTION_NAME_CREDENTIALS }, produces = {
			"application/vnd.sas.collection+json", "application/vnd.sas.collection+xml" })
	@ResponseBody
	public ResponseEntity<?> getDomainCredentials(HttpServletRequest request, Locale locale,
			@PathVariable String domainId,
			@RequestParam(value = "start", defaultValue = "0", required = false) int start,
			@RequestParam(value = "limit", defaultValue = "50", required = false) int limit,
			@RequestParam(value = QUERYPARM_USERNAME, required = false) List<String> userNames) {
		// The id is decoded here and encoded again below when the pagination base path is built.
		try{
			domainId = Util.decodeResourceId(domainId);
		}
		catch(Exception e){
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
					"Unable to decode resource id. " + e.getMessage());
		}
		
		CredentialDAO dao = getDAO();
		CredentialDAO.DomainCredentialsQueryOptions queryOptions = new CredentialDAO.DomainCredentialsQueryOptions();

		queryOptions.setStart(start);
		queryOptions.setLimit(limit);
		// Only start, limit and the user-name filter are passed; this endpoint takes no sortBy
		// parameter.
		queryOptions.setUserNames(userNames);

		List<PasswordCredentialData> completeList;
		
		/* Execute a find request against the DAO */
		try {
			// A missing domain surfaces here as ItemNotFoundException and maps to 404, before any
			// sorting.
			completeList = dao.findDomainCredentials(domainId, queryOptions);
		} catch (CredentialDAO.ItemNotFoundException e) {
			String errMsg = domainId + " does not exist.";
			return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
		}

		/* Sort results by user name */
		UserNameComparator unc = new UserNameComparator(locale);
		// Sorts the complete list in place before paging, so pages follow one user-name order.
		Collections.sort(completeList, unc);

		/* Page collection items */
		List<PasswordCredentialData> resultList = CollectionUtil.pageCollection(completeList, queryOptions);

		// An empty page returns an empty collection with no links or counts.
		if (resultList.isEmpty())
			return new ResponseEntity<ResourceCollection<PasswordCredentialData>>(
					new ResourceCollection<PasswordCredentialData>(), HttpStatus.OK);

		for (PasswordCredentialData result : resultList) {
			String identityId = result.getIdentityId();
			// Each credential gets group links or user links depending on whether its identity is
			// a group, both keyed by its identity id.
			if (result.isGroup()) {
				result.addGroupLinks(identityId);
			} else {
				result.addUserLinks(identityId);
			}
		}

		/* Create paging links */
		List<Link> collectionLinks;
		// Only the userName filter is carried into the pagination links.
		Map<String, Object> params = new HashMap<String, Object>(1);

		if (userNames != null) {
			params.put("userName", userNames);
		}

		collectionLinks = new ArrayList<Link>();

		// The base path is rebuilt from the re-encoded domain id instead of the request path info;
		// with 30 credentials and limit 10 the links are made for a total of 30.
		List<Link> paginationLinks = IdentityRESTUtil.createPaginationLinks(start, limit, completeList.size(),
				"/domains/" + Util.encodeResourceId(domainId) + "/credentials", params);
		collectionLinks.addAll(paginationLinks);

		collectionLinks.addAll(IdentityRESTUtil.createCollectionLinks(request,
				"application/vnd.sas.authentication.domain"));

		Links links = new Links(collectionLinks);
		ResourceCollection<PasswordCredentialData> resourceCollection = new ResourceCollection<PasswordCredentialData>(
				resultList, new Long(start), Integer.valueOf(limit), new Long(completeList.size()), links,
				"application/vnd.sas.authentication.domain", COLLECTION_NAME_CREDENTIALS);

		return new ResponseEntity<ResourceCollection<PasswordCredentialData>>(resourceCollection, HttpStatus.OK);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// private/protected methods
	// ///////////////////////////////////////////////////////////////////////////
	private CredentialDAO getDAO() {
		// The provider and its DAO are looked up on every call rather than kept in a field.
		ProviderHolder providerHolder = identityProviderCache.getDefaultProvider();
		return providerHolder.getCredentialDAO();
	}

}
