package com.ralnoro.svcs.identity.rest.model;

import com.ralnoro.svcs.identity.client.Group;

/**
 * The summary of a group.
 */
public class GroupDescriptorData extends BaseIdentityData {

	private String id;
	private String name;
	private String description;
	private String providerId;

	/**
	 * Creates an empty summary, to be filled from a request body.
	 */
	protected GroupDescriptorData() {
	}

	/**
	 * @param group the group
	 */
	public GroupDescriptorData(Group group) {
		// The fields are copied once, so later changes to the group do not reach this summary.
		this.id = group.getId();
		this.name = group.getName();
		this.description = group.getDescription();
		this.providerId = group.getProviderId();
	}

	/**
	 * @return the group ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the group ID
	 */
	public void setId(String id) {
		this.id = id;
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
	 * @return the provider ID
	 */
	public String getProviderId() {
		// This class has no setter for the provider ID; the Group constructor copies it.
		return providerId;
	}
}
