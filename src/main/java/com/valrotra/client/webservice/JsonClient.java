/*
 * Talks JSON over HTTP to a remote server through a Jakarta REST client, using one lazily built
 * Client and WebTarget that are cached for the life of the object. Every request is built through
 * buildRequest or addHeader, which attach the bearer token, caller and session cookies, language,
 * timezone, correlation ID and role from fields that createToken, addCookies, setLanguage and
 * logout change. createToken posts basic credentials to the sessions path and keeps the returned
 * token. callService sends Gson-marshalled parameters to a path built from the entity type and
 * service name. unmarshalResponse turns replies into Result objects and records cookies from
 * successful replies. Timeouts and the builder function are read only when the target is first
 * built, so set them before the first request.
 */
package com.valrotra.client.webservice;

import com.google.gson.JsonElement;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.ConfigReader;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.restful.IMarshaller;
import com.valrotra.datamodel.restful.MarshalHelper;
import com.valrotra.datamodel.restful.RCfgNode;
import com.valrotra.datamodel.restful.RParameterList;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringResult;
import com.valrotra.tools.configuration.CfgNode;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonClient is the central interface regarding the Communication with the eCenter Server. It offers calls for:
 * <ol>
 *     <li>Login</li>
 *     <li>Logout</li>
 *     <li>Create a local DataModel</li>
 *     <li>Call of a Service</li>
 *     <li>Upload a document</li>
 *     <li>Download a document</li>
 * </ol>
 */
@Deprecated
public class JsonClient implements IJsonClient {
    /**
     * Shared by the instance methods, the nested DefaultClientBuilder and the static SSL helper.
     */
    final static private Logger log = LoggerFactory.getLogger(JsonClient.class);
    /**
     * Jersey treats these timeouts as milliseconds, so 1800000 is 30 minutes for reads and 10000
     * is 10 seconds for connecting.
     */
    public static final int DEFAULT_HTTP_READ_TIMEOUT = 1800000;
    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 10000;

    /**
     * Supplies the Gson instance and the Result unmarshalling that every call uses.
     */
    final IMarshaller helper;
    /**
     * Stays null until the first call to getWebTarget, which builds it together with wr.
     */
    Client client;
    final String url;
    WebTarget wr;
    /**
     * Filled by createToken from the LoginResult, sent as a Bearer header on each request and set
     * to null by logout.
     */
    String accessToken;
    /**
     * Once createToken stores it, addHeader sends it as the role header on every later request.
     */
    String role = null;
    private int defaultReadTimeout = DEFAULT_HTTP_READ_TIMEOUT;
    private int defaultConnectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;
    /**
     * Applied once, on the first getWebTarget call; replacing it afterwards does not rebuild the
     * cached client.
     */
    Function<IJsonClient, ClientBuilder> clientBuilder = new DefaultClientBuilder();
    /**
     * Cookies the caller supplies; they are replayed on each request until logout clears them.
     */
    final List<Cookie> additionalCookies = new ArrayList<>();
    /**
     * Keyed by cookie name, so a later response that sets the same name replaces the earlier
     * cookie.
     */
    final Map<String, NewCookie> sessionCookies = new HashMap<>();

    /**
     * Request bodies are logged only when this is true and debug logging is enabled; response
     * dumps are off by default.
     */
    boolean dumpRequest = true;
    boolean dumpResponse = false;
    /**
     * Sent as Accept-Language when it is not null; createToken or setLanguage sets it.
     */
    private String language;


    /**
     * Only the URL and the marshaller are set up here; nothing touches the network until the first
     * request.
     */
    public JsonClient(String url, String systemName) {
        this.helper = new MarshalHelper(null);
        this.url = url;
    }

    /**
     * Builds the client on the first call and reuses it afterwards, so timeout or builder changes
     * made later have no effect on this instance.
     */
    protected WebTarget getWebTarget() {
        if (this.wr == null) {
            ClientBuilder builder = clientBuilder.apply(this);
            this.client = builder.build();
            this.wr = client.target(url);
        }
        return this.wr;
    }

