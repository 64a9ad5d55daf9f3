/*
 * Callback contract for layout model changes, reporting a field component that was changed, added
 * or removed, or a grid container that changed.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.model.grid.IGridContainerComponent;

public interface IComponentListener {
    public void componentChanged(IFieldComponent updatedComponent);
    public void componentAdded(IFieldComponent component);
    public void componentRemoved(IFieldComponent component);
    public void containerChanged(IGridContainerComponent containerComponent);
}
