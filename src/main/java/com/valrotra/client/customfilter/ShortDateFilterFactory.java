/*
 * Turns one of ten fixed filter names into a numeric code at construction, then builds JIDE date
 * filters for a table column from that code. The code in filterNumber drives the work:
 * createFilter, getConditionString, getExpectedDataTypes and getName all branch on it. A new
 * filter kind therefore needs a name constant, a mapping in determinateFilterNumber and a branch
 * in each of those four methods. Each filter reads a ShortDate out of a TableCellValue cell, turns
 * it into a Date in the JVM default time zone and compares calendar fields. Following JIDE's
 * convention, isValueFiltered returning true hides the row.
 */
package com.valrotra.client.customfilter;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.datamodel.ShortDate;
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
import java.util.TimeZone;

public class ShortDateFilterFactory implements FilterFactory {

	/**
	 * Code chosen by determinateFilterNumber: -1 for blank and 0 to 8 for the date kinds. A name
	 * that matches no constant leaves the Java default 0, so such a factory behaves as the
	 * date-is-on filter.
	 */
	private int filterNumber;

	/**
	 * The names are matched exactly and case-sensitively with String.equals, and getName returns
	 * the same strings for codes 0 to 8.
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
	
	private AutoFilterTableHeader firstHeader;
	private AutoFilterTableHeader secondHeader;

	public ShortDateFilterFactory(String filterName) {
		determinateFilterNumber(filterName);
	}
	
	/**
	 * A chain of independent equality checks; the names are distinct, so at most one assignment
	 * happens. A null filterName throws NullPointerException on the first check.
	 */
	private void determinateFilterNumber(String filterName) {
		if (filterName.equals(BLANK_FILTER)) {
			filterNumber = -1;
		}
		if (filterName.equals(IS_ON_DATE_FILTER)) {
			filterNumber = 0;
		}
		if (filterName.equals(IS_ON_OR_AFTER_DATE_FILTER)) {
			filterNumber = 1;
		}
		if (filterName.equals(IS_ON_OR_BEFORE_DATE_FILTER)) {
			filterNumber = 2;
		}
		if (filterName.equals(IS_IN_MONTH_DATE_FILTER)) {
			filterNumber = 3;
		}
		if (filterName.equals(IS_IN_YEAR_DATE_FILTER)) {
			filterNumber = 4;
		}
		if (filterName.equals(IS_TODAY_DATE_FILTER)) {
			filterNumber = 5;
		}
		if (filterName.equals(IS_YESTERDAY_DATE_FILTER)) {
			filterNumber = 6;
		}
		if (filterName.equals(IS_TOMORROW_DATE_FILTER)) {
			filterNumber = 7;
		}
		if (filterName.equals(IS_THIS_WEEK_DATE_FILTER)) {
			filterNumber = 8;
		}
	}
	
	/**
	 * Precondition: for codes 0 to 4, values must hold at least one element of the type
	 * getExpectedDataTypes reports, because values[0] is read and then cast to Date or Integer in
	 * the filter constructor. An empty array throws ArrayIndexOutOfBoundsException. Codes -1 and 5
	 * to 8 ignore values.
	 */
	@Override
	public Filter createFilter(Object... values) {
		if (this.filterNumber == -1) {
			return new BlankFilter();
		}
		if (this.filterNumber == 0) {
			return new DateOnFilter(values[0]);
		}
		if (this.filterNumber == 1) {
			return new DateOnOrAfterFilter(values[0]);
		}
		if (this.filterNumber == 2) {
			return new DateOnOrBeforeFilter(values[0]);
		}
		if (this.filterNumber == 3) {
			return new DateInMonthFilter(values[0]);
		}
		if (this.filterNumber == 4) {
			return new DateInYearFilter(values[0]);
		}
		if (this.filterNumber == 5) {
			return new DateTodayFilter();
		}
		if (this.filterNumber == 6) {
			return new DateYesterdayFilter();
		}
		if (this.filterNumber == 7) {
			return new DateTomorrowFilter();
		}
		if (this.filterNumber == 8) {
			return new DateThisWeekFilter();
		}
		return null;
	}

