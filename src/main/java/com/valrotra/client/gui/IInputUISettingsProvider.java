/*
 * Contract for an object that listens to focus changes and computes, stores and applies an input
 * component's background color.
 */
package com.valrotra.client.gui;

import java.awt.Color;
import java.awt.event.FocusListener;

public interface IInputUISettingsProvider extends FocusListener
{
	public Color getComponentBackground();
	
	public void storeComponentBackground(Color bg);
	
	public void setComponentBackground(Color bg);
	
	public IFocusOwner getFocusOwner();
}
