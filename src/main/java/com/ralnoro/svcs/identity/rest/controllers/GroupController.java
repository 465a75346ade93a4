package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.antlr.ParseException;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.GroupMember;
import com.ralnoro.svcs.identity.client.Identity;
import com.ralnoro.svcs.identity.client.IdentityExistsException;
import com.ralnoro.svcs.identity.client.IdentityNotFoundException;
import com.ralnoro.svcs.identity.client.IdentityQueryOptions;
import com.ralnoro.svcs.identity.client.IdentityType;
import com.ralnoro.svcs.identity.client.IllegalOperationException;
import com.ralnoro.svcs.identity.client.InvalidPermissionException;
import com.ralnoro.svcs.identity.client.InvalidRequestException;
import com.ralnoro.svcs.identity.client.MembershipOptions;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.identity.rest.model.GroupData;
import com.ralnoro.svcs.identity.rest.model.GroupDescriptorData;
import com.ralnoro.svcs.identity.rest.model.GroupMemberData;
import com.ralnoro.svcs.identity.rest.model.GroupMemberRequest;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The REST API controller layer responsible for managing operations on
 * <code>Group</code> objects.
 */
@Controller
@RequestMapping("/groups")
public class GroupController extends AbstractController {

	/**
	 * Checks whether the specified group exists.
	 * 
	 * <ul>
	 * <li><code>HTTP 200 OK</code> - If a group with the specified id exists</li>
	 * <li><code>HTTP 404 Not Found</code> - If no group with the specified id exists </li>
	 * <li><code>HTTP 400 Bad Request</code> - If the id is invalid</li>
	 * </ul>
	 * 
	 * @param groupId The id of the group to check for.
	 * 
	 * @return A <code>ResponseEntity</code> containing the HTTP status code.
	 */
	@RequestMapping(method = RequestMethod.HEAD, value = "/{groupId}")
	public @ResponseBody ResponseEntity<?> groupExists(
			@PathVariable String groupId) {

		try {
			// A decode failure of any kind becomes a 400 with code 1000. Every endpoint that takes
			// an id in the path uses the same code and message prefix.
			groupId = Util.decodeResourceId(groupId);
		} catch (Exception ex) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Unable to decode resource id. " + ex.getMessage());
		}

		boolean result = identityInfoService.groupExists(groupId);

		if (result) {
			return new ResponseEntity<>(HttpStatus.OK);
		}

