package com.ralnoro.svcs.identity.client;

/**
 * An identity known to the identities service: a user or a group.
 */
public abstract class Identity {

	/**
	 * The ID and provider ID are fixed at creation; only the display name can change, through
	 * setName.
	 */
	private final String id;
	private String name;
	private final String providerId;

	/**
	 * Creates an identity.
	 *
	 * @param id identity ID
	 * @param name display name
	 * @param providerId ID of the identity provider that holds it
	 */
	protected Identity(String id, String name, String providerId) {
		// Protected, so only subclasses such as User and Group create identities.
		this.id = id;
		this.name = name;
		this.providerId = providerId;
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
	 * @param name the display name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the ID of the identity provider that holds it
	 */
	public String getProviderId() {
		return providerId;
	}
}
