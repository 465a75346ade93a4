/*
 * Drives the group routes through MockMvc. Administrators create, read, update and delete groups,
 * while others are refused and clashing changes fail. The group collection answers in JSON or XML,
 * members are added and removed, and nested members and memberships are listed to a given depth.
 * One test calls IdentityAdminService directly, with a security context set by hand. The
 * assertions expect the stored groups Analysts, Sales and SASAdministrators, with Analysts and bob
 * in Sales and alice in Analysts.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.HEAD;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.IdentityAdminService;
import com.ralnoro.svcs.identity.client.IdentityNotFoundException;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Groups, their members and memberships, and the administrator rule for changes.
 */
public class GroupControllerTest extends WebTestSupport {

	@Autowired
	private IdentityAdminService identityAdminService;

	@Test
	public void administratorCreatesReadsUpdatesAndDeletesAGroup() throws Exception {
		// Creating a group answers 200, not the 201 that domains and credentials return, and the
		// new group gets the provider "local".
		send(POST, "/groups", "sasadm", GROUP, "{\"id\":\"Ops\",\"name\":\"Operations\"}").andExpect(status().isOk())
				.andExpect(jsonPath("$.providerId").value("local"));
		mvc.perform(call(HEAD, "/groups/Ops", "bob")).andExpect(status().isOk());
		mvc.perform(call(GET, "/groups/Ops", "bob")).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("Operations"))
				.andExpect(jsonPath("$.links[0].href").value(BASE + "/groups/Ops"))
				.andExpect(jsonPath("$.links[3].rel").value("update"));
		// The summary media type returns five links, with members at index 3, where the full
		// representation has update.
		mvc.perform(call(GET, "/groups/Ops", "bob").accept("application/vnd.sas.identity.group.summary+json"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.links.length()").value(5))
				.andExpect(jsonPath("$.links[3].rel").value("members"));
		send(PUT, "/groups/Ops", "sasadm", GROUP, "{\"id\":\"Ops\",\"name\":\"Operations team\",\"description\":\"Ops\"}")
				.andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Operations team"));
		mvc.perform(call(GET, "/groups/Ops", "bob")).andExpect(jsonPath("$.description").value("Ops"));
		mvc.perform(call(DELETE, "/groups/Ops", "sasadm")).andExpect(status().isNoContent());
		mvc.perform(call(HEAD, "/groups/Ops", "bob")).andExpect(status().isNotFound());
		mvc.perform(call(GET, "/groups/Ops", "bob")).andExpect(status().isNotFound());
		// The path segment decodes once to "%zz", which is not a valid escape, and the request is
		// answered with 400 and a message containing "Unable to decode".
		mvc.perform(call(GET, "/groups/%25zz", "bob")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message", containsString("Unable to decode")));
	}

	@Test
	public void changesAreRefusedToOthersAndWhenTheyClash() throws Exception {
		send(POST, "/groups", "alice", GROUP, "{\"id\":\"Ops\"}").andExpect(status().isForbidden());
		// Sales already exists, so creating it is 409. A body without an id on the next line is
		// 400.
		send(POST, "/groups", "sasadm", GROUP, "{\"id\":\"Sales\"}").andExpect(status().isConflict());
		send(POST, "/groups", "sasadm", GROUP, "{\"name\":\"No id\"}").andExpect(status().isBadRequest());
		send(PUT, "/groups/Sales", "alice", GROUP, "{\"id\":\"Sales\"}").andExpect(status().isForbidden());
		// The body id Analysts differs from the path id Sales, so the update is 400.
		send(PUT, "/groups/Sales", "sasadm", GROUP, "{\"id\":\"Analysts\"}").andExpect(status().isBadRequest());
		send(PUT, "/groups/Nope", "sasadm", GROUP, "{\"id\":\"Nope\"}").andExpect(status().isNotFound());
		mvc.perform(call(DELETE, "/groups/Sales", "alice")).andExpect(status().isForbidden());
		mvc.perform(call(DELETE, "/groups/Nope", "sasadm")).andExpect(status().isNotFound());
	}

	@Test
	public void groupsCollectionAnswersJsonOrXml() throws Exception {
		// count 3 is the total number of groups, not the page size. Sorted by id, Sales at index 1
		// follows Analysts and precedes SASAdministrators, an order that holds only if the
		// comparison ignores case.
		mvc.perform(call(GET, "/groups?sortBy=id&start=1", "bob")).andExpect(status().isOk())
				.andExpect(jsonPath("$.count").value(3))
				.andExpect(jsonPath("$.items[0].id").value("Sales"))
				.andExpect(jsonPath("$.links[1].rel").value("self"))
				.andExpect(jsonPath("$.links[2].rel").value("create"));
		// The same collection can be asked for as XML, where count is an element.
		mvc.perform(call(GET, "/groups", "bob").accept("application/vnd.sas.collection+xml"))
				.andExpect(status().isOk()).andExpect(content().string(containsString("<count>3</count>")));
	}

	@Test
	public void membersAreAddedAndRemovedByAdministrators() throws Exception {
		String alice = "{\"id\":\"alice\",\"type\":\"user\"}";
		// alice may not add members; sasadm may, and Sales then lists three members with alice
		// first.
		send(POST, "/groups/Sales/members", "alice", MEMBER, alice).andExpect(status().isForbidden());
		send(POST, "/groups/Sales/members", "sasadm", MEMBER, alice).andExpect(status().isOk());
		mvc.perform(call(GET, "/groups/Sales/members", "bob")).andExpect(jsonPath("$.count").value(3))
				.andExpect(jsonPath("$.items[0].id").value("alice"));
		// An unknown identity type is 400, an unknown user is 404, and an unknown group is 404.
		send(POST, "/groups/Sales/members", "sasadm", MEMBER, "{\"id\":\"alice\",\"type\":\"robot\"}")
				.andExpect(status().isBadRequest());
		send(POST, "/groups/Sales/members", "sasadm", MEMBER, "{\"id\":\"nobody\",\"type\":\"user\"}")
				.andExpect(status().isNotFound());
		send(POST, "/groups/Nope/members", "sasadm", MEMBER, alice).andExpect(status().isNotFound());
		// DELETE carries the member in its body. Removing alice twice gives 200 and then 404.
		send(DELETE, "/groups/Sales/members", "sasadm", MEMBER, alice).andExpect(status().isOk());
		send(DELETE, "/groups/Sales/members", "sasadm", MEMBER, alice).andExpect(status().isNotFound());
		send(DELETE, "/groups/Sales/members", "alice", MEMBER, "{\"id\":\"bob\",\"type\":\"user\"}")
				.andExpect(status().isForbidden());
		// After alice is gone, Sales has two members. The first link of the member at index 1
		// (bob) is then used, with BASE removed, as the path of a working DELETE.
		String members = mvc.perform(call(GET, "/groups/Sales/members", "bob")).andExpect(jsonPath("$.count").value(2))
				.andReturn().getResponse().getContentAsString();
		String deleteLink = JsonPath.read(members, "$.items[1].links[0].href");
		send(DELETE, deleteLink.substring(BASE.length()), "sasadm", MEMBER, "{\"id\":\"bob\",\"type\":\"user\"}")
				.andExpect(status().isOk());
	}

	/**
	 * The service is called directly, so the test stores an authentication for sasadm in the
	 * holder itself. Ghost was never stored, so the call throws IdentityNotFoundException.
	 */
	@Test(expected = IdentityNotFoundException.class)
	public void onlyStoredIdentitiesBecomeMembers() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("sasadm", null));
		try {
			identityAdminService.addMembership(new Group("Sales", "Sales", null, "local"),
					new Group("Ghost", "Ghost", null, "local"));
		} finally {
			// Clears the context in finally so the authentication does not carry over to later
			// work on this thread.
			SecurityContextHolder.clearContext();
		}
	}

