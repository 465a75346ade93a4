package com.ralnoro.svcs.identity.client;

/**
 * A user.
 */
public class User extends Identity {

	/**
	 * Creates a user.
	 *
	 * @param id user ID, the name the user signs in with
	 * @param name display name
	 * @param providerId ID of the identity provider that holds it
	 */
	public User(String id, String name, String providerId) {
		// Adds no fields of its own; the ID is also the name the user signs in with.
		super(id, name, providerId);
	}
}
