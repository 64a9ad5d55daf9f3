package com.valrotra.tools.configuration;

/**
 * This exception is thrown when attempting to modify a node that is part of the repository.
 */
public class NodeFromRepositoryMayNotBeModifiedException extends CfgRuntimeException
{

	/**
	 * Default constructor, creates a new instance of this exception
	 */
	public NodeFromRepositoryMayNotBeModifiedException()
	{
		// Unchecked, so modification attempts on repository nodes can fail from methods that
		// declare no checked exceptions.
		super();
	}



	/**
	 * Creates a new instance of this exception
	 * @param msg the exception message
	 */
	public NodeFromRepositoryMayNotBeModifiedException(String msg)
	{
		super(msg);
	}



	/**
	 * Creates a new instance of this exception
	 * @param context the configuration node that this exception is raised up from
	 */
	public NodeFromRepositoryMayNotBeModifiedException(CfgNode context)
	{
		// The context should be the repository node whose modification was refused.
		super(context);
	}



	/**
	 * Creates a new instance of this exception
	 * @param context the configuration node that this exception is raised up from
	 * @param msg the exception message
	 */
	public NodeFromRepositoryMayNotBeModifiedException(CfgNode context, String msg)
	{
		super(context, msg);
	}

}
