package com.ralnoro.svcs.identity.client;

import java.util.List;

/**
 * A member of a group, with the members of its own when it is a group and they were asked for.
 */
public class GroupMember {

	/**
	 * Typed as Identity, so a member can be either a User or a Group.
	 */
	private final Identity identity;
	private final Group parentGroup;
	/**
	 * Each entry is itself a GroupMember, so the members form a tree; nothing in this class bounds
	 * its depth.
	 */
	private final List<GroupMember> members;

	/**
	 * Creates a member.
	 *
	 * @param identity the member
	 * @param parentGroup the group it is a member of
	 * @param members its own members, nested
	 */
	public GroupMember(Identity identity, Group parentGroup, List<GroupMember> members) {
		this.identity = identity;
		this.parentGroup = parentGroup;
		this.members = members;
	}

	/**
	 * @return the member
	 */
	public Identity getIdentity() {
		return identity;
	}

	/**
	 * @return the group it is a member of
	 */
	public Group getParentGroup() {
		return parentGroup;
	}

	/**
	 * @return its own members, nested
	 */
	public List<GroupMember> getMembers() {
		return members;
	}
}
