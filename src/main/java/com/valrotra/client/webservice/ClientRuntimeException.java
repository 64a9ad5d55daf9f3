/*
 * Unchecked exception with a message, an optional cause and a numeric HTTP status, which stays 0
 * unless the deprecated two-argument constructor sets it.
 */
package com.valrotra.client.webservice;

public class ClientRuntimeException extends RuntimeException{
	
	private long httpStatus;

	public ClientRuntimeException(String message)
	{
		super(message);
	}
	
	@Deprecated
	public ClientRuntimeException(String message,long httpStatusCode)
	{
		super(message);
		this.httpStatus = httpStatusCode;
	}
	
	public long getHttpStatus(){
		return httpStatus;
	}

	public ClientRuntimeException(String message, Throwable cause)
	{
		super(message,cause);
	}

}
