/*
 * Base for grid cells: it holds a cell's position, size, label settings, modifiable flag and
 * per-instance AttributeType. load reads these from the "pos", "dim" and label attributes, and
 * storeComponent writes them back. Position and size come from the cell's own fields when set,
 * otherwise from the container, and an exception is thrown when neither can supply them. Hidden
 * and modifiable combine the cell's own flag with the container's answer.
 */
package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.model.AbstractDialogComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;

import java.awt.Point;

import org.apache.log4j.Logger;

public abstract class AbstractGridComponent extends AbstractDialogComponent implements IGridComponent {
	private static Logger log = Logger.getLogger(AbstractGridComponent.class);

	/**
	 * storeComponent omits "dim" when the size equals this 1x1 value.
	 */
	protected static final Point DEFAULT_SIZE = new Point(1,1);
	
	protected IGridContainerComponent container;
	protected CfgNode node;
	protected Point position;
	protected Point size;
	protected GridDirection labelPosition;
	protected String labelHorizontalAlignment;
	protected AttributeType attributeType;
	protected boolean modifiable = true;

	protected AbstractGridComponent() {
		this(null, null);
	}
	
	public AbstractGridComponent(CfgNode node) {
		this(null, node);
	}
	
	public AbstractGridComponent(IGridContainerComponent container) {
		this(container, null);
	}

	public AbstractGridComponent(IGridContainerComponent container, CfgNode node) {
		this.container = container;
		this.node = node;
		// Field initializers, including initialAttributeType, run before this body, so
		// createInitialAttributeType finds that object ready. A subclass override, however, runs
		// before the subclass's own field initializers.
		this.attributeType = createInitialAttributeType();
	}
	
	public IGridContainerComponent getContainer() {
		return container;
	}
	
	public CfgNode getNode() {
		return node;
	}
	
	public Point getPosition() {
		return position;
	}
	
	public Point getSize() {
		return size;
	}

	public void setContainer(IGridContainerComponent container) {
		this.container = container;
	}
	
	public void setPosition(Point position) {
		this.position = position;
	}
	
	public void setSize(Point size) {
		this.size = size;
	}

	/**
	 * The cell's own position takes priority. Otherwise the container is asked for this cell's
	 * position, and IllegalStateException is thrown if there is no container or it returns null.
	 */
	protected Point getCheckedPosition() {
		if(position != null) {
			return position;
		}
		if(container == null) {
			throw new IllegalStateException("Unable to determine position for "+this+", container is null");
		}
		
		Point position = container.getPosition(this);
		if(position != null) {
			return position;
		}
		
		throw new IllegalStateException("Unable to determine position for "+this+" by "+container);
	}

	/**
	 * Same lookup order as getCheckedPosition, applied to the size.
	 */
	protected Point getCheckedSize() {
		if(size != null) {
			return size;
		}
		if(container == null) {
			throw new IllegalStateException("Unable to determine size for "+this+", container is null");
		}
		
		Point size = container.getSize(this);
		if(size != null) {
			return size;
		}
		
		throw new IllegalStateException("Unable to determine size for "+this+" by "+container);
	}
	
	/**
	 * These four getters throw whenever the checked lookup cannot find a value.
	 */
	public int getX() {
		return getCheckedPosition().x;
	}

	public int getY() {
		return getCheckedPosition().y;
	}

	public int getWidth() {
		return getCheckedSize().x;
	}

	public int getHeight() {
		return getCheckedSize().y;
	}
	
	public boolean isModifiable()
	{
		return ((getContainer() == null || getContainer().isModifiable()) && modifiable);
	}

	/**
	 * Named after the simple class name. For example, a class named
	 * com.valrotra.x.GridRowComponent gives "GridRowComponent".
	 */
	public final AttributeType initialAttributeType = new AttributeType(StringUtils.getLastComponent(getClass().getName(), "."));
	
	/**
	 * Returns the same object as initialAttributeType, so unless a subclass overrides this,
	 * setShowLabel and setHidden change both fields.
	 */
	protected AttributeType createInitialAttributeType() {
		initialAttributeType.setHistoryAllowed(false);
		initialAttributeType.setKey(false);
		initialAttributeType.setName(null);
		initialAttributeType.setLabel(null);
		initialAttributeType.setLabelPosition("west");
		initialAttributeType.setLength(-1);
		initialAttributeType.setShowLabel(true);
		initialAttributeType.setHidden(false);
		return initialAttributeType;
	}

	public boolean isShowLabel(){
		return attributeType.isShowLabel();
	}

	public void setShowLabel(boolean showLabel) {
		attributeType.setShowLabel(showLabel);
	}

	public void setHidden(boolean hidden){
		attributeType.setHidden(hidden);
	}

	public boolean isHidden(){
		// Hidden when the container reports hidden, which may itself depend on its own container,
		// or when the cell's own flag is set.
		return (container != null && getContainer().isHidden()) || attributeType.isHidden();
	}

	protected void storeIfSet(CfgNode node, String key, boolean value) {
		// Writes only when the node this cell was loaded from already had the key, so defaults
		// absent from the source are not added.
		if(getNode() != null && getNode().hasAttribute(key)) {
			node.setAttribute(key,value ? "true" : "false");
		}
	}
	
	protected void storePoint(CfgNode node, String name, Point p, Point skipIf) {
		if(p != null && !p.equals(skipIf)) {
			// Written as "x, y". For example, the point (2,3) gives "2, 3"; nothing is written
			// when p is null or equals skipIf.
			node.setAttribute(name, p.x+", "+p.y);
		}
	}

	public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
		this.node = node;
		labelPosition = GridTools.loadLabelPosition(node);
		labelHorizontalAlignment = GridTools.loadHorizontalAlignment(node, "labelHorizontalAlignment");
		modifiable = Getter.getBooleanAttribute(node, "modifiable", true);
		// If reading "pos" throws, "dim" is not read, and both fields keep their earlier values;
		// the error is only logged.
		try {
			position = CfgTools.getPoint(node, "pos", null,true);
			size = CfgTools.getPoint(node, "dim", null,true);
		} catch(CfgException e) {
			log.error("Error loading position/size", e);
		}
	}
	
	protected void storeComponent(CfgNode node) {
		if(!modifiable) {
			node.setAttribute("modifiable", "false");
		}
		// With a null skipIf, any set position is written; size is skipped when it is 1x1.
		storePoint(node, "pos", position, null);
		storePoint(node, "dim", size, DEFAULT_SIZE);
		if(labelPosition != null) {
			node.setAttribute("labelPosition",labelPosition.getName());
		}
		if(labelHorizontalAlignment != null) {
			node.setAttribute("labelHorizontalAlignment",labelHorizontalAlignment);
		}
	}
}
