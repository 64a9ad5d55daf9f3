/*
 * Adds one hidden boolean checkbox attribute per configured TreeSelectionCheckBox column to entity
 * tree nodes as they are inserted into the tree. The constructor scans the browser configuration
 * once and fills the column list. entityTreeNodesInserted then reads that list for every inserted
 * child, making sure each node's entity and dialog carry a CORE attribute and a
 * treeselectioncheckbox attribute type under the column's name. Only the inserted nodes are
 * handled, not their descendants, and the other tree model callbacks only log. The column record
 * type is also used by TreeSelectionTools, which does the same work over a whole existing tree.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.EntityModelListener;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.event.TreeModelEvent;

import org.apache.log4j.Logger;

/**
 * Inserts additional configured attributes to the model when the tree is made.
 */
public class TreeSelectionEntityModelListener implements EntityModelListener {

    private static Logger   log                          = Logger.getLogger(TreeSelectionEntityModelListener.class);

    // configured tree selection columns
    private List<SpecialTreeSelectionAttribute> specialTreeSelectionColums = new ArrayList<SpecialTreeSelectionAttribute>();

    // Inner class to give some control over the display of special table attributes
    public static class SpecialTreeSelectionAttribute {
        /**
         * These fields start as empty strings and "false", but every constructor assigns all six,
         * so the initial values never survive construction.
         */
        private String display = "";
        private String system = "";
        private String trueReason = "";
        private String name = "";
        private String type = "";
        private String defaultValue = "false";

        /**
         * Stores the values exactly as given, so a null argument stays null instead of falling
         * back to the field initializers.
         */
        public SpecialTreeSelectionAttribute(String display, String name, String system, String type, String trueReason, String defaultValue) {
            this.display = display;
            this.name = name;
            this.system = system;
            this.type = type;
            this.trueReason = trueReason;
            this.defaultValue = defaultValue;
        }

        /**
         * The shorter forms fill a missing trueReason with "" and a missing defaultValue with
         * "false". These match the fallbacks checkSpecialTreeSelectionEnabled uses when the config
         * omits those attributes.
         */
        public SpecialTreeSelectionAttribute(String display, String name, String system, String type, String trueReason) {
            this(display, name, system, type, trueReason, "false");
        }

        public SpecialTreeSelectionAttribute(String display, String name, String system, String type) {
            this(display, name, system, type, "", "false");
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Holds the type text as spelled in the config, which may differ in case from
         * TreeSelectionCheckBox because matching ignores case.
         */
        public String getType() {
            return type;
        }

        public String getDisplay() {
            return display;
        }

        public String getName() {
            return name;
        }

        public String getSystem() {
            return system;
        }

        public String getTrueReason() {
            return trueReason;
        }
    }

    /**
     * Creates the listener and reads the configured tree selection columns.
     */
    public TreeSelectionEntityModelListener(BrowserConfig config) {
        // check whether special cases are configured...
        checkSpecialTreeSelectionEnabled(config);
    }

