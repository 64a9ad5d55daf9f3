/*
 * Command exception whose message is the translated "command.aborted" text, with the optional
 * argument passed to the translation.
 */
package com.valrotra.client.kernel;

import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

public class AbortException extends CommandException
{      
	public AbortException(String arg)
	{
		super(Translations.get("command.aborted", arg));
	}	
	
	public AbortException()
	{
		super(Translations.get("command.aborted"));
	}
}
