package com.valrotra.client.gui.views;

import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.configuration.TabConfig;
import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.gui.treetable.ITreeTableHolder;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;

/**
 * Defines a relation browser view which can be used for browsing relations of
 * entities.
 * 
 */
public interface IRelationBrowser extends IView, ITreeTableHolder
{
	/**
	 * Takes the config together with the perspective and view name and the tab config, so that
	 * getConfig and getTabConfig can return what was set here.
	 */
	public void setRelationBrowserConfig( RelationBrowserConfig config, String perspectiveName, String name,
			RelationBrowserConfig.RelationTabConfig tabConfig );

	/**
	 * Shows the specified relations in a tree table.
	 * 
	 * @param relations
	 * @param tabConfig
	 * @param master
	 *            If true the contents of the RelationBrowser will be saved to
	 *            the views in the browsehistory.
	 */
	public void showRelations( Relation[] relations, EntityType entityType, TabConfig tabConfig, boolean master );
	
	/**
	 * Toggles whether clicking a related entity in the tree table triggers its action.
	 */
	public void setOnRelatedClickEnabled( boolean enabled );
	
	/**
	 * Stores the command to run when the shown relations must be refreshed.
	 */
	public void setRefreshCommand( Command refreshCommand );
	
	/**
	 * The entity whose relations are browsed; getRelationSourceHandle returns it.
	 */
	public void setRelationSourceHandle( EntityHandle handle );
	
	public EntityHandle getRelationSourceHandle();
	
	public RelationBrowserConfig getConfig();
	
	public RelationBrowserConfig.RelationTabConfig getTabConfig();
	
	/**
	 * Shows a hint in the tree table; force and retainTreeState are passed straight through, the
	 * latter concerning the current tree expansion.
	 */
	public void showHint( Hint hint, boolean force, boolean retainTreeState );
}
