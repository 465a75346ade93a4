package com.ralnoro.svcs.identity.rest.model;

/**
 * The identity to add to a group or remove from it.
 */
public class GroupMemberRequest {

	private String id;
	/**
	 * Only "user" or "group" is accepted; a request with type "robot" is answered with 400.
	 */
	private String type;

	/**
	 * @return the identity ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the identity ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return "user" or "group"
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type "user" or "group"
	 */
	public void setType(String type) {
		this.type = type;
	}
}
