/*
 * Stand-in for the SAS commons REST links (not served by any registry): the base URL that links of
 * the request being served start with.
 */
package com.ralnoro.commons.rest.links;

/**
 * Holds, per request thread, the URL that link hrefs are built on.
 */
public final class ApplicationBaseUrl {

	private static final ThreadLocal<String> URL = new ThreadLocal<String>();

	private ApplicationBaseUrl() {
	}

	/**
	 * Sets the base URL for the current thread.
	 *
	 * @param url base URL, e.g. http://localhost:8080/identities/rest
	 */
	public static void setUrl(String url) {
		URL.set(url);
	}

	/**
	 * @return the base URL of the current thread, or null when none is set
	 */
	public static String getUrl() {
		return URL.get();
	}

	/**
	 * Forgets the base URL of the current thread.
	 */
	public static void clear() {
		URL.remove();
	}
}
