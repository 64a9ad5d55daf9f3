/*
 * Carries one HTTP exchange with a file server through a URLConnection from the supplied factory.
 * getOutputStream must be called first. It may send a proxy test request, then opens the
 * connection with custom iris headers and a streaming mode chosen from the size, and returns the
 * request body. getInputStream then closes that body, reads the response and fills size, file
 * name, secret, internal URL and the success flag from its headers. The proxy flags and the
 * chunked-mode switch are static, so every instance in the JVM shares them.
 */
package com.veltaren.client.fileserver;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.IURLConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class to handle the connection by the client to a file server.
 *
 */
public class ServletClient implements IConnectionClient {
	private static final Logger log = LoggerFactory.getLogger(ServletClient.class);
	
	private OutputStream out;
	private InputStream in;
	private String fileName;
	private final boolean prepareProxy;
	private final Object optionalWsdpCookieJar;
	/**
	 * The first instance that prepares a proxy runs the detection test; later ones repeat the test
	 * only if a proxy was detected.
	 */
	private static boolean firstTime = true;
	private static boolean useProxy = false;
	/**
	 * Set through setChunkedStreamingMode and read by every later openConnection of any instance.
	 */
	private static boolean useChunkedStreamingMode = false;
	final IURLConnectionFactory connectionFactory;


	@Override
	public String getSecret() {
			return secret;
		}
	private String secret="";
	private boolean succesful=false;
	private final String servletURL;
	private final String request;
	private final String path;
	private final String[] requestStrings;
	
	private long size=0;
	URLConnection connection;
	private String internalURL;
	
	
	@Override
	public OutputStream getOutputStream(long size) throws AdapterException {
		try{
			if (prepareProxy && (firstTime || useProxy) ) {
				prepareProxyConnection();
			}
			
			connection = openConnection(size);
			
			out=connection.getOutputStream();
			return out;
		} catch (IOException e) {
			throw AdapterException.createSerializableExceptionWrapper("Unable to open output stream to file server." +
					"URL: " + servletURL + " Internal URL:" + internalURL, e);
		}
	}
	
	private URLConnection openConnection(long size) throws IOException {
		URLConnection con = connectionFactory.getURLConnection(servletURL);
		// The size is sent both as Content-Length and as iris-Content-Length.
		con.setRequestProperty("Content-Length", ""+size);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		((HttpURLConnection)con).setRequestMethod(request);
		// The path is prepended unchanged to the encoded request strings, and the whole value
		// travels in a header rather than in the URL.
		con.setRequestProperty("iris-RequestString", path + ServletClient.buildEncodedRequestString(requestStrings));
		con.setRequestProperty("iris-Request", request);
		if(internalURL!=null && !internalURL.trim().isEmpty()){
			con.setRequestProperty("iris-internal-url", internalURL);
		}
		con.setRequestProperty("iris-Content-Length", ""+size);
		// Fixed-length mode takes an int, so a size of Integer.MAX_VALUE or more, or the global
		// switch, selects chunked mode. Chunks are 1 MiB, or 10 MiB above 100 MiB, so a 3 GB file
		// streams in 10 MiB chunks.
		if (!useChunkedStreamingMode && size < Integer.MAX_VALUE) {
			((HttpURLConnection)con).setFixedLengthStreamingMode((int) size);
		}
		else {
			if (size >= Integer.MAX_VALUE) {
				log.info("File transfer for a >2GB file, force switch to chunked streaming mode.");
			}
			int chunk = 1 * 1024 * 1024;
			if (size > 100 * 1024 * 1024) {
				chunk = 10 * 1024 * 1024;
			}
			((HttpURLConnection)con).setChunkedStreamingMode(chunk);
		}
		return con;
	}

