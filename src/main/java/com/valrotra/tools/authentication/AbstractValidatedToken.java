package com.valrotra.tools.authentication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the tokens of the identity providers: reads string claims, the subject from "sub" and
 * the audience; the providers decide on user name and roles.
 */
public abstract class AbstractValidatedToken implements IValidatedToken {
	private static final Logger log = LoggerFactory.getLogger(AbstractValidatedToken.class);

	private final JwtContext token;

	protected AbstractValidatedToken(JwtContext token) {
		this.token = token;
	}

	@Override
	public JwtContext getToken() {
		return this.token;
	}

	/**
	 * Returns null when the claim is absent or is not a string.
	 */
	protected String getClaim(String claimName) {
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
	public List<String> getAudience() {
		try {
			return this.token.getJwtClaims().getAudience();
		} catch (MalformedClaimException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The "scope" claim of the token as a list; it may be a space-separated string or a list of
	 * strings. Any other form gives an empty list.
	 */
	protected static List<String> getScopeClaim(AbstractValidatedToken token) {
		if (token.getToken().getJwtClaims().isClaimValueString("scope")) {
			String scopeString = token.getClaim("scope");
			if (scopeString == null)
				return Collections.emptyList();
			return Arrays.asList(scopeString.split(" "));
		} else if (token.getToken().getJwtClaims().isClaimValueStringList("scope")) {
			try {
				return token.getToken().getJwtClaims().getStringListClaimValue("scope");
			} catch (MalformedClaimException e) {
				log.warn("Could not read claim {} from token", "scope", e);
				return Collections.emptyList();
			}
		}
		return Collections.emptyList();
	}
}
