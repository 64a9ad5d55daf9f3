/*
 * Dialog field that displays a list of relations in a tree table and hands that list back as its
 * value. The dialog calls setFieldComponent first, which stores the dialog info; createComponent
 * then builds the table component and shows an empty table. Every later display or clear looks up
 * a browser config from the dialog's entity type and the component's browser view name. Almost all
 * other methods delegate to SimpleTreetableAttributeComponent.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.treetable.EditTreeTableDialogInfoProvider;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * An attribute field that shows a TreeTable.
 */
public class SimpleTreetableValueField extends AttributeField {
	private SimpleTreetableAttributeComponent component;
	/**
	 * Supplied by setFieldComponent. createComponent, setValue and clear read its entity type, so
	 * calling them before setFieldComponent fails.
	 */
	private IDialogInfo dialog;
	
	/**
	 * Builds the dialog info used when table rows are edited, always passing along the list
	 * command fixed at construction.
	 */
	private static class DefaultEditTreeTableDialogInfoProvider implements EditTreeTableDialogInfoProvider {
		private String getListCommand;
		private DefaultEditTreeTableDialogInfoProvider(String getListCommand) {
			this.getListCommand = getListCommand;
		}
		@Override
		public IDialogInfo createDialogInfo(Dialog currentDialog, EntityHandle entityHandle, EntityType type, IValueField valueField,
				AttributeKey editKey, EntityHandle selectedHandle) {
			return new IDialogInfo.DefaultDialogInfo(currentDialog, entityHandle, this.getListCommand, type, valueField,
					editKey, selectedHandle);
		}
	}
	
	public SimpleTreetableValueField() {}

	/**
	 * The component is initialized from the attribute's configuration node before the config
	 * lookup, because the lookup needs the browser view name that initalize reads.
	 */
	public void createComponent(Translations translations, IView parentView, IGuiContext context) {
		super.createComponent(translations, parentView, context);
		component = new SimpleTreetableAttributeComponent();
		component.initalize(getAttributeComponent().getNode(), parentView);
		component.setBackground(Color.WHITE);
		BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(dialog.getEntityType(), getTreeComponent().getBrowserViewName());
		getTreeComponent().showModel(null, config);
		setComponentBackgroundColor(Color.WHITE);
	}
	
	public JComponent getComponent() {
		return component;
	}
	
	private SimpleTreetableAttributeComponent getTreeComponent() {
		return component;
	}
	
	/**
	 * Returns the children of the model root's relation, so it reflects the table's current
	 * contents, including rows appended or removed.
	 */
	public Object getValue() {
		// Return the model always
		return getTreeComponent().getEntityModel().getRoot().getRelationNode().getChildren();
	}
	
	/**
	 * A null attribute or value leaves the table untouched rather than clearing it. A tree node is
	 * shown from its root, so passing any node displays the whole tree. A relation array is copied
	 * before display, and the display is queued with clearing. Values of any other type are
	 * ignored.
	 */
	public void setValue(Attribute a) {
		if(a == null || a.getValue() == null) {
			return;
		} else if(a.getValue() instanceof EntityTreeNode) {
			BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(dialog.getEntityType(), getTreeComponent().getBrowserViewName());
			getTreeComponent().showModel(((EntityTreeNode)((EntityTreeNode)a.getValue()).getRoot()), config);
		} else if(a.getValue() instanceof Relation[]){
			BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(dialog.getEntityType(), getTreeComponent().getBrowserViewName());
			show(Relation.copy((Relation[])a.getValue()), config, true);
		}
	}
	
	public void clear() {
		BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(dialog.getEntityType(), getTreeComponent().getBrowserViewName());
		getTreeComponent().clear(config);
	}
	
	/**
	 * The flag is recorded on the attribute type as well as the component, so both stay
	 * consistent.
	 */
	public void setEditable(boolean editable) {
		getAttributeType().setEditable(editable);
		component.setEnabled(editable);
	}
	
	public boolean validate(IDialogInfo form) {
		return true;
	}
	
	public IView getParentView() {
		return component.getParentView();
	}
	
	public void setFieldComponent(IFieldComponent attributeComponent, IDialogInfo dialog) {
		super.setFieldComponent(attributeComponent, dialog);
		this.dialog = dialog;
	}
	
	/**
	 * Uses "Update" as the list command for edit dialogs.
	 */
	public void setTreeTableEditMode(boolean editTableMode, Command onAdd) {
		setTreeTableEditMode(editTableMode, onAdd, "Update");
	}
	
	public void setTreeTableEditMode(boolean editTableMode, Command onAdd, String getListCommand) {
		component.setEditTableMode(editTableMode, onAdd, new DefaultEditTreeTableDialogInfoProvider(getListCommand));
	}
	
	public EntityHandle getSelectedHandle() {
		return component.getSelectedHandle();
	}
	
	public com.valrotra.client.kernel.EntitySelection getSelection() {
		return component.getSelection();
	}
	
	/**
	 * Uses LeaveEditMode.ALWAYS.
	 */
	public void remove(EntityHandle[] handles) {
		remove(handles, IBrowser.LeaveEditMode.ALWAYS);
	}
	
	public void remove(EntityHandle[] handles, IBrowser.LeaveEditMode leaveEditMode)  {
		component.remove(handles, leaveEditMode);
	}
	
	public BrowserConfig getRootBrowserConfig() {
		return component.getRootBrowserConfig();
	}

	public void append(final EntityHandle sourceEntity, final EntityHandle newHandle, final BrowserConfig browserConfig, final String tableName) {
		component.append(sourceEntity, newHandle, browserConfig, tableName);
	}
	
	public void append(EntityHandle parent,Relation[] newChild, BrowserConfig config,String tableName, final boolean expandNewNodeStructure) {
		component.append(parent, newChild, config, tableName, expandNewNodeStructure);
	}
	
	public void setSelection(EntityHandle[] entityHandle) {
		component.setSelection(entityHandle);
	}
	
	public SelectionContext getSelectionContext() {
		return component.getSelectionContext();
	}
	
	public EntityHandle getSibling(EntityHandle reference, boolean after) {
		return component.getSibling(reference, after);
	}
	
	public boolean getTableEditModeDirty() {
		return component.getTableEditModeDirty();
	}
	
	public void show(final EntityHandle[] handles, final BrowserConfig browserConfigNew, final boolean clearBrowser) {
		component.show(handles, browserConfigNew, clearBrowser);
	}
	
	public void show(final Relation[] handles, final BrowserConfig browserConfigNew, final boolean clearBrowser) {
		component.show(handles, browserConfigNew, clearBrowser);
	}
	
	public EntityModel getEntityModel() {
		return component.getEntityModel();
	}
	
	public boolean canMove(EntityHandle handle, boolean down) {
		return component.canMove(handle, down);
	}
	
	public void move(EntityHandle handle, boolean down) {
		component.move(handle, down);
	}
	
	/**
	 * Unlike the component's own method, this queues the repaint through
	 * SwingThreadRunner.invokeLater.
	 */
	public void repaintTreetable() {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				component.repaintTreetable();
			}
		});
	}
}
