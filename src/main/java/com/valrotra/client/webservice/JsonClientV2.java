/*
 * Sends service calls to a REST server under the /v2 prefix and turns its JSON replies into result
 * objects. The Jakarta client and its web target are built lazily on first use by the pluggable
 * client-builder function, then reused. Each request built here goes through addHeader, which adds
 * the per-instance state: role, language, pool key, bearer or basic credentials, stored cookies,
 * timezone, correlation id and extra headers. Most replies pass through unmarshalResponse, which
 * checks the status with checkStatusOk, records session ids and cookies sent back by the server,
 * and unmarshals the body. createToken fills the bearer token that later calls send, and logout
 * clears that state again.
 */
package com.valrotra.client.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.ConfigReader;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.restful.IMarshaller;
import com.valrotra.datamodel.restful.RCfgNode;
import com.valrotra.datamodel.restful.v2.MarshalHelperV2;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.JsonResult;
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
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonClientV2 implements IJsonClientV2 {

	/**
	 * Passed to the client builder next to the jakarta.ws.rs keys, so both key spellings carry the
	 * same timeout values.
	 */
	public static final String JERSEY_CONNECT_TIMEOUT = "jersey.config.client.connectTimeout";
	public static final String JERSEY_READ_TIMEOUT = "jersey.config.client.readTimeout";

	private static final Logger log = LoggerFactory.getLogger(JsonClientV2.class);

	/**
	 * Milliseconds: 30 * 60 * 1000 = 1,800,000 (30 minutes) for reads and 10 * 1000 = 10,000 for
	 * connects. They are read only when DefaultClientBuilder builds the client.
	 */
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 30 * 60 * 1000;
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 10 * 1000;

	/**
	 * ECENTER_SESSION is read from responses; ECENTER_TIMEZONE goes on every request;
	 * X_CORRELATION_ID goes out only when a log identifier or request identifier exists.
	 */
	public static final String ECENTER_SESSION = "ecenter-session";
	public static final String X_CORRELATION_ID = "X-Correlation-ID";
	public static final String ECENTER_TIMEZONE = "ecenter-timezone";

	private int defaultReadTimeout = DEFAULT_HTTP_READ_TIMEOUT;
	private int defaultConnectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;

	public static final String POOL_PROFILE = "pool-profile";
	/**
	 * ECENTER_POOL carries additionalPoolKey and ECENTER_ROLE carries role; the invocation id
	 * header is read from replies and handed to the marshaller.
	 */
	public static final String ECENTER_POOL = "ecenter-pool";
	public static final String ECENTER_ROLE = "ecenter-role";
	public static final String ECENTER_SERVER_INVOCATION_ID_HEADER = "ecenter-server-invocation-id";
	public static final String ECENTER_CHECKSUM = "ecenter-checksum";

	/**
	 * Its Gson serialises request parameters, and it unmarshals result bodies into Result types.
	 */
	final IMarshaller helper;
	/**
	 * Both are created lazily in getWebTarget and cached; the third constructor supplies the
	 * client, so only the target is created then.
	 */
	Client client;
	final String url;
	WebTarget wr;

	/**
	 * Session ids from the ecenter-session response header, newest first and without duplicates;
	 * cleared by logout.
	 */
	final LinkedList<String> lastSessions = new LinkedList<>();

	/**
	 * Applied once by getWebTarget, and only when no client exists yet, so a replacement must be
	 * set before the first request.
	 */
	Function<JsonClientV2, ClientBuilder> clientBuilder= new DefaultClientBuilder();

	String logIdentifier = null;

	Locale language = null;

	String additionalPoolKey = null;

	String role = null;

	IBasicAuth basicAuth = null;
	String bearerToken = null;

	/**
	 * Sent on every request, skipping entries whose value is null; createToken copies its
	 * headerData in here so later calls keep sending them.
	 */
	Map<String, String> additionalHeader = new HashMap<>();

	/**
	 * Cookies from responses keyed by name, so a newer cookie with the same name replaces the
	 * older one; all are sent back on each request.
	 */
	final Map<String, NewCookie> sessionCookies = new HashMap<>();

	/**
	 * dumpRequest gates both the request body debug log and the status and timing info log of
	 * replies; dumpResponse buffers each body in memory to log it.
	 */
	private boolean dumpRequest = true;
	private boolean dumpResponse = false;

	public WebTarget getWebTarget() {
		if (client == null) {
			ClientBuilder builder = clientBuilder.apply(this);
			client = builder.build();
		}
		if (wr == null) {
			wr = client.target(url);
		}
		return wr;
	}

	private String removeVersionSuffix(String url) {
		String result = url;
		if (url.contains("/v2")) {
			result = url.substring(0, url.lastIndexOf("/v2"));
		}

		if (result.endsWith("/")) {
			result = url.substring(0, url.lastIndexOf("/"));
		}

		return result;
	}

	/**
	 * The marshaller is built for systemName; the client is created lazily with the default
	 * builder.
	 */
	public JsonClientV2(String url, String systemName) {
		helper = new MarshalHelperV2(systemName);
		this.url = removeVersionSuffix(url);
	}

	public JsonClientV2(String url, String systemName, IBasicAuth auth) {
		helper = new MarshalHelperV2(systemName);
		this.url = removeVersionSuffix(url);
		setBasicAuth(auth);
	}

	/**
	 * The caller's client is used as is, so neither clientBuilder nor the timeout fields are
	 * applied to it.
	 */
	public JsonClientV2(String url, Client jerseyClient, IMarshaller marshaller) {
		this.helper = marshaller;
		this.url = removeVersionSuffix(url);
		client = jerseyClient;
	}

	@Override
	public <T> T callService( Class<T> resultClass, IServiceDetails details, String service, Object... serviceParameter ) {
		// Timing starts before the POST so the logged duration covers the whole round trip.
		long start = System.nanoTime();
		Response response = performPostRequest(details, service, serviceParameter);
		return unmarshalResponse(resultClass, response, "/v2" + buildUrlPath(service), start);
	}

	/**
	 * Builds {"parameter":{"0":...,"1":...}} with parameters keyed by position, plus optional
	 * "expand" and "clientsessiondata". Example: arguments "a" and 5 give
	 * {"parameter":{"0":"a","1":5}}. The raw response is returned unchecked, so callers must check
	 * its status.
	 */
	public Response performPostRequest(IServiceDetails details, String service, Object[] serviceParameter) {
		JsonObject request = new JsonObject();
		JsonObject parameter = new JsonObject();
		request.add("parameter", parameter);
		int i = 0;
		for (Object o : serviceParameter) {
			parameter.add("" + i, helper.getGson().toJsonTree(o));
			i++;
		}
		// Sent only when details yields ExpandAttributes; the array holds the attribute names.
		if (details != null && details.getExpandAttributes() != null) {
			JsonArray array = new JsonArray();
			for (AttributeKey attributeKey : details.getExpandAttributes().getAttributeKeys()) {
				array.add(attributeKey.getName());
			}
			request.add("expand", array);
		}

		// getClientSessionData defaults to null, so this part is left out unless an implementation
		// overrides it.
		if (details != null && details.getClientSessionData() != null) {
			JsonObject value = new JsonObject();
			for (String s : details.getClientSessionData().keySet()) {
				value.add(s, details.getClientSessionData().get(s));
			}
			request.add("clientsessiondata", value);
		}

		final String urlPath = buildUrlPath(service);
		final String body = request.toString();

		if (dumpRequest) {
			// Only the first 50,000 characters are logged, since substring counts chars rather
			// than bytes.
			if (body.length() > 50_000) {
				log.debug("> POST Request URL:{} Dump:{}[[[truncated after 50000 bytes]]]", urlPath, body.substring(0, 50_000));
			} else {
				log.debug("> POST Request URL:{} Dump:{}", urlPath, body);
			}
		}

		// buildRequest adds the v2 segment and all headers from addHeader.
		Invocation.Builder builder = buildRequest(urlPath);
		Response response = builder.post(Entity.entity(body, MediaType.APPLICATION_JSON));
		return response;
	}

	private String buildUrlPath(String serviceName) {
		return "/services/" + serviceName;
	}

	public int getDefaultReadTimeout() {
		return defaultReadTimeout;
	}

	public int getDefaultConnectTimeout() {
		return defaultConnectTimeout;
	}

	@Override
	public String getUrl() {
		return url;
	}

	/**
	 * Optional per-call extras for callService; passing null details sends neither expand nor
	 * clientsessiondata.
	 */
	public static interface IServiceDetails {
		ExpandAttributes getExpandAttributes();

		default Map<String, JsonElement> getClientSessionData() {
			return null;
		}
	}

	public static interface IBasicAuth {
		String getUsername();
		String getPassword();
	}

	public static class BasicAuth implements IBasicAuth {
		final String username;
		final String password;

		public BasicAuth(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public String getUsername() {
			return username;
		}

		@Override
		public String getPassword() {
			return password;
		}
	}

	/**
	 * Sends DELETE to v2/sessions; a non-200 reply throws in unmarshalResponse before any local
	 * state is cleared. Role, language, pool key and log identifier survive logout.
	 */
	@Override
	public void logout() {
		long start = System.nanoTime();
		Invocation.Builder builder = buildRequest("/sessions");
		Response response = builder.delete();
		unmarshalResponse(StringResult.class, response, url + "/v2/sessions", start);
		lastSessions.clear();
		sessionCookies.clear();
		additionalHeader.clear();
		basicAuth = null;
		bearerToken = null;
	}


	/**
	 * GET v2/download/<service>/<type>, with each map entry as a query parameter. The status is
	 * checked but the body is left unread, so the caller must consume and close the response.
	 */
	@Override
	public Response download( String type, Map<String, String> parameter, String service ) {

		WebTarget requestUrl = getWebTarget().path("v2").path("download").path(service).path(type);
		if (parameter != null) {
			for (String s : parameter.keySet()) {
				requestUrl = requestUrl.queryParam(s, parameter.get(s));
			}
		}

		Invocation.Builder request = requestUrl.request(MediaType.APPLICATION_OCTET_STREAM_TYPE);
		request = addHeader(request);
		Response response = request.get(Response.class);
		checkStatusOk(response, "/v2" + buildUrlPath(service));
		return response;
	}

	/**
	 * The file is written by JsonWebserviceClient's helper; an IOException is rethrown unchecked.
	 */
	@Override
	public File downloadToFile( String type, File targetFolder, Map<String, String> parameter, String service ) {
		Response response = download(type, parameter, service);
		try {
			return JsonWebserviceClient.downloadResponseStreamToFileOrFolder(targetFolder, null, response);
		} catch (IOException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}


	/**
	 * Streams inputStream as an octet-stream body to v2/upload/<service>/<type> and unmarshals the
	 * reply into resultClass.
	 */
	@Override
	public <T extends Result> T upload( Class<T> resultClass, EntityType type, String service, Map<String, String> parameter, InputStream inputStream ) {
		long start = System.nanoTime();
		WebTarget requestUrl = getWebTarget().path("v2").path("upload").path(service).path(type.getType());
		if (parameter != null) {
			for (String s : parameter.keySet()) {
				requestUrl = requestUrl.queryParam(s, parameter.get(s));
			}
		}

		Invocation.Builder request = requestUrl.request();
		request = addHeader(request);
		if (dumpRequest) {
			log.debug("> POST Request URL:/v2/upload/{}", service);
		}
		Response response = request.post(Entity.entity(inputStream, MediaType.APPLICATION_OCTET_STREAM), Response.class);
		return unmarshalResponse(resultClass, response, "/v2/upload/" + service, start);
	}

	/**
	 * Unlike buildRequest, no v2 segment is added; path is relative to the base url, and the
	 * caller sends the request and handles the reply.
	 */
	@Override
	public Invocation.Builder prepareRestCall( String path, Map<String, String> parameter ) {
		WebTarget requestUrl = getWebTarget().path(path);
		if (parameter != null) {
			for (String s : parameter.keySet()) {
				requestUrl = requestUrl.queryParam(s, parameter.get(s));
			}
		}
		Invocation.Builder request = requestUrl.request(MediaType.APPLICATION_JSON_TYPE);
		request = addHeader(request);
		return request;
	}

	@Override
	public void setHeader( String key, String value ) {
		additionalHeader.put(key, value);
	}


	/**
	 * Language and role are stored before the call, so they stay set even when it fails. Posts an
	 * empty JSON body to v2/sessions and keeps the returned token as bearerToken, which addHeader
	 * then sends on later requests.
	 */
	public String createToken( IBasicAuth auth, String role, Locale language, Map<String, String> headerData, String existingToken ) {
		long start = System.nanoTime();
		this.language = language;
		this.role = role;

		// addHeader puts basic credentials on every request, including this one, so token creation
		// is refused while basicAuth is set.
		if (basicAuth != null) {
			throw new IllegalStateException("Create token should not be called while using basic auth header.");
		}

		Invocation.Builder builder = buildRequest("sessions");
		// These credentials apply to this one call and are not stored in basicAuth.
		if (auth != null) {
			builder = builder.header(HttpHeaders.AUTHORIZATION, getBasicAuthentication(auth.getUsername(), auth.getPassword()));
		}

		if (existingToken != null) {
			builder.header(HttpHeaders.AUTHORIZATION, "Bearer " + existingToken);
		}

		// Each entry is both sent now and kept in additionalHeader for every later request.
		if (headerData != null) {
			for (String s : headerData.keySet()) {
				setHeader(s, headerData.get(s));
				builder.header(s, headerData.get(s));
			}
		}

		log.debug("Create token for {}", getWebTarget().path("v2").path("sessions").getUri().toString());
		Response response = builder.post(Entity.entity("", MediaType.APPLICATION_JSON_TYPE));
		LoginResult loginResult = unmarshalResponse(LoginResult.class, response, url + "/v2/sessions", start);
		this.bearerToken = loginResult.getToken();
		return loginResult.getToken();
	}

	/**
	 * Reads the "sessions" entry of the server status; a missing entry makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public int getServerSessionCount() {
		Map<String, String> serverStatus = getServerStatus();
		return Integer.parseInt(serverStatus.get("sessions"));
	}

	public int getServerPoolCount() {
		Map<String, String> serverStatus = getServerStatus();
		return Integer.parseInt(serverStatus.get("pools"));
	}

	/**
	 * Sets both the jakarta and the Jersey timeout properties from the client's current timeout
	 * fields. No SSL context is set by default, so the builder's own default applies.
	 */
	public static class DefaultClientBuilder implements Function<JsonClientV2, ClientBuilder> {

		Function<JsonClientV2, SSLContext> sslContextProvider = null;

		/**
		 * The default verifier logs the host and returns false for every host, so any hostname
		 * check that reaches it fails.
		 */
		Function<JsonClientV2, HostnameVerifier> hostnameVerifier = (it) -> {
			return ( h, s ) -> {
				log.error("Certificate hostname mismatch not allowed {}", h);
				return false;
			};
		};

		public DefaultClientBuilder() {
		}

		/**
		 * Either function may be null; apply then skips that setting.
		 */
		public DefaultClientBuilder( Function<JsonClientV2, SSLContext> sslContextProvider, Function<JsonClientV2, HostnameVerifier> hostnameVerifier ) {
			super();
			this.hostnameVerifier = hostnameVerifier;
			this.sslContextProvider = sslContextProvider;
		}

		@Override
		public ClientBuilder apply(JsonClientV2 jsonClient) {
			log.debug("Initializing web client with URL:{} readTimeout:{}", jsonClient.getUrl(), jsonClient.getDefaultReadTimeout());
			ClientBuilder clientBuilder = ClientBuilder.newBuilder()
				.property("jakarta.ws.rs.client.http.connectTimeout", jsonClient.getDefaultConnectTimeout())
				.property(JERSEY_CONNECT_TIMEOUT, jsonClient.getDefaultConnectTimeout())
				.property("jakarta.ws.rs.client.http.readTimeout", jsonClient.getDefaultReadTimeout())
				.property(JERSEY_READ_TIMEOUT, jsonClient.getDefaultReadTimeout());
			if (sslContextProvider != null) {
				clientBuilder.sslContext(sslContextProvider.apply(jsonClient));
			}
			if (hostnameVerifier != null) {
				clientBuilder.hostnameVerifier(hostnameVerifier.apply(jsonClient));
			}
			return clientBuilder;
		}
	}


	/**
	 * A null password counts as empty. Example: user "u" with null password gives "u:", encoded as
	 * "Basic dTo=".
	 */
	public static String getBasicAuthentication( String user, String password ) {
		if (password == null) {
			password = "";
		}
		String token = user + ":" + password;
		return "Basic " + new String(Base64.getEncoder().encode(token.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * Prefixes the v2 segment, asks for JSON and adds all instance headers.
	 */
	Invocation.Builder buildRequest(String path) {
		Invocation.Builder builder = getWebTarget().path("v2").path(path).request(MediaType.APPLICATION_JSON_TYPE);
		builder = addHeader(builder);
		return builder;
	}

	/**
	 * Headers are added in a fixed order: role, language, pool key, bearer token, basic
	 * credentials, cookies, timezone, correlation id, then additionalHeader. When both a bearer
	 * token and basic auth are set, both Authorization values are added.
	 */
	public Invocation.Builder addHeader( Invocation.Builder builder ) {

		if (role != null) {
			builder.header(ECENTER_ROLE, role);
		}

		if (language != null) {
			builder.acceptLanguage(language);
		}

		if (additionalPoolKey != null) {
			builder.header(ECENTER_POOL, additionalPoolKey);
		}

		if (bearerToken != null) {
			builder = builder.header(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
		}

		if (basicAuth != null) {
			builder = builder.header(HttpHeaders.AUTHORIZATION, getBasicAuthentication(basicAuth.getUsername(), basicAuth.getPassword()));
		}

		for (NewCookie additionalCookie : sessionCookies.values()) {
			builder.cookie(additionalCookie.toCookie());
		}

		// The JVM's default timezone id is sent on every request.
		builder.header(ECENTER_TIMEZONE, TimeZone.getDefault().getID());
		// An explicit logIdentifier wins; otherwise LogUtil's current request identifier is used
		// if present.
		if (logIdentifier != null) {
			builder.header(X_CORRELATION_ID, logIdentifier);
		} else if (LogUtil.getRequestIdentifier() != null) {
			builder.header(X_CORRELATION_ID, LogUtil.getRequestIdentifier());
		}

		for (Entry<String, String> entry : additionalHeader.entrySet()) {
			if (entry.getValue() != null) {
				builder.header(entry.getKey(), entry.getValue());
			}
		}
		return builder;
	}


	@Override
	@Deprecated
	public <T> T unmarshalResponse( Class<T> resultClass, Response response ) {
		return unmarshalResponse(resultClass, response, null, 0L);
	}

	@Override
	public <T> T unmarshalResponse( Class<T> resultClass, Response response, String urlForLogging, long startNanos ) {
		if (dumpRequest) {
			long millisWaited;
			// A start value of 0 or below marks the duration as unknown.
			if (startNanos > 0L) {
				millisWaited = TimeUnit.MILLISECONDS.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
			} else {
				millisWaited = -1L;
			}
			log.info("< Request URL:{} returned with status {} in {} ms", urlForLogging, response.getStatus(), (millisWaited >= 0 ? millisWaited : "<unknown>"));
		}

		// Throws on any non-200 status, so the session and cookie bookkeeping below runs only for
		// successful replies.
		checkStatusOk(response, urlForLogging);

		if (response.getHeaderString(ECENTER_SESSION) != null) {
			// The id goes to the front only when new, so a repeated id keeps its older position.
			if (!lastSessions.contains(response.getHeaderString(ECENTER_SESSION))) {
				lastSessions.addFirst(response.getHeaderString(ECENTER_SESSION));
			}
		}

		for (NewCookie cookie : response.getCookies().values()) {
			// filter invalid cookies
			if (cookie.getName().isEmpty()) {
				continue;
			}
			sessionCookies.put(cookie.getName(), cookie);
		}

		InputStream in = response.readEntity(InputStream.class);
		// The whole body is read into memory, logged as UTF-8, then replayed from a byte array so
		// unmarshalling still sees the full stream.
		if (dumpResponse) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				copyStream(in, out);
			} catch (IOException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
			log.info("Response Dump:{}", out.toString(StandardCharsets.UTF_8));
			in = new ByteArrayInputStream(out.toByteArray());
		}

		// Result types, or a null class, are unmarshalled directly. Any other class is read as a
		// JsonResult whose value Gson then converts; for example String.class yields the string
		// held in that value.
		if (resultClass == null || Result.class.isAssignableFrom(resultClass)) {
			Result result = helper.unmarshalResultStream((Class) resultClass, in, response.getHeaderString(ECENTER_SERVER_INVOCATION_ID_HEADER));
			return (T) result;
		} else{
			JsonResult result = helper.unmarshalResultStream(JsonResult.class, in, response.getHeaderString(ECENTER_SERVER_INVOCATION_ID_HEADER));
			return getMarshaller().getGson().fromJson(result.getValue(), resultClass);
		}
	}

	/**
	 * Only status 200 passes. An empty body throws with the status reason phrase. A JSON object
	 * with a "result" key becomes the server's AdapterException, wrapped with the url for 404.
	 * Other bodies throw with the status and raw text.
	 */
	public void checkStatusOk( Response response, String urlForLogging ) {
		if (response.getStatus() == 200) {
			return;
		}
		String serviceResultJson = response.readEntity(String.class);
		log.error(serviceResultJson);
		if (serviceResultJson.trim().isEmpty()) {
			throw new AdapterException(Status.fromStatusCode(response.getStatus()).getReasonPhrase(), Status.fromStatusCode(response.getStatus()));
		}

		try {
			if (serviceResultJson.startsWith("{")) {
				JsonElement element = helper.getGson().fromJson(serviceResultJson, JsonElement.class);
				if (element.isJsonObject() && element.getAsJsonObject().has("result")) {
					ErrorResult result = helper.unmarshalResult(ErrorResult.class, serviceResultJson, response.getHeaderString(ECENTER_SERVER_INVOCATION_ID_HEADER));
					AdapterException exception = result.getAdapterException();

					if (response.getStatus() == 404) {
						AdapterException e = new AdapterException("Invocation of '" + url + "' with path '" + urlForLogging + "' failed with HTTP 404: " + exception.getMessage(), Status.NOT_FOUND);
						e.addSuppressed(exception);
						throw e;
					} else {
						exception.addSuppressed(new ClientRuntimeException("Invocation failed: " + exception.getMessage()));
						throw exception;
					}
				}
			}
			if (response.getStatus() == 404) {
				throw new AdapterException("Invocation of '" + url + "' with path '" + urlForLogging + "' failed with HTTP 404: " + serviceResultJson, Status.NOT_FOUND);
			}
			throw new AdapterException("Invocation of " + urlForLogging + " failed with " + response.getStatus() + ":" + serviceResultJson, Status.fromStatusCode(response.getStatus()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (e instanceof AdapterException) {
				throw (AdapterException) e;
			}
			throw new AdapterException(Status.fromStatusCode(response.getStatus()).getReasonPhrase(), Status.fromStatusCode(response.getStatus()));
		}
	}


	@Override
	public Map<String, String> getServerStatus() {
		// The body is read as a string after the status check and unmarshalled as a map of string
		// to string.
		Response response = buildRequest("/serverstatus").get();
		checkStatusOk(response, url + "/v2/serverstatus");
		String serviceResultJson = response.readEntity(String.class);

		return helper.unmarshalResult(MapResult.class, serviceResultJson, response.getHeaderString(ECENTER_SERVER_INVOCATION_ID_HEADER))
			.getValue(String.class, String.class);
	}


	@Override
	public String getSessionStatus() {
		Response response = buildRequest("/sessionstatus").get();
		checkStatusOk(response, url + "/v2/sessionstatus");
		String serviceResultJson = response.readEntity(String.class);

		return helper.unmarshalResult(StringResult.class, serviceResultJson, response.getHeaderString(ECENTER_SERVER_INVOCATION_ID_HEADER)).getValue();
	}

	@Override
	public MetaModel getDataModel( String language, String system ) {
		// The model arrives as a string holding the JSON of an RCfgNode tree, which is converted
		// to a CfgNode and loaded by ConfigReader.
		Response response = buildRequest("/model").get();
		checkStatusOk(response, url + "/v2/model");
		String serviceResultJson = response.readEntity(String.class);
		StringResult stringResult = helper.unmarshalResult(StringResult.class, serviceResultJson, response.getHeaderString(ECENTER_SERVER_INVOCATION_ID_HEADER));
		RCfgNode result = helper.getGson().fromJson(stringResult.getValue(), RCfgNode.class);
		CfgNode node = RCfgNode.toObject(result);
		return ConfigReader.loadModel(node);
	}

	/**
	 * Returns the newest session id seen in a reply, or null before any was seen or after logout.
	 */
	public String getLatestSessionIdentifier() {
		if (!lastSessions.isEmpty()) {
			return lastSessions.getFirst();
		}
		return null;
	}

	// helper method
	public static void copyStream( InputStream input, OutputStream output )
			throws IOException {
		// Copies in 1024-byte chunks until read returns -1; neither stream is closed.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	public Client getClient() {
		return client;
	}

	public String getLogIdentifier() {
		return logIdentifier;
	}

	public void setLogIdentifier( String logIdentifier ) {
		this.logIdentifier = logIdentifier;
	}

	public Locale getLanguage() {
		return language;
	}

	public void setLanguage( String language ) {
		// Underscores become hyphens, so "de_AT" becomes the language tag "de-AT".
		setLanguage(Locale.forLanguageTag(language.replaceAll("_", "-")));
	}

	public void setLanguage( Locale language ) {
		this.language = language;
	}

	public String getAdditionalPoolKey() {
		return additionalPoolKey;
	}

	public void setAdditionalPoolKey( String additionalPoolKey ) {
		this.additionalPoolKey = additionalPoolKey;
	}

	/**
	 * Has no effect once a client exists, because getWebTarget builds the client only once.
	 */
	public void setClientBuilder( Function<JsonClientV2, ClientBuilder> clientBuilder ) {
		this.clientBuilder = clientBuilder;
	}

	public String getRole() {
		return role;
	}

	public void setRole( String role ) {
		this.role = role;
	}

	public IBasicAuth getBasicAuth() {
		return basicAuth;
	}

	/**
	 * While set, basic credentials go on every request and createToken refuses to run.
	 */
	public void setBasicAuth( IBasicAuth basicAuth ) {
		this.basicAuth = basicAuth;
	}

	public String getBearerToken() {
		return bearerToken;
	}

	public void setBearerToken( String bearerToken ) {
		this.bearerToken = bearerToken;
	}

	public Map<String, String> getAdditionalHeader() {
		return additionalHeader;
	}

	/**
	 * The map is used as given; setHeader, createToken and logout change it in place.
	 */
	public void setAdditionalHeader( Map<String, String> additionalHeader ) {
		this.additionalHeader = additionalHeader;
	}

	/**
	 * Read only when DefaultClientBuilder builds the client, so set timeouts before the first
	 * request.
	 */
	public void setDefaultReadTimeout( int defaultReadTimeout ) {
		this.defaultReadTimeout = defaultReadTimeout;
	}

	public void setDefaultConnectTimeout( int defaultConnectTimeout ) {
		this.defaultConnectTimeout = defaultConnectTimeout;
	}

	public IMarshaller getMarshaller() {
		return helper;
	}

	/**
	 * Also controls the status and timing log written for each reply.
	 */
	public void setDumpRequest( boolean dumpRequest ) {
		this.dumpRequest = dumpRequest;
	}

	public void setDumpResponse( boolean dumpResponse ) {
		this.dumpResponse = dumpResponse;
	}

}
