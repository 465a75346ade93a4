package com.ralnoro.svcs.identity.rest.model;

import com.ralnoro.commons.rest.links.Link;

/**
 * An authentication domain: the credentials held in it are for one system. Outbound
 * domains hold credentials that the service uses to reach that system.
 */
public class DomainData extends BaseIdentityData {

	private String id;
	private String description;
	private boolean trusted;
	private boolean outbound;

	/**
	 * @return the domain ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the domain ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return whether the domain is trusted
	 */
	public boolean isTrusted() {
		return trusted;
	}

	/**
	 * @param trusted whether the domain is trusted
	 */
	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}

	/**
	 * @return whether the domain is outbound
	 */
	public boolean isOutbound() {
		return outbound;
	}

	/**
	 * @param outbound whether the domain is outbound
	 */
	public void setOutbound(boolean outbound) {
		this.outbound = outbound;
	}

	/**
	 * Adds the links of the domain's routes.
	 */
	public void addLinks() {
		// Every link is built from the ID, so the ID must be set before this call.
		String uri = "/domains/" + Util.encodeResourceId(id);
		Link self = new Link("GET", "self", uri);
		// Only the self link carries a media type.
		self.setType("application/vnd.sas.authentication.domain");
		// Each call appends the links again, so calling it twice duplicates them.
		addLink(self);
		addLink(new Link("PUT", "update", uri));
		addLink(new Link("DELETE", "delete", uri));
		// The domain's credentials are reached at the domain URI plus /credentials.
		addLink(new Link("GET", "credentials", uri + "/credentials"));
	}
}
