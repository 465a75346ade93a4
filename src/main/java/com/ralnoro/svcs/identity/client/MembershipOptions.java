package com.ralnoro.svcs.identity.client;

/**
 * What a search of members or memberships asks for: beside the sort keys and the page,
 * how deep to nest and whether memberships through groups count.
 */
public class MembershipOptions extends IdentityQueryOptions {

	/**
	 * Starts at 0 when not set; -1 stands for all levels.
	 */
	private int depth;
	/**
	 * Starts false when not set.
	 */
	private boolean includeImplicit;

	/**
	 * @return levels to expand, -1 for all
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * @param depth levels to expand, -1 for all
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * @return whether memberships through groups are included
	 */
	public boolean isIncludeImplicit() {
		return includeImplicit;
	}

	/**
	 * @param includeImplicit whether memberships through groups are included
	 */
	public void setIncludeImplicit(boolean includeImplicit) {
		this.includeImplicit = includeImplicit;
	}
}
