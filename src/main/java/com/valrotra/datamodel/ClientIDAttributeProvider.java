/*
 * Exposes a single accessor for an object's ClientIDAttribute.
 */
package com.valrotra.datamodel;

public interface ClientIDAttributeProvider {
	ClientIDAttribute getClientID();
}
