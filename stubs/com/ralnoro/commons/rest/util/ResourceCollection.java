/*
 * Stand-in for the SAS commons REST support (not served by any registry): the
 * application/vnd.sas.collection resource.
 */
package com.ralnoro.commons.rest.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a collection: its items, where the page starts, its limit, the count of
 * the whole collection, its links and the media type of its items.
 *
 * @param <T> item type
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceCollection<T> {

	private String name;
	private String accept;
	private Long start;
	private Integer limit;
	private Long count;
	private List<T> items = new ArrayList<T>();
	private List<Link> links;

	/**
	 * Creates an empty collection.
	 */
	public ResourceCollection() {
	}

	/**
	 * Creates a page of a collection.
	 *
	 * @param items the items of the page
	 * @param start index of the first item in the collection
	 * @param limit the page size asked for
	 * @param count number of items in the whole collection
	 * @param links collection links
	 * @param accept media type of the items
	 * @param name collection name
	 */
	public ResourceCollection(List<T> items, Long start, Integer limit, Long count, Links links,
			String accept, String name) {
		this.items = items;
		this.start = start;
		this.limit = limit;
		this.count = count;
		this.links = links.getLinks();
		this.accept = accept;
		this.name = name;
	}

	/**
	 * @return the collection name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the media type of the items
	 */
	public String getAccept() {
		return accept;
	}

	/**
	 * @param accept the media type of the items
	 */
	public void setAccept(String accept) {
		this.accept = accept;
	}

	/**
	 * @return index of the first item in the collection
	 */
	public Long getStart() {
		return start;
	}

	/**
	 * @return the page size asked for
	 */
	public Integer getLimit() {
		return limit;
	}

	/**
	 * @return number of items in the whole collection
	 */
	public Long getCount() {
		return count;
	}

	/**
	 * @return the items
	 */
	public List<T> getItems() {
		return items;
	}

	/**
	 * @param items the items
	 */
	public void setItems(List<T> items) {
		this.items = items;
	}

	/**
	 * @return the collection links
	 */
	public List<Link> getLinks() {
		return links;
	}
}
