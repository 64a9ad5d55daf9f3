/*
 * Builds JIDE text filters for a table column from one of seven fixed names. The constructor maps
 * the name to filterNumber, and createFilter, getConditionString, getExpectedDataTypes and getName
 * all branch on that code, so they must be extended together. Each filter keeps a reference string
 * taken from a TableCellValue or a String and compares it with each cell's getStringValue.
 * isValueFiltered returning true hides the row, and a cell that is not a TableCellValue, or any
 * exception, hides it too.
 */
package com.valrotra.client.customfilter;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.filter.EqualFilter;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterFactory;

import java.util.Locale;

public class StringFilterFactory implements FilterFactory {

	/**
	 * -1 for blank and 0 to 5 for the string kinds. An unmatched name leaves the default 0, which
	 * acts as string equals.
	 */
	private int filterNumber;

	private static final String BLANK_FILTER = "blank";
	private static final String EQUAL_STRING_FILTER = "string equals";
	private static final String NOT_EQUAL_STRING_FILTER = "string not equals";
	private static final String CONTAINS_STRING_FILTER = "string contains";
	private static final String NOT_CONTAINS_STRING_FILTER = "string not contains";
	private static final String STARTS_WITH_STRING_FILTER = "string starts with";
	private static final String ENDS_WITH_STRING_FILTER = "string ends with";

	/**
	 * The name is matched exactly and case-sensitively; a null name throws NullPointerException.
	 */
	public StringFilterFactory(String filterName) {
		if (filterName.equals(BLANK_FILTER)) {
			this.filterNumber = -1;
		}
		if (filterName.equals(EQUAL_STRING_FILTER)) {
			this.filterNumber = 0;
		}
		if (filterName.equals(NOT_EQUAL_STRING_FILTER)) {
			this.filterNumber = 1;
		}
		if (filterName.equals(CONTAINS_STRING_FILTER)) {
			this.filterNumber = 2;
		}
		if (filterName.equals(NOT_CONTAINS_STRING_FILTER)) {
			this.filterNumber = 3;
		}
		if (filterName.equals(STARTS_WITH_STRING_FILTER)) {
			this.filterNumber = 4;
		}
		if (filterName.equals(ENDS_WITH_STRING_FILTER)) {
			this.filterNumber = 5;
		}
	}
	
	
	
	/**
	 * For codes 0 to 5, values must have at least one element, either a TableCellValue or a
	 * String. Any other type fails with ClassCastException in the filter constructor.
	 */
	@Override
	public Filter createFilter(Object... values) {
		if (this.filterNumber == -1) {
			return new BlankFilter();
		}
		if (this.filterNumber == 0) {
			return new StringEqualFilter(values[0]);
		}
		if (this.filterNumber == 1) {
			return new StringNotEqualFilter(values[0]);
		}
		if (this.filterNumber == 2) {
			return new StringContainsFilter(values[0]);
		}
		if (this.filterNumber == 3) {
			return new StringNotContainsFilter(values[0]);
		}
		if (this.filterNumber == 4) {
			return new StringStartsWithFilter(values[0]);
		}
		if (this.filterNumber == 5) {
			return new StringEndsWithFilter(values[0]);
		}
		return null;
	}

	/**
	 * Blank shows three spaces; the other codes look up a filter.string* key in the translation
	 * table.
	 */
	@Override
	public String getConditionString(Locale locale) {
		if (this.filterNumber == -1) {
			return "   ";
		}
		if (this.filterNumber == 0) {
			return Translations.get("filter.stringEqual");
		}
		if (this.filterNumber == 1) {
			return Translations.get("filter.stringNotEqual");
		}
		if (this.filterNumber == 2) {
			return Translations.get("filter.stringContains");
		}
		if (this.filterNumber == 3) {
			return Translations.get("filter.stringNotContains");
		}
		if (this.filterNumber == 4) {
			return Translations.get("filter.stringStartsWith");
		}
		if (this.filterNumber == 5) {
			return Translations.get("filter.stringEndsWith");
		}
		return "-";
	}

	/**
	 * Each operator asks the UI for one TableCellValue, which the filter constructors unwrap with
	 * getStringValue; blank asks for nothing.
	 */
	@Override
	public Class[] getExpectedDataTypes() {
		Class[] cl = new Class[]{String.class};
		if (this.filterNumber == -1) {
			cl = new Class[0];
		}
		if (this.filterNumber == 0) {
			cl = new Class[]{
					TableCellValue.class
			};
		}
		if (this.filterNumber == 1) {
			cl = new Class[]{
					TableCellValue.class
			};
		}
		if (this.filterNumber == 2) {
			cl = new Class[]{
					TableCellValue.class
			};
		}
		if (this.filterNumber == 3) {
			cl = new Class[]{
					TableCellValue.class
			};
		}
		if (this.filterNumber == 4) {
			cl = new Class[]{
					TableCellValue.class
			};
		}
		if (this.filterNumber == 5) {
			cl = new Class[]{
					TableCellValue.class
			};
		}
		return cl;
	}

