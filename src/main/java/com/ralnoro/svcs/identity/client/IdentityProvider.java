package com.ralnoro.svcs.identity.client;

/**
 * A source of identities.
 */
public class IdentityProvider {

	/**
	 * Both fields are set once. The ID is the key under which IdentityProviderCache holds a
	 * provider.
	 */
	private final String id;
	private final String name;

	/**
	 * Creates a provider.
	 *
	 * @param id provider ID
	 * @param name display name
	 */
	public IdentityProvider(String id, String name) {
		this.id = id;
		this.name = name;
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
