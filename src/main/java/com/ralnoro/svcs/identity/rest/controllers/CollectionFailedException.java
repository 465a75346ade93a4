package com.ralnoro.svcs.identity.rest.controllers;

import org.springframework.http.HttpStatus;

/**
 * Exception that indicates query failure.
 */
public class CollectionFailedException extends Exception {

  /** serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** HTTP status. */
  private HttpStatus status;

  /**
   * Creates a new instance.
   *
   * @param status
   *          HTTP status
   */
  public CollectionFailedException(HttpStatus status) {
    // Only the HTTP status is carried, with no message or cause.
    this.status = status;
  }

  /**
   * Returns the {@link #status}.
   *
   * @return the {@link #status}
   */
  public HttpStatus getStatus() {
    return this.status;
  }
}