	@Test
	public void aGroupCannotContainItself() throws Exception {
		// Putting Sales into itself is 405. Putting Sales into Analysts, which is already a member
		// of Sales, is 405 too.
		send(POST, "/groups/Sales/members", "sasadm", MEMBER, "{\"id\":\"Sales\",\"type\":\"group\"}")
				.andExpect(status().isMethodNotAllowed());
		send(POST, "/groups/Analysts/members", "sasadm", MEMBER, "{\"id\":\"Sales\",\"type\":\"group\"}")
				.andExpect(status().isMethodNotAllowed());
	}

	@Test
	public void administratorsIncludeMembersOfNestedGroups() throws Exception {
		// After Analysts joins SASAdministrators, alice (a member of Analysts) may create a group.
		// bob, a member of Sales only, still may not.
		send(POST, "/groups/SASAdministrators/members", "sasadm", MEMBER, "{\"id\":\"Analysts\",\"type\":\"group\"}")
				.andExpect(status().isOk());
		send(POST, "/groups", "alice", GROUP, "{\"id\":\"Ops\"}").andExpect(status().isOk());
		send(POST, "/groups", "bob", GROUP, "{\"id\":\"Ops2\"}").andExpect(status().isForbidden());
	}

	@Test
	public void membersNestToTheDepth() throws Exception {
		// With depth 2, each member group carries its own members. alice's first link points at
		// the members route of Analysts, the group she sits in.
		mvc.perform(call(GET, "/groups/Sales/members?depth=2", "bob")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[0].id").value("Analysts"))
				.andExpect(jsonPath("$.items[0].members[0].id").value("alice"))
				.andExpect(jsonPath("$.items[0].members[0].links[0].href").value(BASE + "/groups/Analysts/members"));
		// The paging links keep the depth=2 parameter.
		mvc.perform(call(GET, "/groups/Sales/members?depth=2&limit=1", "bob"))
				.andExpect(jsonPath("$.links[0].href", containsString("depth=2")))
				.andExpect(jsonPath("$.links[2].href", containsString("depth=2")));
		// Without depth, no nested members field appears; an unknown group is 404.
		mvc.perform(call(GET, "/groups/Sales/members", "bob")).andExpect(jsonPath("$.items[0].members").doesNotExist());
		mvc.perform(call(GET, "/groups/Nope/members", "bob")).andExpect(status().isNotFound());
	}

	@Test
	public void implicitMembershipsNestToTheDepth() throws Exception {
		// Company now holds Sales, so Analysts is in Sales and, through it, in Company.
		send(POST, "/groups", "sasadm", GROUP, "{\"id\":\"Company\"}").andExpect(status().isOk());
		send(POST, "/groups/Company/members", "sasadm", MEMBER, "{\"id\":\"Sales\",\"type\":\"group\"}")
				.andExpect(status().isOk());
		// With implicit=true and depth -1, the whole chain is nested: Sales, then Company inside
		// it. Depth 1 stops at Sales.
		mvc.perform(call(GET, "/groups/Analysts/memberships?implicit=true&depth=-1", "bob"))
				.andExpect(jsonPath("$.items[0].id").value("Sales"))
				.andExpect(jsonPath("$.items[0].memberships[0].id").value("Company"));
		mvc.perform(call(GET, "/groups/Analysts/memberships?implicit=true&depth=1", "bob"))
				.andExpect(jsonPath("$.items[0].memberships").doesNotExist());
		// Without implicit=true, only the one direct membership is listed, with nothing nested
		// even at depth 2.
		mvc.perform(call(GET, "/groups/Analysts/memberships?depth=2", "bob"))
				.andExpect(jsonPath("$.count").value(1))
				.andExpect(jsonPath("$.items[0].memberships").doesNotExist());
		mvc.perform(call(GET, "/groups/Nope/memberships", "bob")).andExpect(status().isNotFound());
	}
}
