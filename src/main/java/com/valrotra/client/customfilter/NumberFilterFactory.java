/*
 * Provides numeric filters for the JIDE filter framework. The constructor maps a name to an int
 * code, and createFilter, getName, getConditionString and getExpectedDataTypes all branch on that
 * code. Each nested filter keeps Double bounds, taken either from a TableCellValue or parsed from
 * a String by AttributeValueConverter. isValueFiltered returns true to hide a cell whose Double
 * value fails the test. Cells that aren't TableCellValue, and values that throw during the cast or
 * comparison, are hidden too.
 */
package com.valrotra.client.customfilter;

import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.filter.BetweenFilter;
import com.jidesoft.filter.EqualFilter;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterFactory;

import java.text.ParseException;
import java.util.Locale;

public class NumberFilterFactory implements FilterFactory{
	
	/**
	 * Codes are -1 blank, 0 equals, 1 not equals, 2 between, 3 at least and 4 at most. The field
	 * stays at its default 0 for an unmatched name, so that name acts as equals, and a null name
	 * throws NullPointerException.
	 */
	private int filterNumber;

	private static final String BLANK_FILTER = "blank";
	private static final String EQUAL_NUM_FILTER = "num equals";
	private static final String NOT_EQUAL_NUM_FILTER = "num not equals";
	private static final String BETWEEN_NUM_FILTER = "num between";
	private static final String AT_LEAST_NUM_FILTER = "num at least";
	private static final String AT_MOST_NUM_FILTER = "num at most";
	
	public NumberFilterFactory(String filterName){
		if (filterName.equals(BLANK_FILTER)) filterNumber = -1;
		if (filterName.equals(EQUAL_NUM_FILTER)) filterNumber = 0;
		if (filterName.equals(NOT_EQUAL_NUM_FILTER)) filterNumber = 1;
		if (filterName.equals(BETWEEN_NUM_FILTER)) filterNumber = 2;
		if (filterName.equals(AT_LEAST_NUM_FILTER)) filterNumber = 3;
		if (filterName.equals(AT_MOST_NUM_FILTER)) filterNumber = 4;
	}

	@Override
	public Filter createFilter(Object ... arguments) {
		// Codes 0, 1, 3 and 4 read only arguments[0], while between reads arguments[0] and
		// arguments[1] as lower and upper bound. Too few arguments throw
		// ArrayIndexOutOfBoundsException.
		if(filterNumber == -1)
			return new BlankFilter();
		else
			if(filterNumber == 0)
				return new NumEqualFilter(arguments[0]);
			else
				if (filterNumber == 1)
					return new NumNotEqualFilter(arguments[0]);
				else
					if (filterNumber == 2)
						return new NumBetweenFilter(arguments[0],arguments[1]);
				else
					if (filterNumber == 3)
						return new NumAtLeastFilter(arguments[0]);
				else
					if (filterNumber == 4)
						return new NumAtMostFilter(arguments[0]);
				else
					return null;
	}

