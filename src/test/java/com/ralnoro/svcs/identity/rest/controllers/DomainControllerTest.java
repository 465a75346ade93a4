/*
 * Drives the authentication-domain routes through MockMvc. It covers creation and lookup by HEAD
 * and GET, filtering, sorting and paging of the domain list, the rule that only sasadm changes
 * domains, and the listing of credentials by domain. Before each test it creates DB (outbound) and
 * WEB (trusted). The DOMAIN and CREDENTIAL media types are package-private so that
 * CredentialControllerTest can import them statically.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.HEAD;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Before;
import org.junit.Test;

/**
 * Authentication domains and the credentials held in them.
 */
public class DomainControllerTest extends WebTestSupport {

	/**
	 * The domain and credential media types sent with request bodies; CredentialControllerTest
	 * reuses both.
	 */
	static final String DOMAIN = "application/vnd.sas.authentication.domain+json";
	static final String CREDENTIAL = "application/vnd.sas.identity.credential.password+json";

	/**
	 * Creates the outbound domain DB and the domain WEB, which is not outbound.
	 */
	@Before
	public void createDomains() throws Exception {
		send(POST, "/domains", "sasadm", DOMAIN, "{\"id\":\"DB\",\"description\":\"Database\",\"outbound\":true}")
				.andExpect(status().isCreated())
				.andExpect(jsonPath("$.links[0].href").value(BASE + "/domains/DB"));
		// WEB is trusted but not outbound, so the outbound filter and the trusted filter each
		// match exactly one domain.
		send(POST, "/domains", "sasadm", DOMAIN, "{\"id\":\"WEB\",\"description\":\"Web\",\"trusted\":true}")
				.andExpect(status().isCreated());
	}

	@Test
	public void domainsAreCreatedOnceAndNeedAnId() throws Exception {
		// Creating DB again is 409, and a body without an id is 400.
		send(POST, "/domains", "sasadm", DOMAIN, "{\"id\":\"DB\"}").andExpect(status().isConflict());
		send(POST, "/domains", "sasadm", DOMAIN, "{}").andExpect(status().isBadRequest());
		// HEAD and GET are open to bob, who is not an administrator; an unknown id is 404 for
		// both.
		mvc.perform(call(HEAD, "/domains/DB", "bob")).andExpect(status().isOk());
		mvc.perform(call(HEAD, "/domains/NOPE", "bob")).andExpect(status().isNotFound());
		mvc.perform(call(GET, "/domains/DB", "bob")).andExpect(jsonPath("$.outbound").value(true));
		mvc.perform(call(GET, "/domains/NOPE", "bob")).andExpect(status().isNotFound());
	}

