/*
 * Answers GET and HEAD on /currentUser with a 303 See Other that points to the caller's own user
 * resource. It asks the injected IdentityService for the current user and encodes that user's ID
 * as a path segment. It then builds the Location under the servlet mapping of the incoming
 * request. The response carries only headers.
 */
package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.svcs.identity.client.IdentityService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.identity.rest.model.Util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Controller
@RequestMapping(value = "/currentUser")
public class CurrentUserController {

  protected IdentityService identityService;

  /**
   * Injects identity service instance.
   *
   * @param identityService
   *          Identity service
   */
  @Autowired
  public void setIdentityService(final IdentityService identityService) {
    this.identityService = identityService;
  }

  @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD})
  public @ResponseBody ResponseEntity<String> getUser(HttpServletRequest request) {
    User user = identityService.getCurrentUser();
    String id = Util.encodeResourceId(user.getId());
    // build(true) marks the components as already encoded, so the ID from Util.encodeResourceId is
    // not encoded a second time.
    URI location =
        ServletUriComponentsBuilder.fromServletMapping(request).path("/users/"
            + id).build(true).toUri();
    HttpHeaders responseHeaders = new HttpHeaders();
    responseHeaders.setLocation(location);
    // SEE_OTHER makes clients fetch the Location with a separate GET instead of receiving user
    // data here.
    return new ResponseEntity<String>(responseHeaders, HttpStatus.SEE_OTHER);
  }
}
