/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.Expandable, written from its
 * callers in this project: a row with a parent and child rows that a TreeTable can expand.
 */
package com.jidesoft.grid;

import java.util.List;

public interface Expandable extends Row {

	Expandable getParent();

	void setParent(Expandable parent);

	boolean isExpanded();

	void setExpanded(boolean expanded);

	boolean isExpandable();

	void setExpandable(boolean expandable);

	boolean hasChildren();

	List getChildren();

	int getChildrenCount();

	Object addChild(Row child);

	boolean removeChild(Object child);
}
