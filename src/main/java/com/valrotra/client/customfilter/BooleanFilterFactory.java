/*
 * Builds one of three JIDE table filters for boolean cells: blank, bool true or bool false. The
 * choice is made once, from the name passed to the constructor, and stored as filterNumber.
 * createFilter, getConditionString and getName all branch on that number, so they stay consistent
 * for one instance.
 */
package com.valrotra.client.customfilter;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterFactory;

import java.util.Locale;

public class BooleanFilterFactory implements FilterFactory {

	private int filterNumber;
	
	private static final String BLANK_FILTER = "blank";

	/**
	 * A name matching none of the three leaves filterNumber at its int default 0, so the factory
	 * then acts as the true filter. A null name throws NullPointerException at the first equals.
	 */
	public BooleanFilterFactory(String filterName)
	{
		if(filterName.equals(BLANK_FILTER)){
			filterNumber = -1;
		}
		if(filterName.equals(TRUE_FILTER)){
			filterNumber = 0;
		}
		if(filterName.equals(FALSE_FILTER)){
			filterNumber = 1;
		}
	}
	
	/**
	 * The criteria are ignored, and each call returns a new filter instance.
	 */
	public Filter createFilter(Object... criteria) {
		if(filterNumber == -1){
			return new BlankFilter();
		}
		else if(filterNumber == 0){
			return new BoolTrueFilter();
		}
		else if(filterNumber == 1){
			return new BoolFalseFilter();
		}
		return null;
	}
	
	private static final String TRUE_FILTER = "bool true";
	private static final String FALSE_FILTER = "bool false";

	
	/**
	 * Blank shows four spaces rather than a translated text, while the other two conditions are
	 * looked up through Translations.
	 */
	public String getConditionString(Locale locale)
	{
		if(filterNumber == -1){
			return "    ";
		}
		else if(filterNumber == 0){
			return Translations.get("filter.boolTrue");
		}
		else if(filterNumber == 1){
			return Translations.get("filter.boolFalse");
		}
		return "-";
		
	}
	
	public Class[] getExpectedDataTypes()
	{
		return new Class[0];
	}
	
	public String getName()
	{
		if(filterNumber == -1){
			return "    ";
		}
		else if(filterNumber == 0){
			return TRUE_FILTER;
		}
		else if(filterNumber == 1){
			return FALSE_FILTER;
		}
		return "-";
	}
	
	public FilterFactory getFilterFactory()
	{
		return this;
	}
	
	
	private static class BlankFilter extends AbstractFilter
	{
		public BlankFilter()
		{
			super();
		}
		
		/**
		 * Never marks a value as filtered, so the blank choice keeps every row.
		 */
		public boolean isValueFiltered(Object value)
		{		
			return false;
		}
	}
	
	private static class BoolTrueFilter extends AbstractFilter
	{
		public BoolTrueFilter()
		{
			super();
		}
		
		/**
		 * Keeps only cells whose value is Boolean.TRUE. A non-TableCellValue input and a null
		 * value are both filtered out, and FALSE is filtered through the negation. A value of any
		 * other type throws ClassCastException at the cast.
		 */
		public boolean isValueFiltered(Object value)
		{		
			if(value instanceof TableCellValue)
			{
				TableCellValue input = (TableCellValue) value;
				if(input.getValue() == null){
					return true;
				}
				return !((Boolean)input.getValue());
			}
			return true;
		}
	}
	
	private static class BoolFalseFilter extends AbstractFilter
	{
		public BoolFalseFilter()
		{
			super();
		}
		
		public boolean isValueFiltered(Object value)
		{		
			// Mirrors the true filter. A FALSE value returns false and stays, while TRUE, null and
			// non-cell inputs are filtered out.
			if(value instanceof TableCellValue)
			{
				TableCellValue input = (TableCellValue) value;
				if(input.getValue() == null){
					return true;
				}
				return (Boolean)input.getValue();
			}
			return true;
		}
	}
}
