/*
 * Stand-in for the SAS Configuration service client (not served by any registry): an application's registration.
 */
package com.ralnoro.svcs.config.client;

/**
 * Where a registered application is served.
 */
public class ApplicationRegistration {

	private final String url;

	/**
	 * Creates a registration.
	 *
	 * @param url the application's base URL
	 */
	public ApplicationRegistration(String url) {
		this.url = url;
	}

	/**
	 * @return the application's base URL
	 */
	public String getUrl() {
		return url;
	}
}
