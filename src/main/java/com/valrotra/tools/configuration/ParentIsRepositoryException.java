package com.valrotra.tools.configuration;

/**
 * This exception is thrown whenever there is a need for a parent node which is not part of the repository.
 */
public class ParentIsRepositoryException extends CfgRuntimeException
{

	/**
	 * Default constructor, creates a new instance of this exception
	 */
	public ParentIsRepositoryException()
	{
		// Unchecked, so it can be raised wherever a non-repository parent is required, without
		// changing method signatures.
		super();
	}



	/**
	 * Creates a new instance of this exception
	 * @param msg the exception message
	 */
	public ParentIsRepositoryException(String msg)
	{
		super(msg);
	}



	/**
	 * Creates a new instance of this exception
	 * @param context the configuration node that this exception is raised up from
	 */
	public ParentIsRepositoryException(CfgNode context)
	{
		// The context is the node whose parent was found to be in the repository.
		super(context);
	}



	/**
	 * Creates a new instance of this exception
	 * @param context the configuration node that this exception is raised up from
	 * @param msg the exception message
	 */
	public ParentIsRepositoryException(CfgNode context, String msg)
	{
		super(context, msg);
	}

}
