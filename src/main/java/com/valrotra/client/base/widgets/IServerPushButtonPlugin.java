/*
 * Marker interface that declares no members at all.
 */
package com.valrotra.client.base.widgets;

public interface IServerPushButtonPlugin {
}