    @Override
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Allow to reconfigure the {@link jakarta.ws.rs.client.ClientBuilder} that is used to create the
     * {@link jakarta.ws.rs.client.Client} communicating with the remote server, e.g. to provide custom TLS/SSL settings.
     * The default is {@link DefaultClientBuilder}.
     *
     * @param clientBuilder a function that creates the {@link jakarta.ws.rs.client.ClientBuilder} for this client.
     */
    @Override
    public void setClientBuilder(Function<IJsonClient, ClientBuilder> clientBuilder) {
        // Takes effect only if called before the first request, because getWebTarget caches the
        // built client.
        this.clientBuilder = clientBuilder;
    }

    /**
     * Login to the remote server
     *
     * @param username username to login with
     * @param credentials password to to use
     * @param role System role to use
     * @param language default language to use
     * @param data the client session data
     * @param loginData additional parameter that are given by http header (e.g. for 2FA)
     * @param adapterIdToken adapter id tokens
     * @return the loginResult
     */
    @Override
    public LoginResult createToken(String username, String credentials, String role, String language, IClientSessionData data, Map<String, String> loginData, Map<String, String> adapterIdToken) {
        // The role is stored before the request is built, so addHeader already sends it on the
        // login request itself.
        this.role = role;
        // Null credentials become empty strings, so a basic authentication header is always built.
        if (username == null) {
            username = "";
        }
        if (credentials == null) {
            credentials = "";
        }
        this.language = language;
        Invocation.Builder builder = buildRequest("sessions");
        // Extra login entries become request headers, for example a second-factor code. The
        // username, password and role keys are skipped because those values come from the method
        // arguments.
        if (loginData != null) {
            for (Map.Entry<String, String> entry : loginData.entrySet()) {
                String key = entry.getKey();
                if ("username".equals(key)) {
                    continue;
                }
                if ("password".equals(key)) {
                    continue;
                }
                if ("role".equals(key)) {
                    continue;
                }

                builder.header(key, entry.getValue());
            }
        }
        builder = builder.header(HttpHeaders.AUTHORIZATION, JsonClientV2.getBasicAuthentication(username,credentials));
        // When a token is already held, a Bearer value is also set on the Authorization header
        // next to the basic credentials.
        if (accessToken != null) {
            builder = builder.header(HttpHeaders.AUTHORIZATION, "Bearer "+accessToken);
        }
        log.info("Create token for {}",getWebTarget().path("sessions").getUri().toString());
        Response response = builder.post(Entity.entity("", MediaType.APPLICATION_JSON_TYPE));
        Result r;
        // A failure here returns a failed LoginResult carrying the HTTP status and the URL instead
        // of throwing. That covers a 404 or an error body that is not a JSON object. A non-200
        // reply whose body is a JSON object comes back as an ErrorResult and is thrown below.
        try {
            r = unmarshalResponse(LoginResult.class, data, response, getWebTarget().path("sessions").getUri().toString());
        } catch (Throwable ex) {
            LoginResult failture = new LoginResult(false);
            failture.addFaultInformation("HTTP " + response.getStatus(), url);
            failture.addExceptionLog(ex, ex.getMessage());
            return failture;
        }
        if (r instanceof ErrorResult) {
            ErrorResult error = (ErrorResult) r;
            throw new ClientRuntimeException(error.getAdapterException().getMessage(), error.getAdapterException());
        }
        // The token is kept so that every later request sends it as a Bearer header.
        setAccessToken(((LoginResult) r).getToken());
        return (LoginResult) r;
    }

