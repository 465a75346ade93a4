package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.svcs.identity.client.Identity;
import com.ralnoro.svcs.identity.client.IdentityAdminService;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.IdentityService;
import com.ralnoro.svcs.identity.client.InvalidRequestException;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.identity.dao.CredentialDAO;
import com.ralnoro.svcs.identity.dao.IdentityProviderCache;
import com.ralnoro.svcs.identity.dao.ProviderHolder;
import com.ralnoro.svcs.identity.impl.aop.FailedUpdateCredentialSecretControllerAuditAdvice;
import com.ralnoro.svcs.identity.impl.helper.CollectionUtil;
import com.ralnoro.svcs.identity.rest.model.PasswordCredentialData;
import com.ralnoro.svcs.identity.rest.model.SecretRequestData;
import com.ralnoro.svcs.identity.rest.model.Util;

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
 * 
 * Controller for the calls to /users/{userId}/credentials, /users/{userId}/credentials/{domainId},
 * /users/{userId}/credentials/{domainId}/secret, /groups/{groupId}/credentials, /groups/{groupId}/credentials/{domainId}
 * and /groups/{groupId}/credentials/{domainId}/secret.
 *
 */
@Controller
public class CredentialController
{

    /**
     * This class is used to sort a list of credentials by userName
     * alphabetically. The caller is responsible for using the proper locale.
     */
    public static class UserNameComparator implements Comparator<PasswordCredentialData>
    {
        private SASStringComparator stringComparator;

        public UserNameComparator(final Locale locale)
        {
            // A comparator is built per instance with the given locale, so the ordering follows
            // the caller's locale, not the server default.
            stringComparator = new NullHandlingSASStringComparator(locale);
        }

        @Override
        public int compare(PasswordCredentialData cd1, PasswordCredentialData cd2)
        {
            // Only userName is compared. Collections.sort is stable, so credentials with equal
            // user names keep the order the DAO returned them in.
            return stringComparator.compare(cd1.getUserName(), cd2.getUserName());
        }
    }

    /*
     * These constants represent the query params that may be passed to the get user/group credentials call
     */
    private static final String QUERYPARM_DOMAIN = "domain";
    private static final String QUERYPARM_USERNAME = "userName";
    private static final String QUERYPARM_INHERITED = "inherited";

    @Autowired(required = false)
    private FailedUpdateCredentialSecretControllerAuditAdvice failedUpdateCredentialPasswordControllerAuditAdvice;
    /**
     * This name is set as the collection name in the list response.
     */
    private static final String COLLECTION_NAME = "credentials";
    @Autowired
    private IdentityService identityService;
    @Autowired
    private IdentityInformationService identityInformationService;
    @Autowired
    private IdentityAdminService identityAdminService;
    @Autowired
    private IdentityProviderCache identityProviderCache;

    /**
     * Returns a ResponseEntity with items of type
     * {@link PasswordCredentialData} encoded as the media type
     * application/vnd.sas.collection+json/xml.
     * 
     * @param request The HttpServletRequest.
     * @param locale The locale for the end user which is used when sorting the
     * credentials by user name.
     * @param groupId The ID of the group.
     * @param start An optional parameter that specifies the start of the page
     * of results to return. This is the index in the list of objects at which
     * to begin the page. The items are sorted by user name. The default value is 0.
     * @param limit An optional parameter that specifies the maximum number of
     * items to return on one page. The default value is 10. Actual number of
     * items returned will be the lower of the items available or this
     * parameter's limit.
     * @param userNameFilters The user names used to filter the results.
     * @param domainIds The domain IDs used to filter the results.
     * @param inherited Accepted but not used.
     * @return a ResponseEntity with items of type {@link PasswordCredentialData}
     * encoded as the media type application/vnd.sas.collection+json/xml.
     * The "start" and "limit" properties of the ResourceCollection object are
     * set to the start and limit request parameter values.
     */
    @RequestMapping(method=RequestMethod.GET, value={"/groups/{groupId}/credentials"}, produces={"application/vnd.sas.collection+json", "application/vnd.sas.collection+xml"})
    @ResponseBody
    public ResponseEntity<?> getGroupCredentials(HttpServletRequest request, Locale locale,
            @PathVariable String groupId,
            @RequestParam(value="start", defaultValue="0", required=false) int start,
            @RequestParam(value="limit", defaultValue="10", required=false) int limit,
            @RequestParam(value=QUERYPARM_USERNAME, required=false) List<String> userNameFilters,
            @RequestParam(value=QUERYPARM_DOMAIN, required=false) List<String> domainIds,
            @RequestParam(value=QUERYPARM_INHERITED, required=false) Boolean inherited)
    {
        return getCredentials(request, CredentialDAO.Type.GROUP, locale, groupId, start, limit, userNameFilters, domainIds, inherited);
    }

