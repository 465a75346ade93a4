package com.ralnoro.svcs.identity.rest.model;

import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.GroupMember;
import com.ralnoro.svcs.identity.client.Identity;
import com.ralnoro.svcs.identity.client.IdentityType;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a group, with its own members nested when they were asked for.
 */
public class GroupMemberData extends BaseIdentityData {

	private final String id;
	private final String name;
	private final String type;
	private final String providerId;
	/**
	 * This stays null until the first nested member is added, so a member with no nested members
	 * leaves the field out of JSON under the inherited NON_NULL rule.
	 */
	private List<GroupMemberData> members;

	/**
	 * @param member the member
	 */
	public GroupMemberData(GroupMember member) {
		// The nested members of the GroupMember are not copied here; addMember adds them one by
		// one.
		Identity identity = member.getIdentity();
		this.id = identity.getId();
		this.name = identity.getName();
		// Any identity that is not a Group is reported as a user.
		this.type = (identity instanceof Group ? IdentityType.GROUP : IdentityType.USER).value();
		this.providerId = identity.getProviderId();
	}

	/**
	 * @param member a member of this member
	 */
	public void addMember(GroupMemberData member) {
		if (members == null) {
			members = new ArrayList<GroupMemberData>();
		}
		members.add(member);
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
	 * @return "user" or "group"
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the provider ID
	 */
	public String getProviderId() {
		return providerId;
	}

	/**
	 * @return the nested members, or null
	 */
	public List<GroupMemberData> getMembers() {
		return members;
	}
}
