/*
 * The user name is the "preferred_username" claim when present, otherwise whatever getSubject
 * returns, and roles are whatever getScopeClaim extracts from this token.
 */
package com.valrotra.tools.authentication;

import java.util.List;

import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValidatedKeycloakToken extends AbstractValidatedToken {
	private static final Logger log = LoggerFactory.getLogger(ValidatedKeycloakToken.class);

	public ValidatedKeycloakToken(JwtContext token) {
		super(token);
	}

	@Override
	public String getUserName() {
		String preferred_username = getClaim("preferred_username");
		if (preferred_username != null)
			return preferred_username;
		return getSubject();
	}

	@Override
	public List<String> getRoles() {
		return getScopeClaim(this);
	}

}
