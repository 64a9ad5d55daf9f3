package com.valrotra.tools.authentication;

import java.util.List;

import org.jose4j.jwt.consumer.JwtContext;

/**
 * Base of the tokens of the identity providers: reads string claims, the subject from "sub",
 * the audience and the scopes as {@link ValidatedJwtToken} does; the providers decide on user
 * name and roles.
 */
public abstract class AbstractValidatedToken implements IValidatedToken {

	private final ValidatedJwtToken jwt;

	protected AbstractValidatedToken(JwtContext token) {
		// All claims are read by one ValidatedJwtToken, so subject, audience and scopes are read
		// the same way for every provider.
		this.jwt = new ValidatedJwtToken(token);
	}

	@Override
	public JwtContext getToken() {
		return this.jwt.getToken();
	}

	/**
	 * Returns null when the claim is absent or is not a string.
	 */
	protected String getClaim(String claimName) {
		return this.jwt.getClaim(claimName);
	}

	@Override
	public String getSubject() {
		return this.jwt.getSubject();
	}

	@Override
	public List<String> getAudience() {
		return this.jwt.getAudience();
	}

	/**
	 * The "scope" claim of the token as a list; it may be a space-separated string or a list of
	 * strings. Any other form gives an empty list.
	 */
	protected static List<String> getScopeClaim(AbstractValidatedToken token) {
		// Static, so a subclass can read the scopes of any token of this hierarchy through the
		// private jwt field.
		return token.jwt.getScopes();
	}
}
