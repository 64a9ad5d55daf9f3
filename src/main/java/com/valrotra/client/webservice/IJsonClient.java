/*
 * Contract for the connection to one adapter of the application server: token login, the meta
 * model, typed service calls, session and server status, logout and raw up- and downloads. The
 * access token is client state that is read and written through the token accessors.
 */
package com.valrotra.client.webservice;

import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Connection to one adapter of the application server: login, model, service calls, up- and
 * downloads.
 */
public interface IJsonClient {

    void setAccessToken(String accessToken);

    String getAccessToken();

    /**
     * The builder comes from a function of this client, so it can read the client's own state at
     * the time it is built.
     */
    void setClientBuilder(Function<IJsonClient, ClientBuilder> clientBuilder);

    /**
     * Returns the whole login result rather than just a token string; session data, login data and
     * the adapter ID tokens travel with user name, credentials, role and language.
     */
    LoginResult createToken(String username, String credentials, String role, String language, IClientSessionData data, Map<String, String> loginData, Map<String, String> adapterIdToken);

    <T extends Result> T callService(Class<T> resultClass, EntityType entityType, String service, List<Object> serviceParameter, String logfileRequestIdentifier, ClientSessionData clientSessionData, ExpandAttributes expandAttributes);

    MetaModel getDataModel(String language, String adapter);

    Map<String, String> getServerStatus();

    /**
     * ClientRuntimeException is thrown without being declared elsewhere in the client, so it is
     * unchecked and callers are not forced to catch a failed check.
     */
    void checkSessionStatus() throws ClientRuntimeException;

    void logout();

    String getUrl();

    void setDumpRequest(boolean dumpRequest);

    void setDumpResponse(boolean dumpResponse);

    void addCookies(Collection<Cookie> cookies);

    String getLanguage();

    int getDefaultReadTimeout();

    void setDefaultReadTimeout(int defaultReadTimeout);

    int getDefaultConnectTimeout();

    void setDefaultConnectTimeout(int defaultConnectTimeout);

    /**
     * Returns the open Response instead of a parsed result; the caller owns it and closes it once
     * the body has been read.
     */
    Response download(EntityType type, String service, Map<String, String> parameter);

    <T extends Result> T upload(Class<T> resultClass, EntityType type, String service, Map<String, String> parameter, InputStream inputStream);
}
