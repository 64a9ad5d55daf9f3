/*
 * Exposes the stack trace recorded when a command was invoked.
 */
package com.veltaren.client.kernel;

public interface IStackTraceProvider
{
    public String getInvocationStackTrace();
}