    /**
     * serviceParameter and clientSessionData must not be null, because both are used without
     * checks. Each parameter is copied in order, and the expand attributes and session data ride
     * along in the same JSON body.
     */
    @Override
    public <T extends Result> T callService(Class<T> resultClass, EntityType EntityType, String service, List<Object> serviceParameter, String logfileRequestIdentifier, ClientSessionData clientSessionData, ExpandAttributes expandAttributes) {
        final RParameterList parameter = new RParameterList();
        for (Object o : serviceParameter) {
            parameter.add(o);
        }
        if (expandAttributes != null) {
            parameter.setExpandAttributes(expandAttributes.marshal());
        }
        parameter.setClientsessiondata(clientSessionData.getClientSessionData());
        // For a type whose getType() returns "x" and service "save", the path is
        // "/services/x/save".
        final String urlPath = buildUrlPath(service, EntityType, parameter);
        // Used only to name the location in the errors that unmarshalResponse throws.
        final String targetPath = getWebTarget().path(urlPath).getUri().toASCIIString();

        final String body = helper.getGson().toJson(parameter);
        if (dumpRequest && log.isDebugEnabled()) {
            // Large bodies are cut to their first 50000 characters in the log; the full body is
            // still sent.
            if (body.length() > 50000) {
                log.debug("Request URL:{} Dump:{}[[[truncated after 50000 bytes]]]", urlPath, body.substring(0, 50000));
            } else {
                log.debug("Request URL:{} Dump:{}", urlPath, body);
            }
        }
        Invocation.Builder builder = buildRequest(urlPath);
        // Sets the correlation header from the argument; addHeader may already have added one from
        // LogUtil.
        builder.header("X-Correlation-ID", logfileRequestIdentifier);
        Response response = builder.post(Entity.entity(body, MediaType.APPLICATION_JSON));
        final Result result = unmarshalResponse(resultClass, clientSessionData, response, targetPath);
        // Session data returned by the server is merged into the caller's object, so the next call
        // sends the updated state.
        if (result.getClientSessionData() != null) {
            clientSessionData.update(result.getClientSessionData());
        }
        return (T) result;

    }


