package com.ralnoro.svcs.identity.dao;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The identity providers of the deployment by ID; the first is the default.
 */
public class IdentityProviderCache {

	private final Map<String, ProviderHolder> providers = new LinkedHashMap<String, ProviderHolder>();

	/**
	 * @param providers the providers, the default first
	 */
	public IdentityProviderCache(List<ProviderHolder> providers) {
		// The list order is kept. A repeated ID replaces the earlier holder but keeps its slot:
		// [a, b, c] where c has a's ID gives c, then b, and c becomes the default.
		for (ProviderHolder provider : providers) {
			this.providers.put(provider.getIdentityProvider().getId(), provider);
		}
	}

	/**
	 * @return the default provider
	 */
	public ProviderHolder getDefaultProvider() {
		// Throws NoSuchElementException when the cache holds no provider.
		return providers.values().iterator().next();
	}

	/**
	 * @param providerId provider ID
	 * @return the provider, or null when there is none
	 */
	public ProviderHolder getProvider(String providerId) {
		return providers.get(providerId);
	}

	/**
	 * @return all providers, the default first
	 */
	public Collection<ProviderHolder> getProviders() {
		// A live view of the map, not a copy.
		return providers.values();
	}
}
