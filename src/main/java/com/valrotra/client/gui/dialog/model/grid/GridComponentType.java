/*
 * Fixed set of kinds for dialog grid cells and containers, compared by identity; the private
 * constructor means no other instances exist, and toString returns the kind's name.
 */
package com.valrotra.client.gui.dialog.model.grid;

public class GridComponentType 
{

	/**
	 * These first four names match the child node keys that GridComponent.addCells reads.
	 */
	public static final GridComponentType ATTRIBUTE = new GridComponentType("attribute");
	public static final GridComponentType SEPARATOR = new GridComponentType("separator");
	public static final GridComponentType LABEL = new GridComponentType("label");
	public static final GridComponentType BUTTON = new GridComponentType("button");
	public static final GridComponentType COLUMN = new GridComponentType("column");
	public static final GridComponentType GROUP = new GridComponentType("group");
	public static final GridComponentType GRID = new GridComponentType("grid");
	public static final GridComponentType ROW = new GridComponentType("row");
	public static final GridComponentType POPUP = new GridComponentType("popup");
	
	private final String name;

	private GridComponentType(String name)
	{
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		return this.name;
	}
	
}
