package com.ralnoro.svcs.identity.dao;

import com.ralnoro.svcs.identity.rest.model.DomainData;
import com.ralnoro.svcs.identity.rest.model.PasswordCredentialData;
import com.ralnoro.svcs.identity.rest.model.SecretRequestData;

import java.util.List;

/**
 * Store of the authentication domains of an identity provider and of the password
 * credentials that its users and groups hold in them, one per identity and domain.
 * Lists are returned whole, filtered but not paged.
 */
public interface CredentialDAO {

	/**
	 * The kinds of item that the store holds or names.
	 */
	enum Type {
		/**
		 * USER and GROUP say which kind of identity a call means. The store matches on kind and ID
		 * together, so a user and a group may share an ID. DOMAIN and CREDENTIAL only say what was
		 * missing in an ItemNotFoundException.
		 */
		USER, GROUP, DOMAIN, CREDENTIAL
	}

	/**
	 * The page of a list that a caller asks for.
	 */
	class QueryOptions {

		/**
		 * Plain ints, whereas identity searches take a long start. The lists of this store come
		 * back whole, so these values do not shorten them.
		 */
		private int start;
		private int limit;

		/**
		 * @return index of the first item of the page
		 */
		public int getStart() {
			return start;
		}

		/**
		 * @param start index of the first item of the page
		 */
		public void setStart(int start) {
			this.start = start;
		}

		/**
		 * @return the largest number of items of the page
		 */
		public int getLimit() {
			return limit;
		}

		/**
		 * @param limit the largest number of items of the page
		 */
		public void setLimit(int limit) {
			this.limit = limit;
		}
	}

	/**
	 * Filters of the domain list; a null filter lets all domains through.
	 */
	class DomainQueryOptions extends QueryOptions {

		/**
		 * Null means no filter on IDs. A list keeps only the domains whose IDs it holds, so an
		 * empty list keeps none.
		 */
		private List<String> ids;
		/**
		 * Boolean rather than boolean, so that null can mean either value passes. A non-null value
		 * keeps only the domains with that flag.
		 */
		private Boolean outbound;
		private Boolean trusted;

		/**
		 * @return the domain IDs to list
		 */
		public List<String> getIds() {
			return ids;
		}

		/**
		 * @param ids the domain IDs to list
		 */
		public void setIds(List<String> ids) {
			this.ids = ids;
		}

		/**
		 * @return the outbound value to list
		 */
		public Boolean getOutbound() {
			return outbound;
		}

		/**
		 * @param outbound the outbound value to list
		 */
		public void setOutbound(Boolean outbound) {
			this.outbound = outbound;
		}

		/**
		 * @return the trusted value to list
		 */
		public Boolean getTrusted() {
			return trusted;
		}

		/**
		 * @param trusted the trusted value to list
		 */
		public void setTrusted(Boolean trusted) {
			this.trusted = trusted;
		}
	}

	/**
	 * Filter of the credentials of a domain; null lets all through.
	 */
	class DomainCredentialsQueryOptions extends QueryOptions {

		/**
		 * Compared with each credential's user name by equals, so the match is exact. Null lets
		 * all names through, and an empty list lets none through.
		 */
		private List<String> userNames;

		/**
		 * @return the user names to list
		 */
		public List<String> getUserNames() {
			return userNames;
		}

		/**
		 * @param userNames the user names to list
		 */
		public void setUserNames(List<String> userNames) {
			this.userNames = userNames;
		}
	}

	/**
	 * Filters of the credentials of an identity; a null filter lets all through.
	 */
	class CredentialQueryOptions extends DomainCredentialsQueryOptions {

		/**
		 * Adds a domain filter to the inherited user-name filter; a credential must pass both.
		 * Null means no filter on domains.
		 */
		private List<String> domains;

		/**
		 * @return the domain IDs to list
		 */
		public List<String> getDomains() {
			return domains;
		}

		/**
		 * @param domains the domain IDs to list
		 */
		public void setDomains(List<String> domains) {
			this.domains = domains;
		}
	}

