/*
 * A checked exception for pool failures. Its four constructors mirror Exception's, and a token
 * stores one as its last error when the server refuses a login.
 */
package com.valrotra.client.webservice.pool;

/**
 * Convenience Exception for WebserviceClientPool implementations
 */
public class WebserviceClientPoolingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WebserviceClientPoolingException(){ super(); }
	public WebserviceClientPoolingException(String s){ super(s); }
	public WebserviceClientPoolingException(Throwable t){ super(t); }
	public WebserviceClientPoolingException(String s, Throwable t){ super(s, t); }
}
