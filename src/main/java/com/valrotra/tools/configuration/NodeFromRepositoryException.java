package com.valrotra.tools.configuration;

/**
 * This exception is thrown when an attempt is made to assign to a reference, that itself is part of the repository.
 * For example, this happens if the following construction is used:<br>
 *
 * <pre>
 * {@code
 *
 *  ${a:a} :
 *
 *      $a :
 *			$a :
 *				b = 3,
 * }
 * </pre>
 *
 * In this construct, the node to which {@code $a} references is itself already part of the repository
 */
public class NodeFromRepositoryException extends CfgException
{
	/**
	 * Default constructor, creates a new instance of this exception
	 */
	public NodeFromRepositoryException()
	{
		// Checked exception: callers that assign references must declare or handle it, unlike the
		// runtime exceptions for modifying repository nodes.
		super();
	}



	/**
	 * Creates a new instance of this exception with the specified message
	 * @param msg the exception message
	 */
	public NodeFromRepositoryException(String msg)
	{
		// The message is passed to CfgException unchanged.
		super(msg);
	}



	/**
	 * Creates a new instance of this exception from another exception.
	 * @param cause the underlying exception
	 */
	public NodeFromRepositoryException(Throwable cause)
	{
		// Only the cause is passed, so the message is whatever CfgException derives from it.
		super(cause);
	}



	/**
	 * Creates a new instance of this exception from another exception and with the specified message
	 *
	 * @param msg the exception message
	 * @param cause the underlying exception
	 */
	public NodeFromRepositoryException(String msg, Throwable cause)
	{
		super(msg, cause);
	}



	/**
	 * Creates a new instance of this exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 */
	public NodeFromRepositoryException(CfgNode context)
	{
		// The context node identifies where in the tree the conflicting assignment was found.
		super(context);
	}



	/**
	 * Creates a new instance of this exception
	 * @param context the configuration node that this exception is raised up from
	 * @param msg the exception message
	 */
	public NodeFromRepositoryException(CfgNode context, String msg)
	{
		super(context, msg);
	}



	/**
	 * Creates a new instance of this exception from another exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 * @param cause the underlying exception
	 */
	public NodeFromRepositoryException(CfgNode context, Throwable cause)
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
	public NodeFromRepositoryException(CfgNode context, String msg, Throwable cause)
	{
		// The full form carries context, message and cause, so the failing node and the underlying
		// error are both kept.
		super(context, msg, cause);
	}
}
