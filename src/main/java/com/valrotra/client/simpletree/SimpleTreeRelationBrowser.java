/*
 * A tree-table view that shows the relations of one source entity and reacts to selection and
 * server-side change events. configure registers it with the SelectionContext for non-outline
 * views, and setRelationSourceHandle registers it as entity listener with the server client;
 * dismiss removes both. showRelations replaces or appends relations and then enables the enclosing
 * tab only when the model holds handles. Selecting a handle inside this tree runs the
 * "onrelatedclick" commands found through the source handle's browser configuration.
 * structureChanged re-runs the tabbed view's relation area command or the refresh command when the
 * configuration asks for reloads.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.configuration.TabConfig;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IPlaceholderView;
import com.valrotra.client.gui.views.IRelationBrowser;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ISelectionListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SimpleTreeRelationBrowser extends SimpleTreeTable implements IRelationBrowser, ISelectionListener,
		IEntityListener {

	// LOGGING
	private static Logger log = Logger.getLogger(SimpleTreeRelationBrowser.class);

	private String relationViewName = "default";
	/**
	 * Set together with tabConfig only by setRelationBrowserConfig; supplies the
	 * reload-on-structure-change flag for the relation area.
	 */
	private RelationBrowserConfig config;
	/**
	 * While null, the drop command getters return empty arrays and structureChanged skips the
	 * refresh reload.
	 */
	private RelationBrowserConfig.RelationTabConfig tabConfig;
	/**
	 * When false, an onrelatedclick command still runs if its "forceExecution" parameter is true
	 * (see mayExecute).
	 */
	private boolean onRelatedClickEnabled = true;

	/**
	 * Used only as a template: context menus and reloads always receive a clone, never this
	 * instance.
	 */
	private Command onRefreshCommand = null;

	private static final Command[] NO_COMMANDS = new Command[0];

	public SimpleTreeRelationBrowser(IView parent, String name) {
		super(parent, new ViewDescription("relations", name));
	}

	
	/**
	 * Initialisiert das SimpleTreeRelationBrowserPanel aus der Konfiguration
	 */
	@Override
	public void configure(CfgNode panelNode) throws CfgException {
		super.configure(panelNode);
		if (isOutline()) {
			return;
		}
		
		// Missing attribute means the tab is not treated as empty.
		boolean emptyTab = Getter.getBooleanAttribute(panelNode, "emptyTab", false);
		frame.getManager().setEmptyTab(emptyTab);

		// Makes selectionChanged receive selections; dismiss removes the registration again.
		SelectionContext.getInstance().addSelectionChangedListener(this);
		frame.setStoreHistory(false);
	}



	public RelationBrowserConfig getRelationBrowserConfig() {
		return config;
	}

	public String getRelationViewName() {
		return relationViewName;
	}

	/**
	 * If this relation view is inside a detail view with the relation area and
	 * referenced handles inside, one can execute a command on each selection
	 * inside this relation area onto referenced handles. This can be disabled.
	 */
	public void setOnRelatedClickEnabled(boolean onRelatedClickEnabled) {
		this.onRelatedClickEnabled = onRelatedClickEnabled;
	}

	public void setRefreshCommand(Command refreshCommand) {
		onRefreshCommand = refreshCommand;
		// The argument must not be null; a command without an icon gets the standard refresh icon
		// path.
		if (onRefreshCommand.getConfiguration().getIconPath() == null)
			onRefreshCommand.getConfiguration().setIconPath("core.command.Refresh.icon");
	}

	public void setRelationBrowserConfig(RelationBrowserConfig config, String browserName, String relationViewName,
			RelationBrowserConfig.RelationTabConfig tabConfig) {
		this.config = config;
		this.tabConfig = tabConfig;

		// browserName becomes the default browser view name; relationViewName replaces the
		// "default" value.
		setDefaultBrowserViewName(browserName);
		this.relationViewName = relationViewName;
	}

	/**
	 * Sets the handle which relations should be displayed.
	 */
	@Override
	public void setRelationSourceHandle(EntityHandle handle) {
		super.setRelationSourceHandle(handle);
		// From here on structureChanged receives server change events until dismiss removes the
		// listener.
		ServerApi.getClient().addEntityChangedListener(this);
	}

	@Override
	public void showRelations(Relation[] relations, EntityType connectingAttribute, TabConfig tabConfig, boolean clear) {
		// clear=true replaces the content; otherwise the relations are appended under a null
		// parent with the tab's name.
		if (clear) {
			super.show(relations, tabConfig.getBrowserConfig(), true);
		} else {
			super.append(null, relations, tabConfig.getBrowserConfig(), tabConfig.getTabName(), true);
		}
		// Waits for pending Swing updates before the handle count below is read from the model.
		SwingThreadRunner.waitForSwingUpdate();
		
		// Das umgebende Tab nur aktivieren, wenn Relationen enthalten sind.
		IView currentView = this;
		// Climbs to the first ITabbedView ancestor and toggles the tab of its direct child, which
		// may be a wrapper; e.g. this, placeholder, tabbed view toggles the placeholder's tab.
		// Without a tabbed ancestor nothing changes.
		while (currentView != null) {
			IView parentView = currentView.getParent();
			if (parentView instanceof ITabbedView) {
				ITabbedView tabbedView = (ITabbedView) parentView;
				int tabIndex = tabbedView.getIndexOf(currentView);
				tabbedView.setTabEnabled(tabIndex, !getEntityModel().getAllHandles().isEmpty());
				break;
			}
			currentView = parentView;
		}

	}

	/**
	 * Removals and state changes are ignored; only structure changes trigger reloads.
	 */
	@Override
	public void entityRemoved(Entity e) {
	}

	@Override
	public void stateChanged(Entity[] entity) {
		
	}

	@Override
	public void structureChanged(Entity[] entity) {

		// The relation area reload applies only when this view sits in a placeholder directly
		// inside a tabbed view.
		if (getParent() instanceof IPlaceholderView && getParent().getParent() instanceof ITabbedView) {
			if (config.isReloadOnStructureChange() && getParent().getParent().isVisibleForUser()) {
				if(((ITabbedView) getParent().getParent()).getShowRelationAreaCommand() != null){
					// Works on a clone, so these settings do not alter the tabbed view's own
					// command; it only re-enables tabs, without standard output.
					Command toShow = ((ITabbedView) getParent().getParent()).getShowRelationAreaCommand().cloneCommand(false);
					toShow.getParameter().setBooleanParameter("enableTabsOnly", true);
					toShow.getConfiguration().setSuppressStandardOutput(true);
					toShow.getConfiguration().setForceShowTargetDisabled(true);
					toShow.execute();
				}else{
					log.warn("ShowRelationAreaCommand is null on TabbedView.");
				}
			}
		}

		
		// Independent of the block above, so one event can trigger both reloads.
		if (tabConfig != null && tabConfig.isReloadOnStructureChange() && isVisibleForUser()) {
			Command myRefreshableCommand = onRefreshCommand.cloneCommand(false);
			myRefreshableCommand.execute();
		}

	}

	/**
	 * If this relation view is inside a detail view with the relation area and
	 * referenced handles inside, one can execute a command on each selection
	 * inside this relation area onto referenced handles.
	 */
	@Override
	public void selectionChanged(final EntitySelection entityhandle) {
		EntityHandle selectedHandle = entityhandle.getSelection();
		// Selections made elsewhere that are not in this tree are ignored.
		if (!containsHandle(selectedHandle))
			return;
		EntityTreeNode node = frame.getEntityModel().getTreeNodeByHandle(selectedHandle);
		EntityHandle[] path = getPath(node);

		Command[] onRelatedClicks = getOnRelatedClick();
		if (onRelatedClicks.length == 0 && log.isDebugEnabled()) {
			log.debug("no <onrelatedclick> commands found for " + selectedHandle.getEntity().getType());
		}
		for (Command command : onRelatedClicks) {
			// Every command gets the same root-to-selection path, selected handle and the node's
			// table name.
			execute(command, path, selectedHandle, node.getTableName());
		}
	}

	/**
	 * Each missing link returns NO_COMMANDS: no source handle, a source view that is not a
	 * browser, no browser config for the handle, or no "onrelatedclick" type config; otherwise the
	 * commands for the current perspective.
	 */
	private Command[] getOnRelatedClick() {
		if (getRelationSourceHandle() == null) {
			return NO_COMMANDS;
		}
		IView view = getRelationSourceHandle().getEntityView();
		if (!(view instanceof IBrowser)) {
			return NO_COMMANDS;
		}
		BrowserConfig sourceConfig = ((IBrowser) view).getBrowserConfigForHandle(getRelationSourceHandle());
		if (sourceConfig == null) {
			return NO_COMMANDS;
		}
		BrowserConfig actualConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(
				getRelationSourceHandle().getEntity().getType(), sourceConfig.getName(), "onrelatedclick");
		if (actualConfig == null) {
			return NO_COMMANDS;
		}
		return actualConfig.getCommands(getPerspective().getPerspectiveName(), "onrelatedclick");
	}

	private void execute(Command command, EntityHandle[] path, EntityHandle selectedHandle, String tableName) {
		if (!mayExecute(command)) {
			return;
		}
		// The selected handle becomes the source and the relation source handle the destination.
		command.getParameter().setSourceHandles(new EntitySelection(selectedHandle));
		command.getParameter().setDestinationHandle(getRelationSourceHandle());
		// Pfad der ausgewählten Hierarchie
		command.getParameter().setParameter("selectionPath", path);
		// An existing "table" parameter wins; the node's table name is only the fallback.
		command.getParameter().setParameter("table",
				command.getParameter().getParameter("table", tableName));
		command.getConfiguration().setTargetDescription(getRelationSourceHandle().getEntityView().getDescription());
		command.execute();
	}

	/**
	 * True while onrelatedclick is enabled; otherwise only when the command forces execution.
	 */
	private boolean mayExecute(Command command) {
		if (onRelatedClickEnabled) {
			return true;
		}
		return command.getParameter().getBooleanParameter("forceExecution", false);
	}

	/**
	 * Walks parents up to the root, inserting at the front, so root > A > B with node B yields [A,
	 * B]; the root itself is excluded.
	 */
	private EntityHandle[] getPath(EntityTreeNode node) {
		EntityTreeNode root = frame.getEntityModel().getRoot();
		ArrayList<EntityHandle> path = new ArrayList<EntityHandle>();
		while (node != root) {
			path.add(0, node.getEntityHandle());
			node = (EntityTreeNode) node.getParent();
		}
		return path.toArray(new EntityHandle[0]);
	}

	@Override
	public void dismiss() {
		// Unregisters from both event sources before the base class dismisses the view.
		SelectionContext.getInstance().removeSelectionChangedListener(this);
		ServerApi.getClient().removeEntityChangedListener(this);
		super.dismiss();
	}

	@Override
	public Command[] getOnFileDropCommands() {
		if (tabConfig != null) {
			// Both drop getters delegate to the tab's own config for the current perspective.
			return tabConfig.getTabConfig().getOnFileDropCommands(getPerspective().getPerspectiveName());
		}
		return new Command[0];
	}

	@Override
	public Command[] getOnStringDropFileDropCommands() {
		if (tabConfig != null) {
			return tabConfig.getTabConfig().getOnStringDropCommands(getPerspective().getPerspectiveName());
		}
		return new Command[0];
	}

	@Override
	protected Command[] getStaticContextCommands() {
		// When a refresh command exists and the tab is not empty, it replaces the inherited static
		// commands entirely.
		if (onRefreshCommand != null && !frame.getManager().isEmptyTab()) {
			final ArrayList<Command> result = new ArrayList<Command>();
			result.add(onRefreshCommand.cloneCommand(false));
			return result.toArray(new Command[] {});
		}
		return super.getStaticContextCommands();
	}

	@Override
	public RelationBrowserConfig getConfig() {
		return config;
	}

	@Override
	public RelationBrowserConfig.RelationTabConfig getTabConfig() {
		return tabConfig;
	}

}
