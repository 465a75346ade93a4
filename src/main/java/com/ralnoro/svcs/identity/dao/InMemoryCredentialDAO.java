/*
 * Keeps authentication domains in an insertion-ordered map by ID and all password credentials in
 * one list, and serves every call from them under the instance lock, since each public method is
 * synchronized. No stored object is ever returned: results are copies made by the copy helpers,
 * and writes store a copy of the caller's object, so changes made later by callers do not reach
 * the store. Lookups go through storedDomain and storedCredential, which throw
 * ItemNotFoundException for a missing domain or credential. Creating or updating a credential
 * first resolves the domain, then checks the credential and user-name rules before touching the
 * list.
 */
package com.ralnoro.svcs.identity.dao;

import com.ralnoro.svcs.identity.client.IdentityType;
import com.ralnoro.svcs.identity.client.InvalidRequestException;
import com.ralnoro.svcs.identity.rest.model.DomainData;
import com.ralnoro.svcs.identity.rest.model.PasswordCredentialData;
import com.ralnoro.svcs.identity.rest.model.SecretRequestData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Credential store held in memory. It hands out copies, so that callers may add links to them.
 */
public class InMemoryCredentialDAO implements CredentialDAO {

	/**
	 * Keyed by domain ID; the LinkedHashMap keeps the order in which domains were first added, and
	 * updateDomain's put on an existing key keeps that position.
	 */
	private final Map<String, DomainData> domains = new LinkedHashMap<String, DomainData>();
	/**
	 * createCredential refuses a second credential for the same identity type, identity ID and
	 * domain, so the list holds at most one for each of these triples.
	 */
	private final List<PasswordCredentialData> credentials = new ArrayList<PasswordCredentialData>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized List<DomainData> findAllDomains(DomainQueryOptions options) {
		List<DomainData> result = new ArrayList<DomainData>();
		for (DomainData domain : domains.values()) {
			// Each null filter lets every domain through. A Boolean filter is unboxed against the
			// domain's flag, so outbound set to TRUE keeps only outbound domains. The options
			// object itself must not be null.
			if ((options.getIds() == null || options.getIds().contains(domain.getId()))
					&& (options.getOutbound() == null || options.getOutbound() == domain.isOutbound())
					&& (options.getTrusted() == null || options.getTrusted() == domain.isTrusted())) {
				result.add(copy(domain));
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized DomainData findDomain(String domainId) throws ItemNotFoundException {
		// A missing domain throws before anything is copied.
		return copy(storedDomain(domainId));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean domainExists(String domainId) {
		return domains.containsKey(domainId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized DomainData createDomain(DomainData domain) throws ItemExistsException {
		// A duplicate ID is refused. The stored copy and the returned copy are separate objects,
		// so neither the caller's argument nor the result shares state with the store.
		if (domains.containsKey(domain.getId())) {
			throw new ItemExistsException("Domain " + domain.getId() + " exists.");
		}
		domains.put(domain.getId(), copy(domain));
		return copy(domain);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized DomainData updateDomain(DomainData domain) throws ItemNotFoundException {
		// Used only for its not-found check. Without it, put would silently create a domain that
		// does not exist.
		storedDomain(domain.getId());
		domains.put(domain.getId(), copy(domain));
		return copy(domain);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void deleteDomain(String domainId) throws ItemNotFoundException {
		storedDomain(domainId);
		domains.remove(domainId);
		// Credentials held in the removed domain are dropped as well, so none is left pointing at
		// a domain that is gone.
		credentials.removeIf(credential -> credential.getDomain().equals(domainId));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized List<PasswordCredentialData> findDomainCredentials(String domainId,
			DomainCredentialsQueryOptions options) throws ItemNotFoundException {
		// Checked first, so an unknown domain throws instead of yielding an empty list.
		storedDomain(domainId);
		List<PasswordCredentialData> result = new ArrayList<PasswordCredentialData>();
		for (PasswordCredentialData credential : credentials) {
			if (credential.getDomain().equals(domainId)
					&& (options.getUserNames() == null || options.getUserNames().contains(credential.getUserName()))) {
				result.add(copy(credential));
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized List<PasswordCredentialData> findAllCredentials(Type type, String identityId,
			CredentialQueryOptions options) {
		// No identity check is made here, so an unknown identity yields an empty list rather than
		// ItemNotFoundException.
		List<PasswordCredentialData> result = new ArrayList<PasswordCredentialData>();
		for (PasswordCredentialData credential : credentials) {
			if (heldBy(credential, type, identityId)
					&& (options.getUserNames() == null || options.getUserNames().contains(credential.getUserName()))
					&& (options.getDomains() == null || options.getDomains().contains(credential.getDomain()))) {
				result.add(copy(credential));
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized PasswordCredentialData findCredential(Type type, String identityId, String domainId)
			throws ItemNotFoundException {
		return copy(storedCredential(type, identityId, domainId));
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws InvalidRequestException if the credential names no domain
	 */
	@Override
	public synchronized PasswordCredentialData createCredential(Type type, String identityId,
			PasswordCredentialData credential) throws ItemNotFoundException, ItemExistsException,
			NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException {
		// Tested before the domain lookup, so a missing domain name gives a runtime
		// InvalidRequestException with code 1000, not ItemNotFoundException.
		if (credential.getDomain() == null) {
			throw new InvalidRequestException("No domain specified in request body.", 1000);
		}
		DomainData domain = storedDomain(credential.getDomain());
		if (heldCredential(type, identityId, domain.getId()) != null) {
			throw new ItemExistsException(identityId + " holds a credential in domain " + domain.getId() + ".");
		}
		checkUserName(domain, type, identityId, credential.getUserName());
		// Copying before setting the identity fields leaves the caller's object unchanged and
		// replaces any identity ID or type given in the body.
		PasswordCredentialData created = copy(credential);
		created.setIdentityId(identityId);
		created.setIdentityType(typeValue(type));
		credentials.add(created);
		return copy(created);
	}

	/**
	 * {@inheritDoc} The password stays when the credential gives none.
	 */
	@Override
	public synchronized PasswordCredentialData updateCredential(Type type, String identityId,
			PasswordCredentialData credential)
			throws ItemNotFoundException, NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException {
		// The domain is resolved first, so an unknown domain reports type DOMAIN, while a known
		// domain without this identity's credential reports type CREDENTIAL.
		DomainData domain = storedDomain(credential.getDomain());
		PasswordCredentialData stored = storedCredential(type, identityId, domain.getId());
		// A user name already held by this same identity passes, so keeping one's own name never
		// fails.
		checkUserName(domain, type, identityId, credential.getUserName());
		// Changes the stored object in place. The user name is always overwritten, even with null,
		// while a null password leaves the old one: giving user name "x" and no password keeps the
		// old password.
		stored.setUserName(credential.getUserName());
		if (credential.getPassword() != null) {
			stored.setPassword(credential.getPassword());
		}
		return copy(stored);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void deleteCredential(Type type, String identityId, String domainId)
			throws ItemNotFoundException {
		credentials.remove(storedCredential(type, identityId, domainId));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void updateCredentialSecret(Type type, String identityId, String domainId,
			SecretRequestData secret) throws ItemNotFoundException {
		// Overwrites the password of the stored object in place; nothing else changes.
		storedCredential(type, identityId, domainId).setPassword(secret.getSecret());
	}

	private DomainData storedDomain(String domainId) throws ItemNotFoundException {
		DomainData domain = domains.get(domainId);
		if (domain == null) {
			throw new ItemNotFoundException(Type.DOMAIN, "Domain " + domainId + " does not exist.");
		}
		return domain;
	}

	private PasswordCredentialData storedCredential(Type type, String identityId, String domainId)
			throws ItemNotFoundException {
		PasswordCredentialData credential = heldCredential(type, identityId, domainId);
		if (credential == null) {
			throw new ItemNotFoundException(Type.CREDENTIAL, identityId + " holds no credential in domain " + domainId + ".");
		}
		return credential;
	}

	/* The stored credential of an identity in a domain, or null. */
	private PasswordCredentialData heldCredential(Type type, String identityId, String domainId) {
		// The first credential in creation order that matches the domain and the holder wins.
		for (PasswordCredentialData credential : credentials) {
			if (credential.getDomain().equals(domainId) && heldBy(credential, type, identityId)) {
				return credential;
			}
		}
		return null;
	}

	/* In a domain that is not outbound, a user name belongs to one identity only. */
	private void checkUserName(DomainData domain, Type type, String identityId, String userName)
			throws NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException {
		// Outbound domains let several identities use the same user name.
		if (domain.isOutbound()) {
			return;
		}
		for (PasswordCredentialData held : credentials) {
			// Objects.equals makes two null user names match. For example, if user "alice" holds
			// name "x" in a domain that is not outbound, giving "x" to group "g" throws, while
			// alice's own update with "x" passes.
			if (held.getDomain().equals(domain.getId()) && Objects.equals(held.getUserName(), userName)
					&& !heldBy(held, type, identityId)) {
				throw new NonOutboundOnlyDomainCredentialExistsUnderADifferentIdentityException("User name " + userName
						+ " belongs to " + held.getIdentityId() + " in domain " + domain.getId() + ".");
			}
		}
	}

	private static boolean heldBy(PasswordCredentialData credential, Type type, String identityId) {
		// The type is compared by its REST name, so a stored credential's identity type must be
		// "user" or "group" to match.
		return credential.getIdentityType().equals(typeValue(type)) && credential.getIdentityId().equals(identityId);
	}

	private static String typeValue(Type type) {
		// Any type other than GROUP, including DOMAIN, CREDENTIAL or null, maps to "user".
		return (type == Type.GROUP ? IdentityType.GROUP : IdentityType.USER).value();
	}

	private static DomainData copy(DomainData domain) {
		// Builds a fresh object from the ID, description and the trusted and outbound flags.
		DomainData copy = new DomainData();
		copy.setId(domain.getId());
		copy.setDescription(domain.getDescription());
		copy.setTrusted(domain.isTrusted());
		copy.setOutbound(domain.isOutbound());
		return copy;
	}

	private static PasswordCredentialData copy(PasswordCredentialData credential) {
		// All five fields, the password included, are carried into the fresh object.
		PasswordCredentialData copy = new PasswordCredentialData();
		copy.setDomain(credential.getDomain());
		copy.setIdentityId(credential.getIdentityId());
		copy.setIdentityType(credential.getIdentityType());
		copy.setUserName(credential.getUserName());
		copy.setPassword(credential.getPassword());
		return copy;
	}
}
