/*
 * Checks the identities collection through MockMvc: filter expressions, sort keys with tie-breaks,
 * paging links that carry the filter, error codes for bad filters and sort keys, and the
 * system-property switch that restricts listing routes to administrators. The assertions expect
 * six identities in all, users and groups together, each reported with its type.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

/**
 * The identities collection: filters, sort keys, paging, and the admin-only start.
 */
public class IdentityControllerTest extends WebTestSupport {

	@Test
	public void identitiesAreFilteredSortedAndPaged() throws Exception {
		// %27 is an apostrophe around the filter value. count 4 is the number of matches. The page
		// holds 2 items, so the next link starts at 2, and a last link is present.
		mvc.perform(call(GET, "/identities?filter=contains(name,%27a%27)&sortBy=name:descending&limit=2", "bob"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.count").value(4))
				.andExpect(jsonPath("$.items.length()").value(2))
				.andExpect(jsonPath("$.items[0].id").value("SASAdministrators"))
				.andExpect(jsonPath("$.items[0].type").value("group"))
				.andExpect(jsonPath("$.items[0].links[0].href").value(BASE + "/groups/SASAdministrators"))
				.andExpect(jsonPath("$.items[1].id").value("sasadm"))
				.andExpect(jsonPath("$.items[1].type").value("user"))
				.andExpect(jsonPath("$.links[0].rel").value("next"))
				.andExpect(jsonPath("$.links[0].href", containsString("start=2&limit=2")))
				.andExpect(jsonPath("$.links[1].rel").value("last"));
		// In the paging links the filter is re-encoded: the space becomes '+', and the
		// parentheses, comma, quotes and ampersand become percent escapes. The escaped '&' keeps
		// the filter from splitting the query.
		String filter = "&filter=ne%28name%2C%27a+%26b%27%29";
		mvc.perform(call(GET, "/identities?filter=ne(name,%27a%20%26b%27)&limit=5", "bob"))
				.andExpect(jsonPath("$.links[0].href").value(BASE + "/identities?start=5&limit=5" + filter))
				.andExpect(jsonPath("$.links[2].href").value(BASE + "/identities?start=0&limit=5" + filter));
	}

	@Test
	public void filterFunctionsCombine() throws Exception {
		// and/not combine: names starting with S, with Sales excluded, leave two matches.
		mvc.perform(call(GET, "/identities?filter=and(startsWith(name,%27S%27),not(eq(id,%27Sales%27)))", "bob"))
				.andExpect(jsonPath("$.count").value(2))
				.andExpect(jsonPath("$.items[0].id").value("sasadm"))
				.andExpect(jsonPath("$.items[1].id").value("SASAdministrators"));
		// Values may also be quoted with double quotes (%22), and a space may follow the comma
		// between arguments of or.
		mvc.perform(call(GET, "/identities?filter=or(eq(id,%22bob%22),%20endsWith(description,%27staff%27))", "bob"))
				.andExpect(jsonPath("$.count").value(2))
				.andExpect(jsonPath("$.items[0].id").value("bob"))
				.andExpect(jsonPath("$.items[1].id").value("Sales"))
				.andExpect(jsonPath("$.items[1].type").value("group"));
		// ne excludes bob alone, so five of the six identities remain.
		mvc.perform(call(GET, "/identities?filter=ne(id,%27bob%27)", "bob")).andExpect(jsonPath("$.count").value(5));
	}

	@Test
	public void laterSortKeysBreakTiesAndLastPageLinksBack() throws Exception {
		// Sorted by providerId and then id descending, Analysts precedes alice, which holds only
		// if the id comparison ignores case. start=4 with limit=2 is the last page of 6, so there
		// are first and prev links (prev at start 2) and no next link.
		mvc.perform(call(GET, "/identities?sortBy=providerId,id:descending&start=4&limit=2", "bob"))
				.andExpect(jsonPath("$.count").value(6))
				.andExpect(jsonPath("$.items[0].id").value("Analysts"))
				.andExpect(jsonPath("$.items[1].id").value("alice"))
				.andExpect(jsonPath("$.links[0].rel").value("first"))
				.andExpect(jsonPath("$.links[1].rel").value("prev"))
				.andExpect(jsonPath("$.links[1].href", containsString("start=2&limit=2")))
				.andExpect(jsonPath("$.links[2].rel").value("self"));
	}

	@Test
	public void badFiltersAndSortKeysAreBadRequests() throws Exception {
		// Each string here is a malformed filter: an unclosed call, an unknown function, an
		// unquoted value, not with two arguments, and trailing text.
		for (String filter : new String[] { "eq(name", "foo(name,%27a%27)", "eq(name,a)", "not(eq(id,%27a%27),eq(id,%27b%27))",
				"eq(id,%27a%27)x" }) {
			mvc.perform(call(GET, "/identities?filter=" + filter, "bob")).andExpect(status().isBadRequest())
					.andExpect(jsonPath("$.errorCode").value(1200));
		}
		// An unknown filter field shares error code 1200 with the syntax errors above, while an
		// unknown sort key gets 1100.
		mvc.perform(call(GET, "/identities?filter=eq(shoeSize,%279%27)", "bob")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.errorCode").value(1200));
		mvc.perform(call(GET, "/identities?sortBy=shoeSize", "bob")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.errorCode").value(1100));
		// An unknown sort direction is 400; the error code is not checked here.
		mvc.perform(call(GET, "/identities?sortBy=name:upwards", "bob")).andExpect(status().isBadRequest());
	}

	@Test
	public void adminOnlyStartAnswersOthers401() throws Exception {
		// With the flag listing groups and identities, every path below answers alice 401 with
		// code 1250, while sasadm still gets 200.
		System.setProperty(AuthorizationUtil.REQUIRE_ADMIN_USER_ROLE_FLAG, "groups, identities");
		try {
			for (String path : new String[] { "/identities", "/groups", "/groups/Sales", "/groups/Sales/members",
					"/groups/Analysts/memberships" }) {
				mvc.perform(call(GET, path, "alice")).andExpect(status().isUnauthorized())
						.andExpect(jsonPath("$.errorCode").value(1250));
				mvc.perform(call(GET, path, "sasadm")).andExpect(status().isOk());
			}
		} finally {
			// The property is cleared in finally so the restriction does not reach later tests.
			System.clearProperty(AuthorizationUtil.REQUIRE_ADMIN_USER_ROLE_FLAG);
		}
	}
}
