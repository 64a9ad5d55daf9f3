package com.valrotra.tools.authentication;

import java.util.List;

import org.jose4j.jwt.consumer.JwtContext;

/**
 * A JWT whose signature and validity have been checked, with the identity it carries.
 */
public interface IValidatedToken {

	JwtContext getToken();

	String getSubject();

	/**
	 * Unlike the subject, user name and roles are decided by each provider.
	 */
	String getUserName();

	List<String> getAudience();

	List<String> getRoles();
}
