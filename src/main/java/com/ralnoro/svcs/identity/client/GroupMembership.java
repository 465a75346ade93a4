package com.ralnoro.svcs.identity.client;

import java.util.List;

/**
 * A group an identity belongs to, with the groups that group belongs to when they were asked for.
 */
public class GroupMembership {

	private final Group group;
	/**
	 * The groups above this one, nested the same way, so each level can lead on upwards.
	 */
	private final List<GroupMembership> memberships;

	/**
	 * Creates a membership.
	 *
	 * @param group the group
	 * @param memberships the group's own memberships, nested
	 */
	public GroupMembership(Group group, List<GroupMembership> memberships) {
		this.group = group;
		this.memberships = memberships;
	}

	/**
	 * @return the group
	 */
	public Group getGroup() {
		return group;
	}

	/**
	 * @return the group's own memberships, nested
	 */
	public List<GroupMembership> getMemberships() {
		return memberships;
	}
}