	/**
	 * The label for each code comes from the translation table under a filter.date* key; blank
	 * shows a single space.
	 */
	@Override
	public String getConditionString(Locale locale) {
		if (this.filterNumber == -1) {
			return " ";
		}
		if (this.filterNumber == 0) {
			return Translations.get("filter.dateOn");
		}
		if (this.filterNumber == 1) {
			return Translations.get("filter.dateOnOrAfter");
		}
		if (this.filterNumber == 2) {
			return Translations.get("filter.dateOnOrBefore");
		}
		if (this.filterNumber == 3) {
			return Translations.get("filter.dateInMonth");
		}
		if (this.filterNumber == 4) {
			return Translations.get("filter.dateInYear");
		}
		if (this.filterNumber == 5) {
			return Translations.get("filter.dateToday");
		}
		if (this.filterNumber == 6) {
			return Translations.get("filter.dateYesterday");
		}
		if (this.filterNumber == 7) {
			return Translations.get("filter.dateTomorrow");
		}
		if (this.filterNumber == 8) {
			return Translations.get("filter.dateInThisWeek");
		}
		return "-";
	}

	/**
	 * Tells the JIDE filter UI which values to ask the user for: one Date for on, on-or-after and
	 * on-or-before; one Integer for month and year; none for blank and the relative-day kinds.
	 * These types must stay in step with the casts in the filter constructors.
	 */
	@Override
	public Class[] getExpectedDataTypes() {
		Class[] cls = new Class[0];
		if (this.filterNumber == -1) {
			cls = new Class[0];
		}
		if (this.filterNumber == 0) {
			cls = new Class[]{
					Date.class
			};
		}
		if (this.filterNumber == 1) {
			cls = new Class[]{
					Date.class
			};
		}
		if (this.filterNumber == 2) {
			cls = new Class[]{
					Date.class
			};
		}
		if (this.filterNumber == 3) {
			cls = new Class[]{
					Integer.class
			};
		}
		if (this.filterNumber == 4) {
			cls = new Class[]{
					Integer.class
			};
		}
		if (this.filterNumber == 5) {
			cls = new Class[0];
		}
		if (this.filterNumber == 6) {
			cls = new Class[0];
		}
		if (this.filterNumber == 7) {
			cls = new Class[0];
		}
		if (this.filterNumber == 8) {
			cls = new Class[0];
		}
		return cls;
	}

	/**
	 * Blank reports a single space here, as getConditionString does; codes 0 to 8 return the
	 * strings the constructor matches.
	 */
	@Override
	public String getName() {
		if (this.filterNumber == -1) {
			return " ";
		}
		if (this.filterNumber == 0) {
			return IS_ON_DATE_FILTER;
		}
		if (this.filterNumber == 1) {
			return IS_ON_OR_AFTER_DATE_FILTER;
		}
		if (this.filterNumber == 2) {
			return IS_ON_OR_BEFORE_DATE_FILTER;
		}
		if (this.filterNumber == 3) {
			return IS_IN_MONTH_DATE_FILTER;
		}
		if (this.filterNumber == 4) {
			return IS_IN_YEAR_DATE_FILTER;
		}
		if (this.filterNumber == 5) {
			return IS_TODAY_DATE_FILTER;
		}
		if (this.filterNumber == 6) {
			return IS_YESTERDAY_DATE_FILTER;
		}
		if (this.filterNumber == 7) {
			return IS_TOMORROW_DATE_FILTER;
		}
		if (this.filterNumber == 8) {
			return IS_THIS_WEEK_DATE_FILTER;
		}
		return "-";
	}

	/**
	 * The factory serves as its own FilterFactory, so JIDE gets this same instance, with its
	 * filterNumber, back.
	 */
	@Override
	public FilterFactory getFilterFactory() {
		return this;
	}

	/**
	 * Hides nothing: isValueFiltered is false for every input, null included.
	 */
	private static class BlankFilter extends AbstractFilter {
		public BlankFilter() {
		}
		@Override
		public boolean isValueFiltered(Object object) {
			return false;
		}
	}

