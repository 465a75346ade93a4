package com.ralnoro.svcs.identity.rest.model;

import com.ralnoro.svcs.identity.client.Group;

/**
 * A group, as it is read, created and updated.
 */
public class GroupData extends GroupDescriptorData {

	/**
	 * Creates an empty group, to be filled from a request body.
	 */
	public GroupData() {
	}

	/**
	 * @param group the group
	 */
	public GroupData(Group group) {
		super(group);
	}

	/**
	 * @return the group this data describes
	 */
	public Group toGroup() {
		// Each call builds a new group from the current fields, including the provider ID.
		return new Group(getId(), getName(), getDescription(), getProviderId());
	}
}
