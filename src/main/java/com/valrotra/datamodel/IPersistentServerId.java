/*
 * Empty marker interface that declares no methods, so implementing it only adds a type tag.
 */
package com.valrotra.datamodel;

public interface IPersistentServerId
{
}
