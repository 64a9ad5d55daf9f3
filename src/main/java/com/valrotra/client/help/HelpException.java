package com.valrotra.client.help;

/**
 * Thrown when a help system cannot show the requested help.
 */
public class HelpException extends Exception
{
}
