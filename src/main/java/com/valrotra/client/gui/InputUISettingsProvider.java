/*
 * Computes an input component's background from its focus, required and validation state, and
 * pushes it to the component through an IFocusOwner held only by a weak reference. Four focused
 * colors are read once from local GUI settings at construction. The plain background is stored
 * separately and is used whenever focus is not indicated. Focus events and setComponentBackground
 * both lead into the owner's doSetComponentBackgroundColor, and each of these calls does nothing
 * once the owner has been garbage collected.
 */
package com.valrotra.client.gui;

import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

class InputUISettingsProvider implements IInputUISettingsProvider
{
	private final static Logger log = Logger.getLogger(InputUISettingsProvider.class);
	
	private final Color focusedBG;
    private final Color focusedErrorBG;
    private final Color focusedRequiredBG;
    private final Color focusedRequiredErrorBG;
    
    /**
     * Last background stored by the caller; it is null until storeComponentBackground or
     * setComponentBackground is called.
     */
    private Color componentBackgroundColor;
    
    /**
     * Held weakly so this provider does not keep its component alive; each state query below reads
     * false once the referent is gone.
     */
    private final WeakReference<IFocusOwner> owner;
    
    public InputUISettingsProvider(IGuiContext ctxt, ILocal loc, IFocusOwner foOwner)
    {
		// load settings from local
		focusedBG = GuiGetter.getColor(ctxt, loc, "input-focused-background");
		focusedErrorBG = GuiGetter.getColor(ctxt, loc, "input-focused-errorbackground");
		focusedRequiredBG = GuiGetter.getColor(ctxt, loc, "input-focused-required-background");
		focusedRequiredErrorBG = GuiGetter.getColor(ctxt, loc, "input-focused-required-errorbackground");

       this.owner = new WeakReference<IFocusOwner>(foOwner);
    }

    protected boolean indicateFocus()
    {
    	IFocusOwner foOwner = owner.get();
    	return null != foOwner && foOwner.indicateFocus();
    }
    
    protected boolean isRequired()
    {
    	IFocusOwner foOwner = owner.get();
    	return null != foOwner && foOwner.isRequired();
    }
    
    protected boolean isValidationError()
    {
    	IFocusOwner foOwner = owner.get();
    	return null != foOwner && foOwner.isValidationError();
    }
    
    protected boolean ownsFocus()
    {
    	IFocusOwner foOwner = owner.get();
    	return null != foOwner && foOwner.ownsFocus();
    }
	
    @Override
	public void focusGained(FocusEvent e)
    {
    	doSetComponentBackgroundColor(getComponentBackground());
    }

    @Override
	public void focusLost(FocusEvent e)
    {
    	// A temporary focus loss, such as when the window is deactivated, keeps the current
    	// focused color.
    	if (!e.isTemporary())
    	{
	    	// first check if we own the focus no matter what the color is
	    	doSetComponentBackgroundColor(ownsFocus() ? getComponentBackground() : componentBackgroundColor);
    	}
    }
    
    @Override
    public Color getComponentBackground()
    {
        // Example: with focus indicated, a validation error and the required flag set, this
        // returns focusedRequiredErrorBG. Without focus indication it returns the stored color
        // whatever the error state.
        if( indicateFocus() )
        {
            if( isValidationError() )
                return isRequired() ? focusedRequiredErrorBG : focusedErrorBG;
            else
                return isRequired() ? focusedRequiredBG : focusedBG;
        }
        return componentBackgroundColor;
    }
    
    @Override
    public void storeComponentBackground(Color bg)
    {
    	this.componentBackgroundColor = bg;
    }
    
    protected void doSetComponentBackgroundColor(final Color c)
    {
    	IFocusOwner foOwner = owner.get();
    	if (null != foOwner)
    	{
    		foOwner.doSetComponentBackgroundColor(c);
    	}
    }
    
    @Override
	public void setComponentBackground(final Color bg)
    {
    	// store
    	storeComponentBackground(bg);
    	// assure UI is updated
    	IFocusOwner foOwner = owner.get();
    	if (null != foOwner)
    	{
    		// While the owner has focus, the computed focus color is shown and bg is only kept for
    		// later.
    		if (foOwner.ownsFocus())
    			foOwner.doSetComponentBackgroundColor(getComponentBackground());
    		else
    			foOwner.doSetComponentBackgroundColor(bg);
    	}
    }

	@Override
	public IFocusOwner getFocusOwner() {
		return owner.get();
	}

}
