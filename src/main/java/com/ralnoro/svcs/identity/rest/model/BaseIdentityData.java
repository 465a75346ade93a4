package com.ralnoro.svcs.identity.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource of the identities service, with its links.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class BaseIdentityData {

	/**
	 * getLinks returns this list itself, so changes made through it change these links. READ_ONLY
	 * writes links to JSON but ignores them in request bodies.
	 */
	private final List<Link> links = new ArrayList<Link>();

	/**
	 * @param link a link to add
	 */
	public void addLink(Link link) {
		links.add(link);
	}

	/**
	 * @return the links
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	public List<Link> getLinks() {
		return links;
	}
}
