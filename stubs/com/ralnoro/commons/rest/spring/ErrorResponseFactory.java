/*
 * Stand-in for the SAS commons Spring REST support (not served by any registry): error responses.
 */
package com.ralnoro.commons.rest.spring;

import com.ralnoro.commons.rest.links.Link;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Builds responses whose body is an error: HTTP status code, error code, message and,
 * where given, details, remediation, id and links.
 */
public final class ErrorResponseFactory {

	private ErrorResponseFactory() {
	}

	/**
	 * Builds an error response.
	 *
	 * @param status HTTP status
	 * @param errorCode service error code
	 * @param message error message
	 * @return the response
	 */
	public static ResponseEntity<Map<String, Object>> newResponseEntity(HttpStatus status, int errorCode,
			String message) {
		return newResponseEntity(status, errorCode, message, null, null, null, null);
	}

	/**
	 * Builds an error response without a service error code.
	 *
	 * @param status HTTP status
	 * @param message error message
	 * @param details error details, or null
	 * @return the response
	 */
	public static ResponseEntity<Map<String, Object>> newResponseEntity(HttpStatus status, String message,
			List<String> details) {
		return newResponseEntity(status, 0, message, details, null, null, null);
	}

	/**
	 * Builds an error response.
	 *
	 * @param status HTTP status
	 * @param errorCode service error code
	 * @param message error message
	 * @param details error details, or null
	 * @param remediation what the caller can do, or null
	 * @param id id of the error instance, or null
	 * @param links related links, or null
	 * @return the response
	 */
	public static ResponseEntity<Map<String, Object>> newResponseEntity(HttpStatus status, int errorCode,
			String message, List<String> details, String remediation, String id, List<Link> links) {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("httpStatusCode", status.value());
		error.put("errorCode", errorCode);
		error.put("message", message);
		putIfPresent(error, "details", details);
		putIfPresent(error, "remediation", remediation);
		putIfPresent(error, "id", id);
		putIfPresent(error, "links", links);
		error.put("version", 2);
		return new ResponseEntity<Map<String, Object>>(error, status);
	}

	private static void putIfPresent(Map<String, Object> error, String key, Object value) {
		if (value != null) {
			error.put(key, value);
		}
	}
}
