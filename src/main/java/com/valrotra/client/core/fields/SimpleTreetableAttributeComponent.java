/*
 * Wraps a table-based entity browser in a white, bordered panel so it can sit inside a dialog
 * field and display relations of entities. The table is configured from the "browser" child of a
 * configuration node, with the "default" browser view of the base type. Most public methods
 * forward straight to the table. Appending, selecting and showing are handed to
 * SwingThreadRunner.invokeLater instead of running inline. Removal also tears down per-handle edit
 * state and ends the table's edit mode once no open dialogs remain.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.configuration.TypeConfigurationLoader;
import com.valrotra.client.gui.treetable.EditTreeTableDialogInfoProvider;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.IBrowserInformation;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

class SimpleTreetableAttributeComponent extends JPanel implements IBrowserInformation {
	private static Logger log = Logger.getLogger(SimpleTreetableAttributeComponent.class);
	private JIDETable treetable;
	private IView parentView;
	private String browserViewName;
	/**
	 * Passed to generatePane in initalize. Later lookups go through
	 * treetable.getSelectionContext(), not this field.
	 */
	private SelectionContext selectionContext = new SelectionContext(false);
	/**
	 * Set once in the constructor and used as the type part of every BrowserKey built by
	 * getBrowserConfig.
	 */
	private EntityType CORE_CLASS_TYPE;
	
	public SimpleTreetableAttributeComponent() {
		CORE_CLASS_TYPE = EntityType.getInstance("BASE", "Root");
	}
	
	public String getBrowserViewName() {
		return this.browserViewName;
	}
	
	/**
	 * Must be called before any other method, because every other method dereferences treetable,
	 * which is only created here. The node must have a "browser" child, which supplies the view
	 * name, the multiselection flag (default true), the cell renderer settings and the
	 * "oncelleditorclosed" commands.
	 */
	public void initalize(CfgNode node, IView view) {
		parentView = view;
		CfgNode browserNode = node.getChild("browser");
		browserViewName = browserNode.getAttribute("name");
		treetable = new JIDETable(false, false, false, false, false);
	
		treetable.setBrowserviewIconbarEnabled(false);
		
		ListNode browserOptions = new ListNode("browser");
		browserOptions.setAttribute("browserview", "default");
		// The table itself is always configured with the "default" browser view. The "name"
		// attribute is only stored and reported through getBrowserViewName.
		BrowserConfig browserConfig = getBrowserConfig("default");
		treetable.configure(browserOptions, view, browserConfig);
		
		treetable.generatePane(browserConfig, selectionContext);
		treetable.setMultiSelectionMode(Getter.getBooleanAttribute(browserNode, "multiselection", true));
		treetable.getManager().setShowHeaderPopup(false);
		treetable.initTableCellRenderer(browserNode, view);
		
		// Editor-closed commands are loaded for the view's perspective. Any command without a
		// destination is aimed at this view's description.
		Command[] onCellEditorClosedCommands = CommandElementLoader.loadCommands(browserNode, view.getPerspective().getPerspectiveName(), "oncelleditorclosed");
		CommandElementLoader.setDestinationIfNotSet(onCellEditorClosedCommands, view.getDescription());
		treetable.setOnCellEditorClosedCommands(onCellEditorClosedCommands);
			
		JComponent comp = treetable.getContent();
		setLayout(new BorderLayout());
		add(comp, BorderLayout.CENTER);
		setBackground(Color.WHITE);
		comp.setBackground(Color.WHITE);
		setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		setOpaque(true);
	}
	
	/**
	 * In development mode this first asks for the name with ".development" appended. For example,
	 * "default" becomes "default.development". If the loader answers with a config whose key
	 * differs from the one requested, that variant does not exist and the plain name is loaded
	 * instead.
	 */
	private BrowserConfig getBrowserConfig(String browserviewName) {
		TypeConfigurationLoader loader = Application.instance().getTypeConfigurationLoader();
		BrowserKey key = new BrowserKey(CORE_CLASS_TYPE,
				Application.isDevelopment() ? browserviewName + ".development" : browserviewName);
		BrowserConfig config = loader.getBrowserConfig(key);
		if (!config.getKey().equals(key)) {
			config = loader.getBrowserConfig(CORE_CLASS_TYPE,
					browserviewName);
		}
		return config;
	}
	
	public BrowserConfig getBrowserConfigForHandle(EntityHandle handle) {
		return treetable.getBrowserConfigForHandle(handle);
	}
	
	/**
	 * A null root clears the table. Otherwise the relation of each direct child of the root is
	 * collected in order and shown; the root itself is not displayed.
	 */
	public void showModel(EntityTreeNode rootNode, BrowserConfig config) {
		if(rootNode == null) {
			treetable.clear(config);
		} else {
			int count = rootNode.getChildCount();
			Relation[] relations = new Relation[count];
			for(int i = 0; i < count; i++) {
				relations[i] = ((EntityTreeNode)rootNode.getChildAt(i)).getRelationNode();
			}
			treetable.show(relations, config, true);
		}
	}
	
	public void clear(BrowserConfig config) {
		treetable.clear(config);
	}
	
	public IView getParentView() {
		return this.parentView;
	}
	
	public void setEditTableMode(boolean editTableMode, Command onAdd, EditTreeTableDialogInfoProvider provider) {
		treetable.setEditTableMode(editTableMode, onAdd, provider);
	}
	
	/**
	 * Returns the selected entity
	 */
	public EntityHandle getSelectedHandle() {
		return getSelection().getSelection();
	}
	
	public com.valrotra.client.kernel.EntitySelection getSelection() {
		return treetable.getSelection();
	}
	
	/**
	 * First resets the dialog and modified flags on the given handles. It then leaves edit mode
	 * open while any handle still in the model has an entity or relation dialog. Only when none do
	 * does it close edit mode, and a failed close is only logged.
	 */
	private void clearEditModeFromHandles(EntityHandle[] handles) {
		if(handles != null) {
			for(EntityHandle entityHandle : handles) {
				entityHandle.setEntityDialog(null);
				entityHandle.setModifiedEntity(false);
				entityHandle.setRelationDialog(null);
				entityHandle.setModifiedRelation(false);
			}
		}
		List<EntityHandle> list = treetable.getEntityModel().getAllHandles();
		for(EntityHandle entityHandle: list) {
			if(entityHandle.getEntityDialog() != null || entityHandle.getRelationDialog() != null) {
				return;
			}
		}
		if(!treetable.closeEditMode(false)) {
			log.warn("unable to properly close edit mode");
		}
	}
	
	/**
	 * Descendants are gathered before removal so that edit mode can be closed for the whole
	 * subtree and their state reset afterwards. The state is reset only if closeEditMode reported
	 * success. Finally, the selection context is refreshed with whatever remains selected.
	 */
	public void remove(EntityHandle[] handles, IBrowser.LeaveEditMode leaveEditMode)  {
		EntityHandle[] allHandles = treetable.getAllChildHandles(handles, true);
		boolean editModeStillOpen = !treetable.closeEditMode(true, leaveEditMode, allHandles);
		treetable.remove(handles);
		if(!editModeStillOpen) {
			clearEditModeFromHandles(allHandles);
		}
		treetable.getSelectionContext().setSelectedEntity(treetable.getSelection());
	}
	
	public boolean getTableEditModeDirty() {
		return treetable.getTableEditModeDirty();
	}
	
	public EntityModel getEntityModel() {
		return treetable.getEntityModel();
	}
	
	public BrowserConfig getRootBrowserConfig() {
		return this.treetable.getRootBrowserConfig();
	}

	/**
	 * Both append overloads, setSelection and the show overloads run their work through
	 * SwingThreadRunner.invokeLater. The table may therefore not reflect the change when the call
	 * returns.
	 */
	public void append(final EntityHandle sourceEntity, final EntityHandle newHandle, final BrowserConfig browserConfig, final String tableName) {
		
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				treetable.append(sourceEntity, newHandle, browserConfig, tableName);
			}
		});
	}
	
	public void append(final EntityHandle parent,final Relation[] newChild, final BrowserConfig config,final String tableName, final boolean expandNewNodeStructure) {
		
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				treetable.append(parent, newChild, config, tableName, expandNewNodeStructure);
			}
		});
	}
	public void setSelection(final EntityHandle[] entityHandle) {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				treetable.setSelection(entityHandle);
			}
		});
	}
	
	public SelectionContext getSelectionContext() {
		return treetable.getSelectionContext();
	}
	
	public EntityHandle getSibling(EntityHandle reference, boolean after) {
		return treetable.getSibling(reference, after);
	}
	
	/**
	 * A handle can move only if a sibling exists in that direction. For example, the last child
	 * cannot move down because getSibling returns null.
	 */
	public boolean canMove(EntityHandle handle, boolean down) {
		EntityHandle reference = getSibling(handle, down);
		if(reference != null) {
			return true;
		}
		return false;
	}
	
	public void move(EntityHandle handle, boolean down) {
		treetable.move(handle, down);
	}
	
	public void show(final EntityHandle[] handles, final BrowserConfig browserConfigNew, final boolean clearBrowser) {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				treetable.show(handles, browserConfigNew, clearBrowser, false);
			}
		});
	}
	
	public void show(final Relation[] handles, final BrowserConfig browserConfigNew, final boolean clearBrowser) {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				// Clearing is optional here, but the relations are always shown with the same true
				// flag that showModel uses.
				if(clearBrowser) {
					treetable.clear(browserConfigNew);
				}
				treetable.show(handles, browserConfigNew, true);
			}
		});
	}
	
	/**
	 * Both the main table and table 1 are invalidated, revalidated and repainted so that layout
	 * and paint stay in step.
	 */
	public void repaintTreetable() {
		this.treetable.getMainTable().invalidate();
		this.treetable.getMainTable().revalidate();
		this.treetable.getMainTable().repaint();
		
		this.treetable.getTable1().invalidate();
		this.treetable.getTable1().revalidate();
		this.treetable.getTable1().repaint();
	}
}
