/*
 * Replacement for the commercial JIDE class com.jidesoft.diff.Difference, written from its callers
 * in this project: one difference between two row lists, the rows deletedStart..deletedEnd of the
 * first list against addedStart..addedEnd of the second (an end of -1: no rows on that side, the
 * start then is where they would be).
 */
package com.jidesoft.diff;

public class Difference {

	public static final int NONE = -1;

	private final int deletedStart;
	private final int deletedEnd;
	private final int addedStart;
	private final int addedEnd;

	public Difference(int deletedStart, int deletedEnd, int addedStart, int addedEnd) {
		this.deletedStart = deletedStart;
		this.deletedEnd = deletedEnd;
		this.addedStart = addedStart;
		this.addedEnd = addedEnd;
	}

	public int getDeletedStart() {
		return deletedStart;
	}

	public int getDeletedEnd() {
		return deletedEnd;
	}

	public int getAddedStart() {
		return addedStart;
	}

	public int getAddedEnd() {
		return addedEnd;
	}

	@Override
	public String toString() {
		return "Difference[" + deletedStart + "," + deletedEnd + " -> " + addedStart + "," + addedEnd + "]";
	}
}
