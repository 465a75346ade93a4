/*
 * Drives the password-credential routes under users and groups through MockMvc and checks status
 * codes, JSON fields and links. Before each test the DB domain (outbound) and the WEB domain (not
 * outbound) exist, and alice holds a DB credential with user name alice_db and password pw1. The
 * tests then check several things: who may read or change a credential, when creation or update
 * clashes, that an update without a password keeps the stored one, and that group credentials are
 * changed only by sasadm. One test attaches a java.util.logging handler to the audit advice's
 * logger to count the records written for refused secret updates.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import static com.ralnoro.svcs.identity.rest.controllers.DomainControllerTest.CREDENTIAL;
import static com.ralnoro.svcs.identity.rest.controllers.DomainControllerTest.DOMAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.svcs.identity.impl.aop.FailedUpdateCredentialSecretControllerAuditAdvice;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

/**
 * The password credentials of users and groups.
 */
public class CredentialControllerTest extends WebTestSupport {

	/**
	 * Media type for bodies sent to the secret route; it is the type that PasswordCredentialData
	 * gives its updateSecret link, plus the +json suffix.
	 */
	static final String SECRET = "application/vnd.sas.identity.secret.request+json";

	/**
	 * Creates the outbound domain DB and the domain WEB, which is not outbound, and gives
	 * alice a credential in DB.
	 */
	@Before
	public void createDomainsAndCredential() throws Exception {
		// DB is outbound and WEB is not; the user-name clash rules tested below depend on this
		// difference, so neither flag may be changed casually.
		send(POST, "/domains", "sasadm", DOMAIN, "{\"id\":\"DB\",\"outbound\":true}").andExpect(status().isCreated());
		send(POST, "/domains", "sasadm", DOMAIN, "{\"id\":\"WEB\"}").andExpect(status().isCreated());
		// The link indexes follow the order in which PasswordCredentialData.addLinks adds them
		// (self, update, delete, updateSecret, domain), so links[0] is self and links[3] is the
		// secret route; reordering addLinks breaks these checks.
		send(POST, "/users/alice/credentials", "alice", CREDENTIAL,
				"{\"domain\":\"DB\",\"userName\":\"alice_db\",\"password\":\"pw1\"}")
				.andExpect(status().isCreated())
				.andExpect(jsonPath("$.identityType").value("user"))
				.andExpect(jsonPath("$.links[0].href").value(BASE + "/users/alice/credentials/DB"))
				.andExpect(jsonPath("$.links[3].href").value(BASE + "/users/alice/credentials/DB/secret"));
	}

	@Test
	public void aUserReadsHerCredentialsFilteredByDomainAndUserName() throws Exception {
		// With a second credential in WEB, alice's list holds two items, and the check expects the
		// WEB one ("al") at index 0.
		send(POST, "/users/alice/credentials", "alice", CREDENTIAL, "{\"domain\":\"WEB\",\"userName\":\"al\"}")
				.andExpect(status().isCreated());
		mvc.perform(call(GET, "/users/alice/credentials", "alice")).andExpect(jsonPath("$.count").value(2))
				.andExpect(jsonPath("$.items[0].userName").value("al"));
		// Filtering by domain leaves one item, and the owner sees the stored password pw1 in the
		// response.
		mvc.perform(call(GET, "/users/alice/credentials?domain=DB", "alice")).andExpect(jsonPath("$.count").value(1))
				.andExpect(jsonPath("$.items[0].password").value("pw1"));
		mvc.perform(call(GET, "/users/alice/credentials?userName=al", "alice"))
				.andExpect(jsonPath("$.items[0].domain").value("WEB"));
		// Only the absence of a count field is checked here, not the status, when alice lists
		// bob's credentials.
		mvc.perform(call(GET, "/users/bob/credentials", "alice")).andExpect(jsonPath("$.count").doesNotExist());
		mvc.perform(call(GET, "/users/alice/credentials/DB", "alice")).andExpect(jsonPath("$.userName").value("alice_db"));
		// WEBX is not a domain alice holds a credential in, so the read is 404; an unknown user on
		// the next line is 404 as well.
		mvc.perform(call(GET, "/users/alice/credentials/WEBX", "alice")).andExpect(status().isNotFound());
		mvc.perform(call(GET, "/users/nobody/credentials", "alice")).andExpect(status().isNotFound());
	}