	@Override
	public String getConditionString(Locale locale) {
		// Locale is not read, so labels come straight from Translations. Blank gives two spaces,
		// as getName does.
		if(filterNumber == -1)
			return "  ";
		else
			if(filterNumber == 0) {
				return Translations.get("filter.numEqual");
			}
			else
				if (filterNumber == 1) {
					return Translations.get("filter.numNotEqual");
				}
				else
					if (filterNumber == 2) {
						return Translations.get("filter.numBetween");
					}
				else
					if (filterNumber == 3) {
						return Translations.get("filter.numAtLeast");
					}
				else
					if (filterNumber == 4) {
						return Translations.get("filter.numAtMost");
					}
				else
					return "-";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class[] getExpectedDataTypes() {
			// Gives one TableCellValue per bound that createFilter reads: two for between, one for
			// the other comparisons and none for blank.
			Class[] cl = new Class[0];
			
			if(filterNumber == -1)
				cl = new Class[0];
			if(filterNumber == 0)
				cl = new Class[]{ TableCellValue.class };
			if(filterNumber == 1)
				cl = new Class[]{ TableCellValue.class };
			if(filterNumber == 2)
				cl = new Class[]{ TableCellValue.class, TableCellValue.class };
			if(filterNumber == 3)
				cl = new Class[]{ TableCellValue.class };
			if(filterNumber == 4)
				cl = new Class[]{ TableCellValue.class };
			
			return cl;
	}

	@Override
	public String getName() {
		if(filterNumber == -1)
			return "  ";
		else
			if(filterNumber == 0)
				return EQUAL_NUM_FILTER;
			else
				if (filterNumber == 1)
					return NOT_EQUAL_NUM_FILTER;
				else
					if (filterNumber == 2)
						return BETWEEN_NUM_FILTER;
				else
					if (filterNumber == 3)
						return AT_LEAST_NUM_FILTER;
				else
					if (filterNumber == 4)
						return AT_MOST_NUM_FILTER;
				else
					if (filterNumber == 5)
						return "testfilter zum Testen";
				else
					return "-";
	}

	public FilterFactory getFilterFactory() {
		return this;
	}
	
	@SuppressWarnings("serial")
	private static class BlankFilter extends AbstractFilter{
		public BlankFilter() {
			super();
		}
		@Override
		public boolean isValueFiltered(Object object) {
			// Always false, so this filter keeps every row.
			return false;
		}
	}
	
	@SuppressWarnings("serial")
	private static class NumEqualFilter extends EqualFilter{
		private Double value;

		public NumEqualFilter(Object value){
			try {
				// A TableCellValue must hold a Double, or the cast throws out of the constructor;
				// any other argument is cast to String and parsed. A ParseException is swallowed
				// and leaves value null. Every compareTo in isValueFiltered then throws
				// NullPointerException, so every cell is hidden.
				if (value instanceof TableCellValue) {
					this.value = (Double)((TableCellValue)value).getValue();
				}
				else {
					this.value = AttributeValueConverter.parseDoubleString((String) value,new AttributeType("dummy"));
				}
			} catch (ParseException e) {
				///ToDo: HIER FEHLERmeldung ausgeben!
			}
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Double num = (Double)tcv.getValue();
					// Double.compareTo treats NaN as equal to NaN and -0.0 as less than 0.0. So a
					// bound of 0.0 hides a cell holding -0.0.
					if(num.compareTo(value)!=0) 
						return true;
					else 
						return false;
				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}
	
	@SuppressWarnings("serial")
	private static class NumNotEqualFilter extends EqualFilter{
		private Double value;
		
		public NumNotEqualFilter(Object value){
			try {
				// Takes its bound the same way as NumEqualFilter, with the test inverted: only
				// cells that compare equal to the bound are hidden.
				if (value instanceof TableCellValue) {
					this.value = (Double)((TableCellValue)value).getValue();
				}
				else {
					this.value = AttributeValueConverter.parseDoubleString((String) value,new AttributeType("dummy"));
				}
			} catch (ParseException e) {
				///ToDo: HIER FEHLERmeldung ausgeben!
			}
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Double num = (Double)tcv.getValue();
					if(num.compareTo(value)==0) 
						return true;
					else 
						return false;
				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}
	
	@SuppressWarnings("serial")
	private static class NumAtLeastFilter extends EqualFilter{
		private Double value;
		
		public NumAtLeastFilter(Object value){
			try {
				if (value instanceof TableCellValue) {
					this.value = (Double)((TableCellValue)value).getValue();
				}
				else {
					this.value = AttributeValueConverter.parseDoubleString((String) value,new AttributeType("dummy"));
				}
			} catch (ParseException e) {
				///ToDo: HIER FEHLERmeldung ausgeben!
			}
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Double num = (Double)tcv.getValue();
					// The bound is inclusive: with a bound of 5, the value 5.0 is kept and 4.9 is
					// hidden.
					if(num.compareTo(value)<0) 
						return true;	
					else 
						return false;

				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}
	
	
	@SuppressWarnings("serial")
	private static class NumAtMostFilter extends EqualFilter{
		private Double value;

		public NumAtMostFilter(Object value){
			try {
				if (value instanceof TableCellValue) {
					this.value = (Double)((TableCellValue)value).getValue();
				}
				else {
					this.value = AttributeValueConverter.parseDoubleString((String) value,new AttributeType("dummy"));
				}
			} catch (ParseException e) {
				///ToDo: HIER FEHLERmeldung ausgeben!
			}
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Double num = (Double)tcv.getValue();
					// The upper bound is inclusive: with 5, the value 5.0 stays and 5.1 is hidden.
					if(num.compareTo(value)>0) 
						return true;	
					else 
						return false;

				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}
	
	@SuppressWarnings("serial")
	private static class NumBetweenFilter extends BetweenFilter{
		private Double value;
		private Double value1;
		
		public NumBetweenFilter(Object value, Object value1){
			// The raw arguments go to BetweenFilter, but isValueFiltered below uses only the
			// Double fields parsed next. If either parse fails, that field stays null and every
			// cell is then hidden, either by the first test or by the NullPointerException caught
			// below.
			super(value, value1);
			try {
				if (value instanceof TableCellValue) {
					this.value = (Double)((TableCellValue)value).getValue();
				}
				else {
					this.value = AttributeValueConverter.parseDoubleString((String) value,new AttributeType("dummy"));
				}
				
				if (value1 instanceof TableCellValue) {
					this.value1 = (Double)((TableCellValue)value1).getValue();
				}
				else {
					this.value1 = AttributeValueConverter.parseDoubleString((String) value1,new AttributeType("dummy"));
				}
			} catch (ParseException e) {
				///ToDo: HIER FEHLERmeldung ausgeben!
			}
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Double num = (Double)tcv.getValue();
					// Keeps the closed range from value to value1. Bounds 2 and 5 keep 2 and 5 and
					// hide 1.9 and 5.1. If the first bound is greater than the second, no number
					// passes.
					if( (num.compareTo(value)<0) || (num.compareTo(value1)>0) ) 
						return true;
					else 
						return false;
				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}
	
	
}
