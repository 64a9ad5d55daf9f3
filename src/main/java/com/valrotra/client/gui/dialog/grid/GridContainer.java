/*
 * Hosts a dialog grid as a Swing panel with two GridPanel views that share one GridMapper. content
 * is the JRootPane content pane, and edit sits on the glass pane and is shown only in edit mode.
 * The constructor wires one GridLayoutManager as a listener to both the GridData and the
 * GridComponent, adds each field component to it, and lays out once. The show-grid, hide-spacers
 * and hide-empty flags are stored once for normal mode and once for edit mode. The getters return
 * the current mode's set, so toggling edit mode switches all three at once. Every change ends in
 * updateLayout, which pushes the current flags to the content panel and the manager.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.commands.EditFormCommand;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.IEditHandler;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.grid.GridComponent;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgTools;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.apache.log4j.Logger;

public class GridContainer extends JPanel  {
	private static Logger log = Logger.getLogger(GridContainer.class);
	private JRootPane root;
	private GridPanel content;
	private GridPanel edit;
	private GridLayoutManager manager;
	/**
	 * Defaults: normal mode hides spacers and empty cells and shows no grid, while edit mode shows
	 * the grid, spacers and empty cells.
	 */
	private boolean editMode = false;
	private boolean showGrid = false;
	private boolean hideSpacers = true;
	private boolean hideEmpty = true;
	private boolean editShowGrid = true;
	private boolean editHideSpacers = false;
	private boolean editHideEmpty = false;
	private IDialogProvider dialogProvider;
	private GridComponent component;
	private IGuiContext context;
	private ILocal local;
	private GridData gridData;
	private GridMapper mapper;
	 
	public GridContainer(GridComponent gridComponent, IDialogProvider dialogProvider, IGuiContext context, ILocal local, boolean smallRowGap, boolean spreadFirstRow) {
		super(new BorderLayout());
		this.component = gridComponent;
		this.context=context;		
		this.local=local;
		this.dialogProvider=dialogProvider;
		this.gridData = gridComponent.getGridData();
		this.mapper = new GridMapper(this);
		this.content = new GridPanel(this,mapper,false);
		ComponentFactory.PANEL.configure(content, this.context, this.local);
		// editMode is still false here, so the manager starts with the normal-mode values (hide
		// spacers true, hide empty true).
		this.manager = new GridLayoutManager(this,isHideSpacers(),isHideEmpty(),gridComponent.isEvenColumns(), smallRowGap, spreadFirstRow);
		gridData.addListener(this.manager);
		this.component.addComponentListener(this.manager);
		edit = new GridPanel(this,mapper,true);
		createRoot();
		addComponents();
		updateLayout(false);
	}
	public GridMapper getMapper() {
		return mapper;
	}
	private void createRoot() {
		this.root = new JRootPane();
		add(root,BorderLayout.CENTER);
		root.setContentPane(content);
		// the edit panel lives on the glass pane, shown only in edit mode
		Component glass = root.getGlassPane();
		// If the glass pane is not a JPanel, the edit panel is never added and edit mode shows
		// nothing over the content.
		if (glass instanceof JPanel) {
			JPanel panel = (JPanel)glass;
			panel.setVisible(false);
			panel.setLayout(new BorderLayout());
			panel.add(edit, BorderLayout.CENTER);
		}
	}
	private void addComponents() {
		IFieldComponent[] fieldComponents = component.getFieldComponents();
		for (IFieldComponent fieldComponent: fieldComponents) {
			manager.add(fieldComponent);
		}
	}
	/**
	 * Clears the selection in both panels and toggles the glass pane so the edit panel overlays
	 * the content. It then stops any running edit through the provider and lays out again with the
	 * new mode's flags. When leaving edit mode with debug logging on, the form model is printed as
	 * configuration text, and focus then goes to the panel now in front.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		content.clearSelection();
		edit.clearSelection();
		root.getGlassPane().setVisible(editMode);
		dialogProvider.stopEditing();
		updateLayout(false);
		if (!editMode) {
			if (log.isDebugEnabled())
				log.debug("New dialog:\n"+CfgTools.toString(getDialogProvider().getFormModel().createNode()));
			content.requestFocus();
		} else {
			edit.requestFocus();
		}
	}
	public void cancelEditMode() {
		setEditMode(false);
	}
	/**
	 * true makes the manager revalidate and re-register its components; false only recomputes the
	 * layout.
	 */
	public void updateLayout(boolean reRegister) {
		content.setShowGrid(isShowGrid());
		manager.setHideSpacers(isHideSpacers());
		manager.setHideEmpty(isHideEmpty());
		if (reRegister)
			manager.revalidate(true);
		else
			manager.layout();
	}
	
	
	public boolean isShowGrid() {
		return editMode ? editShowGrid : showGrid;
	}
	public void setShowGrid(boolean showGrid) {
		// An unchanged value returns early to avoid a relayout. Otherwise only the flag for the
		// current mode is written.
		if (isShowGrid() == showGrid)
			return;
		if (editMode)
			editShowGrid = showGrid;
		else
			this.showGrid = showGrid;
		updateLayout(false);
	}
	public boolean isHideSpacers() {
		return editMode ? editHideSpacers : hideSpacers;
	}
	public void setHideSpacers(boolean hideSpacers) {
		if (isHideSpacers() == hideSpacers)
			return;
		if (editMode)
			editHideSpacers = hideSpacers;
		else
			this.hideSpacers = hideSpacers;
		updateLayout(false);
	}
	public boolean isHideEmpty() {
		return editMode ? editHideEmpty : hideEmpty;
	}
	public void setHideEmpty(boolean hideEmpty) {
		if (isHideEmpty()==hideEmpty)
			return;
		if (editMode)
			editHideEmpty = hideEmpty;
		else
			this.hideEmpty = hideEmpty;
		updateLayout(false);
	}
	public JComponent getComponent() {
		return this;
	}
	
	public GridData getGridData() {
		return gridData;
	}
	public IDialogProvider getDialogProvider() {
		return dialogProvider;
	}
	public IGuiContext getContext() {
		return context;
	}
	public ILocal getLocal() {
		return local;
	}
	public GridPanel getContent() {
		return content;
	}
	public GridPanel getEdit() {
		return edit;
	}
	public GridComponent getGridComponent() {
		return component;
	}
	public GridLayoutManager getGridLayoutManager() {
		return manager;
	}
	/**
	 * Unlike cancelEditMode, this first has EditFormCommand reload and store the dialog
	 * configuration, then leaves edit mode.
	 */
	public void closeEditMode() {
		EditFormCommand.reloadAndStoreConfig(dialogProvider);
		setEditMode(false);
	}
	public boolean isEditMode() {
		return editMode;
	}
	
	public boolean isSmallRowGap() {
		return manager.isSmallRowGap();
	}
	public void setSmallRowGap(boolean smallRowGap) {
		manager.setSmallRowGap(smallRowGap);
	}
	public boolean isEvenColumns() {
		return manager.isEvenColumns();
	}
	/**
	 * Even columns is stored on both the model component and the manager, while small row gap is
	 * held only by the manager.
	 */
	public void setEvenColumns(boolean evenColumns) {
		component.setEvenColumns(evenColumns);
		manager.setEvenColumns(evenColumns);
	}
	public IEditHandler getEditHandler() {
		return dialogProvider.getEditHandler();
	}
	/**
	 * Returns null when the manager holds no bag for this attribute component.
	 */
	public IValueField getValueField(AttributeComponent attributeComponent) {
		ComponentBag bag = manager.get(attributeComponent);
		return (bag==null) ? null : bag.getField();
	}
	
	
	
}
