/*
 * Top-level model of a dialog's layout, holding its tabs, the button bar, a dialog-level
 * onmodified validator and the raw ondrop nodes. It is built either from a Dialog's attributes or
 * from a dialog configuration element, and createNode writes it back as a dialog element. Each
 * load appends tabs without clearing earlier ones, so loading twice leaves both sets of tabs. Tabs
 * report changes through componentChanged, which forwards them to a listener that is held only
 * weakly.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.client.gui.dialog.model.grid.GridColumnComponent;
import com.valrotra.client.gui.dialog.model.grid.GridGroupComponent;
import com.valrotra.client.gui.dialog.model.grid.GridRowComponent;
import com.valrotra.client.gui.dialog.validator.EmptyValidator;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class FormComponent
{
    private static Logger log = Logger.getLogger(FormComponent.class);
    /**
     * Tabs keep insertion order, and createNode writes them in that order.
     */
    private ArrayList<TabComponent> tabs = new ArrayList<TabComponent>();
    private ButtonBarComponent buttonBar;
    private CfgNode uiNode;
    private CfgNode[] onDrop = new CfgNode[0];
    private String dialogName;
    private IValueFieldValidator onModified = new EmptyValidator();
    private boolean modifiable = true;
    /**
     * The listener is weakly referenced, so it can be garbage collected once nothing else refers
     * to it.
     */
    private WeakReference changeHandler;
    
    public void setButtonBar(ButtonBarComponent buttonBar) {
        this.buttonBar = buttonBar;
    }
    
    public FormComponent(CfgNode node) {
        this.uiNode = node;
        // "unknown" becomes the name that getName returns when no dialog name is given.
        this.dialogName = "unknown";
    }
    
    public FormComponent(CfgNode node, String dialogName) {
        this.uiNode = node;
        this.dialogName = dialogName;
    }
    
    public void addTab(TabComponent tab) {
        tabs.add(tab);
    }
    
    public TabComponent[] getTabs() {
        // Returns a new array on each call, so altering it does not change the tabs.
        return tabs.toArray(new TabComponent[0]);
    }
    
    public ButtonBarComponent getButtonBar() {
        return buttonBar;
    }
    
    public void load(Dialog dialog) {
        // Builds a single tab → row → group → column chain, every part on uiNode and marked with
        // setHasOwnNode(false). The column then gets one AttributeComponent for each attribute, in
        // iterator order.
        TabComponent tab = new TabComponent(uiNode,false);
        tab.setContainer(this);
        tab.setName(dialogName);
        addTab(tab);
        GridRowComponent row = new GridRowComponent(tab, uiNode);
        row.setHasOwnNode(false);
        tab.addGrid(row);
        GridGroupComponent group = new GridGroupComponent(row,uiNode);
        group.setHasOwnNode(false);
        group.setName(null);
        row.addGroup(group);
        GridColumnComponent column = new GridColumnComponent(group,uiNode);
        column.setName(null);
        column.setHasOwnNode(false);
        group.addColumn(column);
        Iterator<Attribute> iter = dialog.getAttributes();
        while (iter.hasNext()) {
            Attribute attr = iter.next();
            AttributeType type = (AttributeType) dialog.getAttributeTypes().get(attr.getKey());
            column.add(new AttributeComponent(attr.getKey(), type, uiNode));
        }
    }

    public void load(CfgNode dialogElement, EntityType dialogType, Dialog preset, boolean isForInfo, DefaultTypeProvider typeProvider) {
        // A null provider is replaced by one that answers null for every key, so the components
        // below always receive a provider.
        if (typeProvider==null) typeProvider = new DefaultTypeProvider() {
            @Override
            public AttributeType getAttributeType(EntityType type, AttributeKey key) {
                return null;
            }};
        // modifiable defaults to true, and createNode writes it only when it is false.
        modifiable = Getter.getBooleanAttribute(dialogElement, "modifiable", true);
        if (dialogElement.hasChild("tab")) {
            // wenn ein <tab> elt innerhalb eines <dialog> elt ist, ist danach auch ein <row>,<group>,<column> elt oder auch direkt <field> usw...
            CfgNode[] tabs = dialogElement.getChildren("tab");
            for (CfgNode tab : tabs) {
                addTab(createComponentTree(tab, true, dialogType, preset, isForInfo, typeProvider));
            }
        } else {
            // wenn <dialog> elt kein <tab> kind hat, ist es direkt ein <row>,<group>,<column> elt oder auch direkt <field> usw...
            addTab(createComponentTree(dialogElement, false, dialogType, preset, isForInfo, typeProvider));
        }
        // In both branches the button bar is read from dialogElement itself, even when the tab
        // elements are its children.
        buttonBar = new ButtonBarComponent(dialogElement);
        buttonBar.load(dialogElement, dialogType, preset, isForInfo, typeProvider);
        if (dialogElement.hasChild("onmodified")) {
            // Only the child that getChild("onmodified") returns is loaded as the dialog-level
            // validator.
            onModified = FieldComponent.loadValidator(dialogElement.getChild("onmodified"));
        }
        if (dialogElement.hasChild("ondrop")) {
            // The ondrop nodes are kept as raw configuration nodes, and createNode copies them
            // back.
            onDrop = dialogElement.getChildren("ondrop");
        }
    }

    private TabComponent createComponentTree(CfgNode dialogElement, boolean containsTab, EntityType dialogType, Dialog preset, boolean isForInfo, DefaultTypeProvider typeProvider) {
        TabComponent componentTree = new TabComponent(dialogElement, containsTab);
        componentTree.setContainer(this);
        // The tab reads its own attributes first; its grids are added afterwards.
        componentTree.load(dialogElement,dialogType,preset,isForInfo,typeProvider);
        if (dialogElement.hasChild("row") || dialogElement.hasChild("grid")) {
            // hat Tab direkt <row/> oder <grid/> kinder...
            componentTree.addGrids(dialogElement, dialogType,preset,isForInfo,typeProvider);
        } else {
            // no explicit row: create an implicit row as the only grid of the tab
            GridRowComponent row = new GridRowComponent(componentTree, dialogElement);
            row.setHasOwnNode(false);
            // The implicit row has no attributes of its own, so it takes the small-row-gap setting
            // from the tab.
            row.setSmallRowGap(componentTree.isSmallRowGap());
            row.load(dialogElement, dialogType,preset,isForInfo,typeProvider);
            row.setName(null); // ggf. war im load(...) gesetzt, aber bei der implizit erzeugten row soll kein Name gesetzt werden...
            componentTree.addGrid(row);
            // column is checked before group, so an element with both kinds of children takes the
            // column branch.
            if (dialogElement.hasChild("column")) {
                // wenn Tab kinder <column/> hat, muss vorher eine implizite <group/> eingefuegt werden...
                GridGroupComponent group = new GridGroupComponent(row, dialogElement);
                group.setShowLabel(false);
                group.setHasOwnNode(false);
                row.addGroup(group);
                group.addColumns(dialogElement, dialogType,preset,isForInfo,typeProvider);
            } else if (dialogElement.hasChild("group")) {
                // wenn das Tab <group/> kinder hat, braucht keine implizite <group/> erzeugt werden
                row.addGroups(dialogElement, dialogType,preset,isForInfo,typeProvider);
            } else if (dialogElement.getChildCount()>0) {
                // Any other child raises an exception that names the path and origin. An element
                // with no children at all yields a tab holding one empty implicit row.
                throw new CfgRuntimeException("Unexpected node in "+dialogElement.getPath()+" (allowed: row,column or group only) "+
                        Getter.getOrigin(dialogElement));
            }
        }
        return componentTree;
    }      

    public CfgNode getNode() {
        return uiNode;
    }

    public boolean isDialogWithTabs(boolean forInfo) {
        // For example, a single tab with a shown label counts as a tabbed dialog when editing, but
        // not when forInfo is true.
        if (forInfo) return getTabs().length>1;
        return (getTabs().length>1 || 
               (getTabs().length==1 && getTabs()[0].isShowLabel()));
    }

    public CfgNode createNode() {
        CfgNode node = new ListNode("dialog");
        node.setAttribute("name", getName());
        CfgTools.copyAttributeIfAvailable("name", uiNode, node);
        CfgTools.copyAttributeIfAvailable("icon", uiNode, node);
        CfgTools.copyAttributeIfAvailable("description", uiNode, node);
        if (!this.modifiable) node.setAttribute("modifiable", Boolean.toString(this.modifiable));
        // Children are written in the order tabs, buttons, onmodified, ondrop, which are the same
        // kinds that load reads.
        for (TabComponent tabComponent : tabs) node.addChild(tabComponent.createNode());
        if (buttonBar!=null) {
            CfgNode[] buttons = buttonBar.createNodes();
            for (CfgNode button : buttons) node.addChild(button);
        }
        // The EmptyValidator default is not written, so a form that had no onmodified child stores
        // none.
        if (!(this.onModified instanceof EmptyValidator)) {
            node.addChild(this.onModified.createNode("onmodified"));
        }
        for (CfgNode cfgNode : onDrop) {
            node.addChild(cfgNode.copy(node));
        }
        return node;
    }

    public String getName() {
        return dialogName;
    }

    public DialogCondition[] getConditions() {
        // Gathers the conditions of all tabs into one array, in tab order.
        ArrayList<DialogCondition> anonymousConditions = new ArrayList<DialogCondition>();
        for (TabComponent tab : tabs) {
            tab.collectConditions(anonymousConditions);
        }
        return anonymousConditions.toArray(new DialogCondition[0]);
    }

    public void conditionChanged(ConditionChangeEvent event) {
        for (TabComponent tab : tabs) {
            tab.conditionChanged(event);
        }
    }

    public boolean isModifiable() {
        return modifiable;
    }
    
    public IValueFieldValidator getOnModifiedValidator() {
        return onModified;
    }
    public void setOnModifiedValidator(IValueFieldValidator onModified) {
        this.onModified = onModified;
    }

    public String getDialogName() {
        // Unlike getName, this reads the name attribute from uiNode, and it gives null when there
        // is no node or no such attribute.
        return uiNode==null ? null : uiNode.getAttribute("name", null);
    }

    public String getDialogIconPath() {
        return uiNode==null ? null : uiNode.getAttribute("icon", null);
    }

    public String getDialogSmallIconPath() {
        return uiNode==null ? null : uiNode.getAttribute("smallicon",null);
    }

    public CfgNode[] getOnDrop() {
        return onDrop;
    }
    
    public void setFormComponentListener(IFormComponentListener listener) {
        this.changeHandler = new WeakReference(listener);
    }
    
    public void componentChanged(TabComponent component) {
        // When no listener was ever set, changes are dropped without notice.
        if (this.changeHandler==null) return; 
        IFormComponentListener listener = (IFormComponentListener) this.changeHandler.get();
        // If the listener has been collected, the change is logged at debug level and dropped.
        // Callers must keep their own strong reference to the listener.
        if (listener==null) {
            log.debug("componentChanged ::: listener has been garbage collected, skipping change in "+component);
            return;
        }
        listener.componentChanged(component);
    }
    
    /**
     * Resolves an attribute type from an entity type and a key. The default supplied by load
     * answers null for every key.
     */
    public interface DefaultTypeProvider {
        public AttributeType getAttributeType(EntityType type, AttributeKey key);
    }
}
