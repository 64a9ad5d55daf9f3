package com.valrotra.tools.configuration;

/**
 * Thrown when an operation is not supported by a reference node.
 */
public class NotSupportedInReferenceNodeException extends CfgRuntimeException
{
	/**
	 * Default constructor of an instance of this exception class.
	 */
	public NotSupportedInReferenceNodeException()
	{
		// Unchecked, so reference nodes can refuse operations declared in the common node
		// interface without changing its signature.
		super();
	}



	/**
	 * Constructor of an instance of this exception class.
	 *
	 * @param key String to be used as message
	 */
	public NotSupportedInReferenceNodeException(String key)
	{
		// The parameter is named key but is used as the exception message.
		super(key);
	}



	/**
	 * Another constructor of an instance of this exception class.
	 *
	 * @param context ConfigurationNode to be used as context
	 */
	public NotSupportedInReferenceNodeException(CfgNode context)
	{
		super(context);
	}



	/**
	 * Another constructor of an instance of this exception class.
	 *
	 * @param context ConfigurationNode to be used as context
	 * @param key     String to be used as message
	 */
	public NotSupportedInReferenceNodeException(CfgNode context, String key)
	{
		super(context, key);
	}
}
