/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringResult;

import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The accounts of the users: password recovery by mail and recovery key, new users from the login
 * view (both called as the technical user PasswordRecoveryService), new passwords an administrator
 * sends to users, the deprecated change of an adapter's password, and the sign-in settings of the
 * server status. Mails are not sent: they are kept in an outbox and written to the log.
 */
public class AccountServices implements ServiceHandler
{
	private static final Logger log = LoggerFactory.getLogger(AccountServices.class);

	/** The technical user the login view's account commands log in as. */
	static final String RECOVERY_USER = "PasswordRecoveryService"; //$NON-NLS-1$

	private static final EntityType BASE_USER = EntityType.getInstance(BaseTypes.BASE, "BaseUser"); //$NON-NLS-1$
	private static final String CHARACTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"; //$NON-NLS-1$

	/** A mail the stand-in would have sent. */
	public static class Mail
	{
		public final String to;
		public final String subject;
		public final String text;

		Mail(String to, String subject, String text)
		{
			this.to = to;
			this.subject = subject;
			this.text = text;
		}
	}

	private final List<Mail> outbox = new ArrayList<>();
	/** Recovery keys by lower case e-mail address: key and user name. */
	private final Map<String, String[]> recoveryKeys = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("PasswordRecoveryService.recover", this::recover); //$NON-NLS-1$
		registry.add("PasswordRecoveryService.enterRecoveryKey", this::enterRecoveryKey); //$NON-NLS-1$
		registry.add("PasswordRecoveryService.createNewUser", this::createNewUser); //$NON-NLS-1$
		registry.add(BASE_USER, "SendNewPassword.sendNewPassword", this::sendNewPassword); //$NON-NLS-1$
		registry.add("EAService.changeAdapterPassword", this::changeAdapterPassword); //$NON-NLS-1$
	}

	/**
	 * The users' e-mail addresses (user@localhost) and preferred roles (their first role).
	 */
	@Override
	public void seed(StandinServer server)
	{
		Map<String, Sessions.User> users = server.getSessions().getUsers();
		for (Store.StoredObject o : server.getStore().query(BASE_USER, u -> users.containsKey(u.get("Name")))) //$NON-NLS-1$
		{
			Sessions.User user = users.get(o.get("Name")); //$NON-NLS-1$
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("Email", user.getName() + "@localhost"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("PreferredIrisRole", user.getRoles()[0]); //$NON-NLS-1$
			server.getStore().update(o, values);
		}
	}

	/**
	 * Single sign-on is on: the client gets the Kerberos and JAAS configuration it signs in with (a
	 * realm without a KDC, so no ticket can be had) and the annotation of its window title.
	 */
	@Override
	public void serverStatus(StandinServer server, Map<String, String> status)
	{
		status.put("client.title.annotation", "  (stand-in " + server.getBaseUrl() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		status.put("adapter.sso.enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		status.put("iris-service-principal", "HTTP/localhost@STANDIN.LOCAL"); //$NON-NLS-1$ //$NON-NLS-2$
		status.put("kerberos-config-file", base64("[libdefaults]\n default_realm = STANDIN.LOCAL\n[realms]\n STANDIN.LOCAL = {\n  kdc = localhost\n }\n")); //$NON-NLS-1$ //$NON-NLS-2$
		status.put("jaas-config-file", base64("IrisKerberosClient {\n com.sun.security.auth.module.Krb5LoginModule required useTicketCache=true doNotPrompt=true;\n};\n")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String base64(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The mails sent so far, oldest first. */
	public synchronized List<Mail> getOutbox()
	{
		return new ArrayList<>(outbox);
	}

	private synchronized void mail(String to, String subject, String text)
	{
		outbox.add(new Mail(to, subject, text));
		log.info("Mail to {}: {}: {}", to, subject, text); //$NON-NLS-1$
	}

	private String randomText(int length)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			b.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return b.toString();
	}

	private static void checkRecoveryUser(ServiceRequest request)
	{
		if (!RECOVERY_USER.equals(request.getUser()))
		{
			throw new AdapterException("Only " + RECOVERY_USER + " may call " + request.getService(), Response.Status.FORBIDDEN); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static Store.StoredObject userByEmail(ServiceRequest request, String email)
	{
		List<Store.StoredObject> users = request.getStore().query(BASE_USER, o -> email != null && email.equalsIgnoreCase((String) o.get("Email"))); //$NON-NLS-1$
		if (users.isEmpty())
		{
			throw new AttributeValidationException("No user has the e-mail address " + email, null, AttributeKey.getInstance("Email", BaseTypes.BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return users.get(0);
	}

	private static void checkNewPassword(String password, String repeatPassword)
	{
		if (password == null || password.isEmpty())
		{
			throw new AttributeValidationException("The password is empty", null, AttributeKey.getInstance("Password", BaseTypes.BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!password.equals(repeatPassword))
		{
			throw new AttributeValidationException("The passwords differ", null, AttributeKey.getInstance("RepeatPassword", BaseTypes.BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Parameter: e-mail address. Mails a recovery key to the user with that address.
	 */
	private Result recover(ServiceRequest request)
	{
		checkRecoveryUser(request);
		String email = request.getString(0);
		Store.StoredObject user = userByEmail(request, email);
		String key = randomText(8);
		synchronized (this)
		{
			recoveryKeys.put(email.toLowerCase(Locale.ENGLISH), new String[] {key, (String) user.get("Name")}); //$NON-NLS-1$
		}
		mail(email, "Password recovery", "The recovery key of " + user.get("Name") + " is " + key); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return new StringResult("Recovery key sent to " + email); //$NON-NLS-1$
	}

	/**
	 * Parameters: e-mail address, recovery key, password, repeated password. Sets the password of
	 * the user the key was mailed for; a key serves once.
	 */
	private Result enterRecoveryKey(ServiceRequest request)
	{
		checkRecoveryUser(request);
		String email = request.getString(0) == null ? "" : request.getString(0).toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
		String[] keyAndUser;
		synchronized (this)
		{
			keyAndUser = recoveryKeys.get(email);
			if (keyAndUser == null || !keyAndUser[0].equals(request.getString(1)))
			{
				throw new AttributeValidationException("Wrong recovery key", null, AttributeKey.getInstance("RecoveryKey", BaseTypes.BASE)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			checkNewPassword(request.getString(2), request.getString(3));
			recoveryKeys.remove(email);
		}
		setPassword(request.getServer().getSessions(), keyAndUser[1], request.getString(2));
		return new StringResult("Password of " + keyAndUser[1] + " changed"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void setPassword(Sessions sessions, String userName, String password)
	{
		Sessions.User user = sessions.getUsers().get(userName);
		if (user == null)
		{
			throw new AdapterException(userName + " can not log in", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		sessions.addUser(userName, password, user.getRoles());
	}

	/**
	 * Parameter: the dialog of the new user (Name, FirstName, LastName, Email, Password,
	 * RepeatPassword). Creates the user (role User) and their BaseUser object.
	 */
	private Result createNewUser(ServiceRequest request)
	{
		checkRecoveryUser(request);
		Map<String, String> values = new LinkedHashMap<>();
		for (Attribute attribute : request.getDialog().getAttributeList())
		{
			values.put(attribute.getName(), attribute.getValue() == null ? "" : Values.text(attribute.getValue()).trim()); //$NON-NLS-1$
		}
		String name = values.getOrDefault("Name", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String email = values.getOrDefault("Email", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Sessions sessions = request.getServer().getSessions();
		synchronized (sessions)
		{
			if (name.isEmpty() || sessions.getUsers().containsKey(name))
			{
				throw new AttributeValidationException(name.isEmpty() ? "The user name is empty" : "The user " + name + " exists already", null, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						AttributeKey.getInstance("Name", BaseTypes.BASE)); //$NON-NLS-1$
			}
			if (!email.contains("@")) //$NON-NLS-1$
			{
				throw new AttributeValidationException("The e-mail address is missing", null, AttributeKey.getInstance("Email", BaseTypes.BASE)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			checkNewPassword(values.get("Password"), values.get("RepeatPassword")); //$NON-NLS-1$ //$NON-NLS-2$
			sessions.addUser(name, values.get("Password"), "User"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Map<String, Object> user = new LinkedHashMap<>();
		for (String attribute : Arrays.asList("Name", "FirstName", "LastName", "Email")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{
			user.put(attribute, values.get(attribute));
		}
		user.put("Internal", Boolean.FALSE); //$NON-NLS-1$
		user.put("AdminUser", Boolean.FALSE); //$NON-NLS-1$
		user.put("PreferredIrisRole", "User"); //$NON-NLS-1$ //$NON-NLS-2$
		request.getStore().create(BASE_USER, user);
		mail(email, "New user", "The user " + name + " was created"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new StringResult("User " + name + " created"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * For an administrator: gives the user of the BaseUser object a new password and mails it to
	 * them.
	 */
	private Result sendNewPassword(ServiceRequest request)
	{
		if (!Arrays.asList(request.getSession().getUser().getRoles()).contains("Administrator")) //$NON-NLS-1$
		{
			throw new AdapterException("Only an administrator may send new passwords", Response.Status.FORBIDDEN); //$NON-NLS-1$
		}
		Store.StoredObject o = request.getStore().get(request.getId());
		String name = (String) o.get("Name"); //$NON-NLS-1$
		String email = (String) o.get("Email"); //$NON-NLS-1$
		if (email == null || email.isEmpty())
		{
			throw new AdapterException(name + " has no e-mail address", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		String password = randomText(10);
		setPassword(request.getServer().getSessions(), name, password);
		mail(email, "New password", "The new password of " + name + " is " + password); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new StringResult("New password sent to " + email); //$NON-NLS-1$
	}

	/**
	 * Parameters: system, role, user, old password, new password. The adapters of the stand-in share
	 * their users, so this changes the logged in user's password as the primary change does.
	 */
	private Result changeAdapterPassword(ServiceRequest request)
	{
		String user = request.getString(2);
		if (!request.getModel().getSystems().contains(request.getString(0)))
		{
			throw new AdapterException("No adapter " + request.getString(0), Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		if (!request.getUser().equals(user) || !request.getServer().getSessions().changePassword(user, request.getString(3), request.getString(4)))
		{
			throw new AdapterException("Password not changed: wrong old password", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		return new BooleanResult(true);
	}
}