	@Test
	public void creationIsRefusedWhereItClashes() throws Exception {
		String body = "{\"domain\":\"DB\",\"userName\":\"x\"}";
		// alice already holds a DB credential, so a second one in the same domain answers 409.
		send(POST, "/users/alice/credentials", "alice", CREDENTIAL, body).andExpect(status().isConflict());
		// An unknown domain is 404, and a body with no domain at all is 400.
		send(POST, "/users/alice/credentials", "alice", CREDENTIAL, "{\"domain\":\"NOPE\"}")
				.andExpect(status().isNotFound());
		send(POST, "/users/alice/credentials", "alice", CREDENTIAL, "{\"userName\":\"x\"}")
				.andExpect(status().isBadRequest());
		// bob may not create a credential for alice (403), but sasadm may (201).
		send(POST, "/users/alice/credentials", "bob", CREDENTIAL, "{\"domain\":\"WEB\"}").andExpect(status().isForbidden());
		send(POST, "/users/alice/credentials", "sasadm", CREDENTIAL, "{\"domain\":\"WEB\"}").andExpect(status().isCreated());
	}

	/**
	 * bob may take alice_db in the outbound DB domain, but in WEB a user name already held by
	 * alice clashes, on create as well as on update. alice's own PUT with that name still
	 * succeeds, because a credential does not clash with itself.
	 */
	@Test
	public void aUserNameOfADomainThatIsNotOutboundBelongsToOneIdentity() throws Exception {
		send(POST, "/users/bob/credentials", "bob", CREDENTIAL, "{\"domain\":\"DB\",\"userName\":\"alice_db\"}")
				.andExpect(status().isCreated());
		send(POST, "/users/alice/credentials", "alice", CREDENTIAL, "{\"domain\":\"WEB\",\"userName\":\"shared\"}")
				.andExpect(status().isCreated());
		send(POST, "/users/bob/credentials", "bob", CREDENTIAL, "{\"domain\":\"WEB\",\"userName\":\"shared\"}")
				.andExpect(status().isConflict());
		send(POST, "/users/bob/credentials", "bob", CREDENTIAL, "{\"domain\":\"WEB\",\"userName\":\"own\"}")
				.andExpect(status().isCreated());
		send(PUT, "/users/bob/credentials/WEB", "bob", CREDENTIAL, "{\"domain\":\"WEB\",\"userName\":\"shared\"}")
				.andExpect(status().isConflict());
		send(PUT, "/users/alice/credentials/WEB", "alice", CREDENTIAL, "{\"domain\":\"WEB\",\"userName\":\"shared\"}")
				.andExpect(status().isOk());
	}

	@Test
	public void updatesChangeTheUserNameAndKeepThePassword() throws Exception {
		// The PUT body carries no password, yet the response still shows pw1, so an update leaves
		// the secret untouched.
		send(PUT, "/users/alice/credentials/DB", "alice", CREDENTIAL, "{\"domain\":\"DB\",\"userName\":\"alice2\"}")
				.andExpect(status().isOk()).andExpect(jsonPath("$.userName").value("alice2"))
				.andExpect(jsonPath("$.password").value("pw1"));
		// The body names WEB while the path names DB, so the mismatch is a 400.
		send(PUT, "/users/alice/credentials/DB", "alice", CREDENTIAL, "{\"domain\":\"WEB\"}")
				.andExpect(status().isBadRequest());
		send(PUT, "/users/alice/credentials/DB", "bob", CREDENTIAL, "{\"domain\":\"DB\"}").andExpect(status().isForbidden());
		// WEB exists, but alice has no credential there, so this is 404. The next request uses an
		// unknown domain and expects the exact message text, including its trailing space.
		send(PUT, "/users/alice/credentials/WEB", "alice", CREDENTIAL, "{\"domain\":\"WEB\"}")
				.andExpect(status().isNotFound());
		send(PUT, "/users/alice/credentials/NOPE", "alice", CREDENTIAL, "{\"domain\":\"NOPE\"}")
				.andExpect(status().isNotFound()).andExpect(jsonPath("$.message").value("Domain NOPE does not exist. "));
	}

