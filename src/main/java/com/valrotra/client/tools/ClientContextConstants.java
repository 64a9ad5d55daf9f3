/*
 * Names of configuration elements, attributes and command parameters shared by the client-context
 * classes.
 */
package com.valrotra.client.tools;

public class ClientContextConstants {
   public static final String CLIENTCONTEXT_ELEMENT = "clientcontext";
   public static final String GLOBAL = "global";

   public static final String CONTEXT_OBJECT_DISPLAY = "contextObjectDisplay";
   public static final String CLIENT_CONTEXT_INFO_PARAMETER = "clientContextInfo";
}
