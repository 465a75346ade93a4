package com.ralnoro.svcs.identity.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.svcs.identity.client.IdentityType;

/**
 * The user name and password that a user or group holds in a domain.
 */
public class PasswordCredentialData extends BaseIdentityData {

	private String domain;
	private String identityId;
	private String identityType;
	private String userName;
	private String password;

	/**
	 * @return the domain ID
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @param domain the domain ID
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @return the ID of the user or group that holds the credential
	 */
	public String getIdentityId() {
		return identityId;
	}

	/**
	 * @param identityId the ID of the user or group that holds the credential
	 */
	public void setIdentityId(String identityId) {
		this.identityId = identityId;
	}

	/**
	 * @return "user" or "group"
	 */
	public String getIdentityType() {
		return identityType;
	}

	/**
	 * @param identityType "user" or "group"
	 */
	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	/**
	 * @return whether a group holds the credential
	 */
	@JsonIgnore
	public boolean isGroup() {
		// The constant comes first, so a null identityType gives false rather than an exception.
		// Any value but the group one gives false.
		return IdentityType.GROUP.value().equals(identityType);
	}

	/**
	 * @return the user name in the domain
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the user name in the domain
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Adds the links of the credential's routes under a user.
	 *
	 * @param userId the user ID
	 */
	public void addUserLinks(String userId) {
		// The user ID is URL-encoded in the path, so an ID with a space or a slash stays one
		// segment.
		addLinks("/users/" + Util.encodeResourceId(userId));
	}

	/**
	 * Adds the links of the credential's routes under a group.
	 *
	 * @param groupId the group ID
	 */
	public void addGroupLinks(String groupId) {
		addLinks("/groups/" + Util.encodeResourceId(groupId));
	}

	/**
	 * Set domain before calling: it forms both the credential URI and the domain link. Example:
	 * user alice in domain DB gives /users/alice/credentials/DB and
	 * /users/alice/credentials/DB/secret. Links are relative to the service base.
	 */
	private void addLinks(String identityUri) {
		String uri = identityUri + "/credentials/" + Util.encodeResourceId(domain);
		// Keep this order: self, update, delete, updateSecret, domain. The tests read links[0] as
		// the credential URI and links[3] as the secret URI.
		Link self = new Link("GET", "self", uri);
		self.setType("application/vnd.sas.identity.credential.password");
		addLink(self);
		addLink(new Link("PUT", "update", uri));
		addLink(new Link("DELETE", "delete", uri));
		Link secret = new Link("PUT", "updateSecret", uri + "/secret");
		secret.setType("application/vnd.sas.identity.secret.request");
		addLink(secret);
		addLink(new Link("GET", "domain", "/domains/" + Util.encodeResourceId(domain)));
	}
}
