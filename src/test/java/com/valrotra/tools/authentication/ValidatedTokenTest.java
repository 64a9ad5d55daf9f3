/*
 * Signs a token with HMAC-SHA256 using jose4j and validates it with a consumer that requires the
 * same key, audience "client" and an expiry. The resulting context is passed to three provider
 * wrappers. The claims carry several user-name sources (sub, upn, preferred_username) and role
 * sources (roles, scope), so the test can see which one each wrapper picks.
 */
package com.valrotra.tools.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.HmacKey;
import org.junit.jupiter.api.Test;

/**
 * A signed token is validated with jose4j; each identity provider's wrapper reads user name and
 * roles from its own claims.
 */
class ValidatedTokenTest {

	@Test
	void validatedTokenGivesUserAndRolesPerProvider() throws Exception {
		// The key is 32 ASCII bytes, 256 bits, which matches the SHA-256 output size that HS256
		// keys are held to.
		HmacKey key = new HmacKey("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		JwtClaims claims = new JwtClaims();
		claims.setSubject("f3a1");
		claims.setAudience("client");
		// An expiry must be set, because the consumer is built with setRequireExpirationTime.
		claims.setExpirationTimeMinutesInTheFuture(5);
		claims.setClaim("upn", "alice@example.org");
		claims.setClaim("preferred_username", "alice.k");
		claims.setClaim("scope", "read write");
		claims.setStringListClaim("roles", "Administrator", "User");
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
		jws.setKey(key);
		// process verifies the signature, audience and expiry, and returns the parsed claims as a
		// context.
		JwtContext token = new JwtConsumerBuilder().setVerificationKey(key).setExpectedAudience("client").setRequireExpirationTime()
				.build().process(jws.getCompactSerialization());

		ValidatedMicrosoftADToken microsoft = new ValidatedMicrosoftADToken(token);
		assertEquals("alice", microsoft.getUserName());
		assertEquals(List.of("Administrator", "User"), microsoft.getRoles());
		ValidatedKeycloakToken keycloak = new ValidatedKeycloakToken(token);
		assertEquals("alice.k", keycloak.getUserName());
		// The scope "read write" is expected to be split on the space into two roles.
		assertEquals(List.of("read", "write"), keycloak.getRoles());
		ValidatedJwtToken jwt = new ValidatedJwtToken(token);
		assertEquals("f3a1", jwt.getUserName());
		assertEquals(List.of("read", "write"), jwt.getRoles());
		assertEquals(List.of("client"), jwt.getAudience());
	}
}
