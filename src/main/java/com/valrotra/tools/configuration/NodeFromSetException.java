package com.valrotra.tools.configuration;

/**
 * This exception is thrown when an attempt is made to assign to a reference which is already assigned to another reference.
 * For example, this happens if the following construction is used:<br>
 *
 * <pre>
 * {@code
 *
 *  $_a : $a { b = 3 }
 *
 *  $_b : $b { }
 *
 *  <alt>
 *      $_a,
 *      $_b
 *  </alt>
 *
 * }
 * </pre>
 *
 * In this construct, the node to which {@code $_b} references is itself already part of the node to {@code $_a} references.
 */
public class NodeFromSetException extends CfgException
{

	/**
	 * Default constructor, creates a new instance of this exception
	 */
	public NodeFromSetException()
	{
		super();
	}



	/**
	 * Creates a new instance of this exception with the specified message
	 * @param msg the exception message
	 */
	public NodeFromSetException(String msg)
	{
		super(msg);
	}



	/**
	 * Creates a new instance of this exception from another exception.
	 * @param cause the underlying exception
	 */
	public NodeFromSetException(Throwable cause)
	{
		super(cause);
	}



	/**
	 * Creates a new instance of this exception from another exception and with the specified message
	 *
	 * @param msg the exception message
	 * @param cause the underlying exception
	 */
	public NodeFromSetException(String msg, Throwable cause)
	{
		super(msg, cause);
	}



	/**
	 * Creates a new instance of this exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 */
	public NodeFromSetException(CfgNode context)
	{
		super(context);
	}



	/**
	 * Creates a new instance of this exception
	 * @param context the configuration node that this exception is raised up from
	 * @param msg the exception message
	 */
	public NodeFromSetException(CfgNode context, String msg)
	{
		super(context, msg);
	}



	/**
	 * Creates a new instance of this exception from another exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 * @param cause the underlying exception
	 */
	public NodeFromSetException(CfgNode context, Throwable cause)
	{
		super(context, cause);
	}



	/**
	 * Creates a new instance of this exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 * @param msg the exception message
	 * @param cause the underlying exception
	 */
	public NodeFromSetException(CfgNode context, String msg, Throwable cause)
	{
		super(context, msg, cause);
	}
}
