package com.ralnoro.svcs.identity.client;

import com.ralnoro.commons.restsupport.query.QueryResult;

/**
 * Reads users, groups and their memberships.
 */
public interface IdentityInformationService {

	/**
	 * @param userId user ID
	 * @return the user, or null when there is none
	 */
	User getUser(String userId);

	/**
	 * @param groupId group ID
	 * @return the group, or null when there is none
	 */
	Group getGroup(String groupId);

	/**
	 * @param groupId group ID
	 * @param descriptor whether its summary is enough
	 * @return the group, or null when there is none
	 */
	Group getGroup(String groupId, boolean descriptor);

	/**
	 * @param groupId group ID
	 * @return whether the group exists
	 */
	boolean groupExists(String groupId);

	/**
	 * Searches users and groups.
	 *
	 * @param options filter, sort keys and page
	 * @return the page of identities
	 */
	QueryResult<Identity> searchIdentities(IdentityQueryOptions options);

	/**
	 * Searches groups.
	 *
	 * @param options filter, sort keys and page
	 * @return the page of groups
	 */
	QueryResult<Group> searchGroups(IdentityQueryOptions options);

	/**
	 * Returns the members of a group.
	 *
	 * @param groupId group ID
	 * @param options depth, sort keys and page
	 * @return the page of members
	 * @throws IdentityNotFoundException if there is no such group
	 */
	QueryResult<GroupMember> getGroupMembers(String groupId, MembershipOptions options)
			throws IdentityNotFoundException;

	/**
	 * Returns the groups an identity belongs to.
	 *
	 * @param identityId identity ID
	 * @param identityType its type
	 * @param options implicit memberships, depth, sort keys and page
	 * @return the page of memberships
	 * @throws IdentityNotFoundException if there is no such identity
	 */
	QueryResult<GroupMembership> getMemberships(String identityId, IdentityType identityType,
			MembershipOptions options) throws IdentityNotFoundException;
}
