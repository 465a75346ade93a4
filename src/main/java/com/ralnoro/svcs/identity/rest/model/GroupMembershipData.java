package com.ralnoro.svcs.identity.rest.model;

import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.GroupMembership;

import java.util.ArrayList;
import java.util.List;

/**
 * A group an identity belongs to, with the group's own memberships nested when they were asked for.
 */
public class GroupMembershipData extends BaseIdentityData {

	private final String id;
	private final String name;
	private final String description;
	private final String providerId;
	/**
	 * Stays null until the first addMembership, so a group that is not nested further has no
	 * memberships field; the tests expect it absent at the depth limit.
	 */
	private List<GroupMembershipData> memberships;

	/**
	 * @param membership the membership
	 */
	public GroupMembershipData(GroupMembership membership) {
		// Copies the group's fields once; membership and its group must not be null.
		Group group = membership.getGroup();
		this.id = group.getId();
		this.name = group.getName();
		this.description = group.getDescription();
		this.providerId = group.getProviderId();
	}

	/**
	 * @param membership a membership of this group
	 */
	public void addMembership(GroupMembershipData membership) {
		// Created lazily so that getMemberships gives null, not an empty list, until one is added.
		if (memberships == null) {
			memberships = new ArrayList<GroupMembershipData>();
		}
		memberships.add(membership);
	}

	/**
	 * @return the group ID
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
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the provider ID
	 */
	public String getProviderId() {
		return providerId;
	}

	/**
	 * @return the nested memberships, or null
	 */
	public List<GroupMembershipData> getMemberships() {
		return memberships;
	}
}