    /**
     * Returns a ResponseEntity with items of type
     * {@link PasswordCredentialData} encoded as the media type
     * application/vnd.sas.collection+json/xml.
     * 
     * @param request The HttpServletRequest.
     * @param locale The locale for the end user which is used when sorting the
     * credentials by user name.
     * @param userId The ID of the user.
     * @param start An optional parameter that specifies the start of the page
     * of results to return. This is the index in the list of objects at which
     * to begin the page. The items are sorted by user name. The default value is 0.
     * @param limit An optional parameter that specifies the maximum number of
     * items to return on one page. The default value is 10. Actual number of
     * items returned will be the lower of the items available or this
     * parameter's limit.
     * @param userNameFilters The user names used to filter the results.
     * @param domainIds The domain IDs used to filter the results.
     * @param inherited Accepted but not used.
     * @return a ResponseEntity with items of type {@link PasswordCredentialData}
     * encoded as the media type application/vnd.sas.collection+json/xml.
     * The "start" and "limit" properties of the ResourceCollection object are
     * set to the start and limit request parameter values.
     */
    @RequestMapping(method=RequestMethod.GET, value={"/users/{userId}/credentials"}, produces={"application/vnd.sas.collection+json", "application/vnd.sas.collection+xml"})
    @ResponseBody
    public ResponseEntity<?> getUserCredentials(HttpServletRequest request, Locale locale,
            @PathVariable String userId,
            @RequestParam(value="start", defaultValue="0", required=false) int start,
            @RequestParam(value="limit", defaultValue="10", required=false) int limit,
            @RequestParam(value=QUERYPARM_USERNAME, required=false) List<String> userNameFilters,
            @RequestParam(value=QUERYPARM_DOMAIN, required=false) List<String> domainIds,
            @RequestParam(value=QUERYPARM_INHERITED, required=false) Boolean inherited)
    {
        return getCredentials(request, CredentialDAO.Type.USER, locale, userId, start, limit, userNameFilters, domainIds, inherited);
    }