	/**
	 * The item to create exists.
	 */
	class ItemExistsException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * @param message what exists
		 */
		public ItemExistsException(String message) {
			// Carries no Type, only the message, so the message alone says whether a domain or a
			// credential exists.
			super(message);
		}
	}

	/**
	 * An item that the call names does not exist.
	 */
	class ItemNotFoundException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Tells callers whether the domain or the credential was missing. Both come from the same
		 * calls: updateCredential, for one, can fail on either.
		 */
		private final Type type;

		/**
		 * @param type the kind of the missing item
		 * @param message what is missing
		 */
		public ItemNotFoundException(Type type, String message) {
			super(message);
			this.type = type;
		}

		/**
		 * @return the kind of the missing item
		 */
		public Type getType() {
			return type;
		}
	}

	/**
	 * An identity holds more than one credential in a domain.
	 */
	class MultipleCredentialsForIdentityInDomainException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * @param message which identity and domain
		 */
		public MultipleCredentialsForIdentityInDomainException(String message) {
			super(message);
		}
	}

	/**
	 * In a domain that is not outbound, the user name of a credential belongs to another identity.
	 */
	class NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * @param message which user name and domain
		 */
		public NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException(String message) {
			// Raised only on create and update. In an outbound domain, several identities may hold
			// the same user name.
			super(message);
		}
	}

	/**
	 * @param options the filters
	 * @return the domains that pass the filters
	 */
	List<DomainData> findAllDomains(DomainQueryOptions options);

	/**
	 * @param domainId domain ID
	 * @return the domain
	 * @throws ItemNotFoundException if there is no such domain
	 */
	DomainData findDomain(String domainId) throws ItemNotFoundException;

	/**
	 * @param domainId domain ID
	 * @return whether the domain exists
	 */
	boolean domainExists(String domainId);

	/**
	 * @param domain the domain to create
	 * @return the created domain
	 * @throws ItemExistsException if the domain exists
	 */
	DomainData createDomain(DomainData domain) throws ItemExistsException;

	/**
	 * @param domain the new state of the domain
	 * @return the updated domain
	 * @throws ItemNotFoundException if there is no such domain
	 */
	DomainData updateDomain(DomainData domain) throws ItemNotFoundException;

	/**
	 * Deletes a domain and the credentials held in it.
	 *
	 * @param domainId domain ID
	 * @throws ItemNotFoundException if there is no such domain
	 */
	void deleteDomain(String domainId) throws ItemNotFoundException;

	/**
	 * @param domainId domain ID
	 * @param options the filter
	 * @return the credentials held in the domain that pass the filter
	 * @throws ItemNotFoundException if there is no such domain
	 */
	List<PasswordCredentialData> findDomainCredentials(String domainId, DomainCredentialsQueryOptions options)
			throws ItemNotFoundException;

	/**
	 * @param type USER or GROUP
	 * @param identityId identity ID
	 * @param options the filters
	 * @return the credentials of the identity that pass the filters
	 * @throws ItemNotFoundException if the identity cannot be found
	 */
	List<PasswordCredentialData> findAllCredentials(Type type, String identityId, CredentialQueryOptions options)
			throws ItemNotFoundException;

	/**
	 * @param type USER or GROUP
	 * @param identityId identity ID
	 * @param domainId domain ID
	 * @return the credential of the identity in the domain
	 * @throws ItemNotFoundException if there is no such credential
	 * @throws MultipleCredentialsForIdentityInDomainException if there are several
	 */
	PasswordCredentialData findCredential(Type type, String identityId, String domainId)
			throws ItemNotFoundException, MultipleCredentialsForIdentityInDomainException;

	/**
	 * @param type USER or GROUP
	 * @param identityId identity ID
	 * @param credential the credential, naming its domain
	 * @return the created credential
	 * @throws ItemNotFoundException if there is no such domain
	 * @throws ItemExistsException if the identity holds a credential in the domain
	 * @throws NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException if the
	 *           domain is not outbound and another identity holds the user name in it
	 */
	PasswordCredentialData createCredential(Type type, String identityId, PasswordCredentialData credential)
			throws ItemNotFoundException, ItemExistsException,
			NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException;

	/**
	 * @param type USER or GROUP
	 * @param identityId identity ID
	 * @param credential the new state of the credential, naming its domain
	 * @return the updated credential
	 * @throws ItemNotFoundException if there is no such credential
	 * @throws MultipleCredentialsForIdentityInDomainException if there are several
	 * @throws NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException if the
	 *           domain is not outbound and another identity holds the user name in it
	 */
	PasswordCredentialData updateCredential(Type type, String identityId, PasswordCredentialData credential)
			throws ItemNotFoundException, MultipleCredentialsForIdentityInDomainException,
			NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException;

	/**
	 * @param type USER or GROUP
	 * @param identityId identity ID
	 * @param domainId domain ID
	 * @throws ItemNotFoundException if there is no such credential
	 * @throws MultipleCredentialsForIdentityInDomainException if there are several
	 */
	void deleteCredential(Type type, String identityId, String domainId)
			throws ItemNotFoundException, MultipleCredentialsForIdentityInDomainException;

	/**
	 * Sets the password of a credential to a new secret.
	 *
	 * @param type USER or GROUP
	 * @param identityId identity ID
	 * @param domainId domain ID
	 * @param secret the new secret
	 * @throws ItemNotFoundException if there is no such credential
	 * @throws MultipleCredentialsForIdentityInDomainException if there are several
	 */
	void updateCredentialSecret(Type type, String identityId, String domainId, SecretRequestData secret)
			throws ItemNotFoundException, MultipleCredentialsForIdentityInDomainException;
}
