/*
 * Binds a Swing tree node to a data-model Relation whose right-hand Entity supplies the node's
 * label, leaf flag and attributes. The constructor registers an EntityHandle as the relation's
 * representation, pointing back to this node and to the view. It then attaches the node under its
 * parent and builds child nodes for static and command relations right away. setChildren later
 * reconciles the dynamic children against a fresh relation list on the Swing thread, keeping the
 * nodes, the relation's children and the tree model in step.
 */
package com.valrotra.client.treeview;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.simpletree.TreeSelectionTools;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.jidesoft.tree.SortableTreeModel;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;

public class TreeNode extends DefaultMutableTreeNode {

	private static Logger log = Logger.getLogger(TreeNode.class);

	/**
	 * Relation whose right node is this node's entity; its child relations are what setChildren
	 * compares incoming relations against.
	 */
	private Relation storedRelation;
	private TreeNode history;

	public TreeNode(Relation relation, TreeNode parent, TreeView treeview) {
		EntityHandle eh = new EntityHandle(relation);
		eh.setViewObject(this);
		eh.setEntityView(treeview);
		// Must be assigned before the hasAttribute calls below, because every attribute lookup
		// goes through this relation's right node.
		storedRelation = relation;
		storedRelation.setRepresentation(eh);
		String display = relation.getRelationName();
		Entity journal = relation.getRightNode();
		if (hasAttribute("Display")) {
			display = (String) getAttribute("Display").getValue();
		}

		// The label becomes the user object, so toString returns it, and TreeView.checkNode
		// matches search names against it.
		setUserObject(display);

		if (parent != null) {
			parent.add(this);
			parent.getRelation().addRelations(new Relation[] { relation });
			// A child without its own History takes the parent's, so a History set on a folder
			// reaches each node created beneath it.
			if (!hasAttribute("History") && parent.hasAttribute("History")) {
				journal.addAttribute(parent.getAttribute("History"));
			}
		}
		showStaticChildren();
		log.info("Node: \"" + this + "\" created under parent \"" + parent + "\"");
	}

	/**
	 * Blocks until the Swing thread has swapped the dynamic children. Static and command children
	 * (role matched ignoring case) stay. Other children whose entity is absent from relations
	 * leave the model and storedRelation, and each relation whose entity is not yet a child gets a
	 * new node and an insert event. One sort follows if anything was added; null relations change
	 * nothing, and interruption or a failure inside run is only printed.
	 */
	public void setChildren(final Relation[] relations) {
		final TreeNode thisNode = this;
		try {
			SwingThreadRunner.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					if (relations != null) {
						TreeView treeView = (TreeView) ((EntityHandle) storedRelation.getRepresentation())
								.getEntityView();
						// Structure events go to the DefaultTreeModel wrapped by the tree's
						// SortableTreeModel, the pairing configure builds.
						DefaultTreeModel treeModel = (DefaultTreeModel) ((SortableTreeModel) treeView.getTree(thisNode)
								.getModel()).getActualModel();
						boolean newNodes = false;
						for (Enumeration<TreeNode> nodes = TreeSelectionTools.toEcsTreeNodeEnumeration(children()); nodes
								.hasMoreElements();) {
							TreeNode thisChild = nodes.nextElement();
							boolean isStatic = false;
							String roleName = thisChild.getRelation().getRoleName();
							if (roleName != null) {
								isStatic = roleName.equalsIgnoreCase("static") | roleName.equalsIgnoreCase("command");
							}
							if (!isStatic && !containsRelation(relations, thisChild.getRelation())) {
								treeModel.removeNodeFromParent(thisChild);
								storedRelation.removeRelation(thisChild.getRelation());
								log.info("Node: \"" + thisChild + "\" removed from parent \"" + thisChild.getParent()
										+ "\"");
							}
						}
						for (Relation rel : relations) {
							if (!containsRelation(storedRelation.getChildren(), rel)) {
								storedRelation.addRelations(new Relation[] { rel });
								TreeNode newNode = new TreeNode(rel, thisNode, treeView);
								int[] idx = new int[1];
								// The constructor already appended the new node, so its index is
								// looked up before firing the insert event.
								idx[0] = treeModel.getIndexOfChild(thisNode, newNode);
								treeModel.nodesWereInserted(thisNode, idx);
								newNodes = true;
							}
						}
						if (newNodes) {
							treeView.getTree(thisNode).sort();
						}
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on the right-hand entity's id, not on the relation object: two distinct relations
	 * pointing at entities with equal ids count as the same.
	 */
	private boolean containsRelation(Relation[] coll, Relation rel2search) {
		for (Relation relation : coll) {
			if (relation.getRightNode().equalsId(rel2search.getRightNode())) {
				return true;
			}
		}
		return false;
	}

	private void showStaticChildren() {
		Relation[] relations = storedRelation.getChildren();
		for (Relation relation : relations) {
			String roleName = relation.getRoleName();
			// Here the role must match exactly, unlike the case-insensitive check in setChildren.
			if ("static".equals(roleName) | "command".equals(roleName)) {
				new TreeNode(relation, this, (TreeView) getEntityHandle().getEntityView());
			}
		}
	}

	@Override
	public boolean isLeaf() {
		// Without an Isleaf attribute a node is never a leaf, so it shows an expand handle.
		if (hasAttribute("Isleaf")) {
			return getAttribute("Isleaf").getBooleanValue();
		}
		return false;
	}

	public Relation getRelation() {
		return storedRelation;
	}

	public Entity getEntity() {
		return storedRelation.getRightNode();
	}

	public EntityHandle getEntityHandle() {
		return (EntityHandle) storedRelation.getRepresentation();
	}

	public EntityType getEntityType() {
		return getEntity().getType();
	}

	public String getType() {
		return getEntity().getType().getType();
	}

	public String getSystem() {
		return getEntity().getType().getSystem();
	}

	/**
	 * The key pairs the name with this entity type's system, so the same name under another system
	 * is a different attribute.
	 */
	public boolean hasAttribute(String name) {
		return getEntity().hasAttribute(AttributeKey.getInstance(name, getSystem()));
	}

	public Attribute getAttribute(String name) {
		return getEntity().getAttribute(AttributeKey.getInstance(name, getSystem()));
	}

	public TreeNode getHistory() {
		return history;
	}

	public void setHistory(TreeNode history) {
		this.history = history;
	}

}
