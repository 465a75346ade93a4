package com.ralnoro.svcs.identity.dao;

import com.ralnoro.svcs.identity.client.IdentityProvider;

/**
 * An identity provider with the credential store of its identities.
 */
public class ProviderHolder {

	/**
	 * Both references are fixed at construction, so a holder always pairs the same provider with
	 * the same credential store.
	 */
	private final IdentityProvider identityProvider;
	private final CredentialDAO credentialDAO;

	/**
	 * @param identityProvider the provider
	 * @param credentialDAO the credential store of its identities
	 */
	public ProviderHolder(IdentityProvider identityProvider, CredentialDAO credentialDAO) {
		this.identityProvider = identityProvider;
		this.credentialDAO = credentialDAO;
	}

	/**
	 * @return the provider
	 */
	public IdentityProvider getIdentityProvider() {
		return identityProvider;
	}

	/**
	 * @return the credential store of its identities
	 */
	public CredentialDAO getCredentialDAO() {
		return credentialDAO;
	}
}
