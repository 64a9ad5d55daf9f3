/*
 * Holds shared parameter name constants, here the key "action".
 */
package com.valrotra.client.configuration;

public class Parameters {
	public static final String ACTION = "action";
}
