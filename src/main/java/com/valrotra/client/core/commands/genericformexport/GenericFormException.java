/*
 * Checked exception signalling that a form could not be built; the wizards show its message in
 * result lines.
 */
package com.valrotra.client.core.commands.genericformexport;

public class GenericFormException extends Exception
{

	public GenericFormException()
	{
		super();
	}

	public GenericFormException(String s)
	{
		super(s);
	}

	public GenericFormException(String s, Throwable t)
	{
		super(s, t);
	}
}
