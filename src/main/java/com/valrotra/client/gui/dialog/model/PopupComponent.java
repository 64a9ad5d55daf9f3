/*
 * Models a dialog element whose content is a nested form shown in a JidePopup. load reads the
 * popup's own attributes and then builds a private PopupTabComponent tree from the node's
 * children. Those children are either explicit rows or grids, or they are wrapped into one
 * implicit row. createContent must run after load, because it lays that tree out into a new
 * JidePopup that getPopup returns; before createContent runs, getPopup returns null. createNode
 * writes the attributes back to a "popup" node.
 */
package com.valrotra.client.gui.dialog.model;

import com.veltaren.client.gui.dialog.model.ComponentVisitor;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.FormGenerator;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.grid.ComponentBag;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridGroupComponent;
import com.valrotra.client.gui.dialog.model.grid.GridRowComponent;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

public class PopupComponent extends FieldComponent {
	private static Logger log = Logger.getLogger(PopupComponent.class);
	private String icon = null;
	private boolean small;
	/**
	 * Created only by createContent, and null until then.
	 */
	private JidePopup popup;
	/**
	 * Root of the nested form, rebuilt by loadContent on every load.
	 */
	private TabComponent tabComponent;
	/**
	 * Column layout spec for the popup form; while it is null, createTabPanel uses "d:g".
	 */
	private String layout = null;
	/**
	 * Nothing in this class changes it, so the popup is built non-resizable.
	 */
	private boolean resizable = false;
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public void setSmall(boolean small) {
		this.small = small;
	}

	/**
	 * The name also serves as the label until load reads a label attribute.
	 */
	public PopupComponent(String name, CfgNode uiNode) {
		super(uiNode, "popup");
		this.attributeType.setName(name);
		this.attributeType.setLabel(name);
	}

