package com.ralnoro.svcs.identity.client;

/**
 * A group of users and groups.
 */
public class Group extends Identity {

	/**
	 * With the inherited name, the only state of a group that can change; its ID and provider are
	 * fixed at creation.
	 */
	private String description;

	/**
	 * Creates a group.
	 *
	 * @param id group ID
	 * @param name display name
	 * @param description description
	 * @param providerId ID of the identity provider that holds it
	 */
	public Group(String id, String name, String description, String providerId) {
		super(id, name, providerId);
		this.description = description;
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
}
