/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.RestoreSessionException;

import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

/**
 * The users of the stand-in and their sessions. A login with Basic credentials gives a signed JWT
 * (subject = user, exp = end of the session) that every later request sends as Bearer token.
 */
public class Sessions
{
	/** Minutes a session token is valid. */
	public static final int TOKEN_MINUTES = 12 * 60;

	/** Seconds a session may stay unused before it times out (system property standin.session.timeout). */
	private volatile long timeoutSeconds = Long.getLong("standin.session.timeout", 30 * 60); //$NON-NLS-1$

	/** A user the stand-in accepts. */
	public static class User
	{
		final String name;
		String password;
		final String[] roles;

		User(String name, String password, String[] roles)
		{
			this.name = name;
			this.password = password;
			this.roles = roles;
		}

		public String getName()
		{
			return name;
		}

		public String[] getRoles()
		{
			return roles.clone();
		}
	}

	/** A logged in session. */
	public static class Session
	{
		final User user;
		final String token;
		final String sessionId;
		final String role;
		volatile long lastUsed = System.currentTimeMillis();

		Session(User user, String token, String sessionId, String role)
		{
			this.user = user;
			this.token = token;
			this.sessionId = sessionId;
			this.role = role;
		}

		public User getUser()
		{
			return user;
		}

		public String getUserName()
		{
			return user.name;
		}

		public String getToken()
		{
			return token;
		}

		public String getSessionId()
		{
			return sessionId;
		}

		public String getRole()
		{
			return role;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final HmacKey key;
	private final JwtConsumer consumer;

	public Sessions()
	{
		byte[] secret = new byte[32];
		new SecureRandom().nextBytes(secret);
		key = new HmacKey(secret);
		consumer = new JwtConsumerBuilder().setRequireExpirationTime().setRequireSubject().setVerificationKey(key).setRelaxVerificationKeyValidation().build();
	}

	public synchronized void addUser(String name, String password, String... roles)
	{
		users.put(name, new User(name, password, roles));
	}

	public synchronized Map<String, User> getUsers()
	{
		return new LinkedHashMap<>(users);
	}

	/**
	 * Logs in with the Basic credentials of the Authorization header. Without a user name a valid
	 * Bearer token (an external token) logs its user in again. Anything else is refused with the
	 * error the client shows.
	 */
	public Session login(List<String> authorization, String role)
	{
		String[] basic = null;
		String bearer = null;
		for (String header : authorization)
		{
			for (String value : header.split(",")) //$NON-NLS-1$
			{
				value = value.trim();
				if (value.regionMatches(true, 0, "Basic ", 0, 6)) //$NON-NLS-1$
				{
					String decoded = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
					int colon = decoded.indexOf(':');
					basic = colon < 0 ? new String[] {decoded, ""} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)}; //$NON-NLS-1$
				}
				else if (value.regionMatches(true, 0, "Bearer ", 0, 7)) //$NON-NLS-1$
				{
					bearer = value.substring(7).trim();
				}
			}
		}
		User user;
		synchronized (this)
		{
			if (basic != null && !basic[0].isEmpty())
			{
				user = users.get(basic[0]);
				if (user == null || !user.password.equals(basic[1]))
				{
					throw new AdapterException("Login not successful", Response.Status.UNAUTHORIZED); //$NON-NLS-1$
				}
			}
			else if (bearer != null && validate(bearer) != null)
			{
				user = users.get(validate(bearer));
			}
			else
			{
				throw new AdapterException("Login not successful", Response.Status.UNAUTHORIZED); //$NON-NLS-1$
			}
		}
		String sessionId = UUID.randomUUID().toString();
		Session session = new Session(user, createToken(user.name, sessionId), sessionId, role);
		sessions.put(session.token, session);
		return session;
	}

	private String createToken(String userName, String sessionId)
	{
		JwtClaims claims = new JwtClaims();
		claims.setSubject(userName);
		claims.setIssuer("standin"); //$NON-NLS-1$
		claims.setIssuedAtToNow();
		claims.setExpirationTimeMinutesInTheFuture(TOKEN_MINUTES);
		claims.setClaim("sid", sessionId); //$NON-NLS-1$
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
		jws.setKey(key);
		try
		{
			return jws.getCompactSerialization();
		}
		catch (JoseException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The user of a token signed by this stand-in and not expired, else null.
	 */
	private String validate(String token)
	{
		try
		{
			return consumer.processToClaims(token).getSubject();
		}
		catch (InvalidJwtException | org.jose4j.jwt.MalformedClaimException e)
		{
			return null;
		}
	}

	/**
	 * The session of the Bearer token of a request; without one the client is told to restore its
	 * session.
	 */
	public Session authenticate(List<String> authorization)
	{
		for (String header : authorization)
		{
			for (String value : header.split(",")) //$NON-NLS-1$
			{
				value = value.trim();
				if (value.regionMatches(true, 0, "Bearer ", 0, 7)) //$NON-NLS-1$
				{
					String token = value.substring(7).trim();
					Session session = sessions.get(token);
					if (session != null && validate(token) != null)
					{
						// a session unused for longer than the timeout stays timed out: the client logs out
						if (System.currentTimeMillis() - session.lastUsed > timeoutSeconds * 1000)
						{
							throw new AdapterException("SESSION_TIMED_OUT", Response.Status.UNAUTHORIZED); //$NON-NLS-1$
						}
						session.lastUsed = System.currentTimeMillis();
						return session;
					}
				}
			}
		}
		RestoreSessionException e = new RestoreSessionException("No Session found"); //$NON-NLS-1$
		e.setHttpStatus(Response.Status.UNAUTHORIZED);
		throw e;
	}

	/**
	 * Ends the session of the Bearer token of a request. The adapters of a client share one session:
	 * the first of them ends it, the others find it ended already.
	 */
	public void logout(List<String> authorization)
	{
		for (String header : authorization)
		{
			for (String value : header.split(",")) //$NON-NLS-1$
			{
				value = value.trim();
				if (value.regionMatches(true, 0, "Bearer ", 0, 7)) //$NON-NLS-1$
				{
					sessions.remove(value.substring(7).trim());
				}
			}
		}
	}

	public void setTimeoutSeconds(long timeoutSeconds)
	{
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Changes the password of the user when the old one is right.
	 */
	public synchronized boolean changePassword(String userName, String oldPassword, String newPassword)
	{
		User user = users.get(userName);
		if (user == null || !user.password.equals(oldPassword))
		{
			return false;
		}
		user.password = newPassword;
		return true;
	}
}
