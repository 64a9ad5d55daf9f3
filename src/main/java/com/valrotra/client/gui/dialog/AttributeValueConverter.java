/*
 * Converts attribute values between display strings and numbers, using either the JVM default
 * locale or the translator's locale, depending on an application setting. The parse methods use
 * the type's decimal pattern or a shared default parse format and reject input unless the whole
 * string is consumed. Formatting dispatches on the value's runtime class, and the overload that
 * takes a type first applies the type's decimal or date pattern. Default formats are built lazily
 * from translation keys or locale defaults and cached in static fields; reset clears them so later
 * calls rebuild them from the current locale and translations.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.Application;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.tools.translator.Translations;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class AttributeValueConverter {

	private static final String DATE_TIME_FORMAT = "DialogForm.DateToStringConversion.format";
	private static final String SHORT_DATE_FORMAT = "DialogForm.ShortDateToStringConversion.format";
	private static final String DECIMAL_FORMAT = "DialogForm.DoubleToStringConversion.format";
	private static final String INTEGER_FORMAT = "DialogForm.IntegerToStringConversion.format";
	private static final String DECIMAL_PARSE_FORMAT = "DialogForm.StringToDoubleConversion.format";
	private static final String INTEGER_PARSE_FORMAT = "DialogForm.StringToIntegerConversion.format";

	/**
	 * Each cache stays null until its first use and returns to null on reset.
	 */
	private static transient DecimalFormat integerFormater = null;
	private static transient DecimalFormat integerParseFormater = null;
	private static transient DecimalFormat decimalFormater = null;
	private static transient DecimalFormat decimalParseFormater = null;
	private static transient SimpleDateFormat dateFormater = null;
	private static transient SimpleDateFormat shortDateFormater = null;

	public static void reset() {
		decimalFormater = null;
		decimalParseFormater = null;
		integerFormater = null;
		integerParseFormater = null;
		dateFormater = null;
		shortDateFormater = null;
	}

	public static double parseDoubleString(String s, AttributeType type) throws ParseException {
		DecimalFormat format;
		if (type.getDecimalPattern() != null) {
			// A type pattern builds a fresh format on every call; only the defaults are cached.
			format = new DecimalFormat(type.getDecimalPattern(), new DecimalFormatSymbols(getLocale()));
		} else {
			format = getDefaultDecimalParseFormat();
		}

		// Parsing with a ParsePosition stops at the first unusable character without throwing, so
		// the end index is checked against the length: "12abc" stops at index 2 of 5 and throws
		// with offset 2.
		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(s, pos);
		if (s.length() != pos.getIndex() || n == null) {
			throw new ParseException(Translations.get("view.form.validation.double.message", s, ""), pos.getIndex());
		}
		return n.doubleValue();
	}

	public static int parseIntegerString(String s, AttributeType type) throws ParseException {
		DecimalFormat format;
		if (type.getDecimalPattern() != null) {
			format = new DecimalFormat(type.getDecimalPattern(), new DecimalFormatSymbols(getLocale()));
		} else {
			format = getDefaultIntegerParseFormat();
		}

		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(s, pos);
		if (s.length() != pos.getIndex() || n == null) {
			throw new ParseException(Translations.get("view.form.validation.integer.message", s, ""), pos.getIndex());
		} else if (n.longValue() > Integer.MAX_VALUE || n.longValue() < Integer.MIN_VALUE || n.doubleValue() != n.longValue()) {
			throw new ParseException(Translations.get("view.form.validation.integer.message", s, ""), pos.getIndex());
		}
		return n.intValue();
	}

	public static long parseLongString(String s, AttributeType type) throws ParseException {
		DecimalFormat format;
		if (type.getDecimalPattern() != null) {
			format = new DecimalFormat(type.getDecimalPattern(), new DecimalFormatSymbols(getLocale()));
		} else {
			format = getDefaultIntegerParseFormat();
		}

		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(s, pos);
		// Only whole values pass: with a fractional type pattern "2.5" is rejected while "2.0"
		// gives 2.
		if (s.length() != pos.getIndex() || n == null || n.doubleValue() != Math.floor(n.doubleValue())) {
			throw new ParseException(Translations.get("view.form.validation.long.message", s, ""), pos.getIndex());
		}
		return n.longValue();
	}

	private static DecimalFormat getDefaultDecimalFormat() {
		if (decimalFormater == null) {
			// A translation for the key supplies the pattern; otherwise the locale's standard
			// number format is used, cast to DecimalFormat.
			if (Translations.getTranslator().hasTranslation(DECIMAL_FORMAT))
				decimalFormater = new DecimalFormat(Translations.get(DECIMAL_FORMAT), new DecimalFormatSymbols(getLocale()));
			else
				decimalFormater = (DecimalFormat) NumberFormat.getInstance(getLocale());
		}
		return decimalFormater;
	}

	private static Locale getLocale() {
		// Read on every call, but a cached default format keeps the locale that held when it was
		// built.
		return Application.instance().getBooleanSetting("use-number-format-system-default-locale", false) ? Locale.getDefault() : Translations.getTranslator().getLocale();
	}

	private static DecimalFormat getDefaultDecimalParseFormat() {
		if (decimalParseFormater == null) {
			if (Translations.getTranslator().hasTranslation(DECIMAL_PARSE_FORMAT))
				decimalParseFormater = new DecimalFormat(Translations.get(DECIMAL_PARSE_FORMAT), new DecimalFormatSymbols(getLocale()));
			else
				decimalParseFormater = (DecimalFormat) NumberFormat.getInstance(getLocale());
		}
		return decimalParseFormater;
	}

	private static DecimalFormat getDefaultIntegerFormat() {
		if (integerFormater == null) {
			// The locale's integer instance is the fallback, so formatting through it shows no
			// fractional digits.
			if (Translations.getTranslator().hasTranslation(INTEGER_FORMAT))
				integerFormater = new DecimalFormat(Translations.get(INTEGER_FORMAT), new DecimalFormatSymbols(getLocale()));
			else
				integerFormater = (DecimalFormat) NumberFormat.getIntegerInstance(getLocale());
		}
		return integerFormater;
	}

	private static DecimalFormat getDefaultIntegerParseFormat() {
		if (integerParseFormater == null) {
			if (Translations.getTranslator().hasTranslation(INTEGER_PARSE_FORMAT))
				integerParseFormater = new DecimalFormat(Translations.get(INTEGER_PARSE_FORMAT), new DecimalFormatSymbols(getLocale()));
			else
				integerParseFormater = (DecimalFormat) NumberFormat.getIntegerInstance(getLocale());
		}
		return integerParseFormater;
	}

	public static String convertValueToString(Object value) {
		if (value == null) {
			return "";
		} else if (value instanceof GregorianCalendar) {
			// Calendars are turned into a Date and passed through this method again.
			return convertValueToString(((GregorianCalendar) value).getTime());
		} else if (value instanceof Date) {
			// The pattern defaults to "dd.MM.yyyy" unless translated; SimpleDateFormat built this
			// way uses the JVM default locale, not getLocale.
			if (dateFormater == null) {
				String format = "dd.MM.yyyy";
				if (Translations.getTranslator().hasTranslation(DATE_TIME_FORMAT)) {
					format = Translations.get(DATE_TIME_FORMAT);
				}
				dateFormater = new SimpleDateFormat(format);
			}
			return dateFormater.format((Date) value);
		} else if (value instanceof ShortDate) {
			// A ShortDate is interpreted in the JVM default time zone before formatting.
			Date date = ((ShortDate) value).getInterpretedDate(TimeZone.getDefault());
			if (shortDateFormater == null) {
				String format = "dd.MM.yyyy";
				if (Translations.getTranslator().hasTranslation(SHORT_DATE_FORMAT)) {
					format = Translations.get(SHORT_DATE_FORMAT);
				}
				shortDateFormater = new SimpleDateFormat(format);
			}
			return shortDateFormater.format(date);
		} else if (value instanceof Boolean) {
			// Booleans map to the translation keys "boolean.true" and "boolean.false".
			return Translations.get("boolean." + value.toString());
		} else if ((value instanceof Double) || (value instanceof Float)) {
			return getDefaultDecimalFormat().format(((Number) value).doubleValue());
		}
		else if (value instanceof Number) {
			// Any other Number, such as Integer or Long, goes through the integer format, so a
			// fractional part is not shown.
			return getDefaultIntegerFormat().format(value);
		}
		else if(value instanceof ImageAttribute){
			// Images have no text form and show as an empty string.
			return "";
		}
		else {
			return value.toString();
		}
	}

	public static String convertValueToString(Object value, AttributeType type) {

		if (type == null) {
			return convertValueToString(value);
		}

		// Any Number with a decimal pattern is formatted through doubleValue with a new format, so
		// a Long uses the same pattern as a Double.
		if (value instanceof Number && type.getDecimalPattern() != null) {
			DecimalFormat format = new DecimalFormat(type.getDecimalPattern(), new DecimalFormatSymbols(getLocale()));
			return format.format(((Number) value).doubleValue());
		}

		if (value instanceof ShortDate && type.getDatePattern() != null) {
			String datePattern = type.getDatePattern();
			Translations translator = Translations.getTranslator();
			// The type's date pattern may itself be a translation key; if the translator knows it
			// the translated text becomes the pattern, otherwise it is used literally.
			if (translator.hasTranslation(datePattern)) {
				datePattern = translator.translate(datePattern);
			}
			return new SimpleDateFormat(datePattern).format(((ShortDate) value).getInterpretedDate(TimeZone.getDefault()));
		}

		if (value instanceof Date && type.getDatePattern() != null) {
			String datePattern = type.getDatePattern();
			Translations translator = Translations.getTranslator();
			if (translator.hasTranslation(datePattern)) {
				datePattern = translator.translate(datePattern);
			}
			return new SimpleDateFormat(datePattern).format((Date) value);
		}

		// Values the type has no pattern for fall back to the default conversion above.
		return convertValueToString(value);
	}
}
