package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.svcs.identity.client.IdentityService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.identity.rest.model.Util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller responsible for serving the Identity service root.
 *
 */
@Controller
@RequestMapping("")
public class RootController {

	protected IdentityService identityService;

	@Autowired
	public void setIdentityService(final IdentityService identityService) {
		this.identityService = identityService;
	}

	/**
	 * GET entity links for the Identity service root.
	 *
	 * @return 200 status if successful.
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Links> getLinks(HttpServletRequest request) {
		// Add links
		Links links = new Links(addLinks());
		return new ResponseEntity <Links>(links, HttpStatus.OK);
	}

	/*
	 * Helper method. Builds up the links that will go into the 'links' section
	 * of the service root response.
	 */
	private List<Link> addLinks() {
		// Clients see the links in the order they are added here.
		List <Link> links = new ArrayList <Link>();
		Link usersLink = new Link("GET", "users", "/users");
		usersLink.setType("application/vnd.sas.collection");
		links.add(usersLink);
		Link groupsLink = new Link("GET", "groups", "/groups");
		groupsLink.setType("application/vnd.sas.collection");
		links.add(groupsLink);
		Link identitiesLink = new Link("GET", "identities", "/identities");
		identitiesLink.setType("application/vnd.sas.collection");
		links.add(identitiesLink);
		// currentUser carries no media type, unlike the alternate link below, which names the user
		// resource type.
		Link currentUserLink = new Link("GET", "currentUser",
				"/currentUser");
		links.add(currentUserLink);
		String currentUserUri = getCurrentUserUri();
		// alternateCurrentUser is added only when an identity service has been injected.
		if (currentUserUri != null) {
			Link altCurrentUserLink = new Link("GET",
					"alternateCurrentUser", currentUserUri);
			altCurrentUserLink.setType("application/vnd.sas.identity.user");
			links.add(altCurrentUserLink);
		}
		Link providersLink = new Link("GET", "providers", "/providers");
		providersLink.setType("application/vnd.sas.collection");
		links.add(providersLink);
		return links;
	}

	/*
	 * Helper method. Returns the REST URI under /users that resolves the
	 * current user, or null if no identity service is available.
	 */
	private String getCurrentUserUri() {
		// Without an injected service the root still answers, just without the alternate
		// current-user link.
		if (identityService == null) {
			return null;
		}
		User user = identityService.getCurrentUser();
		// The id is encoded before it goes into the path, as for user self links in the identities
		// collection.
		String id = Util.encodeResourceId(user.getId());
		return "/users/" + id;
	}

}