	/**
	 * Keeps rows whose cell falls on the same calendar day as the chosen date. Only DAY_OF_YEAR
	 * and YEAR are compared, so the time of day on either side does not matter.
	 */
	private static class DateOnFilter extends AbstractFilter {

		private Calendar value = new GregorianCalendar();

		public DateOnFilter(Object value) {
			// A non-Date argument throws ClassCastException here, when the filter is created, not
			// later while filtering.
			this.value.setTime((Date) value);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			// The row is hidden rather than shown in these cases: the cell is not a
			// TableCellValue, its value is not a ShortDate, or anything in the block throws, a
			// null value included.
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					// Both fields must match. The same DAY_OF_YEAR in another year, for example
					// day 64 of two different years, is still hidden.
					if (this.value.get(GregorianCalendar.DAY_OF_YEAR) != input.get(GregorianCalendar.DAY_OF_YEAR) ||
							this.value.get(GregorianCalendar.YEAR) != input.get(GregorianCalendar.YEAR)) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps rows from the start of the chosen day onward.
	 */
	private static class DateOnOrAfterFilter extends EqualFilter {

		private Calendar value = new GregorianCalendar();

		public DateOnOrAfterFilter(Object value) {
			// Truncating to midnight turns the bound into the start of the day. A chosen date at
			// 14:30 becomes 00:00 of that day, so cells from earlier that same day are not hidden.
			this.value.setTime((Date) value);
			this.value.set(GregorianCalendar.HOUR_OF_DAY, 0);
			this.value.set(GregorianCalendar.MINUTE, 0);
			this.value.set(GregorianCalendar.SECOND, 0);
			this.value.set(GregorianCalendar.MILLISECOND, 0);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					// This compares full instants against the start of the chosen day, so any cell
					// on the chosen day is kept whatever its interpreted time.
					if (input.compareTo(this.value) < 0) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps rows up to the bound that DateUtils.getDayEndTime gives for the chosen day. Cells
	 * strictly after that instant are hidden, and a cell equal to it is kept.
	 */
	private static class DateOnOrBeforeFilter extends EqualFilter {

		private Calendar value = new GregorianCalendar();

		public DateOnOrBeforeFilter(Object value) {
			Date tmpDate = (Date) value;
			Calendar tmpValue = new GregorianCalendar();
			tmpValue.setTime(tmpDate);
			long endTime = DateUtils.getDayEndTime(tmpValue);
			this.value.setTimeInMillis(endTime);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					if (input.compareTo(this.value) > 0) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps rows whose cell lies on the day the filter was created. The current moment is read
	 * once in the constructor, so a filter left applied past midnight still matches its creation
	 * day until a new filter is built.
	 */
	private static class DateTodayFilter extends EqualFilter {

		private Calendar value = new GregorianCalendar();

		public DateTodayFilter() {
			Date today = new Date();
			this.value.setTime(today);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					// Same day test as DateOnFilter, run against the moment captured at
					// construction.
					if (input.get(GregorianCalendar.DAY_OF_YEAR) != this.value.get(GregorianCalendar.DAY_OF_YEAR) ||
							input.get(GregorianCalendar.YEAR) != this.value.get(GregorianCalendar.YEAR)) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps only rows dated the day before the filter's creation day. The first test alone would
	 * miss the year boundary: on January 1st the current DAY_OF_YEAR is 1, so that test would look
	 * for day 0.
	 */
	private static class DateYesterdayFilter extends EqualFilter {

		private Calendar value = new GregorianCalendar();

		public DateYesterdayFilter() {
			Date today = new Date();
			this.value.setTime(today);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					// the second branch covers today being January 1st and the input December 31st of last year
					if ((input.get(GregorianCalendar.DAY_OF_YEAR) == this.value.get(GregorianCalendar.DAY_OF_YEAR) - 1 &&
							input.get(GregorianCalendar.YEAR) == this.value.get(GregorianCalendar.YEAR)) ||
							(input.get(GregorianCalendar.YEAR) == this.value.get(GregorianCalendar.YEAR) - 1 &&
							input.get(GregorianCalendar.DAY_OF_MONTH) == 31 &&
							input.get(GregorianCalendar.MONTH) == GregorianCalendar.DECEMBER &&
							this.value.get(GregorianCalendar.DAY_OF_MONTH) == 1 &&
							this.value.get(GregorianCalendar.MONTH) == GregorianCalendar.JANUARY)) {
						return false;
					} else {
						return true;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps only rows dated the day after the filter's creation day. On December 31st the first
	 * test needs an input DAY_OF_YEAR of 366, or 367 in a leap year, within the same year, which
	 * no January 1st gives.
	 */
	private static class DateTomorrowFilter extends EqualFilter {

		private Calendar value = new GregorianCalendar();

		public DateTomorrowFilter() {
			Date today = new Date();
			this.value.setTime(today);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					// the second branch covers today being December 31st and the input January 1st of next year
					if ((this.value.get(GregorianCalendar.DAY_OF_YEAR) == input.get(GregorianCalendar.DAY_OF_YEAR) - 1 &&
							this.value.get(GregorianCalendar.YEAR) == input.get(GregorianCalendar.YEAR)) ||
							(this.value.get(GregorianCalendar.YEAR) == input.get(GregorianCalendar.YEAR) - 1 &&
							this.value.get(GregorianCalendar.DAY_OF_MONTH) == 31 &&
							this.value.get(GregorianCalendar.MONTH) == GregorianCalendar.DECEMBER &&
							input.get(GregorianCalendar.DAY_OF_MONTH) == 1 &&
							input.get(GregorianCalendar.MONTH) == GregorianCalendar.JANUARY)) {
						return false;
					} else {
						return true;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps rows in the current week. A GregorianCalendar built with no arguments uses the default
	 * locale, so the first day of the week and the WEEK_OF_YEAR numbering follow that locale. Both
	 * calendars share that locale, so the comparison stays consistent.
	 */
	private static class DateThisWeekFilter extends EqualFilter {

		private Calendar value;

		public DateThisWeekFilter() {
			Date today = new Date();
			this.value = new GregorianCalendar();
			this.value.setTime(today);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);

					// A row is kept only when the week number and the week-based year both match the
					// current ones.
					if (input.get(GregorianCalendar.WEEK_OF_YEAR) != this.value.get(GregorianCalendar.WEEK_OF_YEAR) ||
							input.getWeekYear() != this.value.getWeekYear()) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps rows in the chosen month of any year.
	 */
	private static class DateInMonthFilter extends EqualFilter {

		private Calendar value = new GregorianCalendar();

		/**
		 * The Integer argument is a 1-based month, so 3 becomes Calendar month 2, March.
		 * Out-of-range input rolls over leniently: 13 ends up as January, month 0.
		 */
		public DateInMonthFilter(Object value) {
			// only the month is compared; year and day are placeholders
			this.value.set(2009, ((Integer) value).intValue() - 1, 14);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					if (this.value.get(GregorianCalendar.MONTH) != input.get(GregorianCalendar.MONTH)) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps rows dated in the calendar year that is current when the filter is created.
	 */
	private static class DateThisYearFilter extends EqualFilter {

		private Calendar value = new GregorianCalendar();

		public DateThisYearFilter() {
			Date today = new Date();
			this.value.setTime(today);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					if (input.get(GregorianCalendar.YEAR) != this.value.get(GregorianCalendar.YEAR)) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps rows in the chosen year, which is passed as a plain Integer year number.
	 */
	private static class DateInYearFilter extends EqualFilter {

		private Calendar value = new GregorianCalendar();

		public DateInYearFilter(Object value) {
			// Later only YEAR is read, so the fixed month and day, and the time of day left over
			// from construction, do not affect the result.
			this.value.set(((Integer) value).intValue(), GregorianCalendar.JUNE, 14);
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					ShortDate sd = (ShortDate) tcv.getValue();
					Date date = sd.getInterpretedDate(TimeZone.getDefault());
					Calendar input = new GregorianCalendar();
					input.setTime(date);
					if (input.get(GregorianCalendar.YEAR) != this.value.get(GregorianCalendar.YEAR)) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			} else {
				return true;
			}
		}
	}
}
