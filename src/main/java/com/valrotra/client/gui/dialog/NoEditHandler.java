/*
 * Provides the handler for dialogs whose layout cannot be edited. Every boolean query returns
 * false. Every operation except setDefault throws an IllegalStateException, so a caller that
 * checks the matching can... method first never reaches an operation. A single instance is created
 * lazily and shared through instance().
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.dialog.grid.IPositionInfo;
import com.valrotra.client.gui.dialog.model.IComponentProperties;
import com.valrotra.client.gui.dialog.model.IComponentProperty;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;

public class NoEditHandler implements IEditHandler {
	private static NoEditHandler instance;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static NoEditHandler instance(){
		if(instance==null){
			instance = new NoEditHandler();
		}
		return instance;
	}
	
	public boolean isShowPopup() {
		return false;
	}

	/**
	 * Not declared by IEditHandler and always throws, so callers can reach it only through this
	 * concrete type.
	 */
	public void configChanged(){
		throw new IllegalStateException("not available");
	}
	public boolean canMove(IPositionInfo posInfo, GridDirection direction, boolean onlyOne) {
		return false;
	}

	/**
	 * Reached only if a caller ignores canMove, which always returns false.
	 */
	public void move(IPositionInfo info, GridDirection direction, boolean onlyOne) {
		throw new IllegalStateException("not available");
	}

	public boolean canAdd(IPositionInfo info, GridComponentType type) {
		return false;
	}
	public void add(IPositionInfo posInfo, GridComponentType type) {
		throw new IllegalStateException("not available");
	}

	public boolean canRemove(IPositionInfo posInfo) {
		return false;
	}

	public void remove(IPositionInfo posInfo) {
		throw new IllegalStateException("not available");
	}

	public boolean isHorizontalMoveSupported(IPositionInfo info) {
		return false;
	}


	public boolean isVerticalMoveSupported(IPositionInfo info) {
		return false;
	}

	public boolean isHorizontalResizeSupported(IPositionInfo posInfo) {
		return false;
	}

	public boolean isVerticalResizeSupported(IPositionInfo posInfo) {
		return false;
	}

	public boolean isPersistChangesInEditMode() {
		return false;
	}

	public boolean canResize(IPositionInfo posInfo, GridDirection direction, int incr) {
		return false;
	}

	/**
	 * Like the other operations, this throws rather than ignoring the request; canResize returns
	 * false for every direction and increment.
	 */
	public void resize(IPositionInfo posInfo, GridDirection direction, int incr) {
		throw new IllegalStateException("not available");
	}

	public boolean isGridModificationSupported(IPositionInfo posInfo) {
		return false;
	}

	public boolean canSetDefault(IPositionInfo posInfo) {
		return false;
	}

	/**
	 * Unlike the other operations, this returns silently instead of throwing, even though
	 * canSetDefault returns false.
	 */
	public void setDefault(IPositionInfo posInfo) {
	}

	/**
	 * Throws for every property and value; canSetProperties returns false for every position.
	 */
	public void setProperty(IPositionInfo info, IComponentProperties props, IComponentProperty property, Object value) {
		throw new IllegalStateException("not available");
	}


	public void addColumn(IPositionInfo posInfo) {
		throw new IllegalStateException("not available");
	}

	public boolean isEditingEnabled() {
		return false;
	}

	public boolean isPropertyChangeSupportedInCompatibilityMode() {
		return false;
	}

	public boolean canSetProperties(IPositionInfo posInfo) {
		return false;
	}

	public void addRow(IPositionInfo posInfo) {
		throw new IllegalStateException("not available");
	}


	public boolean canAddColumn(IPositionInfo posInfo) {
		return false;
	}

	public boolean canAddRow(IPositionInfo posInfo) {
		return false;
	}

	/**
	 * Throws because no column layout can change here, and there is no query method to check
	 * beforehand.
	 */
	public void setEvenColumns(IPositionInfo posInfo, boolean evenColumns) {
		throw new IllegalStateException("not available");
	}

  public boolean canResetDefault( IPositionInfo posInfo ) {
    return false; 
  }

  /**
   * Throws, in line with canResetDefault returning false, unlike setDefault, which does nothing.
   */
  public void resetDefault( IPositionInfo posInfo ) {
    throw new IllegalStateException("not available");
  }
	
	
}
