/*
 * Starts an embedded loopback HTTP server that answers a login and one type-service query with
 * JSON results. It points a JsonWebserviceClient at that server and checks both what the client
 * sent and what it built from the answer. Each handler records its exchange and request body under
 * a name ("login" or "query"), so the test can read headers and bodies after the call returns.
 * Setup logs in before every test, so the query runs with the token that the login answer carried.
 */
package com.valrotra.client.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.MarshalHelper;
import com.valrotra.datamodel.restful.RParameterList;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.Result;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Calls through the client reach the adapter URL that webservice_url names, with the login's
 * Bearer token and the client's headers, and come back as results.
 */
class JsonWebserviceClientTest {

	/**
	 * One helper both writes the server's JSON answers and decodes the client's request body, so
	 * the two sides of the test marshal alike.
	 */
	private final MarshalHelper helper = new MarshalHelper(null);
	/**
	 * Concurrent maps, because the handlers fill them on the server's threads while the test
	 * thread reads them.
	 */
	private final Map<String, HttpExchange> requests = new ConcurrentHashMap<>();
	private final Map<String, String> bodies = new ConcurrentHashMap<>();
	private HttpServer server;
	private JsonWebserviceClient client;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back later from getAddress; binding to
		// loopback keeps the server local.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/CORE/sessions", exchange -> {
			LoginResult login = new LoginResult(true);
			login.setToken("token-1");
			login.setUserName("alice");
			login.setAllRoles(new String[] { "*" });
			answer(exchange, "login", HttpURLConnection.HTTP_OK, login);
		});
		server.createContext("/CORE/services/Issue/EAService.query", exchange -> {
			Entity entity = new Entity(new ClientIDAttribute("CORE*Issue*1***7"));
			entity.addAttribute(new Attribute("Title", "CORE", "found"));
			answer(exchange, "query", HttpURLConnection.HTTP_OK, new EntityListResult(new Entity[] { entity }));
		});
		server.start();
		// The connection string names two adapters: CORE at the embedded server's port, and
		// filetransfer at port 1. Only the first parsed entry is handed to the client.
		String url = "CORE|http://localhost:" + server.getAddress().getPort() + "/CORE;filetransfer|http://localhost:1/files";
		client = new JsonWebserviceClient(ConnectionUrlParser.getAdapterUrls(url).get(0));
		// Logging in here makes the client hold token-1 for every test, and the login handler
		// records the Basic credentials it was sent.
		client.login("alice", "secret", "*", "de_DE");
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, String name, int status, Result result) throws IOException {
		requests.put(name, exchange);
		// The request body is read and kept before the response goes out, so the test can decode
		// it afterwards.
		bodies.put(name, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] json = helper.toJson(result).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		// The length passed is the UTF-8 byte count of the JSON, not its character count, so the
		// announced Content-Length matches what is written.
		exchange.sendResponseHeaders(status, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}

	@Test
	void serviceCallSendsTokenHeadersAndParameters() throws Exception {
		Dialog criteria = new Dialog(EntityType.getInstance("CORE", "Issue"));
		criteria.addAttribute(new Attribute("Title", "CORE", "fo"));

		EntityListResult result = client.callTypeService(EntityListResult.class, "EAService.query", EntityType.getInstance("CORE", "Issue"), criteria);

		// For user alice and password secret, the expected header is "Basic " plus the Base64 of
		// "alice:secret".
		String basic = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(basic, requests.get("login").getRequestHeaders().getFirst("Authorization"));
		HttpExchange query = requests.get("query");
		assertEquals("POST", query.getRequestMethod());
		assertEquals("Bearer token-1", query.getRequestHeaders().getFirst("Authorization"));
		// The role "*" and the locale "de_DE" given at login come back as headers on every later
		// call.
		assertEquals("*", query.getRequestHeaders().getFirst("ecenter-role"));
		assertEquals("de_DE", query.getRequestHeaders().getFirst("Accept-Language"));
		// Parameter 0 of the decoded body is the entity type and parameter 1 is the criteria
		// dialog, in the order callTypeService got them.
		RParameterList parameters = helper.unmarshalParameter(bodies.get("query"));
		assertEquals(EntityType.getInstance("CORE", "Issue"), parameters.getParameter().get(0).getValue());
		assertEquals("fo", ((Dialog) parameters.getParameter().get(1).getValue()).getAttribute("Title", "CORE").getValue());
		assertEquals("alice", parameters.getClientsessiondata().get("${user}").getAsString());
		Entity found = result.getValue()[0];
		assertEquals("found", found.getAttribute("Title", "CORE").getValue());
		// The test expects the very instance from the result to be registered in the client's
		// entity manager, found again by its ID.
		assertSame(found, client.getEntityManager().getEntityById(found.getID()));
	}
}
