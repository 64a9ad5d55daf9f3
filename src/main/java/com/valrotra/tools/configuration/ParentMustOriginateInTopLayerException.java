package com.valrotra.tools.configuration;

/**
 * This exception is thrown when an attempt is made to assign to a reference a node that originates in lower layers of the tree,
 * while the reference and node do not have the same parent.
 * For example, this happens if the following construction is used:<br>
 *
 * <pre>
 * {@code
 *
 *  $_a : $a { b = 3 }
 *
 *  <alt-root>
 *      $_a
 *  </alt-root>
 *
 * }
 * </pre>
 *
 * In this construct, the node to which {@code $_a} references originates from a lower layer, while the reference {@code $_a}
 * originates from the top layer.
 */
public class ParentMustOriginateInTopLayerException extends CfgException
{

	/**
	 * Default constructor, creates a new instance of this exception
	 */
	public ParentMustOriginateInTopLayerException()
	{
		// Checked exception raised while assigning references across layers; callers must declare
		// or handle it.
		super();
	}



	/**
	 * Creates a new instance of this exception with the specified message
	 * @param msg the exception message
	 */
	public ParentMustOriginateInTopLayerException(String msg)
	{
		super(msg);
	}



	/**
	 * Creates a new instance of this exception from another exception.
	 * @param cause the underlying exception
	 */
	public ParentMustOriginateInTopLayerException(Throwable cause)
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
	public ParentMustOriginateInTopLayerException(String msg, Throwable cause)
	{
		super(msg, cause);
	}



	/**
	 * Creates a new instance of this exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 */
	public ParentMustOriginateInTopLayerException(CfgNode context)
	{
		// The context is the reference node whose target comes from a lower layer.
		super(context);
	}



	/**
	 * Creates a new instance of this exception
	 * @param context the configuration node that this exception is raised up from
	 * @param msg the exception message
	 */
	public ParentMustOriginateInTopLayerException(CfgNode context, String msg)
	{
		super(context, msg);
	}



	/**
	 * Creates a new instance of this exception from another exception
	 *
	 * @param context the configuration node that this exception is raised up from
	 * @param cause the underlying exception
	 */
	public ParentMustOriginateInTopLayerException(CfgNode context, Throwable cause)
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
	public ParentMustOriginateInTopLayerException(CfgNode context, String msg, Throwable cause)
	{
		// The full form keeps the context node, the message and the underlying cause together.
		super(context, msg, cause);
	}

}
