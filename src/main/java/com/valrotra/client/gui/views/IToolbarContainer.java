/*
 * Declares a container that holds tabs or toolbars as Swing components and switches between them,
 * exposing its own root component. It is set up from a configuration node with closable and
 * draggable flags. Each tab is added with a title, icon, tip and its own configuration node.
 * Selection can be set by index or by component, optionally animated, and is observed through
 * registered change listeners.
 */
package com.valrotra.client.gui.views;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Defines a toolbar container that can be used for containing and switching
 * between tabs / toolbars.
 * 
 */
public interface IToolbarContainer
{
	public JComponent getComponent();

	public void configure( CfgNode node, boolean closable, boolean draggable ) throws CfgException;

	public void addChangeListener( ChangeListener listener );

	public void setSelectedIndex( int index, boolean animate );

	public int getButtonCount();

	public void removeChangeListener( ChangeListener listener );

	/**
	 * Maps a component back to the index used by setSelectedIndex, getComponentAt, setTitleAt and
	 * setIconAt.
	 */
	public int indexOfComponent( Component c );

	public int getSelectedIndex();

	public void remove( Component component );

	public void setSelectedComponent( Component c, boolean animate );

	public void addTab( String title, Icon icon, Component component, String tip, CfgNode data );

	public Component getComponentAt( int index );

	public void setTitleAt( int index, String title );

	public void setIconAt( int index, Icon icon );

	public void updateComponentTreeUI();
}
