/*
 * Pairs a GUI manager with the face that components should use.
 */
package com.valrotra.client.plaf;

public interface IGuiContext {

	public IGuiManager getManager();

	public IFace getFace();
}