	/**
	 * Returns the constructor's name constants, except for blank, which gives three spaces like
	 * getConditionString.
	 */
	@Override
	public String getName() {
		if (this.filterNumber == -1) {
			return "   ";
		}
		if (this.filterNumber == 0) {
			return EQUAL_STRING_FILTER;
		}
		if (this.filterNumber == 1) {
			return NOT_EQUAL_STRING_FILTER;
		}
		if (this.filterNumber == 2) {
			return CONTAINS_STRING_FILTER;
		}
		if (this.filterNumber == 3) {
			return NOT_CONTAINS_STRING_FILTER;
		}
		if (this.filterNumber == 4) {
			return STARTS_WITH_STRING_FILTER;
		}
		if (this.filterNumber == 5) {
			return ENDS_WITH_STRING_FILTER;
		}
		return "-";
	}

	@Override
	public FilterFactory getFilterFactory() {
		return this;
	}

	/**
	 * Shows every row.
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
	 * Keeps rows whose text equals the reference exactly, case included. A null reference hides
	 * every row, because equals(null) is false.
	 */
	private static class StringEqualFilter extends EqualFilter {

		private String value;

		public StringEqualFilter(Object value) {
			if (value instanceof TableCellValue) {
				this.value = ((TableCellValue) value).getStringValue();
			} else {
				this.value = (String) value;
			}
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					if (!tcv.getStringValue().equals(this.value)) {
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
	 * Hides rows whose text equals the reference exactly. A cell that is not a TableCellValue, or
	 * whose getStringValue throws, is hidden as well instead of counting as unequal.
	 */
	private static class StringNotEqualFilter extends EqualFilter {

		private String value;

		public StringNotEqualFilter(Object value) {
			if (value instanceof TableCellValue) {
				this.value = ((TableCellValue) value).getStringValue();
			} else {
				this.value = (String) value;
			}
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					if (tcv.getStringValue().equals(this.value)) {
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
	 * Case-insensitive substring match: both sides are lowercased with Locale.ENGLISH, so a
	 * reference of Ab keeps a cell reading xaBy. The fixed locale keeps the lowercasing
	 * independent of the user's default locale.
	 */
	private static class StringContainsFilter extends EqualFilter {

		private String value;

		public StringContainsFilter(Object value) {
			if (value instanceof TableCellValue) {
				this.value = ((TableCellValue) value).getStringValue();
			} else {
				this.value = (String) value;
			}
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					if (!tcv.getStringValue().toLowerCase(Locale.ENGLISH).contains(this.value.toLowerCase(Locale.ENGLISH))) {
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
	 * Inverse of the contains test, with the same lowercasing. A cell whose getStringValue call or
	 * lowercasing throws is hidden rather than counted as not containing the reference.
	 */
	private static class StringNotContainsFilter extends EqualFilter {

		private String value;

		public StringNotContainsFilter(Object value) {
			if (value instanceof TableCellValue) {
				this.value = ((TableCellValue) value).getStringValue();
			} else {
				this.value = (String) value;
			}
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					if (tcv.getStringValue().toLowerCase(Locale.ENGLISH).contains(this.value.toLowerCase(Locale.ENGLISH))) {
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
	 * Case-insensitive prefix test, lowercased with Locale.ENGLISH like the contains filter.
	 */
	private static class StringStartsWithFilter extends EqualFilter {

		private String value;

		public StringStartsWithFilter(Object value) {
			if (value instanceof TableCellValue) {
				this.value = ((TableCellValue) value).getStringValue();
			} else {
				this.value = (String) value;
			}
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					if (!tcv.getStringValue().toLowerCase(Locale.ENGLISH).startsWith(this.value.toLowerCase(Locale.ENGLISH))) {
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
	 * Case-insensitive suffix test: a reference of ING keeps a cell reading Testing.
	 */
	private static class StringEndsWithFilter extends EqualFilter {

		private String value;

		public StringEndsWithFilter(Object value) {
			if (value instanceof TableCellValue) {
				this.value = ((TableCellValue) value).getStringValue();
			} else {
				this.value = (String) value;
			}
		}

		@Override
		public boolean isValueFiltered(Object object) {
			if (object instanceof TableCellValue) {
				try {
					TableCellValue tcv = (TableCellValue) object;
					if (!tcv.getStringValue().toLowerCase(Locale.ENGLISH).endsWith(this.value.toLowerCase(Locale.ENGLISH))) {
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