		return new ResponseEntity<>(HttpStatus.NOT_FOUND);
	}

	/**
	 * Gets the specified group.<br>
	 * If the requested data format is "summary" then only the group descriptor
	 * is returned. Otherwise the full representation is returned.
	 * 
	 * <ul>
	 * <li><code>HTTP 200 OK</code> - If a group with the specified id exists</li>
	 * <li><code>HTTP 404 Not Found</code> - If a group with the specified id
	 * does not exist</li>
	 * <li><code>HTTP 400 Bad Request</code> - If the id is invalid</li>
	 * <li><code>HTTP 401 Unauthorized</code> - If the user does not have rights to access
	 * to this endpoint</li>
	 * </ul>
	 * 
	 * @param request The HTTP request.
	 * @param groupId The id of the group to retrieve.
	 * 
	 * @return A <code>ResponseEntity</code> containing the HTTP status code.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/{groupId}", produces = {
			"application/xml",
			"application/json",
			"application/vnd.sas.identity.group+xml",
			"application/vnd.sas.identity.group+json",
			"application/vnd.sas.identity.group.summary+xml",
			"application/vnd.sas.identity.group.summary+json" })
	public @ResponseBody ResponseEntity<?> getGroup(
			HttpServletRequest request, 
			@PathVariable String groupId) {

	    
        // if the current user is not authorized for this endpoint, return a 401
        if (!AuthorizationUtil.isUserAuthorizedForEndpoint()) {
            // The authorization check runs before the id is decoded, so an unauthorized caller
            // gets 401 even for a malformed id.
            return ErrorResponseFactory.newResponseEntity(
                HttpStatus.UNAUTHORIZED,
                1250,
                "Unauthorized for this endpoint.");
        }

		try {
			groupId = Util.decodeResourceId(groupId);
		} catch (Exception ex) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Unable to decode resource id. " + ex.getMessage());
		}

		GroupDescriptorData data = null;
		
		// Only the two summary media types in Accept select the descriptor-only form. A request
		// for plain JSON/XML or the full group type gets the full GroupData.
		if (IdentityRESTUtil.containsHeader(request, "Accept", "application/vnd.sas.identity.group.summary+xml") ||
				IdentityRESTUtil.containsHeader(request, "Accept", "application/vnd.sas.identity.group.summary+json")) {

			// Returning the summary version of the group resource.
			Group group = identityInfoService.getGroup(groupId, true);

			if (null == group) {
				return new ResponseEntity<>(HttpStatus.NOT_FOUND);
			}

			data = new GroupDescriptorData(group);
			// Summary data gets every link except "update".
			addGroupLinks(group, data, true);
			
		} else {
			// Returning the full version of the group resource.
			Group group = identityInfoService.getGroup(groupId, false);

			if (null == group) {
				return new ResponseEntity<>(HttpStatus.NOT_FOUND);
			}
						
			data = new GroupData(group);
			addGroupLinks(group, data, false);
		}
	
		return new ResponseEntity<>(data, HttpStatus.OK);
	}

	/**
	 * Performs a search for groups according to the specified search criteria.
	 * 
	 * <ul>
     * <li><code>HTTP 200 OK</code> - No error</li>
     * <li><code>HTTP 400 Bad Request</code> - If the filter is invalid</li>
     * <li><code>HTTP 401 Unauthorized</code> - If the user does not have rights to access
     * to this endpoint</li>
	 * </ul>
	 * 
	 * @param request The HTTP request.
	 * @param locale The locale of the request.
	 * @param start The "start index" of the first member in the collection page
	 *            to retrieve. Default is 0.
	 * @param limit The number of members in the collection page.
	 *            Default is 50.
	 * @param sortBy A comma-separated list of fields to sort the results by.
	 * @param filter An optional filter expression string.
	 * 
	 * @return The complete HTTP response which includes either a Group
	 *         collection or a list of errors.
	 */
	@RequestMapping(method = RequestMethod.GET, produces = {
			"application/vnd.sas.collection+json",
			"application/vnd.sas.collection+xml" })
	public @ResponseBody ResponseEntity<?> getGroups(HttpServletRequest request,
			Locale locale,
			@RequestParam(value = "start", defaultValue = "0", required = false) int start,
			@RequestParam(value = "limit", defaultValue = "50", required = false) int limit,
			@RequestParam(value = "sortBy", required = false) String sortBy,
			@RequestParam(value = "filter", required = false) String filter) {

	    // if the current user is not authorized for this endpoint, return a 401
        if (!AuthorizationUtil.isUserAuthorizedForEndpoint()) {
            // The same 401 and code 1250 are used by every read endpoint that performs this check.
            return ErrorResponseFactory.newResponseEntity(
                HttpStatus.UNAUTHORIZED,
                1250,
                "Unauthorized for this endpoint.");
        }
        
		Expression filterExpression = null;

		try {
			// A null or empty filter is passed through as is. Only a ParseException is mapped to
			// 400 here; other failures are not caught.
			filterExpression = IdentityRESTUtil.buildFilterExpression(request, filter);
		} catch (ParseException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1200,
			        "Invalid filter syntax. " + ex.getMessage());
		}

		String url = "/groups";
		GroupsCollection template = new GroupsCollection(filterExpression);
		IdentityCollectionExecutor executor = getCollectionExecutor(url,
				GroupsCollection.COLLECTION_NAME, "application/vnd.sas.identity.group.summary");

		// The raw filter string, which may be null, is kept alongside the parsed expression and
		// handed to the executor with the paging arguments.
		Map<String, String> params = new HashMap<>(1);
		params.put("filter", filter);
		return executor.execute(template, locale, sortBy, start, limit, params);
	}

	/**
	 * Performs a search for group memberships according to the specified
	 * search criteria.
	 * 
	 * <ul>
     * <li><code>HTTP 200 OK</code> - No error</li>
     * <li><code>HTTP 401 Unauthorized</code> - If the user does not have rights to access
     * to this endpoint</li>
     * <li><code>HTTP 400 Bad Request</code> - If the group id is invalid</li>
	 * </ul>
	 * 
	 * @param locale The locale of the request.
	 * @param groupId The id of the group to retrieve memberships for.
	 * @param start The "start index" of the first member in the collection page
	 *            to retrieve. Default is 0.
	 * @param limit The number of members in the collection page.
	 *            Default is 50.
	 * @param sortBy A comma-separated list of fields to sort the results by.
	 * @param implicit Specifies whether to return both explicit and implicit
	 *            memberships. Default is false.
	 * @param depth Specifies the distance to search within the containing group
	 *            hierarchy to determine implicit memberships. Default is 1.
	 * 
	 * @return The complete HTTP response which includes either a Membership
	 *         collection or a list of errors.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/{groupId}/memberships", produces = {
			"application/vnd.sas.collection+json",
			"application/vnd.sas.collection+xml" })
	public @ResponseBody ResponseEntity<?> getMemberships(Locale locale,
			@PathVariable String groupId,
			@RequestParam(value = "start", defaultValue = "0", required = false) int start,
			@RequestParam(value = "limit", defaultValue = "50", required = false) int limit,
			@RequestParam(value = "sortBy", required = false) String sortBy,
			@RequestParam(value = "implicit", defaultValue = "false", required = false) boolean implicit,
			@RequestParam(value = "depth", defaultValue = "1", required = false) int depth) {

	    // if the current user is not authorized for this endpoint, return a 401
        if (!AuthorizationUtil.isUserAuthorizedForEndpoint()) {
            return ErrorResponseFactory.newResponseEntity(
                HttpStatus.UNAUTHORIZED,
                1250,
                "Unauthorized for this endpoint.");
        }
        
		try {
			groupId = Util.decodeResourceId(groupId);
		} catch (Exception ex) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Unable to decode resource id. " + ex.getMessage());
		}
				
		// The id is decoded for the service call but re-encoded here, because this url becomes
		// part of the collection's links.
		String url = "/groups/" + Util.encodeResourceId(groupId) + "/memberships";
		// The default depth of 1 and implicit=false come from the request parameter defaults.
		// Neither is range-checked here.
		GroupMembershipCollection template = new GroupMembershipCollection(groupId, IdentityType.GROUP, implicit, depth);
		IdentityCollectionExecutor executor = getCollectionExecutor(url, 
				"memberships", "application/vnd.sas.identity.group.membership");

		// implicit and depth are passed back as strings so they can appear alongside start, limit
		// and sortBy.
		Map<String, String> params = new HashMap<>(2);
		params.put("implicit", String.valueOf(implicit));
		params.put("depth", String.valueOf(depth));

		return executor.execute(template, locale, sortBy, start, limit, params);
	}

	/**
	 * Performs a search for members of the specified group. Default behavior will
	 * be to return only direct members of the parent group.
	 * 
	 * <ul>
     * <li><code>HTTP 200 OK</code> - No error</li>
     * <li><code>HTTP 401 Unauthorized</code> - If the user does not have rights to access
     * to this endpoint</li>
     * <li><code>HTTP 404 Not Found</code> - If the parent group specified by the supplied id is
     *         not found.</li>
     * <li><code>HTTP 400 Bad Request</code> - If the group id is invalid</li>
	 * </ul>
	 * 
	 * @param locale The locale of the request.
	 * @param groupId The id of the parent group.
	 * @param start The "start index" of the first member in the collection page
	 *            to retrieve. Default is 0.
	 * @param limit The number of members in the collection page.
	 *            Default is 50.
	 * @param sortBy A comma-separated list of fields to sort the results by.
	 * @param depth Specifies the hierarchical depth of group members to return.
	 * 
	 * @return The complete HTTP response which includes either a Group Members
	 *         collection or a list of errors.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/{groupId}/members", produces = {
			"application/vnd.sas.collection+json",
			"application/vnd.sas.collection+xml" })
	public @ResponseBody ResponseEntity<?> getMembers(Locale locale,
			@PathVariable String groupId,
			@RequestParam(value = "start", defaultValue = "0", required = false) int start,
			@RequestParam(value = "limit", defaultValue = "50", required = false) int limit,
			@RequestParam(value = "sortBy", required = false) String sortBy,
			@RequestParam(value = "depth", defaultValue = "1", required = false) int depth) {

		// if the current user is not authorized for this endpoint, return a 401
        if (!AuthorizationUtil.isUserAuthorizedForEndpoint()) {
            return ErrorResponseFactory.newResponseEntity(
                HttpStatus.UNAUTHORIZED,
                1250,
                "Unauthorized for this endpoint.");
        }
        
		try {
			groupId = Util.decodeResourceId(groupId);
		} catch (Exception ex) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Unable to decode resource id. " + ex.getMessage());
		}

		// The path segment is taken from MembersCollection.COLLECTION_NAME so the request url and
		// the generated links stay in step.
		String url = "/groups/" + Util.encodeResourceId(groupId) + "/" + MembersCollection.COLLECTION_NAME;
		// Depth is passed unchecked. -1 requests unlimited nesting, and see populateDataItem for
		// how it is applied.
		MembersCollection template = new MembersCollection(groupId, depth);
		IdentityCollectionExecutor executor = getCollectionExecutor(url,
				MembersCollection.COLLECTION_NAME, "application/vnd.sas.identity.group.member");

		Map<String, String> params = new HashMap<>(1);
		params.put("depth", String.valueOf(depth));

		return executor.execute(template, locale, sortBy, start, limit, params);
	}

	/**
	 * Adds a specified identity to the specified group.
	 *
     * <ul>
     * <li><code>HTTP 200 OK</code> - If the identity was successfully added</li>
     * <li><code>HTTP 403 Forbidden</code> - If the user does not have sufficient permission to the group</li>
     * <li><code>HTTP 404 Not Found</code> - If no group with the specified id exists or no known identity with the
     *         specified id exists</li>
     * <li><code>HTTP 405 Method Not Allowed</code> - If the operation is not allowed on the group</li>
     * <li><code>HTTP 400 Bad Request</code> - If the group id or the identity type is invalid</li>
     * </ul>
	 * 
	 * @param groupId The id of the group.
	 * @param request A GroupMemberRequest encapsulating the id and type of the identity to
	 *            add.
	 * 
	 * @return A <code>ResponseEntity</code> containing the HTTP status code and a list of 
	 *             error message containers, or <code>ErrorResponse</code>.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/{groupId}/members",
	        consumes = {
                    "application/vnd.sas.identity.group.member.request+json",
                    "application/vnd.sas.identity.group.member.request+xml" })
	public @ResponseBody ResponseEntity<?> addMember(@PathVariable String groupId,
			@RequestBody GroupMemberRequest request) {

		try {
			groupId = Util.decodeResourceId(groupId);
		} catch (Exception ex) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Unable to decode resource id. " + ex.getMessage());
		}
		
		// The group is looked up before the member type is parsed, so a missing group returns 404
		// even when the type is also invalid.
		Group group = identityInfoService.getGroup(groupId);

		if (group == null) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		IdentityType identityType;
		
		try {
			identityType = IdentityType.fromValue(request.getType());
		} catch (IllegalArgumentException ex) {
			String msg = "Invalid identity type: " + request.getType();
			// Code 2000 is reserved for an unrecognized identity type in a member request body.
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 
			        2000, msg);
		}
			
		Identity memberIdentity = null;

		// Only USER and GROUP are resolved. Any other type that fromValue accepts leaves
		// memberIdentity null and ends as a 404 below, not a 400.
		if (identityType == IdentityType.USER) {
			memberIdentity = identityInfoService.getUser(request.getId());
		}
		else if (identityType == IdentityType.GROUP){
			memberIdentity = identityInfoService.getGroup(request.getId());
		}
			
		if (memberIdentity == null) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		try {
			identityAdminService.addMembership(group, memberIdentity);
		} catch (IdentityNotFoundException ex) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		} catch (InvalidPermissionException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, ex.getErrorCode(), ex.getMessage());
		} catch (IllegalOperationException ex) {
			// A refused operation maps to 405 rather than 403, keeping it apart from a permission
			// failure.
			return ErrorResponseFactory.newResponseEntity(HttpStatus.METHOD_NOT_ALLOWED, ex.getErrorCode(), ex.getMessage());
		}

		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Removes a specified identity from the specified group.
	 *
     * <ul>
     * <li><code>HTTP 200 OK</code> - If the identity was successfully removed</li>
     * <li><code>HTTP 403 Forbidden</code> - If the user does not have sufficient permission to the group</li>
     * <li><code>HTTP 404 Not Found</code> - If no group with the specified id exists or if the given identity is not found</li>
     * <li><code>HTTP 405 Method Not Allowed</code> - If the operation is not allowed on the group</li>
     * <li><code>HTTP 400 Bad Request</code> - If the group id or the identity type is invalid</li>
     * </ul>
	 * 
	 * @param groupId The id of the containing group.
	 * @param request A GroupMemberRequest encapsulating the id and type of the identity to
	 *            remove.
	 * 
	 * @return A <code>ResponseEntity</code> containing the HTTP status code and a list of 
     *         error message containers, or <code>ErrorResponse</code>.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/{groupId}/members")
	public @ResponseBody ResponseEntity<?> removeMember(
			@PathVariable String groupId,
			@RequestBody GroupMemberRequest request) {

		try {
			groupId = Util.decodeResourceId(groupId);
		} catch (Exception ex) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Unable to decode resource id. " + ex.getMessage());
		}
		
		// Same order as addMember: the group must exist before the body type is checked, and an
		// unresolved member maps to 404.
		Group group = identityInfoService.getGroup(groupId);

		if (group == null) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		IdentityType identityType;
		
		try {
			identityType = IdentityType.fromValue(request.getType());
		} catch (IllegalArgumentException ex) {
			String msg = "Invalid identity type: " + request.getType();
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 
			        2000, msg);
		}

		Identity memberIdentity = null;

		// Only USER and GROUP are resolved here. Any other accepted type falls through to the 404
		// below.
		if (identityType == IdentityType.USER) {
			memberIdentity = identityInfoService.getUser(request.getId());
		}
		else if (identityType == IdentityType.GROUP){
			memberIdentity = identityInfoService.getGroup(request.getId());
		}

		if (memberIdentity == null) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		try {
			identityAdminService.removeMembership(group, memberIdentity);
		} catch (IdentityNotFoundException ex) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		} catch (InvalidPermissionException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, ex.getErrorCode(), ex.getMessage());
		} catch (IllegalOperationException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.METHOD_NOT_ALLOWED, ex.getErrorCode(), ex.getMessage());
		}

		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Deletes the specified group.
	 * 
	 * <ul>
     * <li><code>HTTP 204 No Content</code> - If the group was successfully deleted</li>
     * <li><code>HTTP 400 Bad Request</code> - If the group id is invalid</li>
     * <li><code>HTTP 403 Forbidden</code> - If the user does not have sufficient permission to the group</li>
     * <li><code>HTTP 404 Not Found</code> - If no group with the specified id exists</li>
     * </ul>
	 * 
	 * @param groupId The id of the group to delete.
	 * 
	 * @return A <code>ResponseEntity</code> containing the HTTP response.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/{groupId}")
	public @ResponseBody ResponseEntity<?> deleteGroup(@PathVariable String groupId) {

		try {
			groupId = Util.decodeResourceId(groupId);
		} catch (Exception ex) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Unable to decode resource id. " + ex.getMessage());
		}

		// A missing group is reported before any permission check, so a caller without rights
		// still learns whether the group exists.
		Group group = identityInfoService.getGroup(groupId);

		if (group == null) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		try {
			identityAdminService.deleteGroup(group);
		} catch (IdentityNotFoundException ex) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		} catch (InvalidPermissionException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, ex.getErrorCode(), ex.getMessage());
		}

		// Success returns 204 with no body, unlike the other mutating endpoints, which return 200.
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}

	/**
	 * Creates a new group from the supplied XML/JSON.
	 * 
	 * <ul>
     * <li><code>HTTP 200 OK</code> - If the group was successfully created</li>
     * <li><code>HTTP 403 Forbidden</code> - If the user does not have permission to create the group</li>
     * <li><code>HTTP 405 Method Not Allowed</code> - If the operation is not allowed</li>
     * <li><code>HTTP 409 Conflict</code> - If a group with the same id already exists</li>
     * <li><code>HTTP 400 Bad Request</code> - If the request is invalid</li>
     * </ul>
	 *
     * @param request A GroupData containing a description of the group to create.
     * 
     * @return A <code>ResponseEntity</code> containing the HTTP response.
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = {
			"application/vnd.sas.identity.group+json",
			"application/vnd.sas.identity.group+xml" }, produces = {
					"application/vnd.sas.identity.group+json", "application/vnd.sas.identity.group+xml" })
	public @ResponseBody ResponseEntity<?> createGroup(@RequestBody GroupData request) {

		// The group is built from the body as is. Validation is left to createGroup, which reports
		// problems as InvalidRequestException (400).
		Group group = request.toGroup();

		try {
			Group newGroup = identityAdminService.createGroup(group);
			GroupData data = new GroupData(newGroup);
			// The response is built from the group the service returns, so any values the service
			// assigns appear in the body and links.
			addGroupLinks(newGroup, data, false);
			
			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (IdentityExistsException ex) {
			// A duplicate id returns a bare 409 with no error body.
			return new ResponseEntity<>(HttpStatus.CONFLICT);
		} catch (InvalidPermissionException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, ex.getErrorCode(), ex.getMessage());
		} catch (IllegalOperationException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.METHOD_NOT_ALLOWED, ex.getErrorCode(), ex.getMessage());
		} catch (InvalidRequestException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, ex.getErrorCode(), ex.getMessage());			
		}
	}

	/**
	 * Updates the specified group.
	 * 
	 * <ul>
     * <li><code>HTTP 200 OK</code> - If the group was successfully updated</li>
     * <li><code>HTTP 403 Forbidden</code> - If the user does not have sufficient permission to the group</li>
     * <li><code>HTTP 404 Not Found</code> - If no group with the specified id exists</li>
     * <li><code>HTTP 400 Bad Request</code> - If the identity ID is invalid</li>
     * </ul>
	 * 
	 * @param groupId The id of the group to update.
	 * @param request A GroupData containing the updated state of the group.
	 * 
	 * @return A <code>ResponseEntity</code> containing either the updated
	 *         group or a list of errors.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/{groupId}", consumes = {
			"application/vnd.sas.identity.group+json",
			"application/vnd.sas.identity.group+xml" }, produces = {
			"application/vnd.sas.identity.group+json",
			"application/vnd.sas.identity.group+xml" }
			)
	public @ResponseBody ResponseEntity<?> updateGroup(
			@PathVariable String groupId, 
			@RequestBody GroupData request) {

		try {
			groupId = Util.decodeResourceId(groupId);
		} catch (Exception ex) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Unable to decode resource id. " + ex.getMessage());
		}
				
		Group group = request.toGroup();
		
		// The path id and body id are compared ignoring case, so "/groups/Admins" may update a
		// body whose id is "admins". The id passed to updateGroup is the one from the body, not
		// from the path.
		if (groupId == null || !(groupId.equalsIgnoreCase(group.getId()))) {
			return ErrorResponseFactory.newResponseEntity(
					HttpStatus.BAD_REQUEST,
					1000,
					"Invalid resource id.  The id of the resource does not match the request body.");
		}
		
		try {
			Group updatedGroup = identityAdminService.updateGroup(group);

			GroupData data = new GroupData(updatedGroup); 
			addGroupLinks(updatedGroup, data, false);
		
			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (IdentityNotFoundException ex) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		} catch (InvalidPermissionException ex) {
			return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, ex.getErrorCode(), ex.getMessage());
		}
	}

	/**
	 * Adds common links to the specified Group that is being prepared for response transmission. 
	 * 
	 * @param group  the group.
	 * @param data   the group data.
	 * @param isSummary  if true then this is for the summary group representation, else the full group representation. 
	 */
	private void addGroupLinks(Group group, GroupDescriptorData data, boolean isSummary) {
		// Ids are stored decoded and must be re-encoded before they are put into any link path.
		String linkGroupId = Util.encodeResourceId(group.getId());
		
		// Self and alternate share one href and differ only in media type, full versus summary,
		// which the client selects through Accept.
		Link selfLink = new Link("GET", "self", "/groups/" + linkGroupId);
		selfLink.setType("application/vnd.sas.identity.group");
		data.addLink(selfLink);

		Link alternateLink = new Link("GET", "alternate", "/groups/" + linkGroupId);
		alternateLink.setType("application/vnd.sas.identity.group.summary");
		data.addLink(alternateLink);

		data.addLink(new Link("DELETE", "delete", "/groups/" + linkGroupId));
		
		// The update link is offered only on the full representation, so a client holding a
		// summary has to fetch the full group before issuing a PUT.
		if (!isSummary) {
			data.addLink(new Link("PUT", "update",
					"/groups/" + linkGroupId));
		}

		data.addLink(new Link("GET", MembersCollection.COLLECTION_NAME,
					"/groups/" + linkGroupId + "/" + MembersCollection.COLLECTION_NAME));
		data.addLink(new Link("GET", "memberships",
					"/groups/" + linkGroupId + "/memberships"));

	}
	
	
	/**
	 * Implementation of IdentityCollectionTemplate describing the 
	 * groups collection and methods to retrieve the data for the collection.
	 */
	protected final class GroupsCollection implements IdentityCollectionTemplate<Group, GroupData> {
		
		static final String COLLECTION_NAME = "groups";
		private Expression filter;
		
		protected GroupsCollection(Expression filter) {
			this.filter = filter;
		}

		@Override
		public QueryResult<Group> populateCollection(List<SortKey> sortKeys,
				long start, int limit, Locale locale) {

			// The filter expression is fixed per request when the template is built, while sort,
			// paging and locale come from the executor on each call.
			IdentityQueryOptions options = GroupController.this.createQueryOptions(filter, sortKeys, start, limit, locale, true);
			return identityInfoService.searchGroups(options);
		}

		@Override
		public GroupData populateDataItem(Group identity) {
			GroupData data = new GroupData(identity); 
			// Items in the groups collection always carry the summary link set, matching the
			// summary media type the executor is given in getGroups.
			addGroupLinks(identity, data, true);
			
			return data;
		}

		@Override
		public List<Link> getCollectionLinks(Map<String, ?> params) {

			List<Link> links = new ArrayList<>(2);

			// The self link is built from the same params map the controller passed to the
			// executor, so it echoes the request's query values.
			links.add(IdentityRESTUtil.createCollectionSelfLink("/groups", params));
			
			Link createLink = new Link("POST", "create", "/groups");
			createLink.setType("application/vnd.sas.identity.group");
			links.add(createLink);

			return links;
		}
	};

	/**
	 * Implementation of IdentityCollectionTemplate describing the 
	 * group members collection and methods to retrieve the data for the collection. Members
	 * of a nested Group are also retrieved up to a given depth.
	 */
	protected final class MembersCollection implements IdentityCollectionTemplate<GroupMember, GroupMemberData> {

		static final String COLLECTION_NAME = "members";
		private String groupId;
		/**
		 * Callers that use the one-argument constructor get depth 1, which means direct members
		 * only.
		 */
		private int depth = 1;
		
		protected MembersCollection(String groupId) {
			this.groupId = groupId;
		}
		
		protected MembersCollection(String groupId, int depth) {
			this(groupId);
			this.depth = depth;
		}
		

		@Override
		public QueryResult<GroupMember> populateCollection(List<SortKey> sortKeys,
				long start, int limit, Locale locale) throws CollectionFailedException {

			MembershipOptions options = createMemberOptions(depth, sortKeys, start,
					limit, locale, true);
			
			try {
				return identityInfoService.getGroupMembers(groupId, options);
			} catch (IdentityNotFoundException ex) {
				// This is the only path that turns an unknown parent group into a 404 for the
				// members endpoint, because getMembers does no lookup of its own before running
				// the collection.
				throw new CollectionFailedException(HttpStatus.NOT_FOUND);
			}
		}

		@Override
		public GroupMemberData populateDataItem(GroupMember member) {
			
			GroupMemberData data = new GroupMemberData(member);
			Identity memberIdentity = member.getIdentity();
			Group parentGroup = member.getParentGroup();
		
			// This assumes every member carries an identity. A GroupMember whose getIdentity() is
			// null fails here rather than being skipped.
			String memberId = memberIdentity.getId();
			String linkMemberId = Util.encodeResourceId(memberId);
			// A member with no parent group is taken as a direct member of this collection's
			// group. For nested members, the deleteMembership link then points at the group that
			// directly contains them rather than at the top-level group. For example, user u in
			// group B inside group A links its delete to /groups/B/members.
			String parentGroupId = (parentGroup == null ? groupId : parentGroup.getId()); 
			String linkParentGroupId = Util.encodeResourceId(parentGroupId);
			
			data.addLink(new Link("DELETE", "deleteMembership", 
					"/groups/" + linkParentGroupId + "/" + MembersCollection.COLLECTION_NAME));
			
			// An identity that is neither a User nor a Group gets only the deleteMembership link
			// and is never recursed into.
			if (memberIdentity instanceof User) { 
				data.addLink(new Link("GET",
						"self",
						"/users/" + linkMemberId));
			} else if (memberIdentity instanceof Group) {
				data.addLink(new Link("GET",
						"self",
						"/groups/" + linkMemberId));
				data.addLink(new Link("GET",
						MembersCollection.COLLECTION_NAME,
						"/groups/" + linkMemberId + "/" + MembersCollection.COLLECTION_NAME));
				data.addLink(new Link("POST",
		                "createMembership",
		                "/groups/" + linkMemberId + "/" + MembersCollection.COLLECTION_NAME));
				
				// handle the depth; -1 means unlimited
				if (depth == -1 || depth > 1) {
					List<GroupMember> nestedMembers = member.getMembers();
					if (nestedMembers != null && !nestedMembers.isEmpty()) {
					    // The nested list is copied to an array and the loop walks that copy, so
					    // the recursion below reads a fixed snapshot of the members.
					    GroupMember nestedMemberArray[] = new GroupMember[nestedMembers.size()];
					    nestedMemberArray = nestedMembers.toArray(nestedMemberArray);
					    
						for (GroupMember nestedMember : nestedMemberArray) {
							// Each nested item is built by this same method, so nested groups get
							// their own self, members and createMembership links and recurse again
							// under the same depth rule.
							GroupMemberData nestedData = populateDataItem(nestedMember);
							data.addMember(nestedData);
						}
					}
				}
			}
			
			return data;
		}

		@Override
		public List<Link> getCollectionLinks(Map<String, ?> params) {
			List<Link> links = new ArrayList<>(2);
			String linkGroupId = Util.encodeResourceId(groupId);
			links.add(IdentityRESTUtil.createCollectionSelfLink("/groups"
					+ "/" + linkGroupId + "/" + MembersCollection.COLLECTION_NAME, params));
			links.add(new Link("POST",
	                "createMembership",
	                "/groups/" + linkGroupId + "/" + MembersCollection.COLLECTION_NAME));

			
			return links;
		}
	}
}
