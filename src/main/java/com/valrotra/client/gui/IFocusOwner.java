package com.valrotra.client.gui;

import java.awt.Color;

/**
 * An interface for views to implement if they can globally indicate their 'has focus' state
 */
public interface IFocusOwner {
	
    /**
     * Indicate that this view has a focus. This method may be called multiple times.
     * @return true, if visual focus feedback has been enabled.
     */
	public boolean indicateFocus();
	
	
	
	/**
	 * @return true, if the component is the owner of this currently active focus
	 */
	public boolean ownsFocus();

    /**
     * @return true, if the component's content fails validation (e.g. mandatory fields)
     */
	public boolean isValidationError();
	
	/**
	 * Whether the component needs a value, as with the mandatory fields checked in
	 * isValidationError.
	 */
	public boolean isRequired();
	
	/**
	 * Set the background color for this control
	 * @param color
	 */
	public void doSetComponentBackgroundColor(Color color);
}