    /**
     * For each inserted child node and each configured column, makes sure the node's entity and
     * dialog both hold the column's CORE attribute. With no columns configured, the inner loop
     * never runs and nodes are left untouched. Descendants of the inserted nodes are not visited
     * here.
     */
    @Override
    public void entityTreeNodesInserted(EntityTreeNode[] parent, EntityTreeNode[] child, BrowserConfig[] config, String tableName, int pos) {
        log.debug("[entityTreeNodesInserted]- Entry. parent-<" + Arrays.toString(parent) + ">; child-<" + Arrays.toString(child) + ">; config-<" + Arrays.toString(config) + ">; tableName-<" + tableName + ">; pos-<" + pos + ">");

        log.debug("[entityTreeNodesInserted]- Iterate children.");
        // Work is per node and column: with 3 children and 2 columns, the inner body runs 6 times.
        for (EntityTreeNode cur : child) {
            // process nodes of the tree...
            Entity currentEntity = cur.getEntityHandle().getEntity();
            // Read once per node. If it is null, the first column creates a dialog and stores it
            // on the handle, so for a second column the local is non-null and the else branch adds
            // to that same dialog.
            Dialog dialog = cur.getEntityHandle().getEntityDialog();
            // special attributes are treated here.
            for (SpecialTreeSelectionAttribute specialTreeSelectionColum : specialTreeSelectionColums) {
                log.debug("[entityTreeNodesInserted]- check of the internal data attribute.");
                // We have to add something to the model which contains false as stored value, not getting shown in table.
                Attribute tmpAttribute = null;
                // An attribute already on the entity under this name and CORE is reused, so a
                // value already set there, such as a checked box, is kept rather than reset.
                if (currentEntity.hasAttribute(AttributeKey.getInstance(specialTreeSelectionColum.getName(),"CORE"))) {
                    tmpAttribute = currentEntity.getAttribute(specialTreeSelectionColum.getName(),"CORE");
                }
                else {
                    // attribute not present yet, so it starts unchecked
                    tmpAttribute = new Attribute(specialTreeSelectionColum.getName(), "CORE", Boolean.valueOf(false));
                }
                if (dialog == null) {
                    log.debug("[entityTreeNodesInserted]- no Dialog - creating... adding attribute.");
                    dialog = new Dialog();
                    dialog.addAttributeType(AttributeKey.getInstance(specialTreeSelectionColum.getName(),"CORE")
                            , new AttributeType(specialTreeSelectionColum.getName(), "treeselectioncheckbox", "", "-1", false, false));
                    dialog.addAttribute(tmpAttribute);
                    // Attaching the new dialog to the handle is what lets later getEntityDialog
                    // calls on this node see it.
                    cur.getEntityHandle().setEntityDialog(dialog);
                }
                else {
                    log.debug("[entityTreeNodesInserted]- Dialog - adding attribute.");
                    // Registers the column's attribute type as treeselectioncheckbox under the
                    // same key. This happens on every insertion, whether or not the dialog already
                    // holds that type.
                    dialog.addAttributeType(AttributeKey.getInstance(specialTreeSelectionColum.getName(),"CORE")
                            , new AttributeType(specialTreeSelectionColum.getName(), "treeselectioncheckbox", "", "-1", false, false));
                    dialog.addAttribute(tmpAttribute);
                }
                // The same Attribute object is given to both the dialog and the entity, so both
                // refer to one instance.
                currentEntity.addAttribute(tmpAttribute);
            }
        }
        log.debug("[entityTreeNodesInserted]- Exit.");
    }

    /**
     * This and the next two callbacks only log, so nodes reached only through change, removal or
     * structure events get no checkbox attributes from this listener.
     */
    @Override
    public void treeNodesChanged(TreeModelEvent treeModelEvent) {
        log.debug("[treeNodesChanged]- not yet implemented - not needed so far.");
        // not yet implemented - not needed so far.
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent treeModelEvent) {
        log.debug("[treeNodesRemoved]- not yet implemented - not needed so far.");
        // not yet implemented - not needed so far.
    }

    @Override
    public void treeStructureChanged(TreeModelEvent treeModelEvent) {
        log.debug("[treeStructureChanged]- not yet implemented - not needed so far.");
        // not yet implemented - not needed so far.
    }

    /**
     * Checks, if there are any configured columns of type TreeSelectionCheckBox and stores their data.
     * @return true, if configured.
     */
    private boolean checkSpecialTreeSelectionEnabled(BrowserConfig config) {
        log.debug("[checkSpecialTreeSelectionEnabled]- Entry.");
        // A null config or config node returns false and leaves the column list empty, so the
        // listener later adds nothing to any node.
        if (config != null && config.getConfigNode() != null) {
            Collection<CfgNode> children = config.getConfigNode().getChildren();
            // convert to Array...
            Object[] nodes = children.toArray();
            boolean enabledFlag = false;
            for (Object node : nodes) {
                // Each child is cast to CfgNode, so the collection must hold only CfgNode entries
                // or a ClassCastException ends the scan.
                CfgNode currentNode = (CfgNode) node;
                log.debug("[checkSpecialTreeSelectionEnabled]- Checking present columns.");
                // Type matching ignores case, so "treeselectioncheckbox" also counts, and children
                // without a type attribute are skipped. Every match is appended, so two entries
                // with the same name give two column records, and that attribute is processed
                // twice per node.
                if (currentNode.hasAttribute("type") && currentNode.getAttribute("type").equalsIgnoreCase("TreeSelectionCheckBox")) {
                    log.debug("[checkSpecialTreeSelectionEnabled]- Type - TreeSelectionCheckBox found... Setting flag and storing data.");
                    String type = currentNode.getAttribute("type");
                    String system = currentNode.getAttribute("system");
                    String display = currentNode.getAttribute("display");
                    String name = currentNode.getAttribute("name");
                    // Only truereason and default have fallbacks ("" and "false"). System, display
                    // and name are taken as the config returns them.
                    String truereason = currentNode.getAttribute("truereason", "");
                    String defaultValue = currentNode.getAttribute("default", "false");
                    SpecialTreeSelectionAttribute current = new SpecialTreeSelectionAttribute(display, name, system, type, truereason, defaultValue);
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
            // True as soon as at least one matching child was found, even if its other attributes
            // are absent.
            return enabledFlag;
        }
        log.debug("[checkSpecialTreeSelectionEnabled]- Exit. BrowserConfig not useable for check...");
        return false;
    }
}
