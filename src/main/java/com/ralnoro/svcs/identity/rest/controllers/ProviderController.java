package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.svcs.identity.client.IdentityProvider;
import com.ralnoro.svcs.identity.rest.model.ProviderData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring REST controller that supports identity providers endpoint.
 *
 */
@Controller
@RequestMapping("/providers")
public class ProviderController
		extends AbstractController {

	/**
	 * Returns list of identity providers configured in the current deployment.
	 * <p>
	 * Requests:
	 * curl -X GET
	 * -H 'Accept: application/vnd.sas.identity.provider+json'
	 * <p>
	 * Responses:
	 * 200: success. Returns a JSON object collection of identity providers.
	 *
	 * @return 200 response code if success
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<?> getProviders() {
		// Providers are returned in full, with no start, limit, sort or filter, and the collection
		// gets no paging links.
		List<IdentityProvider> providers = identityAdminService.getIdentityProviders();
		List<ProviderData> dataList = new ArrayList<ProviderData>(providers.size());
		for (IdentityProvider provider : providers) {
			ProviderData data = new ProviderData(provider);
			// Each item links to the single-provider endpoint of this controller.
			data.addLink(new Link("GET", "provider", "/providers/" + provider.getId()));
			dataList.add(data);
		}
		// Only items and the accept type are set, and every other envelope field keeps its
		// ResourceCollection default.
		ResourceCollection<ProviderData> resourceCollection = new ResourceCollection<ProviderData>();
		resourceCollection.setItems(dataList);
		resourceCollection.setAccept("application/vnd.sas.identity.provider");
		return new ResponseEntity<ResourceCollection<ProviderData>>(resourceCollection, HttpStatus.OK);
	}

	/**
	 * Returns information about the specified identity provider.
	 * <p>
	 * Requests:
	 * curl -X GET
	 * -H 'Accept: application/vnd.sas.identity.provider+json'
	 * <p>
	 * Responses:
	 * 200: success. Returns a JSON object for the identity provider.
	 * 404: Not found. No identity provider with the given ID exists.
	 *
	 * @param providerId identity provider ID
	 * @return 200 response code if success
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/{providerId}")
	@ResponseBody
	public ResponseEntity<ProviderData> getProvider(
			@PathVariable String providerId) {
		IdentityProvider provider = identityAdminService.getIdentityProvider(providerId);
		// An unknown id gives 404 with no body.
		if (provider == null) {
			return new ResponseEntity<ProviderData>(HttpStatus.NOT_FOUND);
		}
		ProviderData data = new ProviderData(provider);
		data.addLink(new Link("GET", "provider", "/providers/" + provider.getId()));
		return new ResponseEntity<ProviderData>(data, HttpStatus.OK);
	}

}
