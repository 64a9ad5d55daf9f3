/*
 * Wraps a jose4j JwtContext and reads identity from its claims. Subject and user name both come
 * from "sub". Audience comes from "aud". Roles come from "scope", which may be a space-separated
 * string or a list of strings.
 */
package com.valrotra.tools.authentication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValidatedJwtToken implements IValidatedToken {
	private static final Logger log = LoggerFactory.getLogger(ValidatedJwtToken.class);

	private final JwtContext token;

	public ValidatedJwtToken(JwtContext token) {
		this.token = token;
	}

	@Override
	public JwtContext getToken() {
		return this.token;
	}

	/**
	 * Returns null both when the claim is absent and when it is malformed, so callers cannot tell
	 * the two apart; only the malformed case logs a warning.
	 */
	String getClaim(String claimName) {
		try {
			return this.token.getJwtClaims().getStringClaimValue(claimName);
		} catch (MalformedClaimException e) {
			log.warn("Could not read claim {} from token", claimName, e);
			return null;
		}
	}

	@Override
	public String getSubject() {
		return getClaim("sub");
	}

	@Override
	public String getUserName() {
		return getClaim("sub");
	}

	@Override
	public List<String> getAudience() {
		try {
			return this.token.getJwtClaims().getAudience();
		} catch (MalformedClaimException e) {
			// Unlike getClaim, a malformed audience is not swallowed but rethrown unchecked.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	List<String> getScopes() {

		if (this.token.getJwtClaims().isClaimValueString("scope")) {
			String scopeString = getClaim("scope");
			if (scopeString == null)
				return Collections.emptyList();
			// For example "read write" gives [read, write]; the returned list is fixed-size.
			return Arrays.asList(scopeString.split(" "));
		} else if (this.token.getJwtClaims().isClaimValueStringList("scope")) {
			try {
				return this.token.getJwtClaims().getStringListClaimValue("scope");
			} catch (MalformedClaimException e) {
				log.warn("Could not read claim {} from token", "scope", e);
				return Collections.emptyList();
			}
		}

		// A missing scope claim, or one of any other type, means no roles.
		return Collections.emptyList();
	}

	@Override
	public List<String> getRoles() {
		return getScopes();
	}


}
