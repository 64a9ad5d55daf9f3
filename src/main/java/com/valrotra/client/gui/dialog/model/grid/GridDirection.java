/*
 * Four fixed grid directions compared by identity, each with a lowercase name; get resolves a name
 * back to its instance through a static map.
 */
package com.valrotra.client.gui.dialog.model.grid;

import java.util.HashMap;

/**
 * Defines one of four directions for grid operations.
 */
public class GridDirection 
{

	public static final GridDirection WEST = new GridDirection("west");
	public static final GridDirection EAST = new GridDirection("east");
	public static final GridDirection NORTH = new GridDirection("north");
	public static final GridDirection SOUTH = new GridDirection("south");
	private final String name;
	private static final HashMap<String, GridDirection> map = new HashMap<String, GridDirection>();
	
	/**
	 * Static initializers run in textual order, so the four constants already exist when the map
	 * is filled.
	 */
	static
	{
		map.put(WEST.name, WEST);
		map.put(EAST.name, EAST);
		map.put(NORTH.name, NORTH);
		map.put(SOUTH.name, SOUTH);
	}
	
	/**
	 * Lookup is exact and case-sensitive, so "North" or null throws IllegalArgumentException
	 * rather than returning null.
	 */
	public static GridDirection get(String direction)
	{
		GridDirection d = map.get(direction);
		if(d == null)
		{
			throw new IllegalArgumentException(direction + " is no valid GridDirection");
		}
		return d;
	}
	
	private GridDirection(String name)
	{
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		return this.name;
	}
	
	public String getName()
	{
		return this.name;
	}
	
}
