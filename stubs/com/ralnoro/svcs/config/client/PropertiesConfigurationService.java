/*
 * Stand-in for the SAS Configuration service: registrations come from a properties file
 * (application name = base URL) instead of the configuration server.
 */
package com.ralnoro.svcs.config.client;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Configuration service that answers from a properties file.
 */
public class PropertiesConfigurationService implements ConfigurationServiceInterface {

	private final Properties registrations;

	/**
	 * Loads the registrations.
	 *
	 * @param registrations properties file of application names and base URLs
	 * @throws IOException if the file cannot be read
	 */
	public PropertiesConfigurationService(Resource registrations) throws IOException {
		this.registrations = PropertiesLoaderUtils.loadProperties(registrations);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ApplicationRegistration getRegistration(String applicationName) {
		String url = registrations.getProperty(applicationName);
		return url == null ? null : new ApplicationRegistration(url);
	}
}
