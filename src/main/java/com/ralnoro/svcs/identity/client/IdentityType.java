package com.ralnoro.svcs.identity.client;

/**
 * The kinds of identity.
 */
public enum IdentityType {

	USER("user"),
	GROUP("group");

	private final String value;

	/**
	 * value() returns these strings, and fromValue maps them back to the constants.
	 */
	IdentityType(String value) {
		this.value = value;
	}

	/**
	 * @return the name of the type in the REST API
	 */
	public String value() {
		return value;
	}

	/**
	 * Returns the type of a REST API name.
	 *
	 * @param value "user" or "group"
	 * @return the type
	 * @throws IllegalArgumentException if the name is no type
	 */
	public static IdentityType fromValue(String value) {
		for (IdentityType type : values()) {
			// The match is exact and case-sensitive: "User" and null both end in the exception.
			if (type.value.equals(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No identity type " + value);
	}
}
