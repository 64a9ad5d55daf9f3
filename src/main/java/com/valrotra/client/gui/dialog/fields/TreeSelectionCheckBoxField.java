/*
 * Backs a check box that mirrors a tree selection: setValue inverts the incoming Boolean and
 * writes it into the selected handle's entity dialog without marking that attribute or the
 * handle's relation as modified. Two private helpers walk an EntityTreeNode tree and copy a value
 * either to each descendant or to ancestors, clearing the modified flag on every attribute they
 * touch. Downward copying is unconditional, while upward copying depends on whether the value
 * selects or deselects.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

public class TreeSelectionCheckBoxField extends CheckBoxField {
	private static Logger log = Logger.getLogger(TreeSelectionCheckBoxField.class);
	private EntityTreeNode entityTreeNode;
	
	@Override
	public void setValue(Attribute attribute) {
		super.setValue(attribute);
		log.debug("[setValue]- Entry. attribute-<"+attribute+">");

		// super.setValue sees the attribute before inversion, and the caller's Attribute is
		// changed in place: a value of true is shown as given but stored on the handle as false. A
		// null attribute or value stops after super.setValue, and a non-Boolean value fails the
		// cast.
		if (attribute != null && attribute.getValue() != null) {
			// inverts the given attribute and stores the value on the selected handle
			// without marking it as modified
			attribute.setValue(!(Boolean)attribute.getValue());
			dialog.getSelectedHandle().getEntityDialog().getAttribute(attribute.getKey()).setValue(attribute.getValue());
			// Clearing the flags right after the write keeps this programmatic change from
			// counting as a user edit.
			dialog.getSelectedHandle().getEntityDialog().getAttribute(attribute.getKey()).setModified(false);
			dialog.getSelectedHandle().setModifiedRelation(false);

			log.debug("[setValue]- Exit.");
		}
	}
	

	@Override
	public void setFieldComponent(IFieldComponent attributeComponent, IDialogInfo dialog) {
		super.setFieldComponent(attributeComponent, dialog);

		dialog.getSelectedHandle();
	}

	/**
	 * Copies the value down to all descendants of the given node (recursively).
	 * 
	 * @param value
	 * @param node
	 * @param key
	 */
	private void recursiveValueChangedDown(Object value, EntityTreeNode node, AttributeKey key) {
		log.debug("[recursiveValueChangedDown]- Entry. value-<"+value+">; node-<"+node+">; key-<"+key+">");

		// The walk is pre-order and depth-first: each child is updated before its own subtree, and
		// a leaf ends the recursion.
		if (node.getChildCount() > 0) {
			log.debug("[recursiveValueChangedDown]- iterating all children.");
	
			Enumeration childEnumerator = node.children();
			EntityTreeNode currentChild;
			EntityHandle e;
			while(childEnumerator.hasMoreElements()) {
				currentChild = (EntityTreeNode)childEnumerator.nextElement();
				e = currentChild.getEntityHandle();
				log.debug("[recursiveValueChangedDown]- changing value...");
				e.getEntityDialog().getAttribute(key).setValue(value);
				e.getEntityDialog().getAttribute(key).setModified(false);

				log.debug("[recursiveValueChangedDown]- recursive call for tree-traversal.");
				recursiveValueChangedDown(value, currentChild, key);
			}
		}

		log.debug("[recursiveValueChangedDown]- Exit.");
	}
	
	/**
	 * Copies the value up to the parents (recursively).
	 * 
	 * @param value
	 * @param node
	 * @param key
	 */
	private void recursiveValueChangedUp(Object value, EntityTreeNode node, AttributeKey key) {
		log.debug("[recursiveValueChangedUp]- Entry. value-<"+value+">; node-<"+node+">; key-<"+key+">");
		// Because propagation stops at the root's direct children, upward propagation never
		// updates the root itself.
		if (node.isRoot() || ((DefaultMutableTreeNode)node.getParent()).isRoot()) {
			// nothing to do for the root or its direct children
		} else {
			// Non-Boolean values are ignored.
			if (value instanceof Boolean) {
				if (((Boolean)value) == false) {
					// deselection is always propagated to the parent
					log.debug("[recursiveValueChangedUp]- deselected.");
						
						EntityTreeNode currentParent = (EntityTreeNode)node.getParent();
						EntityHandle e = currentParent.getEntityHandle();
						log.debug("[recursiveValueChangedUp]- setting parent value...");
						e.getEntityDialog().getAttribute(key).setValue(value);
						e.getEntityDialog().getAttribute(key).setModified(false);
						
						log.debug("[recursiveValueChangedUp]- recursive call for tree-traversal.");
						recursiveValueChangedUp(value, currentParent, key);
	
				} else {
					// selection is propagated only if all siblings are selected
					log.debug("[recursiveValueChangedUp]- selected.");
					log.debug("[recursiveValueChangedUp]- checking completeness of conditions...");
					// The scan includes node itself; with children true, true, false the method
					// returns and the parent keeps its value.
					Enumeration enumerator = node.getParent().children();
					EntityTreeNode current;
					EntityHandle e;
					while(enumerator.hasMoreElements()) {
						current = (EntityTreeNode)enumerator.nextElement();
						e = current.getEntityHandle();
						if ((Boolean)e.getEntityDialog().getAttribute(key).getValue() == false) {
							log.debug("[recursiveValueChangedUp]- Exit. conditions uncomplete.");
							return;
						}
					}
						// Reached only when every child of the parent is true, so the parent
						// becomes true and the same check repeats one level higher.
						EntityTreeNode currentParent = (EntityTreeNode)node.getParent();
						e = currentParent.getEntityHandle();
						log.debug("[recursiveValueChangedUp]- setting value...");
						e.getEntityDialog().getAttribute(key).setValue(value);
						e.getEntityDialog().getAttribute(key).setModified(false);
						
						log.debug("[recursiveValueChangedUp]- recursive call for tree-traversal.");
						recursiveValueChangedUp(value, currentParent, key);
				}
			}
		}
		log.debug("[recursiveValueChangedUp]- Exit.");
	}
	
}
