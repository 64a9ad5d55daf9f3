/*
 * Records the outcome of a login: success flag, user name, roles, session id and token. For
 * output, getJsonValue packs these into a LoginDataNode, which Jackson writes under "result".
 * setValue copies a received node back into the fields. The node class carries Gson's IDENTITY
 * naming policy annotation.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

public class LoginResult extends Result {

	private static final long serialVersionUID = -4352694804073303112L;
	

	/**
	 * The fields are package-private. loginSuccesful has no setter, so after construction only
	 * setValue changes it.
	 */
	boolean loginSuccesful;
	String userName;
	String[] allRoles;
    String sessionId;
    String token;

	public LoginResult() {
		super();
		this.loginSuccesful = false;
	}

	public LoginResult(boolean value) {
		super();
		this.loginSuccesful = value;
	}

    public boolean isLoginSuccesful() {
        return loginSuccesful;
    }

     public String[] getAllRoles() {
        return allRoles;
    }

    public void setAllRoles(String[] allRoles) {
        this.allRoles = allRoles;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @JsonProperty("result")
    @Override
    public Object getJsonValue() {
        // Builds a new node on each call from the current field values; the roles array is shared,
        // not copied.
        return new LoginDataNode(loginSuccesful, userName, allRoles, sessionId, token);
    }

    @Override
    public Class getV2Type() {
        return LoginDataNode.class;
    }

    @GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
    static public class LoginDataNode {
        final boolean loginSuccessful;
        final String userName;
        final String[] allRoles;
        final String sessionId;
        final String token;
        public LoginDataNode(boolean loginSuccessful, String userName, String[] allRoles, String sessionId, String token) {
            this.loginSuccessful = loginSuccessful;
            this.userName = userName;
            this.allRoles = allRoles;
            this.sessionId = sessionId;
            this.token = token;
        }
    }
    /**
     * A null node throws NullPointerException; all five fields are overwritten, including with
     * nulls taken from the node.
     */
    public void setValue(LoginDataNode result) {
        this.loginSuccesful = result.loginSuccessful;
	    this.userName = result.userName;
	    this.allRoles = result.allRoles;
	    this.sessionId = result.sessionId;
	    this.token = result.token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
