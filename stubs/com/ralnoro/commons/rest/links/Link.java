/*
 * Stand-in for the SAS commons REST links (not served by any registry): a link of a resource.
 */
package com.ralnoro.commons.rest.links;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A link: the method to call, its relation to the resource, the href built on the
 * {@link ApplicationBaseUrl}, and the media type it answers with.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Link {

	private final String method;
	private final String rel;
	private final String href;
	private String type;

	/**
	 * Creates a link.
	 *
	 * @param method HTTP method
	 * @param rel relation name
	 * @param uri path relative to the application base URL
	 */
	public Link(String method, String rel, String uri) {
		this.method = method;
		this.rel = rel;
		String base = ApplicationBaseUrl.getUrl();
		this.href = base == null ? uri : base + uri;
	}

	/**
	 * @return the HTTP method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @return the relation name
	 */
	public String getRel() {
		return rel;
	}

	/**
	 * @return the full href
	 */
	public String getHref() {
		return href;
	}

	/**
	 * @return the media type, or null
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the media type the link answers with
	 */
	public void setType(String type) {
		this.type = type;
	}
}
