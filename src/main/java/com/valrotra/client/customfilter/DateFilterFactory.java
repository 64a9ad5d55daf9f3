/*
 * Supplies JIDE filter-framework date filters for table cells. The constructor turns a filter name
 * into an int code held in filterNumber, and every other method branches on that code.
 * createFilter builds the matching nested filter, getName and getConditionString return its name
 * and translated label, and getExpectedDataTypes lists the argument types createFilter casts. Each
 * nested filter reads a Date from a TableCellValue, and isValueFiltered returns true to hide it.
 * Cells that aren't TableCellValue, and values that throw during the check, are hidden as well.
 * The today, yesterday, tomorrow and this-week filters fix the current moment when they are
 * created.
 */
package com.valrotra.client.customfilter;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.filter.EqualFilter;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterFactory;
import com.jidesoft.grid.AutoFilterTableHeader;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateFilterFactory implements FilterFactory {
	
	/**
	 * Code taken from the filter name: -1 is blank, and 0 to 8 are the date conditions in the
	 * order determinateFilterNumber tests them. The field stays at its default 0 when no name
	 * matches, so an unknown name behaves as "date is on".
	 */
	private int filterNumber;
	
	/**
	 * getName returns these same strings for codes 0 to 8, while the blank code yields a single
	 * space instead of "blank".
	 */
	private static final String BLANK_FILTER = "blank";
	private static final String IS_ON_DATE_FILTER = "date is on";
	private static final String IS_ON_OR_AFTER_DATE_FILTER = "date is on or after";
	private static final String IS_ON_OR_BEFORE_DATE_FILTER = "date is on or before";
	private static final String IS_TODAY_DATE_FILTER = "date is today";
	private static final String IS_YESTERDAY_DATE_FILTER = "date is yesterday";
	private static final String IS_TOMORROW_DATE_FILTER = "date is tomorrow";
	private static final String IS_THIS_WEEK_DATE_FILTER = "date is this week";
	private static final String IS_IN_MONTH_DATE_FILTER = "date is in month";
	private static final String IS_IN_YEAR_DATE_FILTER = "date is in year";
	
	private AutoFilterTableHeader firstHeader, secondHeader;
	
	public DateFilterFactory(String filterName) {
		determinateFilterNumber(filterName);
		
	}
	/**
	 * Matching uses equals, so it is exact and case-sensitive, and a null name throws
	 * NullPointerException. The constants all differ, so at most one of these independent checks
	 * assigns.
	 */
	private void determinateFilterNumber(String filterName){
		if (filterName.equals(BLANK_FILTER)) filterNumber = -1;
		if (filterName.equals(IS_ON_DATE_FILTER)) filterNumber = 0;
		if (filterName.equals(IS_ON_OR_AFTER_DATE_FILTER)) filterNumber = 1;
		if (filterName.equals(IS_ON_OR_BEFORE_DATE_FILTER)) filterNumber = 2;
		if (filterName.equals(IS_IN_MONTH_DATE_FILTER)) filterNumber = 3;
		if (filterName.equals(IS_IN_YEAR_DATE_FILTER)) filterNumber = 4;
		if (filterName.equals(IS_TODAY_DATE_FILTER)) filterNumber = 5;
		if (filterName.equals(IS_YESTERDAY_DATE_FILTER)) filterNumber = 6;
		if (filterName.equals(IS_TOMORROW_DATE_FILTER)) filterNumber = 7;
		if (filterName.equals(IS_THIS_WEEK_DATE_FILTER)) filterNumber = 8;
	}
	
	
	/**
	 * Builds a new filter on each call. Codes 0 to 2 cast arguments[0] to Date and codes 3 and 4
	 * unbox it as Integer, so a wrong type throws ClassCastException and an empty array throws
	 * ArrayIndexOutOfBoundsException. Blank and codes 5 to 8 ignore the arguments.
	 */
	@Override
	public Filter createFilter(Object ... arguments) {
		if(filterNumber == -1)
			return new BlankFilter();
		else
			if(filterNumber == 0)
				return new DateOnFilter(arguments[0]);
			else
				if (filterNumber == 1)
					return new DateOnOrAfterFilter(arguments[0]);
				else
					if (filterNumber == 2)
						return new DateOnOrBeforeFilter(arguments[0]);
					else
						if (filterNumber == 3)
							return new DateInMonthFilter(arguments[0]);
						else
							if (filterNumber == 4)
								return new DateInYearFilter(arguments[0]);
							else
								if (filterNumber == 5)
									return new DateTodayFilter();
								else
									if (filterNumber == 6)
										return new DateYesterdayFilter();
									else
										if (filterNumber == 7)
											return new DateTomorrowFilter();
										else
											if (filterNumber == 8)
												return new DateThisWeekFilter();
			else
				return null;
	}

	/**
	 * The locale argument is not read, so the label is whatever Translations returns for the key.
	 * Blank shows a single space.
	 */
	@Override
	public String getConditionString(Locale locale) {
		if(filterNumber == -1)
			return " ";
		else
			if(filterNumber == 0) {
				return Translations.get("filter.dateOn");
			}
			else
				if (filterNumber == 1) {
					return Translations.get("filter.dateOnOrAfter");
				}
				else
					if (filterNumber == 2) {
						return Translations.get("filter.dateOnOrBefore");
					}
					else
						if (filterNumber == 3) {
							return Translations.get("filter.dateInMonth");
						}
						else
							if (filterNumber == 4) {
								return Translations.get("filter.dateInYear");
							}
							else
								if (filterNumber == 5) {
									return Translations.get("filter.dateToday");
								}
								else
									if (filterNumber == 6) {
										return Translations.get("filter.dateYesterday");
									}
									else
										if (filterNumber == 7) {
											return Translations.get("filter.dateTomorrow");
										}
										else
											if (filterNumber == 8) {
												return Translations.get("filter.dateInThisWeek");
											}
			else
				return "-";
	}

	/**
	 * Gives one entry per value that createFilter reads: Date for on, on-or-after and
	 * on-or-before, Integer for month and year, and none for blank, today, yesterday, tomorrow and
	 * this week. Keep it in step with createFilter when adding a code.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Class[] getExpectedDataTypes() {
		Class[] cls = new Class[0];
		
		if(filterNumber == -1)
			cls = new Class[0];
		if(filterNumber == 0)
			cls = new Class[]{ Date.class };
		if(filterNumber == 1)
			cls = new Class[]{ Date.class };
		if(filterNumber == 2)
			cls = new Class[]{ Date.class };
		if(filterNumber == 3)
			cls = new Class[]{ Integer.class };
		if(filterNumber == 4)
			cls = new Class[]{ Integer.class };
		if(filterNumber == 5)
			cls = new Class[0];
		if(filterNumber == 6)
			cls = new Class[0];
		if(filterNumber == 7)
			cls = new Class[0];
		if(filterNumber == 8)
			cls = new Class[0];

		return cls;
	}

	@Override
	public String getName() {
		if(filterNumber == -1)
			return " ";
		else
			if(filterNumber == 0)
				return IS_ON_DATE_FILTER;
			else
				if (filterNumber == 1)
					return IS_ON_OR_AFTER_DATE_FILTER;
				else
					if (filterNumber == 2)
						return IS_ON_OR_BEFORE_DATE_FILTER;
					else
						if (filterNumber == 3)
							return IS_IN_MONTH_DATE_FILTER;
						else
							if (filterNumber == 4)
								return IS_IN_YEAR_DATE_FILTER;
							else
								if (filterNumber == 5)
									return IS_TODAY_DATE_FILTER;
								else
									if (filterNumber == 6)
										return IS_YESTERDAY_DATE_FILTER;
								else
									if (filterNumber == 7)
										return IS_TOMORROW_DATE_FILTER;
								else
									if (filterNumber == 8)
										return IS_THIS_WEEK_DATE_FILTER;
			else
				return "-";
	}

	public FilterFactory getFilterFactory() {
		return this;
	}
	
	/**
	 * isValueFiltered always answers false, so this filter hides no row.
	 */
	@SuppressWarnings("serial")
	private static class BlankFilter extends AbstractFilter{
		public BlankFilter() {
			super();
		}
		@Override
		public boolean isValueFiltered(Object object) {
			return false;
		}
	}
	
	/**
	 * IS ON DATE 
	 */
	@SuppressWarnings("serial")
	private static class DateOnFilter extends AbstractFilter{
		/**
		 * Keeps the chosen date with its time of day, but only DAY_OF_YEAR and YEAR are read
		 * later, so the time has no effect.
		 */
		private Calendar value = new GregorianCalendar();

		public DateOnFilter(Object value){
			// The argument must be a non-null Date. Anything else throws here, while createFilter
			// is running.
			this.value.setTime((Date)value);
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			// In every filter below, true from isValueFiltered hides the value. The try turns a
			// cast failure on a non-Date cell value, or the NullPointerException that setTime
			// throws for null, into a hidden row.
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					// Matches by calendar day in the default time zone. For example, 10:00 and
					// 23:59 on the chosen day pass, while the same day-of-year in another year is
					// hidden.
					if( (value.get(Calendar.DAY_OF_YEAR) != input.get(Calendar.DAY_OF_YEAR)) || (value.get(Calendar.YEAR)!=input.get(Calendar.YEAR)) )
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
	
	/**
	 * IS ON OR AFTER DATE 
	 */
	@SuppressWarnings("serial")
	private static class DateOnOrAfterFilter extends EqualFilter{
		private Calendar value = new GregorianCalendar();

		public DateOnOrAfterFilter(Object value){
			this.value.setTime((Date)value);
			// Truncates the chosen date to 00:00:00.000 in the default time zone, so 14:30 becomes
			// midnight at the start of that day.
			this.value.set(Calendar.HOUR_OF_DAY, 0);
			this.value.set(Calendar.MINUTE, 0);
			this.value.set(Calendar.SECOND, 0);
			this.value.set(Calendar.MILLISECOND, 0);
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					// Compares full instants against the start of the chosen day, so every time on
					// that day counts as on or after it.
					if(input.compareTo(value)<0) 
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
		
	/**
	 * IS ON OR BEFORE DATE 
	 */
	@SuppressWarnings("serial")
	private static class DateOnOrBeforeFilter extends EqualFilter{
		private Calendar value = new GregorianCalendar();

		public DateOnOrBeforeFilter(Object value){
			Date tmpDate = (Date)value;
			Calendar tmpValue = new GregorianCalendar();
			tmpValue.setTime(tmpDate);
			// value becomes the millisecond instant that DateUtils.getDayEndTime returns for the
			// chosen day.
			long endTime = DateUtils.getDayEndTime(tmpValue);
			this.value.setTimeInMillis(endTime);
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					// The bound is inclusive: a cell at exactly that instant is kept, and one a
					// millisecond later is hidden.
					if(input.compareTo(value)>0) 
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

	/**
	 * IS TODAY 
	 */
	@SuppressWarnings("serial")
	private static class DateTodayFilter extends EqualFilter{
		private Calendar value = new GregorianCalendar();

		/**
		 * Captures now once, at construction, not on each check. A filter built before midnight
		 * keeps matching the earlier day after midnight passes.
		 */
		public DateTodayFilter(){
			Date today = new Date();
			value.setTime(today);
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					if( (input.get(Calendar.DAY_OF_YEAR) != value.get(Calendar.DAY_OF_YEAR)) || (input.get(Calendar.YEAR)!=value.get(Calendar.YEAR)) ) 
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

	/**
	 * IS YESTERDAY 
	 */
	@SuppressWarnings("serial")
	private static class DateYesterdayFilter extends EqualFilter{
		private Calendar value = new GregorianCalendar();

		public DateYesterdayFilter(){
			Date today = new Date();
			// Like DateTodayFilter, this fixes today at construction, and isValueFiltered compares
			// against that moment.
			value.setTime(today);
			
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					// Normal case: the cell's day-of-year is one less than today's, and the years
					// match. For example, if today is day 60, cells on day 59 of the same year are
					// kept. On January 1st, today's day-of-year minus one is 0, which no date has,
					// so such cells fall through to the year-change check.
					if( (input.get(Calendar.DAY_OF_YEAR) != value.get(Calendar.DAY_OF_YEAR)-1) || (input.get(Calendar.YEAR)!=value.get(Calendar.YEAR)) ) {

						// year change: today is January 1st, yesterday was December 31st
						if( (input.get(Calendar.YEAR)==value.get(Calendar.YEAR)-1) ) {
							// Passes only when today is January 1st (MONTH 0, DAY_OF_MONTH 1) and
							// the cell, from the year before, is December 31st (MONTH 11).
							if( (value.get(Calendar.DAY_OF_MONTH)==1) && (value.get(Calendar.MONTH)==0) ) {
								if( input.get(Calendar.DAY_OF_MONTH)==31 && input.get(Calendar.MONTH)==11 ) {
									return false;
								}
								else {
									return true;
								}
							}
							else {
								return true;
							}
						}
						else {
							return true;
						}
					}
					else {
						return false;
					}
				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}
	
	/**
	 * IS TOMORROW 
	 */
	@SuppressWarnings("serial")
	private static class DateTomorrowFilter extends EqualFilter{
		private Calendar value = new GregorianCalendar();

		public DateTomorrowFilter(){
			Date today = new Date();
			value.setTime(today);
			
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					// The cell's day-of-year minus one must equal today's, in the same year. For
					// example, if today is day 59, cells on day 60 are kept. On December 31st no
					// cell in the same year can qualify, so the next branch looks for January 1st
					// of the following year.
					if( (value.get(Calendar.DAY_OF_YEAR) != input.get(Calendar.DAY_OF_YEAR)-1) || (value.get(Calendar.YEAR)!=input.get(Calendar.YEAR)) ) {
						
						// year change: today is December 31st, tomorrow is January 1st
						if( (value.get(Calendar.YEAR)==input.get(Calendar.YEAR)-1) ) {
							if( (value.get(Calendar.DAY_OF_MONTH)==31) && (value.get(Calendar.MONTH)==11) ) {
								if( input.get(Calendar.DAY_OF_MONTH)==1 && input.get(Calendar.MONTH)==0 ) {
									return false;
								}
								else {
									return true;
								}
							}
							else {
								return true;
							}
						}
						else {
							return true;
						}
					}
					else {
						return false;
					}
				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}

	/**
	 * IS THIS WEEK 
	 */
	@SuppressWarnings("serial")
	private static class DateThisWeekFilter extends EqualFilter{
		private Calendar value;

		public DateThisWeekFilter(){
			Date today = new Date();
			value = new GregorianCalendar();
			// Fixes the current week at construction, like the other relative filters.
			value.setTime(today);
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					// WEEK_OF_YEAR depends on the default locale's first day of the week and
					// minimal days, so the week bounds vary by locale; near a new year, week 1 can
					// begin in December, so the week-based year is compared.
					if( (input.get(Calendar.WEEK_OF_YEAR) != value.get(Calendar.WEEK_OF_YEAR)) || (input.getWeekYear()!=value.getWeekYear()) )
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
	
	
	
	/**
	 * IS IN MONTH 
	 */
	@SuppressWarnings("serial")
	private static class DateInMonthFilter extends EqualFilter{
		private Calendar value = new GregorianCalendar();

		public DateInMonthFilter(Object object){
			// The argument is a 1-based month number, so 3 becomes Calendar month 2 (March).
			// GregorianCalendar is lenient, so 13 rolls over and matches January. Only MONTH is
			// compared later, so a cell in that month of any year passes.
			value.set(2009, ((Integer)object)-1, 14);
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					if(value.get(Calendar.MONTH)!= input.get(Calendar.MONTH)) {
						return true;
					}
					else {
						return false;
					}
				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}
	
	/**
	 * IS THIS YEAR 
	 */
	@SuppressWarnings("serial")
	private static class DateThisYearFilter extends EqualFilter{
		private Calendar value = new GregorianCalendar();

		public DateThisYearFilter(){
			Date today = new Date();
			value.setTime(today);
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					if(input.get(Calendar.YEAR)!=value.get(Calendar.YEAR))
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

	/**
	 * IS IN YEAR 
	 */
	@SuppressWarnings("serial")
	private static class DateInYearFilter extends EqualFilter{
		private Calendar value = new GregorianCalendar();

		public DateInYearFilter(Object object){
			// Only YEAR is read later, so the fixed month and day don't affect matching. An
			// Integer argument N keeps every cell whose calendar YEAR is N.
			value.set(((Integer)object).intValue(), 5, 14);
		}
		
		@Override
		public boolean isValueFiltered(Object object) {
			if(object instanceof TableCellValue) {
				TableCellValue tcv = (TableCellValue)object;

				try{
					Date sd = (Date)tcv.getValue();
					Calendar input = new GregorianCalendar();
					input.setTime(sd);
					if(input.get(Calendar.YEAR)!=value.get(Calendar.YEAR)) {
						return true;
					}
					else {
						return false;
					}
				}catch(Exception e){
					return true;
				}
			}
			else
				return true;
		}
	}
}