	/**
	 * The name and label set at construction act as fallbacks when the node has no name or label
	 * attribute. Validation is switched off before the nested content is loaded.
	 */
	@Override
	public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider)
	{
		super.load(node, dialogType, preset, isForInfo, typeProvider);
		this.small = Getter.getBooleanAttribute(node, "small", false);
		if ( node.hasAttribute("icon") ) {
			this.icon = node.getAttribute("icon");
		}
		if ( node.hasAttribute("layout") ) {
			this.layout = node.getAttribute("layout");
		}
		String name = this.attributeType.getName();

		this.attributeType.setName(node.getAttribute("name", name));
		this.attributeType.setLabel(node.getAttribute("label", this.attributeType.getLabel()));
		setValidate(false);
		loadContent(node, dialogType, preset, isForInfo, typeProvider);
	}

	/**
	 * A node with row or grid children is handed to addGrids unchanged. Otherwise one row that
	 * shares the popup's node is created and filled from column children, through a single
	 * unlabelled group, or from group children. A node with no children ends up with one empty
	 * row. Any other child, for example a lone field element, raises a CfgRuntimeException that
	 * names the node's path and origin.
	 */
	private void loadContent(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider)
	{
		tabComponent = new PopupTabComponent(node, false);
		tabComponent.load(node, dialogType, preset, isForInfo, typeProvider);
		
		if (node.hasChild("row") || node.hasChild("grid"))
		{
			tabComponent.addGrids(node, dialogType, preset, isForInfo, typeProvider);
		}
		else
		{
			GridRowComponent row = new GridRowComponent(tabComponent, node);
            row.setHasOwnNode(false);
            row.setSmallRowGap(tabComponent.isSmallRowGap());
            row.load(node, dialogType, preset, isForInfo, typeProvider);
            // The name is cleared after load, so a name picked up from the shared popup node does
            // not stay on the implicit row.
            row.setName(null);
            tabComponent.addGrid(row);
            if (node.hasChild("column"))
            {
                // The group also shares the popup's node and shows no label, so the columns are
                // added to the row without an extra labelled level.
                GridGroupComponent group = new GridGroupComponent(row, node);
                group.setShowLabel(false);
                group.setHasOwnNode(false);
                row.addGroup(group);
                group.addColumns(node, dialogType, preset, isForInfo, typeProvider);
            }
            else if (node.hasChild("group"))
            {
                row.addGroups(node, dialogType, preset, isForInfo, typeProvider);
            }
            else if (node.getChildCount() > 0)
            {
               throw new CfgRuntimeException("Unexpected node in " + node.getPath() + " (allowed: row,column or group only) " + Getter.getOrigin(node));
            }
		}
	}

	@Override
	public void accept(ComponentVisitor visitor)
    {
		visitor.visitPopup(this);
	}

	public boolean isSmall() {
		return small;
	}

	@Override
	public String getName() {
		return attributeType.getName();
	}

	/**
	 * hidden, small, name and label are always written, while icon and layout appear only when
	 * they are set. Extra nodes are added before storeComponent runs.
	 */
	@Override
	public CfgNode createNode() {
		CfgNode node = new ListNode("popup");
		node.setAttribute("hidden", Boolean.toString(this.isHidden()));
		node.setAttribute("small", Boolean.toString(this.small));
		node.setAttribute("name", attributeType.getName());
		node.setAttribute("label", attributeType.getLabel());
		if ( icon != null ) {
			node.setAttribute("icon", icon);
		}
		if ( layout != null ) {
			node.setAttribute("layout", layout);
		}
		
		addExtraNodes(node);
		storeComponent(node);
		return node;
	}

	public void setName(String name) {
		this.attributeType.setName(name);
	}

	@Override
	protected void init(ComponentProperties properties) {
	}

	/**
	 * No properties are tracked for popups, so property updates never fire a change event.
	 */
	@Override
	protected void update(ComponentProperties copy, IComponentProperties properties) {
	}

       @Override
    public String toString()
    {
       ArrayList<String> s = new ArrayList<String>();
       s.add("popup");
       if (this.position != null)
          s.add("@" + position.x + "/" + position.y);
       if (this.size != null)
          s.add("#" + size.x + "/" + size.y);
       return StringUtils.getReadableList(s, " ");
    }

   @Override
   public GridComponentType getType()
   {
      return GridComponentType.POPUP;
   }

   @Override
   public ComponentBag createRepresentation(IDialogProvider dialogProvider, IGuiContext context, ILocal gridLocal)
   {
      return ComponentBag.create(this, dialogProvider, context, context.getManager().loadLocal(gridLocal, getNode()));
   }

	public JidePopup getPopup() {
		return popup;
	}

	/**
	 * Each call replaces any earlier popup. The popup cannot be moved but can take focus.
	 * packPopup sizes it to the form built from tabComponent, so load must have run first.
	 */
	public void createContent(IDialogProvider dialogProvider, IGuiContext context, ILocal presentationInfo) {
		popup = new JidePopup();
		ComponentFactory.PANEL.configure(popup, context, presentationInfo);
		popup.setResizable(resizable);
		popup.setMovable(false);
		popup.setFocusable(true);
		popup.setPopupBorder(ComponentFactory.createLineBorder());
		popup.getContentPane().add(createTabPanel(dialogProvider, tabComponent, context, presentationInfo));
		popup.packPopup();
	}

	/**
	 * Puts the form panel in a borderless scroll pane at the centre of a BorderLayout panel.
	 * FormGenerator then fills the form from the tree using the loaded column spec, or "d:g" when
	 * none was loaded.
	 */
	private JPanel createTabPanel(IDialogProvider dialogProvider, TabComponent componentTree, IGuiContext context, ILocal presentationInfo) {
        JPanel contentPanel = new JPanel(new BorderLayout());
        ComponentFactory.PANEL.configure(contentPanel, context, presentationInfo);
        
        // add form
        JPanel formPanel = ComponentFactory.PANEL.create(context, presentationInfo, null);
        JScrollPane formScroller = ComponentFactory.PANEL.createScrollPane(context, presentationInfo, formPanel);
         formScroller.setBorder(BorderFactory.createEmptyBorder());

        contentPanel.add(BorderLayout.CENTER, formScroller);

        String columnLayoutSpec = this.layout == null ? "d:g" : this.layout;
		FormGenerator.buildFormPanel(componentTree, formPanel, dialogProvider, columnLayoutSpec);
        return contentPanel;
        
	}
}
