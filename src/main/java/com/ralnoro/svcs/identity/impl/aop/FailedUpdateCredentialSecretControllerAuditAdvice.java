package com.ralnoro.svcs.identity.impl.aop;

import com.ralnoro.svcs.identity.dao.CredentialDAO;

import java.util.logging.Logger;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Audits the refused updates of credential secrets: each one is written to the log.
 */
public class FailedUpdateCredentialSecretControllerAuditAdvice {

	private static final Logger LOG =
			Logger.getLogger(FailedUpdateCredentialSecretControllerAuditAdvice.class.getName());

	/**
	 * Writes the audit record of a refused secret update.
	 *
	 * @param type USER or GROUP
	 * @param identityId ID of the identity that holds the credential
	 * @param domainId domain of the credential
	 * @param message why the update was refused
	 */
	public void createAndWriteAuditRecord(CredentialDAO.Type type, String identityId, String domainId,
			String message) {
		// With no authentication, the record names the user as null rather than failing.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String user = authentication == null ? null : authentication.getName();
		// Each refused update is one line at WARNING level. The type appears in lower case, for
		// example user or group.
		LOG.warning("AUDIT updateCredentialSecret FAILED: by=" + user + " " + type.name().toLowerCase()
				+ "=" + identityId + " domain=" + domainId + " reason=" + message);
	}
}