	/**
	 * prepare a connection with the fileserver so it will use the proxy.
	 *
	 * @throws IOException on error when prepare the test connection
	 */
	private void prepareProxyConnection() throws IOException {
		//test connection
		URLConnection con = connectionFactory.getURLConnection(servletURL);
		con.setRequestProperty("Content-Length", "2");
		((HttpURLConnection)con).setRequestMethod("GET");
		con.setRequestProperty("iris-RequestString", "/test?prepareConnection");
		con.setRequestProperty("iris-Content-Length", "2");
		con.setRequestProperty("iris-Request", "GET");
		if (internalURL != null && !internalURL.trim().isEmpty()) {
			con.setRequestProperty("iris-internal-url", internalURL);
		}
		OutputStream out = con.getOutputStream();
		
		if(firstTime){
			log.debug("Test fileserver proxy connection");
		 	firstTime=false;
		 	// usingProxy is read after getOutputStream has connected, so it reflects the route
		 	// actually used.
		 	useProxy = ((HttpURLConnection)con).usingProxy();
		 	log.info("Fileserver uses proxy:{}", useProxy);	
		}else{
			log.info("Fileserver is behind a proxy, preparing connection...");
		}
			
		// The two bytes written match the declared content length of 2.
		out.write("OK".getBytes(StandardCharsets.UTF_8));
		out.close();
		byte[] buf = new byte[1000];
		// The response is read to the end and discarded, from the error stream if the normal one
		// fails, so the exchange completes; failures while draining the error stream are only
		// logged.
		try {
			InputStream is = con.getInputStream();
			
			while (is.read(buf) > 0) {
				
			}
			is.close();
		} catch (IOException e) {
			try {
				((HttpURLConnection)con).getResponseCode();
				InputStream is = ((HttpURLConnection)con).getErrorStream();
				
				if (is != null) {
					while (is.read(buf) > 0) {
						
					}
					is.close();
				}
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			}
		}
		
		
		
		log.debug("Fileserver connection prepared.");
	} 
	
	
	public ServletClient(String servletURL, String request, String path, String[] requestStrings, boolean useExternalURL, Object optionalWsdpCookieJar, String internalURL, IURLConnectionFactory connectionCustomizer) {
		super();
		this.servletURL = servletURL;
		this.request = request;
		this.path = path;
		this.requestStrings = requestStrings;
		this.prepareProxy = useExternalURL;
		this.optionalWsdpCookieJar = optionalWsdpCookieJar;
		this.internalURL = internalURL;
		this.connectionFactory = connectionCustomizer;
	} 
	
	
	/**
	 * Returns the {@link InputStream} to read the file from the remote file server. 
	 */
	@Override
	public InputStream getInputStream() throws AdapterException {
		try {
			// Relies on getOutputStream having run, since out and connection are set there.
			out.close();
			connection.connect();
			in=connection.getInputStream();
			// get all response headers
			Map<String,List<String>> header = connection.getHeaderFields();
			// Header names can be null for the status line, hence the null guard when looking
			// values up.
			for(Object headerName:header.keySet()){
				if(log.isDebugEnabled()){
					log.debug( "HEADER: {}:{}",
							headerName,
							connection.getHeaderField(headerName != null ? headerName.toString() : "null"));
				}
			}
			// A missing or zero Content-Length falls back to iris-Content-Length, and size stays 0
			// when neither header is present.
			size = Long.parseLong(connection.getHeaderField("Content-Length") == null ? "0" : connection.getHeaderField("Content-Length"));
			if (size == 0L) {
				size = Long.parseLong(connection.getHeaderField("iris-Content-Length") == null ? "0" : connection.getHeaderField("iris-Content-Length"));
			}
			// Content-Name is URL-decoded as UTF-8; secret and internal URL become null when their
			// headers are absent.
			fileName = connection.getHeaderField("Content-Name") == null ? "" : URLDecoder.decode(connection.getHeaderField("Content-Name"),StandardCharsets.UTF_8);
			secret= connection.getHeaderField("Secret");
			internalURL = connection.getHeaderField("iris-internal-url");
			succesful=true;
			
			return in;
		} catch (IOException e) {
			throw AdapterException.createSerializableExceptionWrapper("Unable to open output stream to file server.", e);
		}
	}
	
	@Override
	public long getSize(){
		return size;
	}
	@Override
	public boolean isRequestSuccessful(){
		return succesful;
	}
	@Override
	public void close() {
		// Close errors are logged, not thrown, so in is still closed when closing out fails.
		if(out != null){
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public String getFileName() {
		return fileName;
	}
	

	/**
	 * Each parameter is URL-encoded and joined with "&", so {"a b","c"} gives "a+b&c" and an empty
	 * array gives "".
	 */
	public static String buildEncodedRequestString(String[] parameters) {
		StringBuilder encoded = new StringBuilder();
		for(String parameter: parameters) {
			if (!encoded.isEmpty()) {
				encoded.append("&");
			}
			encoded.append(URLEncoder.encode(parameter, StandardCharsets.UTF_8));
		}
		return encoded.toString();
	}



	@Override
	public String getInternalURL() {
		return internalURL;
	}
	
	public static void setChunkedStreamingMode(boolean chunkedStreamingMode) {
		useChunkedStreamingMode = chunkedStreamingMode;
	}

	@Override
	public String getServletURL() {
		return servletURL;
	}
	
}
