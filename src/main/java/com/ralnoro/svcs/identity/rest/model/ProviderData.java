package com.ralnoro.svcs.identity.rest.model;

import com.ralnoro.svcs.identity.client.IdentityProvider;

/**
 * An identity provider.
 */
public class ProviderData extends BaseIdentityData {

	private final String id;
	private final String name;

	/**
	 * @param provider the provider
	 */
	public ProviderData(IdentityProvider provider) {
		// Only the ID and name are kept, copied once at construction.
		this.id = provider.getId();
		this.name = provider.getName();
	}

	/**
	 * @return the provider ID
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
}
