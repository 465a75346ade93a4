/*
 * Checks the service root, the current-user redirect and the provider endpoints through MockMvc,
 * with each request built by call() from WebTestSupport, which signs in with the user's name as
 * the password. Link hrefs are compared against BASE, so they depend on the registered URL of the
 * application.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import static org.hamcrest.CoreMatchers.endsWith;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.HEAD;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

/**
 * The service root, the current user and the identity providers.
 */
public class RootControllerTest extends WebTestSupport {

	@Test
	public void rootLinksStartWithTheRegisteredUrlAndNeedSignIn() throws Exception {
		// Six links are expected, and link 4 carries the signed-in user's name, so its href
		// follows the user passed to call().
		mvc.perform(call(GET, "/", "alice")).andExpect(status().isOk())
				.andExpect(jsonPath("$.links.length()").value(6))
				.andExpect(jsonPath("$.links[0].href").value(BASE + "/users"))
				.andExpect(jsonPath("$.links[4].rel").value("alternateCurrentUser"))
				.andExpect(jsonPath("$.links[4].href").value(BASE + "/users/alice"))
				.andExpect(jsonPath("$.links[5].href").value(BASE + "/providers"));
		// With no Authorization header, the root answers 401.
		mvc.perform(call(GET, "/", null)).andExpect(status().isUnauthorized());
		// A hand-written Basic header is also expected to get 401.
		mvc.perform(call(GET, "/", null).header("Authorization", "Basic YWxpY2U6d3Jvbmc="))
				.andExpect(status().isUnauthorized());
	}

	@Test
	public void currentUserRedirectsToTheSignedInUser() throws Exception {
		mvc.perform(call(GET, "/currentUser", "bob")).andExpect(status().isSeeOther())
				.andExpect(header().string("Location", endsWith("/identities/rest/users/bob")));
		// HEAD must redirect just as GET does, shown here for a second user.
		mvc.perform(call(HEAD, "/currentUser", "sasadm")).andExpect(status().isSeeOther())
				.andExpect(header().string("Location", endsWith("/identities/rest/users/sasadm")));
	}

	@Test
	public void providersListTheLocalProvider() throws Exception {
		mvc.perform(call(GET, "/providers", "bob")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items.length()").value(1))
				.andExpect(jsonPath("$.items[0].id").value("local"))
				.andExpect(jsonPath("$.items[0].links[0].href").value(BASE + "/providers/local"));
		mvc.perform(call(GET, "/providers/local", "bob")).andExpect(status().isOk())
				.andExpect(jsonPath("$.id").value("local"));
		// An unknown provider id answers 404.
		mvc.perform(call(GET, "/providers/nope", "bob")).andExpect(status().isNotFound());
	}
}
