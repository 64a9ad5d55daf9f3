/*
 * Adds the configured TreeSelectionCheckBox attributes to every node below the root of an already
 * built entity tree. This does for a whole table what TreeSelectionEntityModelListener does for
 * newly inserted nodes. prepareJIDETable reads the column list from the configuration into a fresh
 * local list and passes it, with the root's children, to traverseTree, which walks the tree depth
 * first. Two helpers copy a Swing TreeNode enumeration into a typed one, so the walk can call
 * EntityTreeNode methods.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

public class TreeSelectionTools {

    private static Logger log = Logger.getLogger(TreeSelectionTools.class);

    /**
     * Nothing is kept between calls, since the config is read again each time. The root node
     * itself is not processed, only its descendants. With an empty column list, the walk still
     * visits every node but changes nothing.
     */
    public static void prepareJIDETable(JIDETable table, BrowserConfig config) {
        // needed for storage of the specific column data
        List<TreeSelectionEntityModelListener.SpecialTreeSelectionAttribute> specialTreeSelectionColums = new ArrayList<TreeSelectionEntityModelListener.SpecialTreeSelectionAttribute>();
        // check whether special treeselection checkboxes are configured...
        checkSpecialTreeSelectionEnabled(specialTreeSelectionColums, config);
        // use tree traversal to add the attributes to all nodes
        traverseTree(specialTreeSelectionColums, toEnumeration(table.getEntityModel().getRoot().children()));
    }

    /**
     * Copies the whole enumeration into a list first, so the returned enumeration is a snapshot.
     * Any element that is not an EntityTreeNode raises ClassCastException during the copy, before
     * anything is returned.
     */
    public static Enumeration<EntityTreeNode> toEnumeration(Enumeration<TreeNode> e) {
        ArrayList<EntityTreeNode> enumeration = new ArrayList<EntityTreeNode>();
        while (e.hasMoreElements()) {
            enumeration.add((EntityTreeNode)e.nextElement());
        }
        return Collections.enumeration(enumeration);
    }

    /**
     * Same snapshot copy as toEnumeration, but casting each element to the treeview package's
     * TreeNode instead.
     */
    public static Enumeration<com.valrotra.client.treeview.TreeNode> toEcsTreeNodeEnumeration(Enumeration<TreeNode> e) {
        ArrayList<com.valrotra.client.treeview.TreeNode> enumeration = new ArrayList<com.valrotra.client.treeview.TreeNode>();
        while (e.hasMoreElements()) {
            enumeration.add((com.valrotra.client.treeview.TreeNode)e.nextElement());
        }
        return Collections.enumeration(enumeration);
    }

    /**
     * Pre-order walk: each node receives its attributes before the recursive call descends into
     * its children, and the recursion depth grows with the tree depth.
     */
    private static void traverseTree(List<TreeSelectionEntityModelListener.SpecialTreeSelectionAttribute> specialTreeSelectionColums,
                                     Enumeration<EntityTreeNode> children) {
        log.debug("[traverseTree]- Entry. children-<" + children + ">");

        log.debug("[traverseTree]- Iterate children.");
        while (children.hasMoreElements()) {
            // process nodes of the tree...
            EntityTreeNode cur = children.nextElement();
            Entity currentEntity = cur.getEntityHandle().getEntity();
            // Read once per node. When it is null, the first column creates and attaches a dialog,
            // and later columns for the same node take the else branch and add to that dialog.
            Dialog dialog = cur.getEntityHandle().getEntityDialog();
            // special attributes are treated here.
            for (TreeSelectionEntityModelListener.SpecialTreeSelectionAttribute specialTreeSelectionColum : specialTreeSelectionColums) {
                log.debug("[traverseTree]- check of the internal data attribute.");
                // We have to add something to the model which contains false as stored value, not getting shown in table.
                Attribute tmpAttribute = null;
                // Reuses an attribute already present on the entity, so a value already set there,
                // such as a checked box, survives; only missing ones start as false.
                if (currentEntity.hasAttribute(AttributeKey.getInstance(specialTreeSelectionColum.getName(),"CORE"))) {
                    tmpAttribute = currentEntity.getAttribute(specialTreeSelectionColum.getName(),"CORE");
                }
                else {
                    // attribute not present yet, so it starts unchecked
                    tmpAttribute = new Attribute(specialTreeSelectionColum.getName(), "CORE", Boolean.valueOf(false));
                }
                if (dialog == null) {
                    log.debug("[traverseTree]- no Dialog - creating... adding attribute.");
                    dialog = new Dialog();
                    // The attribute type marks the column as treeselectioncheckbox under the same
                    // name and CORE key as the attribute itself.
                    dialog.addAttributeType(AttributeKey.getInstance(specialTreeSelectionColum.getName(),"CORE")
                            , new AttributeType(specialTreeSelectionColum.getName(), "treeselectioncheckbox", "", "-1", false, false));
                    dialog.addAttribute(tmpAttribute);
                    cur.getEntityHandle().setEntityDialog(dialog);
                }
                else {
                    log.debug("[traverseTree]- Dialog - adding attribute.");
                    dialog.addAttributeType(AttributeKey.getInstance(specialTreeSelectionColum.getName(),"CORE")
                            , new AttributeType(specialTreeSelectionColum.getName(), "treeselectioncheckbox", "", "-1", false, false));
                    dialog.addAttribute(tmpAttribute);
                }
                // One Attribute instance is shared by the dialog and the entity.
                currentEntity.addAttribute(tmpAttribute);
            }
            // Each child list is copied through toEnumeration before descending, so the recursion
            // iterates over a snapshot of the children.
            traverseTree(specialTreeSelectionColums, toEnumeration(cur.children()));
        }
        log.debug("[traverseTree]- Exit.");
    }

    /**
     * Checks, if there are any configured columns of type TreeSelectionCheckBox and stores their data.
     * @return true, if configured.
     */
    private static boolean checkSpecialTreeSelectionEnabled(List<TreeSelectionEntityModelListener.SpecialTreeSelectionAttribute> specialTreeSelectionColums,
                                                            BrowserConfig config) {
        log.debug("[checkSpecialTreeSelectionEnabled]- Entry.");
        // A null config or config node returns false and leaves the list empty, so the traversal
        // then visits nodes without adding anything.
        if (config != null && config.getConfigNode() != null) {
            Collection<CfgNode> children = config.getConfigNode().getChildren();
            // convert to Array...
            Object[] nodes = children.toArray();
            boolean enabledFlag = false;
            for (Object node : nodes) {
                CfgNode currentNode = (CfgNode) node;
                log.debug("[checkSpecialTreeSelectionEnabled]- Checking present columns.");
                // Matching ignores case, and every matching child is appended, so duplicate names
                // produce duplicate column records.
                if (currentNode.hasAttribute("type") && currentNode.getAttribute("type").equalsIgnoreCase("TreeSelectionCheckBox")) {
                    log.debug("[checkSpecialTreeSelectionEnabled]- Type - TreeSelectionCheckBox found... Setting flag and storing data.");
                    String type = currentNode.getAttribute("type");
                    String system = currentNode.getAttribute("system");
                    String display = currentNode.getAttribute("display");
                    String name = currentNode.getAttribute("name");
                    // Only truereason and default fall back to "" and "false". The other three
                    // values are taken as the config returns them.
                    String truereason = currentNode.getAttribute("truereason", "");
                    String defaultValue = currentNode.getAttribute("default", "false");
                    TreeSelectionEntityModelListener.SpecialTreeSelectionAttribute current = new TreeSelectionEntityModelListener.SpecialTreeSelectionAttribute(display, name, system, type, truereason, defaultValue);
                    specialTreeSelectionColums.add(current);
                    enabledFlag = true;
                }
            }
            if (enabledFlag) {
                log.debug("[checkSpecialTreeSelectionEnabled]- Exit. SpecialTreeSelection-Column found => feature enabled...");
            }
            else {
                log.debug("[checkSpecialTreeSelectionEnabled]- Exit. SpecialTreeSelection-Column not found => feature disabled...");
            }
            return enabledFlag;
        }
        log.debug("[checkSpecialTreeSelectionEnabled]- Exit. BrowserConfig not useable for check...");
        return false;
    }
}
