package com.valrotra.tools.configuration;

/**
 * This exception is thrown when attempting to assign two nodes to the same reference.
 * The first node being accepted and the second node being rejected.
 */
public class NodeStillReferencedException extends CfgException
{

	/**
	 * Default constructor, creates a new instance of this exception
	 */
	public NodeStillReferencedException()
	{
		super();
	}



	/**
	 * Creates a new instance of this exception
	 * @param msg the exception message
	 */
	public NodeStillReferencedException(String msg)
	{
		super(msg);
	}



	/**
	 * Creates a new instance of this exception from another exception.
	 * @param cause the underlying exception
	 */
	public NodeStillReferencedException(Throwable cause)
	{
		super(cause);
	}



	/**
	 * Creates a new instance of this exception from another exception and with the specified message
	 *
	 * @param msg the exception message
	 * @param cause the underlying exception
	 */
	public NodeStillReferencedException(String msg, Throwable cause)
	{
		super(msg, cause);
	}



	/**
	 * Creates a new instance of this exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 */
	public NodeStillReferencedException(CfgNode context)
	{
		super(context);
	}



	/**
	 * Creates a new instance of this exception
	 * @param context the configuration node that this exception is raised up from
	 * @param msg the exception message
	 */
	public NodeStillReferencedException(CfgNode context, String msg)
	{
		super(context, msg);
	}



	/**
	 * Creates a new instance of this exception from another exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 * @param cause the underlying exception
	 */
	public NodeStillReferencedException(CfgNode context, Throwable cause)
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
	public NodeStillReferencedException(CfgNode context, String msg, Throwable cause)
	{
		super(context, msg, cause);
	}

}