	@Test
	public void domainsAreFilteredSortedAndPaged() throws Exception {
		mvc.perform(call(GET, "/domains?outbound=true", "bob")).andExpect(jsonPath("$.count").value(1))
				.andExpect(jsonPath("$.items[0].id").value("DB"));
		mvc.perform(call(GET, "/domains?trusted=true", "bob")).andExpect(jsonPath("$.count").value(1))
				.andExpect(jsonPath("$.items[0].id").value("WEB"));
		// Both ids match, and DB comes first even though the query lists WEB first, so the order
		// of the id parameters does not set the result order.
		mvc.perform(call(GET, "/domains?id=WEB&id=DB", "bob")).andExpect(jsonPath("$.count").value(2))
				.andExpect(jsonPath("$.items[0].id").value("DB"));
		// Sorted by description descending, "Web" comes before "Database", so WEB is on the
		// single-item page. count stays 2, the total rather than the page size, and a next link
		// appears because one item remains.
		mvc.perform(call(GET, "/domains?sortBy=description:descending&limit=1", "bob"))
				.andExpect(jsonPath("$.count").value(2))
				.andExpect(jsonPath("$.items[0].id").value("WEB"))
				.andExpect(jsonPath("$.links[0].rel").value("next"));
		// Sorting by outbound and then by id descending puts WEB (outbound false) before DB
		// (outbound true), so false sorts ahead of true in ascending order.
		mvc.perform(call(GET, "/domains?sortBy=outbound,id:descending", "bob"))
				.andExpect(jsonPath("$.items[0].id").value("WEB"));
		// An unknown sort key is 400, with a message naming the key.
		mvc.perform(call(GET, "/domains?sortBy=color", "bob")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message", containsString("color")));
	}

	@Test
	public void onlyAdministratorsCreateUpdateAndDeleteDomains() throws Exception {
		// alice's create is refused, and the HEAD confirms that MAIL was not stored anyway.
		send(POST, "/domains", "alice", DOMAIN, "{\"id\":\"MAIL\"}").andExpect(status().isForbidden());
		mvc.perform(call(HEAD, "/domains/MAIL", "bob")).andExpect(status().isNotFound());
		send(PUT, "/domains/DB", "alice", DOMAIN, "{\"id\":\"DB\"}").andExpect(status().isForbidden());
		// The body id WEB differs from the path id DB, so the update is 400. An unknown path id on
		// the next line is 404.
		send(PUT, "/domains/DB", "sasadm", DOMAIN, "{\"id\":\"WEB\"}").andExpect(status().isBadRequest());
		send(PUT, "/domains/NOPE", "sasadm", DOMAIN, "{\"id\":\"NOPE\"}").andExpect(status().isNotFound());
		send(PUT, "/domains/DB", "sasadm", DOMAIN, "{\"id\":\"DB\",\"description\":\"Main\",\"outbound\":true}")
				.andExpect(status().isOk()).andExpect(jsonPath("$.description").value("Main"));
		mvc.perform(call(GET, "/domains/DB", "bob")).andExpect(jsonPath("$.description").value("Main"));
		// alice may not delete. sasadm's delete answers 204, and a second delete is 404.
		mvc.perform(call(DELETE, "/domains/DB", "alice")).andExpect(status().isForbidden());
		mvc.perform(call(DELETE, "/domains/DB", "sasadm")).andExpect(status().isNoContent());
		mvc.perform(call(DELETE, "/domains/DB", "sasadm")).andExpect(status().isNotFound());
	}

	/**
	 * Deleting DB removes alice's credential in it, so recreating a domain with the same id does
	 * not bring the credential back.
	 */
	@Test
	public void credentialsGoWithTheirDomain() throws Exception {
		send(POST, "/users/alice/credentials", "alice", CREDENTIAL, "{\"domain\":\"DB\",\"userName\":\"a\"}")
				.andExpect(status().isCreated());
		mvc.perform(call(DELETE, "/domains/DB", "sasadm")).andExpect(status().isNoContent());
		send(POST, "/domains", "sasadm", DOMAIN, "{\"id\":\"DB\"}").andExpect(status().isCreated());
		mvc.perform(call(GET, "/users/alice/credentials/DB", "alice")).andExpect(status().isNotFound());
	}

	@Test
	public void domainCredentialsAreFilteredSortedByUserNameAndPaged() throws Exception {
		// Three credentials in DB, held by bob, alice and the Sales group. These statuses are not
		// checked.
		send(POST, "/users/bob/credentials", "bob", CREDENTIAL, "{\"domain\":\"DB\",\"userName\":\"zed\"}");
		send(POST, "/users/alice/credentials", "alice", CREDENTIAL, "{\"domain\":\"DB\",\"userName\":\"amy\"}");
		send(POST, "/groups/Sales/credentials", "sasadm", CREDENTIAL, "{\"domain\":\"DB\",\"userName\":\"mid\"}");
		// With limit 2, count is still 3, the total. Items come in user-name order (amy, mid,
		// zed), so the third needs the next link. Item 1 belongs to a group, so its link lies
		// under /groups.
		mvc.perform(call(GET, "/domains/DB/credentials?limit=2", "bob")).andExpect(status().isOk())
				.andExpect(jsonPath("$.count").value(3))
				.andExpect(jsonPath("$.items[0].userName").value("amy"))
				.andExpect(jsonPath("$.items[1].userName").value("mid"))
				.andExpect(jsonPath("$.items[1].links[0].href").value(BASE + "/groups/Sales/credentials/DB"))
				.andExpect(jsonPath("$.links[0].rel").value("next"));
		// The userName filter finds only bob's credential, reported by identityId.
		mvc.perform(call(GET, "/domains/DB/credentials?userName=zed", "bob")).andExpect(jsonPath("$.count").value(1))
				.andExpect(jsonPath("$.items[0].identityId").value("bob"));
		mvc.perform(call(GET, "/domains/NOPE/credentials", "bob")).andExpect(status().isNotFound());
	}
}
