package com.ralnoro.svcs.identity.client;

/**
 * Identity service: who is signed in.
 */
public interface IdentityService {

	/**
	 * @return the signed-in user
	 */
	User getCurrentUser();
}
