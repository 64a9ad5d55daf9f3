/*
 * Option pane that carries one extra component next to its message and always uses its own PaneUI.
 * Each time the extra component changes to a different object, a property change event named by
 * ADDITIONAL_COMPONENT is fired with the old and new values. The constructors only pass their
 * arguments on to JOptionPane.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.plaf.PaneUI;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class Pane extends JOptionPane
{
	public static final String ADDITIONAL_COMPONENT = "additionalComponent";
	
	private JComponent additionalComponent;
	
	public Pane()
	{
		
	}
	
	public Pane(Object message)
	{
		super(message);
	}
	
	public Pane( Object message, int messageType )
	{
		super(message, messageType);
	}

	public Pane( Object message, int messageType, int optionType )
	{
		super(message, messageType, optionType);
	}

	public Pane(Object message, int messageType, int optionType, Icon icon)
	{
		super(message, messageType, optionType, icon);
	}

	public Pane( Object message, int messageType, int optionType, Icon icon, Object[] options )
	{
		super(message, messageType, optionType, icon, options);
	}

	public Pane( Object message, int messageType, int optionType, Icon icon, Object[] options, Object initialValue )
	{
		super(message, messageType, optionType, icon, options, initialValue);
	}
	
	public void setAdditionalComponent(JComponent component)
	{
		// Setting the same instance again does nothing, so no event is fired.
		if(additionalComponent == component)
			return;
		JComponent old = additionalComponent;
		additionalComponent = component;
		firePropertyChange(ADDITIONAL_COMPONENT, old, component);
	}
	
	/**
	 * Get the extra component for this option pane.
	 * @return the extra component
	 */
	public JComponent getAdditionalComponent()
	{
		return additionalComponent;
	}
    
    /**
     * Always installs PaneUI, whatever the current look and feel.
     */
    public void updateUI() {
        setUI(new PaneUI());
    }
}
