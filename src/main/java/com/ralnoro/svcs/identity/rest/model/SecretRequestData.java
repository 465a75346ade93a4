package com.ralnoro.svcs.identity.rest.model;

/**
 * A new secret for a credential.
 */
public class SecretRequestData {

	/**
	 * The only field. The tests show it replacing the credential's password.
	 */
	private String secret;

	/**
	 * @return the new secret
	 */
	public String getSecret() {
		return secret;
	}

	/**
	 * @param secret the new secret
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}
}
