/*
 * Stand-in for the SAS Configuration service client (not served by any registry): the service's interface.
 */
package com.ralnoro.svcs.config.client;

/**
 * Looks up application registrations.
 */
public interface ConfigurationServiceInterface {

	/**
	 * Returns the registration of an application.
	 *
	 * @param applicationName the application's name
	 * @return its registration, or null when it is not registered
	 */
	ApplicationRegistration getRegistration(String applicationName);
}
