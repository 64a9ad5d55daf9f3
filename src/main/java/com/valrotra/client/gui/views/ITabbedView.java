/*
 * Declares the tabbed container view that loads relation tabs for an entity from a relation
 * browser configuration. It keeps a relation view name, a source handle and a command for showing
 * the relation area. Tabs can be reordered, looked up, enabled and placed, either by view or by
 * index. Loading can fail with a configuration exception.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.tools.configuration.CfgException;

import java.io.Serializable;
import java.util.Map;

/**
 * Defines functionality that is only needed to be used in the abstract tabbed
 * view.
 * 
 */
public interface ITabbedView extends IMultipleView
{
	/**
	 * Both loading overloads declare CfgException, so callers must handle a failed configuration.
	 */
	public void loadRelationTabs( RelationBrowserConfig config, EntityHandle handle, boolean showTabs ) throws CfgException;
	
	/**
	 * Unlike the first overload, this one takes an embedded flag and the index of the tab to
	 * select.
	 */
	public void loadRelationTabs( RelationBrowserConfig config, EntityHandle handle, boolean embedded, int selectIndex ) throws CfgException;

	public String getRelationViewName();

	public void setRelationViewName( String relationViewName );

	public void setTabPlacement( String tabPlacement );

	public void setEmbeddedTabs( boolean embeddedTabs );

	public void clearRelationArea();

	/**
	 * The property map values must be Serializable; the entity selection and a named tab
	 * configuration are passed in with them.
	 */
	public void enableTabs( Map<String, Serializable> properties, final EntitySelection selection, final String tabConfigName );

	/**
	 * Reordering and neighbour lookup take the view itself, whereas setTabEnabled takes a
	 * position, which getIndexOf supplies.
	 */
	public void moveLeft( IView view );

	public void moveRight( IView view );

	public IView getLeft( IView view );

	public IView getRight( IView view );

	public void setShowRelationAreaCommand( Command showRelationAreaCommand );

	public int getIndexOf( IView view );

	public Command getShowRelationAreaCommand();

	public EntityHandle getRelationSourceHandle();
	
	public void setTabEnabled( int indexOfView, boolean enabled );
}
