package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.dialog.grid.IPositionInfo;
import com.valrotra.client.gui.dialog.model.IComponentProperties;
import com.valrotra.client.gui.dialog.model.IComponentProperty;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;

/**
 * Defines what a dialog's grid layout editor may do at a given IPositionInfo. The boolean is...
 * methods report which kinds of change a position supports. Most operations come paired with a
 * can... query that takes the same arguments as the operation, such as canMove with move or
 * canResize with resize. The two global flags, isEditingEnabled and isShowPopup, report whether
 * editing and its popup are active at all.
 */
public interface IEditHandler {
  /**
   * Interface fields are implicitly public static final, so this is one shared constant string.
   */
  public static String INTERACTIVELY_ADDED="_interactively_added_";
  
	/**
	 * Reports whether the edit popup should be shown, without regard to a position.
	 */
	public boolean isShowPopup();
	public boolean isPersistChangesInEditMode();
	public boolean isHorizontalMoveSupported(IPositionInfo posInfo);
	public boolean isVerticalMoveSupported(IPositionInfo posInfo);
	public boolean isHorizontalResizeSupported(IPositionInfo posInfo);
	public boolean isVerticalResizeSupported(IPositionInfo posInfo);
	/** return whether add/move/remove/resize is supported for this pos-info **/
	public boolean isGridModificationSupported(IPositionInfo posInfo);
	public boolean canSetProperties( IPositionInfo posInfo);
	public void setProperty(IPositionInfo info, IComponentProperties props,IComponentProperty property, Object value);
	public void setEvenColumns(IPositionInfo info, boolean evenColumns);
	
	/**
	 * The onlyOne flag is passed unchanged from canMove to move, so both see the same request.
	 */
	public boolean canMove(IPositionInfo posInfo, GridDirection direction,boolean onlyOne);
	public void move(IPositionInfo info, GridDirection direction, boolean onlyOne);

	public boolean canAdd(IPositionInfo info, GridComponentType type);
	public void add(IPositionInfo posInfo, GridComponentType type);
	
	public boolean canRemove(IPositionInfo posInfo);
	public void remove(IPositionInfo posInfo);
	
	/**
	 * The incr step is passed unchanged to resize, so the check and the resize cover the same
	 * amount.
	 */
	public boolean canResize(IPositionInfo posInfo, GridDirection direction, int incr);
	public void resize(IPositionInfo posInfo, GridDirection direction, int incr);

	/**
	 * The default handling comes as two pairs: canSetDefault with setDefault, and canResetDefault
	 * with resetDefault.
	 */
	public boolean canSetDefault(IPositionInfo posInfo);
	public void setDefault(IPositionInfo posInfo);
	
  public boolean canResetDefault(IPositionInfo posInfo);
  public void resetDefault(IPositionInfo posInfo);
	
	public boolean canAddRow(IPositionInfo posInfo);
	public void addRow(IPositionInfo posInfo);
	public boolean canAddColumn(IPositionInfo posInfo);
	public void addColumn(IPositionInfo posInfo);

	/**
	 * A handler that returns false here is read as having no layout editing at all.
	 */
	public boolean isEditingEnabled();
	public boolean isPropertyChangeSupportedInCompatibilityMode();
	
}
