package com.ralnoro.svcs.identity.rest.controllers;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Runs requests through the web application as web.xml joins it: the root context with the
 * sign-in filter chain, and the DispatcherServlet context at /rest. Each test starts from the seed data.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
		// The first configuration is the parent. Beans of the servlet context see those of the
		// root context, as web.xml joins them. The contexts are rebuilt after each test method, so
		// changes a test makes never reach the next one.
		@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/rest-servlet.xml") })
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
public abstract class WebTestSupport {

	/** The href that links start with: the registered URL of the service and /rest. */
	protected static final String BASE = "http://localhost:8080/identities/rest";

	// Media types for the bodies given to send.
	protected static final String GROUP = "application/vnd.sas.identity.group+json";
	protected static final String MEMBER = "application/vnd.sas.identity.group.member.request+json";

	@Autowired
	private WebApplicationContext context;

	protected MockMvc mvc;

	/**
	 * Builds the client with the security filter chain, and names the application as web.xml does.
	 */
	@Before
	public void setUpClient() {
		((MockServletContext) context.getServletContext()).addInitParameter("application-name", "identities");
		// webAppContextSetup does not apply servlet filters on its own. Without this filter chain,
		// requests would skip sign-in and the 401 tests would fail.
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
	}

	/**
	 * @param method HTTP method
	 * @param path path under /identities/rest, already encoded
	 * @param user user signed in with the stand-in's password (the same as the name), or null
	 * @return the request
	 */
	protected static MockHttpServletRequestBuilder call(HttpMethod method, String path, String user) {
		// The URI must start with the context path, then the servlet path. For "/providers", the
		// context path is /identities, the servlet path is /rest and the path info is /providers.
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders
				.request(method, URI.create("/identities/rest" + path)).contextPath("/identities").servletPath("/rest");
		// A null user sends no Authorization header.
		if (user != null) {
			// The password is the name itself: "bob" gives "Basic Ym9iOmJvYg==".
			String credentials = user + ":" + user;
			request.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return request;
	}

	/**
	 * Sends a request with a body.
	 *
	 * @param method HTTP method
	 * @param path path under /identities/rest
	 * @param user user signed in
	 * @param type media type of the body
	 * @param body the body
	 * @return the result
	 * @throws Exception if the request cannot be sent
	 */
	protected ResultActions send(HttpMethod method, String path, String user, String type, String body)
			throws Exception {
		// The body is added to the request that call built, so the sign-in header is kept.
		return mvc.perform(call(method, path, user).contentType(type).content(body));
	}
}
