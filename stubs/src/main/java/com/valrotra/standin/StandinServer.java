/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.MarshalHelper;
import com.valrotra.datamodel.restful.RCfgNode;
import com.valrotra.datamodel.restful.RParameterList;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.NullResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringResult;
import com.veltaren.client.fileserver.FileServerUpload;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in for the data, document and workflow server: an HTTP server on localhost that
 * speaks the client's REST protocol with the project's own {@link MarshalHelper}. Each system of
 * the model is an adapter under /{SYSTEM}/ (sessions, sessionstatus, serverstatus, model,
 * services/{Type}/{service}, download/, upload/); the file server is at /filetransfer, server
 * push at /sse.
 */
public class StandinServer
{
	private static final Logger log = LoggerFactory.getLogger(StandinServer.class);

	/** Path of the file server. */
	public static final String FILETRANSFER = "/filetransfer"; //$NON-NLS-1$
	/** Path of the server push stream. */
	public static final String PUSH = "/sse"; //$NON-NLS-1$

	private final int requestedPort;
	private final StandinModel model = new StandinModel();
	private final Store store = new Store(model);
	private final Sessions sessions = new Sessions();
	private final ServiceRegistry registry = new ServiceRegistry(model);
	private final MarshalHelper marshal = new MarshalHelper(null);
	private final AtomicLong invocations = new AtomicLong();
	private final FileServer fileServer = new FileServer(this);
	private final PushEndpoint push = new PushEndpoint(this);
	private final HelpPage help = new HelpPage(this);
	private final List<ServiceHandler> handlers = new ArrayList<>();
	private HttpServer http;
	private ExecutorService executor;