    /**
     * On a non-200 status the body is read as text. A 404 throws, a JSON object is returned as an
     * ErrorResult, and anything else throws a ClientRuntimeException. On 200 the cookies are
     * recorded and the body is streamed into the marshaller as resultClass.
     */
    private Result unmarshalResponse(Class resultClass, IClientSessionData clientSessionData, Response response, String location) {
        if (response.getStatus() != 200) {
            String serviceResultJson = response.readEntity(String.class);
            if (response.getStatus() == 404) {
                log.error("URL not found: {} {}", getWebTarget().getUri(), serviceResultJson);
                throw new ClientRuntimeException("URL not found: " + location);
            }
            try {
                log.error("ERROR Response Dump Size:{} Data:{}", serviceResultJson.length(), serviceResultJson);
                JsonElement element = helper.getGson().fromJson(serviceResultJson, JsonElement.class);
                // A body that parses to a JSON array or primitive cannot be an ErrorResult, so it
                // is thrown together with the HTTP status.
                if (!element.isJsonObject()) {
                    throw new ClientRuntimeException(serviceResultJson, response.getStatus());
                }
                return helper.unmarshalResult(ErrorResult.class, serviceResultJson, response.getHeaderString("ecenter-server-invocation-id"));
            } catch (Exception e) {
                // Rethrown as it is, so the exception thrown just above is not wrapped a second
                // time.
                if (e instanceof ClientRuntimeException) {
                    throw (ClientRuntimeException) e;
                }
                log.error(serviceResultJson);
                throw new ClientRuntimeException(e.getMessage(), e);
            }
        }
        // Only successful replies update the session cookies, and cookies with an empty name are
        // skipped. addHeader sends the stored cookies back on each following request.
        for (NewCookie c : response.getCookies().values()) {
            if (c.getName().isEmpty()) {
                continue;
            }
            sessionCookies.put(c.getName(), c);
        }
        InputStream in = response.readEntity(InputStream.class);
        // With dumping on, the whole body is buffered in memory and logged. It is then replaced by
        // an in-memory copy, so unmarshalling still reads the full content.
        if (dumpResponse) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copyStream(in, out);
            } catch (IOException e) {
                throw new ClientRuntimeException(e.getMessage(), e);
            }
            log.info("Response Dump:{}", out.toString(StandardCharsets.UTF_8));
            in = new ByteArrayInputStream(out.toByteArray());
        }
        // The server invocation-id header is passed to the marshaller along with the body.
        return helper.unmarshalResultStream(resultClass, in, response.getHeaderString("ecenter-server-invocation-id"));
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and leaves both streams open for the caller
     * to close.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    /**
     * Helper Method to construct the service as an URL based on the given parameter
     *
     * @param serviceName     name of the service to call
     * @param EntityType      eCenter type that should be used for the call
     * @param list the rjson request
     * @return the modified string with a slash as prefix
     */
    private String buildUrlPath(String serviceName, EntityType EntityType, RParameterList list) {
        if (serviceName == null) {
            throw new ClientRuntimeException("Missing serviceName on RParameterList");
        }
        if (EntityType == null) {
            throw new ClientRuntimeException("Missing serviceType on RParameterList");
        }
        // An empty parameter list is rejected even though the path uses only the type and service
        // name.
        if (list.getParameter().isEmpty()) {
            throw new ClientRuntimeException("Missing REntityType/RClientIDAttribute as first parameter");
        }

        // The leading slash is joined onto the base URL by WebTarget.path.
        return "/services/" + EntityType.getType() + "/" + serviceName;
    }


    /**
     * Fetch the Datamodel from the Webserver.
     *
     * @param language the language to fetch the DataModel for
     * @param adapter the adapter to fetch the DataModel for
     * @return the {@link MetaModel} for the Webapplication
     */
    @Override
    public MetaModel getDataModel(String language, String adapter) {
        // The model arrives wrapped twice. The outer StringResult holds JSON text that is parsed
        // again into an RCfgNode, converted to a CfgNode and loaded into a MetaModel.
        Response response = buildRequest("/model").get();
        String serviceResultJson = response.readEntity(String.class);
        if (response.getStatus() != 200) {
            log.info(serviceResultJson);
            throw new ClientRuntimeException("Unable to fetch model for  language " + language + " and adapter " + adapter);
        }
        StringResult r = helper.unmarshalResult(StringResult.class, serviceResultJson, response.getHeaderString("ecenter-server-invocation-id"));
        RCfgNode result = helper.getGson().fromJson(r.getValue(), RCfgNode.class);
        CfgNode node = RCfgNode.toObject(result);
        return ConfigReader.loadModel(node);
    }

    /**
     * Retrieve the global server status as key value pairs
     *
     * @return the {@code Map<String,String>} representation of the server status
     */
    @Override
    public Map<String, String> getServerStatus() {
        Response response = buildRequest("/serverstatus").get();
        String serviceResultJson = response.readEntity(String.class);
        if (response.getStatus() != 200) {
            log.info("ERROR");
            log.info(serviceResultJson);
            throw new ClientRuntimeException("Failed /serverstatus request:" + serviceResultJson);
        }
        // The map result is typed as String keys and String values before it is returned.
        return helper.unmarshalResult(MapResult.class, serviceResultJson, response.getHeaderString("ecenter-server-invocation-id")).getValue(String.class, String.class);
    }

    /**
     * Current session status as string
     *
     * @return the session status as string
     */
    public String getSessionStatus() {
        Response response = buildRequest("/sessionstatus").get();
        String serviceResultJson = response.readEntity(String.class);
        if (response.getStatus() != 200) {
            log.info("ERROR");
            log.info(serviceResultJson);
            throw new ClientRuntimeException("Failed /serverstatus request:" + serviceResultJson);
        }
        // Returns the status string as the server sent it, without interpreting it.
        return helper.unmarshalResult(StringResult.class, serviceResultJson, response.getHeaderString("ecenter-server-invocation-id")).getValue();
    }

    /**
     * Verify if the Sessionstatus is  ok and otherwise raise a execption.
     */
    @Override
    public void checkSessionStatus() throws ClientRuntimeException {
        // Passes only when the returned value is exactly "OK", compared case-sensitively. Any
        // other value, or a non-200 status, throws.
        Response response = buildRequest("/sessionstatus").get();
        String serviceResultJson = response.readEntity(String.class);
        if (response.getStatus() != 200) {
            log.error("/sessionstatus failed: {}", serviceResultJson);
            // The message names the base URL, the HTTP status code and its reason phrase, for
            // example "returned HTTP Status 401: Unauthorized".
            throw new ClientRuntimeException("/sessionstatus failed: URL '" + url + "' returned HTTP Status " + response.getStatus() + ": " + response.getStatusInfo().getReasonPhrase());
        }
        String value = helper.unmarshalResult(StringResult.class, serviceResultJson, response.getHeaderString("ecenter-server-invocation-id")).getValue();
        if ("OK".equals(value)) {
            return;
        }
        throw new ClientRuntimeException("/sessionstatus failed:" + serviceResultJson);
    }

    /**
     * Init and Build a Request to the Server.
     * All Requests have to be JSON and need to add the value eCenter-timezone
     *
     * @param path the url path to use
     * @return the generated Invocation Builder
     */
    Invocation.Builder buildRequest(String path) {
        // Asks for a JSON response and passes the builder through addHeader, so every request made
        // this way carries the same session headers.
        Invocation.Builder builder = getWebTarget().path(path).request(MediaType.APPLICATION_JSON_TYPE);
        return addHeader(builder);
    }

    private Invocation.Builder addHeader(Invocation.Builder builder) {
        // Attaches the token, then the caller cookies, then the session cookies, then language,
        // timezone, correlation ID and role, each only when it is present.
        if (accessToken != null) {
            builder = builder.header(HttpHeaders.AUTHORIZATION, "Bearer "+accessToken);
        }
        for (Cookie c : additionalCookies) {
            // Cookies received from a response are reduced to plain name-value cookies before they
            // are sent back.
            if (c instanceof NewCookie) {
                builder.cookie(((NewCookie)c).toCookie());
            } else {
                builder.cookie(c);
            }
        }
        for (NewCookie c : sessionCookies.values()) {
            builder.cookie(c.toCookie());
        }

        if (language != null) {
            builder.acceptLanguage(language);
        }
        // Sends the JVM default timezone ID, for example "UTC", on every request.
        builder.header("ecenter-timezone", TimeZone.getDefault().getID());
        if (LogUtil.getRequestIdentifier()!=null) {
            builder.header("X-Correlation-ID", LogUtil.getRequestIdentifier());
        }
        if (role != null) {
            builder.header("ecenter-role", role);
        }
        return builder;
    }

    /**
     * Request a logout from the server and clear the access token and cookies
     */
    @Override
    public void logout() {
        // If unmarshalResponse throws on a failed DELETE, the token and cookies are kept, because
        // they are cleared only after it returns.
        Response response = buildRequest("/sessions").delete();
        this.unmarshalResponse(StringResult.class, null, response, getWebTarget().path("/sessions").getUri().toASCIIString());
        accessToken = null;
        // Clearing both cookie lists means cookies from addCookies must be added again after the
        // next login.
        sessionCookies.clear();
        additionalCookies.clear();
    }

    /**
     * Url of the webservice
     *
     * @return the url of the server as string
     */
    @Override
    public String getUrl() {
        return this.url;
    }

    /**
     * auto enable or disable of the requests as dump is provide
     *
     * @param dumpRequest true to enable the dump of requests, disabled otherwise
     */
    @Override
    public void setDumpRequest(boolean dumpRequest) {
        // Request bodies are still logged only at debug level.
        this.dumpRequest = dumpRequest;
    }

    /**
     * auto enable or disable of the responses as dump is provide
     *
     * @param dumpResponse true to enable the dump of responses, disabled otherwise
     */
    @Override
    public void setDumpResponse(boolean dumpResponse) {
        // When true, every successful response body is buffered in memory and logged at info
        // level.
        this.dumpResponse = dumpResponse;
    }

    /**
     * Return the AccessToken
     *
     * @return {@code String} representation of  the accessToken
     */
    @Override
    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * Default client builder that applies the configured timeouts and by default uses a
     * {@link HostnameVerifier} that rejects certificate hostname mismatches.
     * An {@link SSLContext} provider and a {@link HostnameVerifier} provider may be supplied.
     */
    public static class DefaultClientBuilder implements Function<IJsonClient, ClientBuilder> {

        /**
         * Stays null by default, and then the ClientBuilder keeps its own SSL context.
         */
        Function<IJsonClient, SSLContext> sslContextProvider = null;
        /**
         * This default verifier logs the host and returns false on every call it receives.
         */
        Function<IJsonClient, HostnameVerifier> hostnameVerifier = it -> (h, s) -> {
            log.error("Certificate hostname mismatch not allowed {}", h);
            return false;
        };


        public DefaultClientBuilder() {
        }

        /**
         * Either argument may be null; a null one leaves the matching ClientBuilder default
         * unchanged.
         */
        public DefaultClientBuilder(Function<IJsonClient, SSLContext> sslContextProvider, Function<IJsonClient, HostnameVerifier> hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            this.sslContextProvider = sslContextProvider;
        }

        @Override
        public ClientBuilder apply(IJsonClient jsonClient) {
            log.info("Initializing web client with URL:{} readTimeout:{}", jsonClient.getUrl(), jsonClient.getDefaultReadTimeout());
            // Each timeout is set under both the jakarta-prefixed and the Jersey property name.
            // The values are read from the client when it is built.
            ClientBuilder clientBuilder = ClientBuilder.newBuilder()
                    .property("jakarta.ws.rs.client.http.connectTimeout", jsonClient.getDefaultConnectTimeout())
                    .property("jersey.config.client.connectTimeout", jsonClient.getDefaultConnectTimeout())
                    .property("jakarta.ws.rs.client.http.readTimeout", jsonClient.getDefaultReadTimeout())
                    .property("jersey.config.client.readTimeout", jsonClient.getDefaultReadTimeout())
                    ;
            if (sslContextProvider != null) {
                clientBuilder.sslContext(sslContextProvider.apply(jsonClient));
            }
            if (hostnameVerifier != null) {
                clientBuilder.hostnameVerifier(hostnameVerifier.apply(jsonClient));
            }
            return clientBuilder;
        }
    }

    @Override
    public void addCookies(Collection<Cookie> cookies) {
        // Null is ignored; cookies gather with each call, duplicates included, until logout.
        if (cookies != null) {
            this.additionalCookies.addAll(cookies);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, so the bytes 0x0A and 0xFF become "0aff".
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Builds a TLS context that accepts a server chain when any of its certificates matches a
     * SHA-256 fingerprint listed in a system property. Otherwise it falls back to the platform's
     * default X.509 trust check.
     */
    private static SSLContext getDefaultSslContextWithTrustExceptions(IJsonClient client) {
        try {
            String trustedCertificatesString = System.getProperty("jnlp.trustedCertificates", "");
            // Each comma-separated entry is uppercased and stripped of non-hex characters, so
            // "ab:cd:ef" becomes "ABCDEF"; entries left empty are dropped.
            Set<String> trustedCertificates = Stream.of(trustedCertificatesString.split(",")).map(s -> s.toUpperCase().replaceAll("[^0-9A-F]", "")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            X509TrustManager x509TM = null;
            // The first X509TrustManager found is the one wrapped.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509TM = (X509TrustManager) tm;
                    break;
                }
            }
            // With no X.509 manager available, the caller gets null instead of a context.
            if (x509TM == null) {
                log.error("No default TM found");
                return null;
            }
            // Create an SSLContext with a custom Trust Manager
            X509TrustManager originalTM = x509TM;
            X509TrustManager customTM = new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return originalTM.getAcceptedIssuers();
                }

                private String getFingerprint(X509Certificate cert, String alg) throws NoSuchAlgorithmException, CertificateEncodingException {
                    MessageDigest md = MessageDigest.getInstance(alg);
                    byte[] der = cert.getEncoded();
                    md.update(der);
                    // The fingerprint is taken over the DER encoding and uppercased so it matches
                    // the normalized entries in the set.
                    return byteArrayToHex(md.digest()).toUpperCase();
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                               String authType) throws java.security.cert.CertificateException {

                    // A null chain fails with IllegalArgumentException rather than
                    // CertificateException.
                    if (chain == null) {
                        throw new IllegalArgumentException();
                    }

                    // Any certificate in the chain, not only the server's own, can match; the
                    // first match accepts the whole chain.
                    for (java.security.cert.X509Certificate x509Certificate : chain) {
                        try {
                            if (trustedCertificates.contains(getFingerprint(x509Certificate, "SHA-256"))) {
                                return;
                            }
                        } catch (NoSuchAlgorithmException ex) {
                            // Skip the fingerprint check if the digest algorithm is unavailable
                        }
                    }
                    // With no match, the default manager decides and throws CertificateException
                    // if the chain is not trusted.
                    originalTM.checkServerTrusted(chain, authType);
                }

                @Override
                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] certs, String authType)
                        throws java.security.cert.CertificateException {
                    // Client certificates are always checked by the default manager, without the
                    // fingerprint list.
                    originalTM.checkClientTrusted(certs, authType);
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given and a null random source makes the JDK use its defaults,
            // so only the custom trust manager differs.
            sslContext.init(null, new javax.net.ssl.TrustManager[]{customTM}, null);
            return sslContext;
        } catch (Throwable t) {
            // Any failure while building the context is wrapped in a ClientRuntimeException.
            throw new ClientRuntimeException(t.getMessage(), t);
        }
    }

    public void setLanguage(String language) {
        // Used from the next request on, as Accept-Language.
        this.language = language;
    }

    @Override
    public String getLanguage() {
        return this.language;
    }

    @Override
    public int getDefaultReadTimeout() {
        return defaultReadTimeout;
    }

    @Override
    public void setDefaultReadTimeout(int defaultReadTimeout) {
        // Read only when the client is built, so it must be set before the first request.
        this.defaultReadTimeout = defaultReadTimeout;
    }

    @Override
    public int getDefaultConnectTimeout() {
        return defaultConnectTimeout;
    }

    @Override
    public void setDefaultConnectTimeout(int defaultConnectTimeout) {
        // Like the read timeout, this is read only when the client is first built.
        this.defaultConnectTimeout = defaultConnectTimeout;
    }

    @Override
    public Response download(EntityType type, String service,Map<String,String>parameter) {
        // The path is download/service/type, while callService uses services/type/service.
        WebTarget requestUrl= getWebTarget().path("download").path(service).path(type.getType());
        if (parameter !=null) {
            for (String s : parameter.keySet()) {
                // Each map entry becomes one query parameter on the target.
                requestUrl= requestUrl.queryParam(s, parameter.get(s));
            }
        }
        Invocation.Builder request=requestUrl.request(MediaType.APPLICATION_OCTET_STREAM);
        request = addHeader(request);
        // On success the Response is returned unread, and the caller reads its stream and owns it.
        Response response = request.get(Response.class);
        if (response.getStatus() != 200) {
            String serviceResultJson = response.readEntity(String.class);
            if (response.getStatus() == 404) {
                log.error("URL not found: {} {}", getWebTarget().getUri(), serviceResultJson);
                throw new ClientRuntimeException("URL not found: " + getWebTarget().getUri());
            }
            try {
                JsonElement element = helper.getGson().fromJson(serviceResultJson, JsonElement.class);
                // Unlike unmarshalResponse, a JSON-object error is thrown here as the server's
                // adapter exception. Unless that exception is a ClientRuntimeException, the catch
                // below wraps it with its message.
                if (element.isJsonObject()) {

                    ErrorResult result = helper.unmarshalResult(ErrorResult.class, serviceResultJson, response.getHeaderString("ecenter-server-invocation-id"));
                    throw result.getAdapterException();

                }
                throw new ClientRuntimeException(serviceResultJson,response.getStatus());
            } catch (Exception e) {
                if (e instanceof  ClientRuntimeException) {
                    throw (ClientRuntimeException)e;
                }
                log.error(serviceResultJson);
                throw new ClientRuntimeException(e.getMessage(), e);
            }
        }
        return response;
    }

    @Override
    public <T extends Result> T upload(Class<T> resultClass, EntityType type, String service, Map<String, String> parameter, InputStream inputStream) {
        // The input stream is posted as the octet-stream body; this method does not close it.
        WebTarget requestUrl = getWebTarget().path("upload").path(service).path(type.getType());
        if (parameter != null) {
            for (String s : parameter.keySet()) {
                requestUrl= requestUrl.queryParam(s, parameter.get(s));
            }
        }
        Invocation.Builder request=requestUrl.request();
        request = addHeader(request);
        Response response = request.post(Entity.entity(inputStream, MediaType.APPLICATION_OCTET_STREAM),Response.class);
        // An ErrorResult is turned into an exception here, so upload either returns a result of
        // the requested type or throws.
        Result r = unmarshalResponse(resultClass, null, response, "upload/"+service+"/"+type.getType() );
        if (r instanceof ErrorResult) {
            ErrorResult error = ((ErrorResult)r);
            throw new ClientRuntimeException(error.getAdapterException().getMessage(), error.getAdapterException());
        }
        return (T) r;
    }
}
