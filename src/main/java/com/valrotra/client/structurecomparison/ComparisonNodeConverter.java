/*
 * Turns a ComparisonNode cell into text using its first-column attribute value, and gives any
 * other object the default conversion.
 */
package com.valrotra.client.structurecomparison;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.DefaultObjectConverter;

/**
 * A JIDE object converter that is aware of {@link ComparisonNode}.
 */
class ComparisonNodeConverter extends DefaultObjectConverter
{
	/**
	 * ComparisonNode returns this context for column 0, so cells in that column are converted
	 * here.
	 */
	public static final ConverterContext CONTEXT = new ConverterContext( "ComparisonNode" );
	
	@Override
	public String toString( Object object, ConverterContext context )
	{
		// If the entity lacks the attribute, this gives an empty string.
		if( object instanceof ComparisonNode )
			return ( (ComparisonNode)object ).getValueAtFirstColumn();
		else
			return super.toString( object, context );
	}

}
