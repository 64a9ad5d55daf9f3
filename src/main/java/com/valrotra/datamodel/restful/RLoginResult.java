/*
 * Marshaller for login results. Success flag, user name, roles, session ID and token are copied
 * into a LoginResultData payload and back.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.result.LoginResult;

public class RLoginResult implements IResultMarshaller<LoginResult> {

	@Override
	public Class<? extends LoginResult> getResultClass() {
		return LoginResult.class;
	}

	@Override
	public Object marshal(LoginResult lr) {
		if(lr == null) return null;
		// Maps each LoginResult field onto its LoginResultData counterpart.
		LoginResultData data = new LoginResultData();
		data.setAllRoles(lr.getAllRoles());
		data.setLoginSuccessful(lr.isLoginSuccesful());
		data.setUserName(lr.getUserName());
		data.setSessionId(lr.getSessionId());
		data.setToken(lr.getToken());
		return data;
	}

	@Override
	public LoginResult unmarshal(RResult in) {
		// A missing payload is treated as a failed login with no other fields set.
		if(in.getResult() == null) return new LoginResult(false);
		// The payload must be LoginResultData, otherwise the cast throws ClassCastException.
		LoginResultData data = (LoginResultData) in.getResult();
		LoginResult result = new LoginResult(data.isLoginSuccessful());
		result.setUserName(data.getUserName());
		result.setAllRoles(data.getAllRoles());
		result.setSessionId(data.getSessionId());
		result.setToken(data.getToken());
		return result;
	}

}
