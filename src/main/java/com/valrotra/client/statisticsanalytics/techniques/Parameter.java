/*
 * Holds named configuration values in a map, filled from the "parameter" children of a
 * configuration node and optionally starting from a copy of defaults. load creates the instance
 * and init stores each child's name and value, while the typed getters return the caller's default
 * only when the name is absent.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.HashMap;
import java.util.Map;

public class Parameter {

	
	
	/**
	 * Values from node override same-named defaults, and the default object keeps its own map
	 * because the map is copied.
	 */
	public static Parameter load( CfgNode node, Parameter defaultParameter )
		throws CfgException
	{
		Parameter	parameter = new Parameter( defaultParameter );
		
		init( node, parameter );
		
		return( parameter );
	}


	public static Parameter load( CfgNode node )
		throws CfgException
	{
		Parameter	parameter = new Parameter();
		
		init( node, parameter );
		
		return( parameter );
	}
	
	

	private static void init( CfgNode node, Parameter parameter )
	{
		CfgNode[]	parameterNodes = node.getChildren( "parameter" );
		
		for( CfgNode parameterNode : parameterNodes ) {
			String	name = parameterNode.getAttribute( "name" );
			// A child without a value attribute is stored as the node itself for nested
			// configuration; a repeated name keeps the last child's value.
			Object	value = parameterNode.hasAttribute( "value" )
				? parameterNode.getAttribute( "value" )
				: parameterNode;
			
			parameter.setValue( name, value );
		}
	}


	
	
	private Map<String,Object>	content = new HashMap<String,Object>( 3 );
	
	
	
	public Parameter() { }
	
	
	public Parameter( Parameter defaultParameter ) 
	{
		if( defaultParameter != null )
			this.content = new HashMap<String,Object>( defaultParameter.content );
	}

	
	public void setValue( String name, Object value )
	{
		this.content.put( name, value );
	}
	
	
	public void setValue( String name, boolean value )
	{
		this.content.put( name, value );
	}
	
	
	public void setValue( String name, int value )
	{
		this.content.put( name, value );
	}
	
	
	public Object getValue( String name )
	{
		return( this.content.get( name ) );
	}


	public String getValue( String name, String defaultValue )
	{
		if( !this.content.containsKey( name ) )
			return( defaultValue );
		
		// A stored node instead of text fails this cast with ClassCastException.
		return( (String) this.content.get( name ) );
	}
	
	
	public boolean getValue( String name, boolean defaultValue )
	{
		if( !this.content.containsKey( name ) )
			return( defaultValue );
		
		// Parses the stored text: "true" in any case gives true, any other text false.
		return( Boolean.valueOf( this.content.get( name ).toString() ) );
	}


	public int getValue( String name, int defaultValue )
	{
		if( !this.content.containsKey( name ) )
			return( defaultValue );
		
		// Non-numeric text makes Integer.valueOf throw NumberFormatException rather than return
		// the default.
		return( Integer.valueOf( this.content.get( name ).toString() ) );
	}
}
