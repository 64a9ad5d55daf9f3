/*
 * Looks up a named string parameter, with a fallback value supplied by the caller.
 */
package com.valrotra.client.gui;

public interface IParameterProvider
{
    String getParameter( String parameterName, String defaultValue );
}
