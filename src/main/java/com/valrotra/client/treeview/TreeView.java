/*
 * Builds one or more Swing trees from configuration and lets callers find, search, mark, fill,
 * expand and collapse them. configure turns each root entry into a static Relation tree of folders
 * and commands, wraps it in TreeNode, SortableTreeModel and Tree, and stacks the scroll panes in
 * vertical splits. Trees sit in treeList in configuration order, and node lookups find their tree
 * by comparing roots. addToTree gives relations display names and browserview children, then hands
 * them to TreeNode.setChildren, which updates the model.
 */
package com.valrotra.client.treeview;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.AbstractSimpleView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.jidesoft.tree.SortableTreeModel;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class TreeView extends AbstractSimpleView implements ITreeView {

	public static final String TREEVIEW = "treeview";
	private static Logger log = Logger.getLogger(TreeView.class);

	/**
	 * Set after the first activation so roots are selected and expanded only once; later
	 * activations keep the user's selection.
	 */
	private boolean hasBeenActivated = false;
	/**
	 * Trees in root-entry order; index 0 is what getTree() returns and what receives focus.
	 */
	private List<Tree> treeList = new LinkedList<Tree>();

	public TreeView(IView parent, String name) {
		super(parent, new ViewDescription(TREEVIEW, name));
	}

	@Override
	public void configure(CfgNode cfgnode) throws CfgException {
		super.configure(cfgnode);

		JComponent ret = null;
		// Each root entry yields one tree. Panes nest to the left: with three roots the content is
		// split(split(pane1, pane2), pane3).
		CfgNode[] cfgRootNodes = cfgNode.getChildren("root");
		for (CfgNode rootNode : cfgRootNodes) {
			try {
				CfgNode cfgRootNode = rootNode;
				TreeNode treeRootNode = new TreeNode(getStaticRelationFromCfgNode(cfgRootNode), null, this);
				TreeModel model = new SortableTreeModel(new DefaultTreeModel(treeRootNode));
				Tree tree = new Tree(model);
				treeList.add(tree);
				JScrollPane scroll = ComponentFactory.PANEL.createScrollPane(this, getLocal(), tree);
				scroll.setBorder(null);
				if (ret == null) {
					ret = scroll;
				} else {
					ret = ComponentFactory.PANEL.createSplitPane(this, getLocal(), JSplitPane.VERTICAL_SPLIT, ret,
							scroll);
				}
			} catch (Exception e) {
				// A failing root is printed and skipped; the remaining roots still get their
				// trees.
				e.printStackTrace();
			}
		}
		getContent().add(ret);
	}

	@Override
	public void executeOnActivate() {
		super.executeOnActivate();

		// set focus on first tree
		if (!treeList.isEmpty()) {
			treeList.get(0).requestFocusInWindow();
		}

		// first activation? then select root node and expand it
		if (!hasBeenActivated) {
			for (Tree tree : treeList) {
				TreeNode root = getRootNode(tree);
				TreePath tp = new TreePath(root);
				tree.setSelectionPath(tp);
				tree.onExpand(root);
			}
			hasBeenActivated = true;
		}
	}

	/**
	 * Appends folders, then commands, listed under treeviewfolder in the browserview config chosen
	 * by the relation's table name ("*" when unset) and its entity type. A missing config only
	 * logs the expected file name, system_type.xml in lower case, and adds nothing. Folders come
	 * from getStaticRelationFromCfgNode, so each one recurses into its own browserview.
	 */
	private static void addStaticRelationsFromBrowserview(Relation relation) {
		String browserviewName = relation.getTableName();
		if (browserviewName == null) {
			browserviewName = "*";
		}
		BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader()
				.getBrowserConfig(relation.getRightNode().getType(), browserviewName);
		CfgNode browserviewNode = browserConfig.getConfigNode();

		if (browserviewNode == null) {
			log.error("missing browserview: \""
					+ browserviewName
					+ "\" in \""
					+ relation.getRightNode().getType().getSystem().toLowerCase(Locale.ENGLISH)
					+ "_"
					+ relation.getRightNode().getType().getType().toLowerCase(Locale.ENGLISH) + ".xml");
		} else {
			// Filling tree with static folders from browserview
			if (browserviewNode.hasChild("treeviewfolder")) {
				List<Relation> staticRelations = new LinkedList<Relation>();
				CfgNode[] folders = browserviewNode.getChild("treeviewfolder").getChildren("folder");
				for (CfgNode folder : folders) {
					Relation staticRelation = getStaticRelationFromCfgNode(folder);
					staticRelations.add(staticRelation);
				}
				relation.addRelations(staticRelations.toArray(new Relation[] {}));

				// ... and static commands from browserview
				List<Relation> commandRelations = new LinkedList<Relation>();
				CfgNode[] commandNodes = browserviewNode.getChild("treeviewfolder").getChildren("command");
				for (CfgNode commandNode : commandNodes) {
					commandRelations.add(getCommandRelationFromCfgNode(commandNode));
				}
				relation.addRelations(commandRelations.toArray(new Relation[] {}));
			}

		}
	}

	/**
	 * Returns null without a command attribute. Otherwise loads the Command for the current
	 * perspective and stores its display, icon path, description and the Command object itself as
	 * attributes. Isleaf is fixed to "true", and role "command" makes TreeNode create the node
	 * eagerly and keep it in setChildren.
	 */
	private static Relation getCommandRelationFromCfgNode(CfgNode commandNode) {
		// attributes in this section: command
		if (!commandNode.hasAttribute("command")) {
			log.error("missing attribute. all command-tags must have following attributes: command.");
			return null;
		}
        Command command = CommandElementLoader.getCommand(commandNode, false, Application.instance()
            .getCurrentPerspectiveName(), new String[]{});

		// fill entity with attribute from xml-file
		Entity entity = new Entity();
		entity.setType(command.getCommandEntityType());
		entity.addAttribute("Display", command.getConfiguration().getDisplay());
		entity.addAttribute("Icon", command.getConfiguration().getIconPath());
		entity.addAttribute("Tooltip", command.getConfiguration().getDescription());
		entity.addAttribute("Isleaf", "true");
		entity.addAttribute("command", command);

		Relation relation = new Relation(null, entity);
		// Example: command "print" on a type with system "crm" and type "letter" gives
		// "print_crm_letter".
		String name = commandNode.getAttribute("command") + "_" + entity.getType().getSystem() + "_"
				+ entity.getType().getType();
		relation.setRelationName(name);
		relation.setRoleName("command");
		return relation;
	}

	/**
	 * 
	 * @param cfgNode
	 *            from type - config (e.g. person.xml)
	 */
	public static Relation getStaticRelationFromCfgNode(CfgNode cfgNode) {
		// attributes in this section: name, system, type, display, icon, openIcon, tooltip
		if (!cfgNode.hasAttribute("name") || !cfgNode.hasAttribute("system") || !cfgNode.hasAttribute("type")) {
			log.error("missing attribute. all folder-tags must have following attributes: name, system, type.");
			return null;
		}

		// fill entity with attribute from xml-file
		Entity entity = new Entity();
		// Optional config keys are copied under capitalised attribute names, e.g. openicon becomes
		// Openicon; absent keys add nothing.
		entity.setType(new EntityType(cfgNode.getAttribute("system"), cfgNode.getAttribute("type")));
		if (cfgNode.hasAttribute("display")) {
			entity.addAttribute("Display", cfgNode.getAttribute("display"));
		}
		if (cfgNode.hasAttribute("icon")) {
			entity.addAttribute("Icon", cfgNode.getAttribute("icon"));
		}
		if (cfgNode.hasAttribute("openicon")) {
			entity.addAttribute("Openicon", cfgNode.getAttribute("openicon"));
		}
		if (cfgNode.hasAttribute("tooltip")) {
			entity.addAttribute("Tooltip", cfgNode.getAttribute("tooltip"));
		}

		if (cfgNode.hasAttribute("isleaf")) {
			entity.addAttribute("Isleaf", cfgNode.getAttribute("isleaf"));
		}

		if (cfgNode.hasAttribute("history")) {
			entity.addAttribute("History", cfgNode.getAttribute("history"));
		}

		if (cfgNode.hasAttribute("labelsize")) {
			entity.addAttribute("Labelsize", cfgNode.getAttribute("labelsize"));
		}

		if (cfgNode.hasAttribute("visible")) {
			entity.addAttribute("Visible", cfgNode.getAttribute("visible"));
		}

		if (cfgNode.hasAttribute("defaulticon")) {
			entity.addAttribute("Defaulticon", cfgNode.getAttribute("defaulticon"));
		}

		if (cfgNode.hasAttribute("defaultopenicon")) {
			entity.addAttribute("Defaultopenicon", cfgNode.getAttribute("defaultopenicon"));
		}

		if (cfgNode.hasAttribute("showroothandle")) {
			entity.addAttribute("Showroothandle", cfgNode.getAttribute("showroothandle"));
		}

		Relation relation = new Relation(null, entity);
		// Example: name "inbox", system "crm", type "folder" yields "inbox_crm_folder".
		String name = cfgNode.getAttribute("name") + "_" + entity.getType().getSystem() + "_"
				+ entity.getType().getType();
		relation.setRelationName(name);
		// Role "static" makes TreeNode build this node at construction and keeps it through
		// setChildren.
		relation.setRoleName("static");

		if (cfgNode.hasAttribute("browserview")) {
			// The browserview becomes the table name, read just below by
			// addStaticRelationsFromBrowserview and inherited by nodes that addToTree places under
			// this one.
			relation.setTableName(cfgNode.getAttribute("browserview"));
		}

		// adding static child folders to relation
		List<Relation> subRelations = new LinkedList<Relation>();
		// Child order: nested folder elements, then the browserview's folders and commands, then
		// this element's own commands.
		CfgNode[] cfgNodes = cfgNode.getChildren("folder");
		for (CfgNode node : cfgNodes) {
			subRelations.add(getStaticRelationFromCfgNode(node));
		}
		relation.addRelations(subRelations.toArray(new Relation[] {}));

		// Filling tree with static folders from browserview
		addStaticRelationsFromBrowserview(relation);

		// adding static child commands to relation
		List<Relation> commandRelations = new LinkedList<Relation>();
		CfgNode[] commandNodes = cfgNode.getChildren("command");
		for (CfgNode commandNode : commandNodes) {
			commandRelations.add(getCommandRelationFromCfgNode(commandNode));
		}
		relation.addRelations(commandRelations.toArray(new Relation[] {}));

		return relation;
	}

	@Override
	public Tree getTree() {
		return getTree(0);
	}

	@Override
	public Tree getTree(int index) {
		// Returns null for an index at or beyond the number of trees.
		if (index < treeList.size()) {
			return treeList.get(index);
		} else {
			return null;
		}
	}

	@Override
	public Tree getTree(TreeNode treeNode) {
		if (treeNode != null) {
			for (Tree tree : treeList) {
				// getRoot climbs to the node's top ancestor, so any node maps to the tree holding
				// it; a detached node gives null.
				if (tree.getModel().getRoot().equals(treeNode.getRoot())) {
					return tree;
				}
			}
		}
		return null;
	}

	@Override
	public Tree getTree(EntityHandle entityHandle) {
		// The handle's view object is the TreeNode set by the TreeNode constructor.
		return getTree((TreeNode) entityHandle.getViewObject());
	}

	@Override
	public TreeNode getRootNode(Tree tree) {
		return ((TreeNode) tree.getModel().getRoot());
	}

	@Override
	public TreeNode getSelectedNode(Tree tree) {
		// override selection path when selection is empty
		if (tree.isSelectionEmpty()) {
			tree.setSelectionPath(new TreePath(getRootNode(tree).getPath()));
		}

		return (TreeNode) tree.getSelectionPath().getLastPathComponent();
	}

	@Override
	public EntityHandle[] getSelectedEntityHandlePath(Tree tree) {

		// Index 0 holds the root's handle, the last index the selected node's.
		TreePath tp = new TreePath(getSelectedNode(tree).getPath());
		EntityHandle[] entityHandles = new EntityHandle[tp.getPathCount()];
		for (int i = 0; i < tp.getPathCount(); i++) {
			entityHandles[i] = ((TreeNode) tp.getPathComponent(i)).getEntityHandle();
		}

		return entityHandles;
	}

	@Override
	public void setVisibleForUser() {
		// only show if not already visible for user
		if (!isVisibleForUser()) {
			Application.instance().getCurrentPerspective().show(getDescription());
		}
	}

	@Override
	public boolean selectNode(Tree tree, String nodeName) {
		return selectNode(tree, nodeName, false);
	}

	public boolean selectNode(Tree tree, String nodeName, boolean useSelectedNodeAsStartPoint) {
		TreePath tp;
		// From the selected node the search covers its subtree and then each ancestor's subtree;
		// from the root it covers the whole tree.
		if (useSelectedNodeAsStartPoint) {
			tp = new TreePath(getSelectedNode(tree).getPath());
		} else {
			tp = new TreePath(getRootNode(tree).getPath());
		}
		return selectNode(nodeName, tp);
	}

	@Override
	public boolean selectNode(EntityHandle entityHandle) {
		return selectNode(new TreePath(((TreeNode) entityHandle.getViewObject()).getPath()));
	}

	/**
	 * Marks the last node through Tree.setHistory rather than the selection path, then fires
	 * nodeChanged on the underlying model so it is redrawn. The tree is found from the path's
	 * first element; false if no tree holds it.
	 */
	private boolean selectNode(TreePath tp) {
		Tree tree = getTree((TreeNode) tp.getPath()[0]);
		if (tree != null) {
			tree.setHistory((TreeNode) tp.getLastPathComponent());
			((DefaultTreeModel) ((SortableTreeModel) tree.getModel()).getActualModel())
					.nodeChanged((TreeNode) tp.getLastPathComponent());
			return true;
		}
		return false;
	}

	private boolean selectNode(String nodeName, TreePath tp) {
		TreeNode node = (TreeNode) tp.getLastPathComponent();
		// Both searches run because | does not short-circuit; the second starts with the same
		// subtree, then widens to each ancestor's subtree.
		if (node != null && (checkNodeAndChildren(node, nodeName) | checkNodeAndParents(node, nodeName))) {
			return true;
		}
		return false;
	}

	/**
	 * Depth-first, pre-order search over nodes already loaded; stops at the first label match.
	 */
	private boolean checkNodeAndChildren(TreeNode node, String nodeName) {
		if (checkNode(node, nodeName)) {
			return true;
		}

		Enumeration<javax.swing.tree.TreeNode> e = node.children();
		while (e.hasMoreElements()) {
			if (checkNodeAndChildren((TreeNode) e.nextElement(), nodeName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Example: from C under B under A, searches C's subtree, then B's (including C again), then
	 * A's, returning at the first match.
	 */
	private boolean checkNodeAndParents(TreeNode node, String nodeName) {
		do {
			if (checkNodeAndChildren(node, nodeName)) {
				return true;
			}
			node = (TreeNode) node.getParent();
		} while (node != null);

		return false;
	}

	/**
	 * Compares the label ignoring case. On a match the parent path is expanded unless the node is
	 * a root, making it visible, and the node is marked and redrawn as in selectNode(TreePath).
	 */
	private boolean checkNode(TreeNode node, String nodeName) {
		Tree tree = getTree(node);
		if (node.toString().equalsIgnoreCase(nodeName)) {
			TreePath tp = new TreePath(node.getPath());
			if (tp.getPathCount() > 1) {
				tree.expandPath(tp.getParentPath());
			}
			tree.setHistory((TreeNode) tp.getLastPathComponent());
			((DefaultTreeModel) ((SortableTreeModel) tree.getModel()).getActualModel())
					.nodeChanged((TreeNode) tp.getLastPathComponent());
			return true;
		}
		return false;
	}

	@Override
	public void addToTree(EntityListResult entityList, TreeNode sourceNode, Properties properties) {
		Entity[] entities = entityList.getValue();
		addToTree(entities, sourceNode, properties);
	}

	@Override
	public void addToTree(Entity[] entities, TreeNode sourceNode, Properties properties) {
		List<Relation> relationList = new LinkedList<Relation>();
		// Each entity gets a relation with no left node.
		for (Entity e : entities) {
			relationList.add(new Relation(null, e));
		}
		addToTree(relationList.toArray(new Relation[] {}), sourceNode, properties);
	}

	@Override
	public void addToTree(RelationListResult relationList, TreeNode sourceNode, Properties properties) {
		addToTree(relationList.getValue(), sourceNode, properties);
	}

	@Override
	public void addToTree(Relation[] relations, TreeNode sourceNode, Properties properties) {

		for (Relation relation : relations) {

			// by default the new relation uses the same browserview as the table name of the sourceNode's
			// relation
			String browserviewName = sourceNode.getRelation().getTableName();

			if (properties != null) {
				// set isLeaf param, if existing
				String isLeaf = properties.getProperty("isleaf");
				if (isLeaf != null) {
					relation.getRightNode().addAttribute("Isleaf", isLeaf);
				}

				// set history, if existing
				String history = properties.getProperty("history");
				if (history != null) {
					relation.getRightNode().addAttribute("History", history);
				}

				// set labelsize, if existing
				String labelSize = properties.getProperty("labelsize");
				if (labelSize != null) {
					relation.getRightNode().addAttribute("Labelsize", labelSize);
				}

				// get browserview from properties if existing, otherwise use browserview from sourceNode
				browserviewName = properties.getProperty("browserview", browserviewName);
			}
			// The table name must be set before addStaticRelationsFromBrowserview, which reads it
			// to pick the config; a null name is stored as is and only mapped to "*" for lookups.
			relation.setTableName(browserviewName);

			// include static folders and commands from browserview
			addStaticRelationsFromBrowserview(relation);

			if (browserviewName == null) {
				browserviewName = "*";
			}
			BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader()
					.getBrowserConfig(relation.getRightNode().getType(), browserviewName);
			CfgNode browserviewNode = browserConfig.getConfigNode();

			if (browserviewNode == null) {
				log.error("missing browserview: \""
						+ browserviewName
						+ "\" in \""
						+ relation.getRightNode().getType().getSystem().toLowerCase(Locale.ENGLISH)
						+ "_"
						+ relation.getRightNode().getType().getType().toLowerCase(Locale.ENGLISH) + ".xml");
				// Returns from the whole method, so later relations stay unprepared and
				// setChildren is not called.
				return;
			}

			String attName = null;
			String attSystem = null;

			// get attribute name from browserview for display name of entity
			if (browserviewNode != null && browserviewNode.hasChild("attribute")
					&& browserviewNode.getChild("attribute").hasAttribute("name")
					&& browserviewNode.getChild("attribute").hasAttribute("system")) {
				attName = browserviewNode.getChild("attribute").getAttribute("name");
				attSystem = browserviewNode.getChild("attribute").getAttribute("system");
			}

			// set display attribute
			Entity entity = relation.getRightNode();

			if (attName != null && attSystem != null) {
				// Example: if that attribute holds "Smith" on system "crm", type "person", Display
				// becomes "Smith" and the relation name "Smith_crm_person".
				String display = entity.getAttribute(attName, attSystem).getStringValue();
				entity.addAttribute("Display", display);
				String name = display + "_" + entity.getType().getSystem() + "_" + entity.getType().getType();
				relation.setRelationName(name);
			}
		}

		// The source node's dynamic children become exactly these relations; static and command
		// children stay.
		sourceNode.setChildren(relations);
	}

	@Override
	public void expandAll(TreeNode treeNode) {
		Tree tree = getTree(treeNode);
		// A node in no tree is ignored; collapseAll does the same.
		if (tree != null) {
			tree.expandAll(treeNode);
		}
	}

	@Override
	public void expandAll(EntityHandle handle) {
		expandAll((TreeNode) handle.getViewObject());
	}

	@Override
	public void collapseAll(TreeNode treeNode) {
		Tree tree = getTree(treeNode);
		if (tree != null) {
			tree.collapseAll(treeNode);
		}
	}

	@Override
	public void collapseAll(EntityHandle handle) {
		collapseAll((TreeNode) handle.getViewObject());
	}

}
