/*
 * Decides whether the current caller may use the identities endpoints. The check applies only when
 * the system property named by REQUIRE_ADMIN_USER_ROLE_FLAG lists "identities" among its
 * comma-separated values. In that case, the caller's Spring Security authentication, read from the
 * thread's security context, must carry an authority exactly equal to WIP_ADMIN_GROUP. When the
 * property is absent or empty, or names only other endpoints, every caller passes.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthorizationUtil {

  public static final String WIP_ADMIN_GROUP = "GROUP_SASAdministrators";
  public static final String REQUIRE_ADMIN_USER_ROLE_FLAG = "sas.endpoints.require.adminpriv";
  public static final String IDENTITIES_ENDPOINT = "identities";

  /*
   * Check if user is in the SASAdministrators when the endpoint is configured to require that role
   */
  public static boolean isUserAuthorizedForEndpoint() {
    // The property is read again on each call, so a change to it takes effect on the next request.
    if (isAuthorizationRequired()) {
      return hasAuthority(getAuthentication(), WIP_ADMIN_GROUP);
    } else {
      return true;
    }
  }

  private static Authentication getAuthentication() throws RuntimeException {
    Authentication authentication;
    try {
      authentication = SecurityContextHolder.getContext().getAuthentication();
    } catch (Exception e) {
      throw new RuntimeException(
          "Error obtaining authentication details. Unable to verify user access to endpoint.");
    }
    return authentication;
  }

  private static boolean hasAuthority(Authentication authentication, String auth) {
    GrantedAuthority authority;
    for (Iterator<? extends GrantedAuthority> iter =
        authentication.getAuthorities().iterator(); iter.hasNext();) {
      authority = iter.next();
      // The match is exact and case-sensitive, so a caller with no authorities is refused.
      if (auth.equals(authority.getAuthority())) {
        return true;
      }
    }
    return false;
  }

  private static boolean isAuthorizationRequired() {
    String authRequiredEndpointList = getSystemProperty(REQUIRE_ADMIN_USER_ROLE_FLAG);
    // A value of " identities " alone still counts, because the single value is trimmed before the
    // lookup.
    if (null != authRequiredEndpointList && !authRequiredEndpointList.isEmpty()) {
      List<String> endpoints = getEndpointsAsArray(authRequiredEndpointList);
      return endpoints.contains(IDENTITIES_ENDPOINT);
    }
    return false;
  }

  private static List<String> getEndpointsAsArray(String endpoints) {
    List<String> returnList = new ArrayList<String>();
    if (!endpoints.contains(",")) {
      returnList.add(endpoints);
    } else {
      // "users , identities" splits into "users" and "identities". Whitespace before the first
      // item or after the last is kept by the split and removed by the trim pass.
      returnList = Arrays.asList(endpoints.split("\\s*,\\s*"));
    }
    return trimAllElementsInList(returnList);
  }

  private static List<String> trimAllElementsInList(List<String> list) {
    // The results go into a new list because Arrays.asList yields a fixed-size view.
    List<String> returnList = new ArrayList<String>();
    for (String endpoint : list) {
      returnList.add(endpoint.trim());
    }
    return returnList;
  }

  private static String getSystemProperty(String name) {
    String result = null;
    // System.getProperty rejects a null or empty name with an exception. Both cases are reported
    // here as null, which isAuthorizationRequired treats as "no check needed".
    try {
      result = System.getProperty(name);
    } catch (IllegalArgumentException ex) {
      /** silently ignore the exception */
    } catch (NullPointerException e) {
      /** silently ignore the exception */
    }
    return result;
  }
}
