/*
 * Shows a BOM, a root entity with its relations, in a tree table and returns it as a BomField
 * value. setValue unpacks a BomField and looks up the browser configuration for its type and for
 * the tree component's view. It then builds a root holding one entity node with the relations
 * added under it, and switches on edit mode later on the Swing thread. getValue reads the
 * relations back from the first child of the model's root and pairs them with the entity and type
 * kept from the last setValue. createComponent must run before setValue, getValue and setEditable,
 * because they use the tree component it creates.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.treetable.EntityListRootNode;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.translator.Translations;

import java.io.Serializable;

import javax.swing.JComponent;

public class BomValueField extends AttributeField {

	private Entity entity;
	private EntityType type;
	/**
	 * Created in createComponent; null until then.
	 */
	private SimpleTreetableAttributeComponent component;

	public void createComponent(Translations translations, IView parentView, IGuiContext context) {
		super.createComponent(translations, parentView, context);
		component = new SimpleTreetableAttributeComponent();
		// Set up with this field's configuration node and the parent view, which showBom later
		// takes back as the tree's parent.
		component.initalize(getAttributeComponent().getNode(), parentView);
	}

	public JComponent getComponent() {
		return component;
	}

	private SimpleTreetableAttributeComponent getTreeComponent() {
		return component;
	}

	public Object getValue() {
		return new BomField(entity, getBOM(), type);
	}

	/**
	 * Returns an empty array when the model has no root; otherwise it returns the relations under
	 * the root's first child, the entity node that showBom built.
	 */
	private Relation[] getBOM() {

		EntityTreeNode rootNode = getTreeComponent().getEntityModel().getRoot();
		if (rootNode == null) {
			return new Relation[0];
		}
		// Needs the root to have at least one child, which the single-handle root from showBom
		// provides.
		EntityTreeNode tmp = (EntityTreeNode) rootNode.getChildAt(0);
		return tmp.getRelationNode().getChildren();
		
	}

	public void setValue(Attribute attribute) {
		// A null attribute leaves the tree and the stored entity and type unchanged.
		if (attribute == null)
			return;

		BomField value = (BomField) attribute.getValue();
		this.entity = value.getRootEntity();
		this.type = value.getType();

		BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(value.getType(), getTreeComponent().getBrowserViewName());
		showBom(value.getRootEntity(), value.getRelations(), browserConfig);
	}

	private void showBom(Entity rootEntity, Relation[] relations, BrowserConfig bc) {
		EntityHandle eh = new EntityHandle(rootEntity);
		// The first visible column's attribute becomes the tree key, so the browser configuration
		// needs at least one visible column.
		AttributeKey key = bc.getVisibleColums()[0].getAttribute();
		final IView parent = getTreeComponent().getParentView();
		EntityListRootNode root = new EntityListRootNode(parent, new EntityHandle[] { eh }, key, bc.getName(), bc);

		// The list root holds exactly one handle, so child 0 is the root entity's node, and the
		// relations are attached under it.
		EntityTreeNode rootNode = (EntityTreeNode) root.getChildAt(0);
		rootNode.add(relations, parent, bc.getName(), "default");
		getTreeComponent().showModel(root, bc);

		// Edit mode and the repaint are queued on the Swing thread, so they run after the model
		// set by showModel.
		SwingThreadRunner.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				getTreeComponent().setEditTableMode(true, null, null);
				getTreeComponent().repaintTreetable();
			}
		});
	}

	public void clear() {
	}

	public void setEditable(boolean editable) {
		getAttributeType().setEditable(editable);
		this.component.setEnabled(editable);
	}

	public boolean validate(IDialogInfo dialogInfo) {
		return true;
	}

	/**
	 * The value passed into and out of this field: getValue builds one from the stored entity and
	 * type plus the relations currently in the tree.
	 */
	public static class BomField implements Serializable {

		Entity rootEntity;
		Relation[] relations;
		EntityType type;

		public Entity getRootEntity() {
			return rootEntity;
		}

		public Relation[] getRelations() {
			return relations;
		}

		public EntityType getType() {
			return type;
		}

		public BomField(Entity rootEntity, Relation[] relations, EntityType type) {
			this.rootEntity = rootEntity;
			this.relations = relations;
			this.type = type;
		}
	}
}