	@Test
	public void refusedSecretUpdatesAreAudited() throws Exception {
		// Collects every record that the handler below receives, so the test can count audit
		// entries.
		List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The logger is looked up by the advice class name, and the handler is attached before any
		// request, so records written by that advice during the requests are caught.
		Logger audit = Logger.getLogger(FailedUpdateCredentialSecretControllerAuditAdvice.class.getName());
		audit.addHandler(handler);
		try {
			send(PUT, "/users/alice/credentials/DB/secret", "alice", SECRET, "{\"secret\":\"pw2\"}")
					.andExpect(status().isOk());
			mvc.perform(call(GET, "/users/alice/credentials/DB", "alice")).andExpect(jsonPath("$.password").value("pw2"));
			// A permitted secret update writes no audit record.
			assertEquals(0, records.size());
			send(PUT, "/users/alice/credentials/DB/secret", "bob", SECRET, "{\"secret\":\"x\"}")
					.andExpect(status().isForbidden());
			// bob's refused update on alice's credential yields exactly one record. Its message
			// names the caller, the owner and the domain.
			assertEquals(1, records.size());
			assertTrue(records.get(0).getMessage().contains("by=bob user=alice domain=DB"));
			// alice has no WEB credential, so the secret update is 404. The record count is not
			// checked after this request.
			send(PUT, "/users/alice/credentials/WEB/secret", "alice", SECRET, "{\"secret\":\"x\"}")
					.andExpect(status().isNotFound());
		} finally {
			// The handler is removed in finally so that later tests do not keep adding records to
			// this list.
			audit.removeHandler(handler);
		}
		// After bob's refused attempt and the 404, the password is still pw2.
		mvc.perform(call(GET, "/users/alice/credentials/DB", "alice")).andExpect(jsonPath("$.password").value("pw2"));
	}

	@Test
	public void groupCredentialsAreForAdministratorsToChange() throws Exception {
		String body = "{\"domain\":\"DB\",\"userName\":\"sales\"}";
		// bob may not create a group credential; sasadm may, and its self link lies under /groups
		// rather than /users.
		send(POST, "/groups/Sales/credentials", "bob", CREDENTIAL, body).andExpect(status().isForbidden());
		send(POST, "/groups/Sales/credentials", "sasadm", CREDENTIAL, body).andExpect(status().isCreated())
				.andExpect(jsonPath("$.links[0].href").value(BASE + "/groups/Sales/credentials/DB"));
		// Credentials listed under a group report identityType "group".
		mvc.perform(call(GET, "/groups/Sales/credentials", "sasadm")).andExpect(jsonPath("$.items[0].identityType").value("group"));
		// bob is refused both the secret update and the delete on the group credential. After
		// sasadm deletes it, a read is 404.
		send(PUT, "/groups/Sales/credentials/DB/secret", "bob", SECRET, "{\"secret\":\"x\"}").andExpect(status().isForbidden());
		mvc.perform(call(DELETE, "/groups/Sales/credentials/DB", "bob")).andExpect(status().isForbidden());
		mvc.perform(call(DELETE, "/groups/Sales/credentials/DB", "sasadm")).andExpect(status().isNoContent());
		mvc.perform(call(GET, "/groups/Sales/credentials/DB", "sasadm")).andExpect(status().isNotFound());
	}

	@Test
	public void deletedCredentialsAreGone() throws Exception {
		// A second delete of the same credential is 404, as is a read after the delete.
		mvc.perform(call(DELETE, "/users/alice/credentials/DB", "bob")).andExpect(status().isForbidden());
		mvc.perform(call(DELETE, "/users/alice/credentials/DB", "alice")).andExpect(status().isNoContent());
		mvc.perform(call(DELETE, "/users/alice/credentials/DB", "alice")).andExpect(status().isNotFound());
		mvc.perform(call(GET, "/users/alice/credentials/DB", "alice")).andExpect(status().isNotFound());
	}
}
