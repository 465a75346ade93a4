package com.ralnoro.svcs.identity.client;

import java.util.List;

/**
 * Changes groups and memberships, and lists the identity providers. Changes are for
 * identity administrators only.
 */
public interface IdentityAdminService {

	/**
	 * @param user a user
	 * @return whether the user administers identities
	 */
	boolean isIdentityAdministrator(User user);

	/**
	 * Creates a group.
	 *
	 * @param group the group to create
	 * @return the created group
	 * @throws IdentityExistsException if the group exists
	 * @throws InvalidPermissionException if the signed-in user is no administrator
	 * @throws IllegalOperationException if the group may not be created
	 */
	Group createGroup(Group group)
			throws IdentityExistsException, InvalidPermissionException, IllegalOperationException;

	/**
	 * Updates a group's name and description.
	 *
	 * @param group the new state of the group
	 * @return the updated group
	 * @throws IdentityNotFoundException if there is no such group
	 * @throws InvalidPermissionException if the signed-in user is no administrator
	 */
	Group updateGroup(Group group) throws IdentityNotFoundException, InvalidPermissionException;

	/**
	 * Deletes a group and its memberships.
	 *
	 * @param group the group
	 * @throws IdentityNotFoundException if there is no such group
	 * @throws InvalidPermissionException if the signed-in user is no administrator
	 */
	void deleteGroup(Group group) throws IdentityNotFoundException, InvalidPermissionException;

	/**
	 * Adds a member to a group.
	 *
	 * @param group the group
	 * @param member the user or group to add
	 * @throws IdentityNotFoundException if there is no such group
	 * @throws InvalidPermissionException if the signed-in user is no administrator
	 * @throws IllegalOperationException if the group would contain itself
	 */
	void addMembership(Group group, Identity member)
			throws IdentityNotFoundException, InvalidPermissionException, IllegalOperationException;

	/**
	 * Removes a member from a group.
	 *
	 * @param group the group
	 * @param member the user or group to remove
	 * @throws IdentityNotFoundException if there is no such group or member
	 * @throws InvalidPermissionException if the signed-in user is no administrator
	 * @throws IllegalOperationException if the member may not be removed
	 */
	void removeMembership(Group group, Identity member)
			throws IdentityNotFoundException, InvalidPermissionException, IllegalOperationException;

	/**
	 * @return the identity providers
	 */
	List<IdentityProvider> getIdentityProviders();

	/**
	 * @param providerId provider ID
	 * @return the provider, or null when there is none
	 */
	IdentityProvider getIdentityProvider(String providerId);
}
