/*
 * Keeps a button's text colour in step with its enabled state, using the button's own disabled
 * text colour when it is an IConfigurableComponent, otherwise the given default. The colour is set
 * once on construction and again on each property change event received.
 */
package com.veltaren.client.gui.toolbar;

import com.valrotra.client.gui.IConfigurableComponent;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

class ButtonFontChanger implements PropertyChangeListener
{
	private Color disabled;
	private Color enabled;
	private AbstractButton itemButton;
	public ButtonFontChanger(AbstractButton itemButton, Color enabled, Color disabledDefault, boolean isEnabled)
	{
		super();
		if(itemButton instanceof IConfigurableComponent)
		{
			this.disabled = ((IConfigurableComponent) itemButton).getDisabledTextColor();
		}
		else
		{
			this.disabled = disabledDefault;
		}
		this.enabled=enabled;
		this.itemButton = itemButton;
		itemButton.setForeground(isEnabled?enabled:disabled);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Re-reads isEnabled on every event, so it stays correct whatever property fired.
		itemButton.setForeground(itemButton.isEnabled()?enabled:disabled);
	}
}
