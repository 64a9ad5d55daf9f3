package com.valrotra.datamodel.restful;

/**
 * Transfer form of a LoginResult: whether the login succeeded, the user, the roles and the token
 * that later requests send as Bearer token.
 */
public class LoginResultData {

	/**
	 * Not static or transient, so Gson writes it with the other fields as "_t":"LoginResultData".
	 * Making it static or transient drops that tag from the JSON.
	 */
	String _t = "LoginResultData";
	private boolean loginSuccessful;
	private String userName;
	private String[] allRoles;
	private String sessionId;
	private String token;

	public boolean isLoginSuccessful() {
		return loginSuccessful;
	}

	public void setLoginSuccessful(boolean loginSuccessful) {
		this.loginSuccessful = loginSuccessful;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String[] getAllRoles() {
		return allRoles;
	}

	/**
	 * The array itself is stored and handed out, not a copy, so later changes through either
	 * reference are seen here.
	 */
	public void setAllRoles(String[] allRoles) {
		this.allRoles = allRoles;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
