package com.ralnoro.svcs.identity.rest.model;

import com.ralnoro.svcs.identity.client.Identity;

/**
 * A user or group in the identities collection.
 */
public class IdentityData extends BaseIdentityData {

	private final String id;
	private final String name;
	private final String providerId;
	/**
	 * Not taken from the identity, unlike the other fields: it stays null until setType is called.
	 */
	private String type;

	/**
	 * @param identity the user or group
	 */
	public IdentityData(Identity identity) {
		// The fields are copied once, at construction.
		this.id = identity.getId();
		this.name = identity.getName();
		this.providerId = identity.getProviderId();
	}

	/**
	 * @return the identity ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the display name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the provider ID
	 */
	public String getProviderId() {
		return providerId;
	}

	/**
	 * @return "user" or "group"
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type "user" or "group"
	 */
	public void setType(String type) {
		this.type = type;
	}
}