    /**
     * Returns a ResponseEntity with items of type
     * {@link PasswordCredentialData} encoded as the media type
     * application/vnd.sas.collection+json/xml.
     * 
     * @param request The HttpServletRequest.
     * @param locale The locale for the end user which is used when sorting the
     * credentials by user name.
     * @param type The type of end point the credentials belong to (group or user).
     * @param identityId The ID of the user or group.
     * @param start See getGroupCredentials for details.
     * @param limit See getGroupCredentials for details.
     * @param userNameFilters See getGroupCredentials for details.
     * @param domainIds See getGroupCredentials for details.
     * @param inherited Accepted but not used.
     * @return a ResponseEntity with items of type {@link PasswordCredentialData}
     * encoded as the media type application/vnd.sas.collection+json/xml.
     * The "start" and "limit" properties of the ResourceCollection object are
     * set to the start and limit request parameter values.
     */
    private ResponseEntity<?> getCredentials(HttpServletRequest request, CredentialDAO.Type type, Locale locale, 
            String identityId, int start, int limit,
            List<String> userNameFilters, List<String> domainIds,
            Boolean inherited)
    {
        try
        {
            identityId = Util.decodeResourceId(identityId);
        }
        catch(Exception e)
        {
            // Decode failures use error code 1000 and append the decoder's exception message.
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode resource id. " + e.getMessage());
        }

        // The owner type follows the endpoint. A group id sent to a user endpoint looks up a user
        // and ends in 404.
        Identity owner = (type == CredentialDAO.Type.USER) ?
                            identityInformationService.getUser(identityId) :
                            identityInformationService.getGroup(identityId);

        // This must stay ahead of getDAO, which calls getProviderId on the owner and would throw
        // NullPointerException for a missing identity.
        if(owner == null)
        {
            String errMsg = identityId + " does not exist.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }

        try
        {
            CredentialDAO dao = getDAO(owner);
            final CredentialDAO.CredentialQueryOptions queryOptions = new CredentialDAO.CredentialQueryOptions();
            queryOptions.setStart(start);
            queryOptions.setLimit(limit);
            queryOptions.setUserNames(userNameFilters);
            queryOptions.setDomains(domainIds);
            // The DAO receives start and limit but its result is treated as the full match set: it
            // is sorted here and paged again below, and its size is reported as the total count.
            // The list must be mutable, because Collections.sort reorders it in place.
            final List<PasswordCredentialData> completeList = dao.findAllCredentials(type, identityId, queryOptions);
            // A new comparator is built per request because the locale comes from each request.
            final UserNameComparator comparator = new UserNameComparator(locale);
            // Sorting has to happen before paging. Otherwise page boundaries would follow the
            // DAO's order, and the same start could return different items from one request to the
            // next.
            Collections.sort(completeList, comparator);
            
            // The same queryOptions drive both the DAO query and this in-memory page, so start and
            // limit are applied to the sorted list.
            List<PasswordCredentialData> resultList = CollectionUtil.pageCollection(completeList, queryOptions);
            
            // A page with no items returns an empty collection with no links, start, limit or
            // count. For example, with start at or past the total, no pagination links are built.
            if(resultList.isEmpty())
                return new ResponseEntity<ResourceCollection<PasswordCredentialData>>(new ResourceCollection<PasswordCredentialData>(), HttpStatus.OK);
            
            // Links are added only to items on the returned page, and they use the decoded
            // identity id.
            for (PasswordCredentialData result : resultList)
            {
                if(type == CredentialDAO.Type.GROUP)
                    result.addGroupLinks(identityId);
                else
                    result.addUserLinks(identityId);
            }

            // The collection links advertise the password credential media type for the items.
            List<Link> collectionLinks = IdentityRESTUtil.createCollectionLinks(request, "application/vnd.sas.identity.credential.password");
            // The filters are copied into the pagination links so that next and previous pages
            // keep the same userName and domain filters. inherited is not carried over.
            Map<String, Object> params = new HashMap<String,Object>(3);
            if(userNameFilters != null)
                params.put(QUERYPARM_USERNAME, userNameFilters);
            if(domainIds != null)
                params.put(QUERYPARM_DOMAIN, domainIds);
            // The count passed here is the total number of matches, not the page size. For
            // example, 25 matches with limit 10 report 25, while the page holds at most 10 items.
            List<Link> paginationLinks = IdentityRESTUtil.createPaginationLinks(start, limit, completeList.size(), request.getPathInfo(), params);
            collectionLinks.addAll(paginationLinks);
            Links links = new Links(collectionLinks);

            // start and limit echo the request values unchanged, even when fewer items are
            // returned. The total comes from the unpaged list.
            ResourceCollection<PasswordCredentialData> resourceCollection = new ResourceCollection<PasswordCredentialData>(resultList, Long.valueOf(start), Integer.valueOf(limit), Long.valueOf(completeList.size()), links, "application/vnd.sas.identity.credential.password", COLLECTION_NAME);
            return new ResponseEntity<ResourceCollection<?>>(resourceCollection, HttpStatus.OK);
        }    
        catch (CredentialDAO.ItemNotFoundException infe)
        {
            String errMsg = identityId + " does not exist.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }
    }


    /**
     * Returns a ResponseEntity that contains the newly created group credential.
     * The media type of the response is application/vnd.sas.identity.credential.password+xml/json.
     * 
     * @param groupId The ID of the group.
     * @param data Contains details of the credentials to be associated with the
     * group.
     * 
     * @return The group's new credential.  The {@link PasswordCredentialData} object
     * may contain sensitive information so encoding of the response should be done
     * in a way to minimize the risk of exposing the data.  
     */
    @RequestMapping(method=RequestMethod.POST, value={"/groups/{groupId}/credentials"}, consumes={"application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"}, produces={"application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"})
    @ResponseBody
    public ResponseEntity<?> createGroupCredential(@PathVariable String groupId,
                           @RequestBody PasswordCredentialData data)
    {
        return createCredential(CredentialDAO.Type.GROUP, groupId, data);
    }
    

    /**
     * Returns a ResponseEntity that contains the newly created user credential.
     * The media type of the response is application/vnd.sas.identity.credential.password+xml/json.
     * 
     * @param userId The ID of the user.
     * @param data Contains details of the credentials to be associated with the
     * user.
     * 
     * @return The user's new credential.  The {@link PasswordCredentialData} object
     * may contain sensitive information so encoding of the response should be done
     * in a way to minimize the risk of exposing the data.  
     */
    @RequestMapping(method=RequestMethod.POST, value={"/users/{userId}/credentials"}, consumes={"application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"}, produces={"application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"})
    @ResponseBody
    public ResponseEntity<?> createUserCredential(@PathVariable String userId,
            @RequestBody PasswordCredentialData data)
    {
        return createCredential(CredentialDAO.Type.USER, userId, data);
    }
    
    private ResponseEntity<?> createCredential(CredentialDAO.Type type, String identityId, PasswordCredentialData data)
    {
        try
        {
            identityId = Util.decodeResourceId(identityId);
        }
        catch(Exception e)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode resource id. " + e.getMessage());
        }

        Identity owner = (type == CredentialDAO.Type.USER) ?
                            identityInformationService.getUser(identityId) :
                            identityInformationService.getGroup(identityId);

        if(owner == null)
        {
            String errMsg = identityId + " does not exist.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }

        // Existence is checked first, so an unknown identity returns 404 before permission is
        // evaluated. A known one the caller may not change returns 403.
        if(!isAdminOrSelf(type, owner))
            return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, 0, "The user does not have permission to perform this action.");
 
        try
        {
            CredentialDAO dao = getDAO(owner);

            PasswordCredentialData newData = dao.createCredential(type, identityId, data);
            if(type == CredentialDAO.Type.GROUP)
                newData.addGroupLinks(identityId);
            else
                newData.addUserLinks(identityId);
            return new ResponseEntity<>(newData, HttpStatus.CREATED);
        }
        catch (CredentialDAO.ItemNotFoundException infe)
        {
            String errMsg;
            // A DOMAIN not-found names the domain from the request body. Any other not-found type
            // is reported against the identity.
            if(infe.getType() == CredentialDAO.Type.DOMAIN)
            {
                errMsg = "Domain " + data.getDomain() + " does not exist. ";
            }
            else
            {
                errMsg = identityId + " does not exist.";
            }
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }
        catch (CredentialDAO.ItemExistsException e)
        {
            String errMsg = "Credential for domain " + data.getDomain() + " exists for " + identityId + ".";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.CONFLICT, errMsg, null);
        }
        catch (CredentialDAO.NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException e)
        {
            String errMsg = "Credential for domain " + data.getDomain() + " exists under a different identity.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.CONFLICT, errMsg, null);
        }
        catch (InvalidRequestException ire)
        {
            // The DAO's own error code and message are passed through with status 400.
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, ire.getErrorCode(), ire.getMessage());
        }
    }


    /**
     * Returns a ResponseEntity that contains the requested group credentials.
     * @param groupId The ID of the group.
     * @param domainId The ID of the domain that is associated with the group
     * credentials.
     * @return The group's credentials.  The {@link PasswordCredentialData} object
     * may contain sensitive information so encoding of the response should be done
     * in a way to minimize the risk of exposing the data.  
     */
    @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, value={"/groups/{groupId}/credentials/{domainId}"}, produces={"application/xml", "application/json", "application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"})
    @ResponseBody
    public ResponseEntity<?> getGroupCredential(     @PathVariable String groupId,
                                                     @PathVariable String domainId
                                                     )
    {
        return getCredential(CredentialDAO.Type.GROUP, groupId, domainId);
    }


    /**
     * Returns a ResponseEntity that contains the requested user credentials.
     * @param userId The ID of the user.
     * @param domainId The ID of the domain that is associated with the user
     * credentials.
     * @return The user's credentials.  The {@link PasswordCredentialData} object
     * may contain sensitive information so encoding of the response should be done
     * in a way to minimize the risk of exposing the data.  
     */
    @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, value={"/users/{userId}/credentials/{domainId}"}, produces={"application/xml", "application/json", "application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"})
    @ResponseBody
    public ResponseEntity<?> getUserCredential(     @PathVariable String userId,
                                                    @PathVariable String domainId)
    {
        return getCredential(CredentialDAO.Type.USER, userId, domainId);
    }

    private ResponseEntity<?> getCredential(CredentialDAO.Type type, String identityId, String domainId)
    {
        try
        {
            identityId = Util.decodeResourceId(identityId);
        }
        catch(Exception e)
        {
            // The decode failure message names group or user by type. createCredential and
            // updateCredential use the generic "resource id" wording instead.
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode " + ((type == CredentialDAO.Type.GROUP)?"group":"user") + " id. " + e.getMessage());
        }

        try
        {
            // The domain id is decoded separately so a bad domain id gets its own 400 message,
            // distinct from a bad identity id.
            domainId = Util.decodeResourceId(domainId);
        }
        catch(Exception e)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode domain id. " + e.getMessage());
        }

        Identity owner = (type == CredentialDAO.Type.USER) ?
                            identityInformationService.getUser(identityId) :
                            identityInformationService.getGroup(identityId);

        if(owner == null)
        {
            String errMsg = identityId + " does not exist.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }

        try
        {
            CredentialDAO dao = getDAO(owner);
        
            PasswordCredentialData data = dao.findCredential(type, identityId, domainId);
            if(type == CredentialDAO.Type.GROUP)
                data.addGroupLinks(identityId);
            else
                data.addUserLinks(identityId);
            return new ResponseEntity<>(data, HttpStatus.OK);
        }
        catch (CredentialDAO.ItemNotFoundException infe)
        {
            String errMsg;
            // Only a CREDENTIAL not-found means the identity exists. Every other type is reported
            // as the identity not existing.
            if(infe.getType() == CredentialDAO.Type.CREDENTIAL)
            {
                errMsg = identityId + " exists but a credential for domain " + domainId + " could not be found.";
            }
            else
            {
                errMsg = identityId + " does not exist.";
            }
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }
        catch (CredentialDAO.MultipleCredentialsForIdentityInDomainException mcide)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.CONFLICT, "There is more that one credential for " + identityId + " in domain " + domainId + ".", null);
        }
    }


    /**
     * Returns a ResponseEntity that contains the updates applied to
     * the group credential.
     * @param groupId The ID of the group.
     * @param domainId The ID of the domain that is associated with the group
     * credentials.
     * @param data The updated credential; its domain must match domainId.
     * @return The updated group's credentials.  The {@link PasswordCredentialData} object
     * may contain sensitive information so encoding of the response should be done
     * in a way to minimize the risk of exposing the data.  
     */
    @RequestMapping(method=RequestMethod.PUT, value={"/groups/{groupId}/credentials/{domainId}"}, consumes={"application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"}, produces={"application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"})
    @ResponseBody
    public ResponseEntity<?> updateGroupCredential(@PathVariable String groupId,
            @PathVariable String domainId,
            @RequestBody PasswordCredentialData data)
    {
        return updateCredential(CredentialDAO.Type.GROUP, groupId, domainId, data);
    }
    


    /**
     * Returns a ResponseEntity that contains the updates applied to the user
     * credential.
     * 
     * @param userId   The ID of the user.
     * @param domainId The ID of the domain that is associated with the user's
     *                 credentials.
     * @param data     The updated credential; its domain must match domainId.
     *
     * @return The updated user's credentials. The {@link PasswordCredentialData}
     * object may contain sensitive information so encoding of the response
     * should be done in a way to minimize the risk of exposing the data.
     */
    @RequestMapping(method=RequestMethod.PUT, value={"/users/{userId}/credentials/{domainId}"}, consumes={"application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"}, produces={"application/vnd.sas.identity.credential.password+xml", "application/vnd.sas.identity.credential.password+json"})
    @ResponseBody
    public ResponseEntity<?> updateUserCredential(@PathVariable String userId,
            @PathVariable String domainId,
            @RequestBody PasswordCredentialData data)
    {
        return updateCredential(CredentialDAO.Type.USER, userId, domainId, data);
    }

    private ResponseEntity<?> updateCredential(CredentialDAO.Type type, String identityId, String domainId,
                                               PasswordCredentialData data)
    {
        try
        {
            identityId = Util.decodeResourceId(identityId);
        }
        catch(Exception e)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode resource id. " + e.getMessage());
        }

        try
        {
            domainId = Util.decodeResourceId(domainId);
        }
        catch(Exception e)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode domain id. " + e.getMessage());
        }

        // Both ids must be decoded before this comparison, because the body holds the plain
        // domain. A body with no domain fails here with 400, since equals(null) is false. This
        // check runs before the owner lookup, so a mismatch yields 400 even when the identity does
        // not exist.
        if(!domainId.equals(data.getDomain()))
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000, "Invalid resource id.  The id of the resource does not match the request body.");

        Identity owner = (type == CredentialDAO.Type.USER) ?
                identityInformationService.getUser(identityId) :
                identityInformationService.getGroup(identityId);

        if(owner == null)
        {
            String errMsg = identityId + " does not exist.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }

        if(!isAdminOrSelf(type, owner))
            return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, 0, "The user does not have permission to perform this action.");

        try
        {
            CredentialDAO dao = getDAO(owner);
            // The DAO is given only the body, not domainId. The equality check above is the only
            // thing tying the path's domain to the credential that gets updated.
            PasswordCredentialData newData = dao.updateCredential(type, identityId, data);
            if(type == CredentialDAO.Type.GROUP)
                newData.addGroupLinks(identityId);
            else
                newData.addUserLinks(identityId);
            return new ResponseEntity<>(newData, HttpStatus.OK);
        }
        catch (CredentialDAO.ItemNotFoundException infe)
        {
            String errMsg;
            if(infe.getType() == CredentialDAO.Type.CREDENTIAL)
            {
                errMsg = identityId + " exists but a credential for domain " + domainId + " could not be found.";
            }
            else if(infe.getType() == CredentialDAO.Type.DOMAIN)
            {
                // By the check above, the body domain equals domainId at this point, so either
                // value names the same domain.
                errMsg = "Domain " + data.getDomain() + " does not exist. ";
            }
            else
            {
                errMsg = identityId + " does not exist.";
            }
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }
        catch (CredentialDAO.MultipleCredentialsForIdentityInDomainException mcide)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.CONFLICT, "There is more that one credential for " + identityId + " in domain " + domainId + ".", null);
        }
        catch (CredentialDAO.NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException e)
        {
            String errMsg = "Credential for domain " + data.getDomain() + " exists under a different identity.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.CONFLICT, errMsg, null);
        }
        catch (InvalidRequestException ire)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, ire.getErrorCode(), ire.getMessage());
        }
    }

    /**
     * Deletes the credential associated with the id.
     * Returns a ResponseEntity with a HTTP status code and no payload to
     * indicate a successful call.
     * @param groupId The ID of the group.
     * @param domainId The ID of the domain that is associated with the group
     * credentials.
     * @return The HTTP status code of the delete response.
     */
    @RequestMapping(method=RequestMethod.DELETE, value={"/groups/{groupId}/credentials/{domainId}"})
    @ResponseBody
    public ResponseEntity<?> deleteGroupCredential(@PathVariable String groupId,
            @PathVariable String domainId)
    {
        return deleteCredential(CredentialDAO.Type.GROUP, groupId, domainId);
    }

    /**
     * Deletes the credential associated with the id.
     * Returns a ResponseEntity with a HTTP status code and no payload to
     * indicate a successful call.
     * @param userId The ID of the user.
     * @param domainId The ID of the domain that is associated with the user
     * credentials.
     * @return The HTTP status code of the delete response.
     */
    @RequestMapping(method=RequestMethod.DELETE, value={"/users/{userId}/credentials/{domainId}"})
    @ResponseBody
    public ResponseEntity<?> deleteUserCredential(@PathVariable String userId,
            @PathVariable String domainId)
    {
        return deleteCredential(CredentialDAO.Type.USER, userId, domainId);
    }

    private ResponseEntity<?> deleteCredential(CredentialDAO.Type type, String identityId, String domainId)
    {
        try
        {
            identityId = Util.decodeResourceId(identityId);
        }
        catch(Exception e)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode " + ((type == CredentialDAO.Type.GROUP)?"group":"user") + " id. " + e.getMessage());
        }

        try
        {
            domainId = Util.decodeResourceId(domainId);
        }
        catch(Exception e)
        {
            // The domain id decode error is worded as "credential id" here and in updateSecret.
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode credential id. " + e.getMessage());
        }

        Identity owner = (type == CredentialDAO.Type.USER) ?
                            identityInformationService.getUser(identityId) :
                            identityInformationService.getGroup(identityId);

        if(owner == null)
        {
            String errMsg = identityId + " does not exist.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }

        if(!isAdminOrSelf(type, owner))
            return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, 0, "The user does not have permission to perform this action.");

        try
        {
            CredentialDAO dao = getDAO(owner);
            dao.deleteCredential(type, identityId, domainId);
            // A successful delete returns 204 with no body.
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        catch (CredentialDAO.ItemNotFoundException infe)
        {
            String errMsg;
            if(infe.getType() == CredentialDAO.Type.CREDENTIAL)
            {
                errMsg = identityId + " exists but domain " + domainId + " could not be found.";
            }
            else
            {
                errMsg = identityId + " does not exist.";
            }
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }
        catch (CredentialDAO.MultipleCredentialsForIdentityInDomainException mcide)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.CONFLICT, "There is more that one credential for " + identityId + " in domain " + domainId + ".", null);
        }
    }

    /**
     * Updates the group credential's secret attribute.
     * Returns a ResponseEntity with a HTTP status code and no payload to
     * indicate a successful call.
     * @param groupId The ID of the group.
     * @param domainId The ID of the domain associated with the group credentials.
     * @param data The SecretRequestData object containing the new secret.
     * @return The HTTP status code of the PUT response.
     */
    @RequestMapping(method=RequestMethod.PUT, value={"/groups/{groupId}/credentials/{domainId}/secret"}, consumes={"application/vnd.sas.identity.secret.request+xml", "application/vnd.sas.identity.secret.request+json"})
    @ResponseBody
    public ResponseEntity<?> updateGroupSecret(@PathVariable String groupId,
            @PathVariable String domainId,
            @RequestBody SecretRequestData data)
    {
        return updateSecret(CredentialDAO.Type.GROUP, groupId, domainId, data);
    }


    /**
     * Updates the user credential's secret attribute.
     * Returns a ResponseEntity with a HTTP status code and no payload to
     * indicate a successful call.
     * @param userId The ID of the user.
     * @param domainId The ID of the domain associated with the user credentials.
     * @param data The SecretRequestData object containing the new secret.
     * @return The HTTP status code of the PUT response.
     */
    @RequestMapping(method=RequestMethod.PUT, value={"/users/{userId}/credentials/{domainId}/secret"}, consumes={"application/vnd.sas.identity.secret.request+xml", "application/vnd.sas.identity.secret.request+json"})
    @ResponseBody
    public ResponseEntity<?> updateUserSecret(@PathVariable String userId,
            @PathVariable String domainId,
            @RequestBody SecretRequestData data)
    {
        return updateSecret(CredentialDAO.Type.USER, userId, domainId, data);
    }

    private ResponseEntity<?> updateSecret(CredentialDAO.Type type, String identityId, String domainId, SecretRequestData data)
    {
        try
        {
            identityId = Util.decodeResourceId(identityId);
        }
        catch(Exception e)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode " + ((type == CredentialDAO.Type.GROUP)?"group":"user") + " id. " + e.getMessage());
        }

        try
        {
            domainId = Util.decodeResourceId(domainId);
        }
        catch(Exception e)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, 1000,
                    "Unable to decode credential id. " + e.getMessage());
        }

        Identity owner = (type == CredentialDAO.Type.USER) ?
                            identityInformationService.getUser(identityId) :
                            identityInformationService.getGroup(identityId);
        if(owner == null)
        {
            String errMsg = identityId + " does not exist.";
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }

        if(!isAdminOrSelf(type, owner))
        {
            String message = "The user does not have permission to perform this action.";

            // The audit advice is injected with required=false, so it is null when no such bean
            // exists. Only this forbidden branch writes an audit record, and it records the
            // decoded ids.
            if ( failedUpdateCredentialPasswordControllerAuditAdvice != null )
            {
               failedUpdateCredentialPasswordControllerAuditAdvice.createAndWriteAuditRecord( type, identityId, domainId, message );
            }

            return ErrorResponseFactory.newResponseEntity(HttpStatus.FORBIDDEN, 0, message);
        }

        try
        {
            CredentialDAO dao = getDAO(owner);

            dao.updateCredentialSecret(type, identityId, domainId, data);
            // A successful secret update returns 200 with no body, unlike delete, which returns
            // 204.
            return new ResponseEntity<>(HttpStatus.OK);
        }
        catch (CredentialDAO.ItemNotFoundException infe)
        {
            String errMsg;
            if(infe.getType() == CredentialDAO.Type.CREDENTIAL)
            {
                errMsg = identityId + " exists but credential for domain " + domainId + " could not be found.";
            }
            else
            {
                errMsg = identityId + " does not exist.";
            }
            return ErrorResponseFactory.newResponseEntity(HttpStatus.NOT_FOUND, errMsg, null);
        }
        catch (CredentialDAO.MultipleCredentialsForIdentityInDomainException mcide)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.CONFLICT, "There is more that one credential for " + identityId + " in domain " + domainId + ".", null);
        }
        catch (InvalidRequestException ire)
        {
            return ErrorResponseFactory.newResponseEntity(HttpStatus.BAD_REQUEST, ire.getErrorCode(), ire.getMessage());
        }
    }


    /**
     * Credentials are stored per identity provider. The DAO is chosen by the owner's provider id,
     * so the owner must be resolved before any DAO call.
     */
    private CredentialDAO getDAO(Identity identity)
    {
        String providerId = identity.getProviderId();
        ProviderHolder providerHolder = identityProviderCache.getProvider(providerId);
        return providerHolder.getCredentialDAO();
    }

    /**
     * Identity administrators pass for both users and groups. Anyone else may never change group
     * credentials, and may change a user credential only when that user is the caller.
     */
    private boolean isAdminOrSelf(CredentialDAO.Type type, Identity identity)
    {
        User currentUser = identityService.getCurrentUser();
        if(identityAdminService.isIdentityAdministrator(currentUser))
            return true;

        // Non-administrators are always refused for groups, before any identity comparison.
        if(type == CredentialDAO.Type.GROUP)
            return false;

        // The cast holds because for USER the owner came from getUser. Calling this with type USER
        // and a group identity would throw ClassCastException.
        return IdentityRESTUtil.areUsersSame(currentUser, (User) identity);
    }
}
