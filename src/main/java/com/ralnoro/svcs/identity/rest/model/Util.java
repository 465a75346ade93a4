package com.ralnoro.svcs.identity.rest.model;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Resource IDs in URIs: URL-encoded in UTF-8.
 */
public final class Util {

	private Util() {
	}

	/**
	 * @param id resource ID
	 * @return the ID as it stands in a URI
	 */
	public static String encodeResourceId(String id) {
		// Form encoding: a space becomes "+", not "%20". Example: "a &b" gives "a+%26b". A null id
		// is not accepted.
		return URLEncoder.encode(id, StandardCharsets.UTF_8);
	}

	/**
	 * @param id resource ID as it stands in a URI
	 * @return the resource ID
	 * @throws IllegalArgumentException if the ID holds an escape that is not well formed
	 */
	public static String decodeResourceId(String id) {
		// Turns "+" back into a space; a malformed escape such as "%zz" throws.
		return URLDecoder.decode(id, StandardCharsets.UTF_8);
	}
}
