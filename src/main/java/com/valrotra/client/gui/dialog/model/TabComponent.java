/*
 * Models one dialog tab read from a configuration node. load reads the tab's own attributes and
 * optional header, addGrids then builds the row and grid children, and createNode writes that
 * state back as a "tab" node. load has to run before addGrids, because each new child copies the
 * tab's smallRowGap when it is created. Every registered grid gets this tab as parent and
 * listener, so child changes, and changes to the editable or hidden properties, are passed on to
 * the FormComponent given through setContainer. Queries for required fields, validation errors and
 * focus walk the grids in the order they were added.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.grid.GridComponent;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.GridRowComponent;
import com.valrotra.client.gui.dialog.model.grid.GridTools;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.model.grid.IGridComponent;
import com.valrotra.client.gui.dialog.model.grid.IGridContainerComponent;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.NodeFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TabComponent extends AbstractDialogComponent implements IComponentListener {
	private String name = "";
	private String icon = "";
	private String description = null;

	private boolean showLabel = true;

	private boolean smallRowGap = false;
	/**
	 * Attribute key used both when reading in load and when writing in createNode, so the two stay
	 * in step.
	 */
	public final static String SMALL_ROW_GAP = "smallRowGap";
	private boolean hidden = false;
	/**
	 * Not read from configuration; it only changes when update receives a new EDITABLE property
	 * value.
	 */
	private boolean editable = true;
	private boolean modifiable = true;
	
	private CfgNode node;
	protected List<GridComponent> components = new ArrayList<GridComponent>();
	private String labelHorizontalAlignment;
	private GridDirection labelPosition;

	/**
	 * May be null: change notifications are then dropped, and isModifiable depends only on the
	 * tab's own flag.
	 */
	private FormComponent container;

	private HeaderComponent header;

	@Override
	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	/**
	 * The node is kept only for getNode; load gets its node as a parameter and does not replace
	 * this field.
	 */
	public TabComponent(CfgNode node, boolean showLabel){
		this.node = node;
		this.showLabel = showLabel;
	}
	
	public boolean isSmallRowGap() {
		return smallRowGap;
	}

	/**
	 * showLabel and hidden fall back to their current values, so a missing attribute keeps the
	 * constructor's showLabel. Grids are not built here; addGrids does that afterwards.
	 */
	public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
		if(node.hasChild("header")) {
			CfgNode headerNode = node.getChild("header");
			header = new HeaderComponent(headerNode);
			header.load(headerNode, dialogType, preset, isForInfo, typeProvider);
		}
		smallRowGap = Getter.getBooleanAttribute(node, SMALL_ROW_GAP, false);
		modifiable = Getter.getBooleanAttribute(node, "modifiable", true);
		name = node.getAttribute("name", "");
		icon = node.getAttribute("icon", "");
		description = node.getAttribute("description", null);
		showLabel = Getter.getBooleanAttribute(node, "showLabel", showLabel);
		hidden = Getter.getBooleanAttribute(node, "hidden", hidden);
		labelHorizontalAlignment = GridTools.loadHorizontalAlignment(node,
				"labelHorizontalAlignment");
		labelPosition = GridTools.loadLabelPosition(node);
		
		loadParameters(node);
		loadDynamicHandler();
	}

	@Override
	public CfgNode createNode() {
		// name, icon, showLabel and hidden are always written. description, smallRowGap and
		// modifiable are written only when they differ from what load would assume, and the header
		// child comes before the grid children.
		CfgNode node = new ListNode("tab");
		node.setAttribute("name", name);
		node.setAttribute("icon", icon);
		if(description != null) {
			node.setAttribute("description", description);
		}
		node.setAttribute("showLabel", Boolean.toString(showLabel));
		node.setAttribute("hidden", Boolean.toString(hidden));
		if(smallRowGap) {
			// defaults to false, only persist for deviations from the default
			node.setAttribute(SMALL_ROW_GAP, "true"); 
		}
		if(!modifiable) {
			node.setAttribute("modifiable", "false");
		}
		
		if(header != null) {
			node.addChild(header.createNode());
		}
		
		for (GridComponent component : components) {
			IGridComponent dialogComponent = component;
			node.addChild(dialogComponent.createNode());
		}

		// Only an explicitly set alignment is written; the "l" fallback from the getter is not
		// persisted, so it reads back as unset.
		if (labelHorizontalAlignment != null) {
			node.setAttribute("labelHorizontalAlignment", labelHorizontalAlignment);
		}

		if (labelPosition != null) {
			node.setAttribute("labelPosition", labelPosition.getName());
		}
		
		storeParameters(node);

		return node;
	}

	public List<GridComponent> getGrids() {
		return components;
	}
	
	public String getType() {
		return "tab";
	}
	
	public boolean hasContent() {
		return !components.isEmpty();
	}

	void addGrids(CfgNode dialogElement, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
		// Only children keyed "row" or "grid" are taken, in configuration order; the header and
		// any other children are skipped here.
		CfgNode[] nodes = dialogElement.getChildren(new NodeFilter() {

			@Override
			public boolean accepts(CfgNode node) {
				String key = node.getKey();
				return key.equals("row")
						|| key.equals("grid");
			}
		});
		for (CfgNode node : nodes) {
			if (node.getKey().equals("row")) {
				addGridRow(node, dialogType, preset, isForInfo, typeProvider);
			} else {
				addGrid(node, dialogType, preset, isForInfo, typeProvider);
			}
		}
	}

	/**
	 * smallRowGap must be set before load and addCells so the grid has it while its cells are
	 * built. This grid is added and registered through addGrid(GridComponent).
	 */
	private void addGrid(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
		GridComponent gridComponent = new GridComponent(this, node);
		gridComponent.setSmallRowGap(isSmallRowGap());
		gridComponent.load(node, dialogType, preset, isForInfo,typeProvider);
		gridComponent.addCells(node, dialogType, preset, isForInfo,typeProvider);
		addGrid(gridComponent);
	}

	public String getLabelHorizontalAlignment() {
		// With no configured value this returns "l"; a configured value is returned unchanged.
		return labelHorizontalAlignment != null ? labelHorizontalAlignment : "l";
	}

	/**
	 * Appends the grid and makes this tab its parent and listener, so its change events end up in
	 * fireComponentChanged. Adding the same grid twice leaves it twice in the list.
	 */
	public void addGrid(GridComponent dialogComponent) {
		components.add(dialogComponent);
		dialogComponent.setParent(this);
		dialogComponent.addComponentListener(this);
	}

	/**
	 * The row is registered before its columns or groups are built. If both kinds are present,
	 * "column" is checked first and wins. A row with neither throws CfgRuntimeException, quoting
	 * the node path and origin, after the row is already in the list.
	 */
	private void addGridRow(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
		GridRowComponent row = new GridRowComponent(this, node);
		row.setSmallRowGap(isSmallRowGap());
		row.load(node, dialogType, preset, isForInfo,typeProvider);
		addGrid(row);
		
		if(node.hasChild("column")) {
			row.addColumns(node, dialogType, preset, isForInfo,typeProvider);
		} else if(node.hasChild("group")) {
			row.addGroups(node, dialogType, preset, isForInfo,typeProvider);
		} else {
			throw new CfgRuntimeException("Unexpected node in "+node.getPath()+" (allowed: column or group only) "+Getter.getOrigin(node));
		}
	}

	public GridDirection getLabelPosition() {
		if (labelPosition != null) {
			return labelPosition;
		}
		// Falls back to WEST when no label position was loaded or set.
		return GridDirection.WEST;
	}

	public String getName() {
		return name;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public String getDescription() {
		return description;
	}

	public HeaderComponent getHeader() {
		return header;
	}
	
	@Override
	public boolean isShowLabel() {
		return showLabel;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(String smallIcon) {
		this.icon = smallIcon;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public CfgNode getNode() {
		return node;
	}

	@Override
	public void conditionChanged(ConditionChangeEvent event) {
		// The tab's own condition handling runs first, then each grid in list order.
		super.conditionChanged(event);
		for (GridComponent component : components) {
			component.conditionChanged(event);
		}
	}
	
	@Override
	public void collectConditions(Collection<DialogCondition> conditions) {
		super.collectConditions(conditions);
		for (GridComponent component : components) {
			component.collectConditions(conditions);
		}
	}
	@Override
	protected void init(ComponentProperties properties) {
		// Seeds the property set with the current flags, so update can later detect changes
		// against them.
		properties.put(ComponentProperty.EDITABLE, editable);
		properties.put(ComponentProperty.HIDDEN, hidden);
	}

	@Override
	protected void update(ComponentProperties current, IComponentProperties properties) {
		// Both properties are compared first, and at most one notification is sent. For example,
		// if editable and hidden change together, the container hears about it once.
		boolean fireChange = false;
		if(current.hasChanged(properties, ComponentProperty.EDITABLE)) {
			editable = (Boolean)properties.getValue(ComponentProperty.EDITABLE);
			fireChange = true;
		}
		if(current.hasChanged(properties, ComponentProperty.HIDDEN)) {
			hidden = (Boolean)properties.getValue(ComponentProperty.HIDDEN);
			fireChange = true;
		}
		if(fireChange) {
			fireComponentChanged();
		}
	}

	private void fireComponentChanged() {
		// Without a container the event is silently dropped.
		if(container != null) {
			container.componentChanged(this);
		}
	}

	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setLabelHorizontalAlignment(String labelHorizontalAlignment) {
		this.labelHorizontalAlignment = labelHorizontalAlignment;
	}

	public void setLabelPosition(GridDirection labelPosition) {
		this.labelPosition = labelPosition;
	}

	public void setContainer(FormComponent container) {
		this.container = container;
	}

	public boolean isEditable() {
		return editable;
	}
	
	@Override
	public String toString() {
		return "TabComponent[" + getName() + "]";
	}

	public boolean hasRequiredFields(IDialogProvider dialogProvider) {
		// Returns true at the first field that is both required and visible; with no grids or no
		// fields the result is false.
		List<GridComponent> list = getGrids();
		for (GridComponent gridComponent : list) {
			IFieldComponent[] fieldComponents = gridComponent.getFieldComponents();
			for (IFieldComponent fieldComponent : fieldComponents) {
				if(fieldComponent.getAttributeType().isRequired() && GridTools.isVisible(fieldComponent)) {
					return true;
				}
			}
		}
		return false;
	}

	public IFieldComponent getComponentForFocus(IDialogProvider dialogProvider) {
		List<GridComponent> list = getGrids();
		for (GridComponent gridComponent : list) {
			// Hidden grids are never asked, so focus cannot land inside a hidden part of the tab.
			if(gridComponent.isHidden()) {
				continue; // skip hidden components
			}
			// The first grid in list order that offers a non-null field decides the result; null
			// means no grid offered one.
			IFieldComponent componentForFocus = gridComponent.getComponentForFocus(dialogProvider);
			if(componentForFocus != null) {
				return componentForFocus;
			}
		}
		return null;
	}

	public boolean hasValidationError(IDialogProvider dialogProvider) {
		List<GridComponent> list = getGrids();
		for (GridComponent gridComponent : list) {
			IFieldComponent[] fieldComponents = gridComponent.getFieldComponents();
			for (IFieldComponent fieldComponent : fieldComponents) {
				// Only ATTRIBUTE fields are checked. Each is cast to AttributeComponent so its key
				// can be used to look up the live value field.
				if(fieldComponent.getType() == GridComponentType.ATTRIBUTE) {
					AttributeComponent attributeComponent = (AttributeComponent) fieldComponent;
					IValueField valueField = dialogProvider.getDialogInfo().getValueField(attributeComponent.getAttributeKey());
					// A key with no value field counts as having no error.
					if(valueField != null && valueField.isValidationError()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void componentChanged(IFieldComponent component) {
		fireComponentChanged();
	}

	@Override
	public void componentAdded(IFieldComponent component) {
		fireComponentChanged();
	}

	@Override
	public void componentRemoved(IFieldComponent component) {
		fireComponentChanged();
	}
	
	@Override
	public void containerChanged(IGridContainerComponent container) {
		fireComponentChanged();
	}

	public boolean isModifiable() {
		// For example, a form that is not modifiable makes this false even when the tab's own flag
		// is true.
		return ((container == null || container.isModifiable()) && modifiable);
	}
}
