package com.valrotra.client.simpletree;

/**
 * A cell renderer of a structure comparison, told which side of the comparison is the newer one.
 */
public interface IStructureComparisonAttributeCellRenderer {

	public boolean isLeftSideNewer();

	public void setLeftSideNewer(boolean leftSideNewer);
}
