/*
 * Stand-in for the SAS commons REST links (not served by any registry): a list of links.
 */
package com.ralnoro.commons.rest.links;

import java.util.List;

/**
 * The links of a resource, rendered as {@code {"links": [...]}}.
 */
public class Links {

	private final List<Link> links;

	/**
	 * Creates the list.
	 *
	 * @param links the links
	 */
	public Links(List<Link> links) {
		this.links = links;
	}

	/**
	 * @return the links
	 */
	public List<Link> getLinks() {
		return links;
	}
}