	/**
	 * A stand-in for the given port (0: any free port). The users it accepts are
	 * admin/admin and user/user, and the technical user of the password recovery.
	 */
	public StandinServer(int port)
	{
		this.requestedPort = port;
		sessions.addUser("admin", "admin", "Administrator", "User", "TIM"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		sessions.addUser("user", "user", "User", "TIM"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		sessions.addUser("PasswordRecoveryService", "PasswordRecoveryService", "PasswordRecoveryService"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (Supplier<ServiceHandler> handler : Handlers.ALL)
		{
			handlers.add(handler.get());
		}
		for (ServiceHandler handler : handlers)
		{
			handler.defineModel(model);
		}
		for (ServiceHandler handler : handlers)
		{
			handler.register(registry);
		}
		for (ServiceHandler handler : handlers)
		{
			handler.seed(this);
		}
	}

	public synchronized void start() throws IOException
	{
		// the answers go out at once instead of waiting for the client's acknowledgement
		if (System.getProperty("sun.net.httpserver.nodelay") == null) //$NON-NLS-1$
		{
			System.setProperty("sun.net.httpserver.nodelay", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		http = HttpServer.create(new InetSocketAddress("localhost", requestedPort), 0); //$NON-NLS-1$
		for (String system : model.getSystems())
		{
			http.createContext("/" + system + "/", exchange -> handleAdapter(system, exchange)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		http.createContext(FILETRANSFER, fileServer::handle);
		http.createContext(PUSH, push::handle);
		http.createContext(HelpPage.PATH, help::handle);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http"); //$NON-NLS-1$
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.start();
		log.info("Server stand-in listening on {}", getBaseUrl()); //$NON-NLS-1$
	}

	public synchronized void stop()
	{
		if (http != null)
		{
			// the push streams end with their CLOSE event, every other exchange within a second
			push.close();
			http.stop(1);
			executor.shutdownNow();
			http = null;
		}
	}

	public synchronized int getPort()
	{
		return http == null ? requestedPort : http.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://localhost:" + getPort(); //$NON-NLS-1$
	}

	/**
	 * The value of the client's webservice_url start parameter for this stand-in: one entry per
	 * adapter (CORE first) and the file server.
	 */
	public String getWebserviceUrl()
	{
		StringBuilder b = new StringBuilder();
		for (String system : model.getSystems())
		{
			b.append(system).append('|').append(getBaseUrl()).append('/').append(system).append(';');
		}
		return b.append("filetransfer|").append(getBaseUrl()).append(FILETRANSFER).toString(); //$NON-NLS-1$
	}

	public StandinModel getModel()
	{
		return model;
	}

	public Store getStore()
	{
		return store;
	}

	public Sessions getSessions()
	{
		return sessions;
	}

	public MarshalHelper getMarshalHelper()
	{
		return marshal;
	}

	/** The service areas of {@link Handlers#ALL}, as this stand-in runs them. */
	public List<ServiceHandler> getHandlers()
	{
		return handlers;
	}

	public FileServer getFileServer()
	{
		return fileServer;
	}

	public PushEndpoint getPush()
	{
		return push;
	}

	// Adapters ---------------------------------------------------------------------------------------------

	private void handleAdapter(String system, HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().substring(system.length() + 1);
		String method = exchange.getRequestMethod();
		String invocationId = Long.toString(invocations.incrementAndGet());
		try
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			List<String> authorization = exchange.getRequestHeaders().getOrDefault("Authorization", List.of()); //$NON-NLS-1$
			if ("/sessions".equals(path) && "POST".equals(method)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				Sessions.Session session = sessions.login(authorization, exchange.getRequestHeaders().getFirst("ecenter-role")); //$NON-NLS-1$
				LoginResult result = new LoginResult(true);
				result.setUserName(session.getUserName());
				result.setAllRoles(session.getUser().getRoles());
				result.setSessionId(session.getSessionId());
				result.setToken(session.getToken());
				result.getClientSessionData().put(HelpPage.URL_PARAMETER, new JsonPrimitive(getBaseUrl() + HelpPage.PATH));
				log.info("Login of {} on {}", session.getUserName(), system); //$NON-NLS-1$
				writeResult(exchange, 200, result, invocationId);
				return;
			}
			if ("/serverstatus".equals(path)) //$NON-NLS-1$
			{
				Map<String, String> status = new LinkedHashMap<>();
				status.put("InstanceName", "stand-in " + system); //$NON-NLS-1$ //$NON-NLS-2$
				status.put("Implementation-Version", "stand-in"); //$NON-NLS-1$ //$NON-NLS-2$
				status.put("adapters", String.join(",", model.getSystems())); //$NON-NLS-1$ //$NON-NLS-2$
				for (ServiceHandler handler : handlers)
				{
					handler.serverStatus(this, status);
				}
				writeResult(exchange, 200, new MapResult<>(status), invocationId);
				return;
			}
			if ("/sessions".equals(path) && "DELETE".equals(method)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				sessions.logout(authorization);
				writeResult(exchange, 200, new StringResult("OK"), invocationId); //$NON-NLS-1$
				return;
			}
			Sessions.Session session = sessions.authenticate(authorization);
			if ("/sessionstatus".equals(path)) //$NON-NLS-1$
			{
				writeResult(exchange, 200, new StringResult("OK"), invocationId); //$NON-NLS-1$
			}
			else if ("/model".equals(path)) //$NON-NLS-1$
			{
				String json = marshal.getGson().toJson(RCfgNode.toJsonObject(model.toCfgNode(system)));
				writeResult(exchange, 200, new StringResult(json), invocationId);
			}
			else if (path.startsWith("/services/")) //$NON-NLS-1$
			{
				String[] typeAndService = path.substring("/services/".length()).split("/", 2); //$NON-NLS-1$ //$NON-NLS-2$
				EntityType type = EntityType.getInstance(system, typeAndService[0]);
				RParameterList parameters = marshal.unmarshalParameter(new String(body, StandardCharsets.UTF_8));
				List<Object> all = parameters.getUnmarshalledParameter(0);
				ServiceRequest request = new ServiceRequest(this, session, type, typeAndService[1], all.isEmpty() ? null : all.get(0),
						all.isEmpty() ? List.of() : all.subList(1, all.size()), parameters.getClientsessiondata(),
						parameters.getExpandAttributes().getAttributeKeys(), null);
				log.info("{} {} {}", session.getUserName(), type, typeAndService[1]); //$NON-NLS-1$
				Result result = registry.find(type, typeAndService[1]).call(request);
				for (ServiceHandler handler : handlers)
				{
					handler.afterService(request, result);
				}
				writeResult(exchange, 200, result == null ? new NullResult() : result, invocationId);
			}
			else if (path.startsWith("/download/") && path.split("/").length == 4) //$NON-NLS-1$ //$NON-NLS-2$
			{
				String[] serviceAndType = path.split("/"); //$NON-NLS-1$
				ServiceRequest request = new ServiceRequest(this, session, EntityType.getInstance(system, serviceAndType[3]), serviceAndType[2], null, List.of(), null, null,
						parseQuery(exchange.getRequestURI().getRawQuery()));
				Store.FileContent content = registry.findDownload(serviceAndType[2]).call(request);
				writeContent(exchange, content);
			}
			else if (path.startsWith("/upload/") && path.split("/").length == 4) //$NON-NLS-1$ //$NON-NLS-2$
			{
				String[] serviceAndType = path.split("/"); //$NON-NLS-1$
				ServiceRequest request = new ServiceRequest(this, session, EntityType.getInstance(system, serviceAndType[3]), serviceAndType[2], null, List.of(), null, null,
						parseQuery(exchange.getRequestURI().getRawQuery()));
				Result result = registry.findUpload(serviceAndType[2]).call(request, body);
				writeResult(exchange, 200, result == null ? new NullResult() : result, invocationId);
			}
			else
			{
				byte[] text = ("Not found: " + path).getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
				exchange.sendResponseHeaders(404, text.length);
				exchange.getResponseBody().write(text);
			}
		}
		catch (AdapterException e)
		{
			// an answer of the stand-in, not a fault of it: the client gets no server stack trace
			log.info("{} {}: {}", method, path, e.getMessage()); //$NON-NLS-1$
			e.setStackTrace(new StackTraceElement[0]);
			writeResult(exchange, statusOf(e), new ErrorResult(e), invocationId);
		}
		catch (Exception e)
		{
			log.warn("{} {} failed", method, path, e); //$NON-NLS-1$
			writeResult(exchange, 500, new ErrorResult(e), invocationId);
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * The HTTP status of an error. 404 is not used: the client reads it as a wrong URL.
	 */
	private static int statusOf(AdapterException e)
	{
		Response.Status status = e.getHttpStatus();
		if (status == null || status == Response.Status.NOT_FOUND || status.getStatusCode() < 400)
		{
			return 500;
		}
		return status.getStatusCode();
	}

	private void writeResult(HttpExchange exchange, int status, Result result, String invocationId) throws IOException
	{
		StringWriter writer = new StringWriter();
		marshal.toJson(result, writer, invocationId);
		byte[] bytes = writer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "application/problem+json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		exchange.getResponseHeaders().set("ecenter-server-invocation-id", invocationId); //$NON-NLS-1$
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * Content of a download endpoint with its name and SHA-512 checksum.
	 */
	private void writeContent(HttpExchange exchange, Store.FileContent content) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + content.getName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		exchange.getResponseHeaders().set("ecenter-checksum", checksum("SHA-512", content.getData())); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.sendResponseHeaders(200, content.getData().length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(content.getData());
		}
	}

	/**
	 * A digest in the client's format (hex bytes without padding, separated by spaces).
	 */
	public static String checksum(String algorithm, byte[] data)
	{
		try
		{
			return FileServerUpload.createDigestString(MessageDigest.getInstance(algorithm).digest(data));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	static Map<String, String> parseQuery(String rawQuery)
	{
		Map<String, String> result = new LinkedHashMap<>();
		if (rawQuery == null)
		{
			return result;
		}
		for (String pair : rawQuery.split("&")) //$NON-NLS-1$
		{
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)); //$NON-NLS-1$
		}
		return result;
	}

	static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The ID as it is written in URLs and links (SYSTEM*Type*version***value).
	 */
	static ClientIDAttribute parseId(String shortRepresentation)
	{
		return shortRepresentation == null ? null : new ClientIDAttribute(shortRepresentation);
	}
}
