/*
 * Subject and user name are the same value here, found by trying "upn", then "unique_name", then
 * "preferred_username", then the standard subject claim. Roles come from the "roles" string-list
 * claim.
 */
package com.valrotra.tools.authentication;

import java.util.Collections;
import java.util.List;

import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatedMicrosoftADToken extends AbstractValidatedToken {
	private static final Logger log = LoggerFactory.getLogger(ValidatedMicrosoftADToken.class);

	public ValidatedMicrosoftADToken(JwtContext token) {
		super(token);
	}

	@Override
	public String getSubject() {
		return getUserName();
	}

	@Override
	public String getUserName() {
		String name = getClaim("upn");
		if (name == null) {
			name = getClaim("unique_name");
		}
		if (name == null) {
			String preferred_username = getClaim("preferred_username");
			try {
				// This fallback returns directly, so a preferred_username or subject keeps any
				// domain suffix.
				return (preferred_username != null) ? preferred_username : getToken().getJwtClaims().getSubject();
			} catch (MalformedClaimException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		if (name.contains("@")) {
			return name.substring(0, name.indexOf("@"));
		}
		return name;
	}

	@Override
	public List<String> getRoles() {

		try {
			return getToken().getJwtClaims().getStringListClaimValue("roles");
		} catch (MalformedClaimException e) {
			// A malformed roles claim is logged and treated as no roles.
			log.warn("Failed to load roles from token: {}", e.getMessage(), e);
		}

		return Collections.emptyList();

	}
}
