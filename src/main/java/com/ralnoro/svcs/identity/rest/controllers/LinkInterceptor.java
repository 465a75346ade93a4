/*
 * Before each handler runs, it reads the servlet context init parameter "application-name" and
 * fetches that application's registration from the configuration service. It then sets
 * ApplicationBaseUrl to the registered URL followed by "/rest". After the request completes, it
 * clears that value, so every set in preHandle is paired with a clear in afterCompletion.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.rest.links.ApplicationBaseUrl;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Preprocessor for HTTP requests. Gets the application registration for this
 * Identity instance from the Configuration Service and sets the contextRoot
 * for Links.
 *
 */
public class LinkInterceptor extends HandlerInterceptorAdapter {

	/**
	 * Set through the autowired setter; it is needed only when the application-name parameter is
	 * present.
	 */
	ConfigurationServiceInterface configService;

	@Autowired
	public void setConfigurationService(ConfigurationServiceInterface configService) {
		this.configService = configService;
	}




	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.handler.HandlerInterceptorAdapter#preHandle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
	 */
	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		// getSession() with no arguments creates a session if the request has none.
		String applicationName = request.getSession().getServletContext().getInitParameter("application-name");
		// Without the init parameter, the base URL is left as it is and the request still
		// proceeds.
		if (null != applicationName) {
			ApplicationRegistration registration = configService.getRegistration(applicationName);
			// A registered URL U becomes U + "/rest".
			String url = registration.getUrl() + "/rest";
			ApplicationBaseUrl.setUrl(url);
		}
		return super.preHandle(request, response, handler);
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.handler.HandlerInterceptorAdapter#afterCompletion(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.Exception)
	 */
	@Override
	public void afterCompletion(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex)
					throws Exception {
		// Spring calls this once the request finishes, including when the handler threw, provided
		// preHandle returned true.
		ApplicationBaseUrl.clear();
		super.afterCompletion(request, response, handler, ex);
	}
}
