package com.valrotra.client.plugins;

import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DefaultQueryLinkPlugin implements IQueryLinkPlugin {

	private static Logger log = Logger.getLogger(DefaultQueryLinkPlugin.class);
	
	/**
	 * Shared pattern for dates in links; encoding and decoding must use the same pattern, e.g. a
	 * date written as 03.11.2021 is parsed back with it.
	 */
	protected final static String format = "dd.MM.yyyy";
	protected String separator = "_";

	/**
	 * Subclasses override this to change the date pattern; both convertSimpleValueToString and
	 * convertStringToValue read it, so both directions change together.
	 */
	protected String getDateFormat() {
		return format;
	}
	
	public void configure(CfgNode pluginsConfig, CommandKey key) {
	}

	
	/**
	 * Decides whether a given attribute is to be included in the encoded query link
	 * 
	 * This default implementation includes all non-empty Dialog properties except cloneTarget and appendResult
	 * @throws CommandException
	 */
	@Override
	public boolean includeAttributeInEncodedLink(Attribute attribute, String destWebclientId, boolean webclientIdIsCompatible) throws CommandException {
		// The two Dialog flags are dropped only when the target webclient is compatible; otherwise
		// they pass through the normal empty and type checks.
		if (webclientIdIsCompatible && (attribute.getName().equals("Dialog.cloneTarget") || attribute.getName().equals("Dialog.appendResult")) ) {
			return false;
		}
		// don't add empty attributes
		if (attribute.getStringValue() != null && !attribute.getStringValue().trim().isEmpty()) {
			// A value whose type has no two-letter code could not be decoded later, so it is left
			// out of the link with a warning.
			if (getTypeString(attribute) == null) {
				log.warn("Not supported query link parameter for parameter " + attribute.getName());
				return false;
			}
    		return true;
		}
		return false;
	}

	/**
	 * Generates a 2 letter string that indicates type of the attribute 
	 * 
	 * This default implementation supports:
	 * ST = String
	 * BO = Boolean
	 * DA = Date
	 * SD = ShortDate
	 * DO = Double
	 * FL = Float
	 * NU = Number
	 * 
	 */
	@Override
	public String getTypeString(Attribute attribute) {
		
		Object value = attribute.getValue();
		
		// A ValidValueObject is typed by its wrapped value, so a wrapped String yields "ST", not
		// null.
		if (value instanceof ValidValueObject) {
			return getSimpleTypeString(attribute, ((ValidValueObject)value).getValue());
		}

		return getSimpleTypeString(attribute, value);
	}
	

	/**
	 * Order matters: Double and Float are tested before the Number catch-all, otherwise they would
	 * be coded as "NU". Returns null for unsupported types.
	 */
	protected String getSimpleTypeString(Attribute attribute, Object value) {

		if (value instanceof String) {
			return "ST";
		} else if (value instanceof Boolean) {
			return "BO";
		} else if (value instanceof Date) {
			return "DA";
		} else if (value instanceof ShortDate) {
			return "SD";
		} else if (value instanceof Double) {
			return "DO";
		} else if (value instanceof Float) {
			return "FL";
		} else if (value instanceof Number) {
			return "NU";
		} 
		
		return null;
	}
	

	/**
	 * Converts the given attribute value to a String according to the supplied typeString
	 * 
	 * The supplied typeString must have been created by the same kind of query link plugin
	 * ({@link #getTypeString(Attribute)} must be called first)
	 * 
	 */
	@Override
	public String convertValueToString(Attribute attribute, String typeString) {
		Object value = attribute.getValue();
		
		if (value instanceof ValidValueObject) {
			ValidValueObject vvo = (ValidValueObject)value;
			return convertSimpleValueToString(attribute, typeString, vvo.getValue());
		}
		
		return convertSimpleValueToString(attribute, typeString, value);
	}
	
	/**
	 * The typeString argument is not consulted; the runtime type of the value alone picks the
	 * format.
	 */
	protected String convertSimpleValueToString(Attribute attribute, String typeString, Object value) {

		if (value instanceof String) {
			return value.toString();
		} else if (value instanceof Boolean) {
			return value.toString();
		} else if (value instanceof Date) {
	    	// A new SimpleDateFormat is made per call because the class is not thread-safe.
	    	SimpleDateFormat dateFormater = new SimpleDateFormat(getDateFormat());
	    	return dateFormater.format((Date)value);
		} else if (value instanceof ShortDate) {
			// work with local Date / Time
			Date date = ((ShortDate)value).getInterpretedDate(TimeZone.getDefault());
			SimpleDateFormat shortDateFormater = new SimpleDateFormat(getDateFormat());
			return shortDateFormater.format(date);
		} else if (value instanceof Double || value instanceof Float) {
	    	// always use English formats for decimals
	    	DecimalFormat decimalFormater = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	    	decimalFormater.setMaximumFractionDigits(Integer.MAX_VALUE);
	    	return decimalFormater.format(value);
		} else if (value instanceof Number) {
			// integer values are formatted without fraction digits
			NumberFormat formater = NumberFormat.getIntegerInstance(Locale.ENGLISH);
	    	return formater.format(value);
		}
		
		// Reached for unsupported types; a null value throws NullPointerException here.
		return  value.toString();
	}
		

	/**
	 * This is called before we fetch the dialog for the query and allows subclasses
	 * to prepare the values of the dialog
	 */
	protected void initDialogBeforeGetDialogValues(Properties parameters, Dialog dialog) {}	

	
	/**
	 * @return a dialog of the given EntityType that has been
	 * initialised with the given parameters and which can then
	 * be passed to the server in a "Query" command
	 *
	 * @throws CommandException
	 */
	@Override
	public Dialog prepareDialogForQuery(EntityType entityType, Properties parameters) throws CommandException {

		// get an empty dialog
		Dialog dialog = new Dialog(entityType);
		
		// let subclasses initialise the dialog with default values
		initDialogBeforeGetDialogValues(parameters, dialog);
		
		// fetch the dialog values from the server
    	dialog = ServerApi.getClient().getDialogValues("Query", null, entityType, dialog);
    	// The dialog returned by the server replaces the local one, so values set in
    	// initDialogBeforeGetDialogValues only survive if the server sends them back.
    	dialog.reset();
    	
    	return dialog;
    }
	
	/**
	 * Decides whether a given attribute is to be included in the result
	 * 
	 * This default implementation includes all attributes
	 */
	@Override
	public boolean includeAttributeInDecodedDialog(AttributeKey attributeKey, String typeString, String valueString) throws CommandException {
		return true;
	}

	
	/**
	 * Converts the value string to an object according to the supplied typeString
	 * 
	 * The supplied typeString must have been created by the same kind of query link plugin
	 * ({@link #getTypeString(Attribute)} must be called first)
	 */
	@Override
	public Object convertStringToValue(String typeString, String valueString) throws CommandException {

		try {
			// A null typeString throws NullPointerException here rather than CommandException.
			if (typeString.equals("ST")) {
				return valueString;
			} else if (typeString.equals("BO")) {
				// Any text other than "true" (ignoring case) decodes as false, without an error.
				return Boolean.parseBoolean(valueString);
			} else if (typeString.equals("DA")) {
				SimpleDateFormat dateFormater = new SimpleDateFormat(getDateFormat());
				return dateFormater.parse(valueString);
			} else if (typeString.equals("SD")) {
				SimpleDateFormat shortDateFormater = new SimpleDateFormat(getDateFormat());
				// Lenient parsing by default: "32.01.2021" rolls over to 01.02.2021 instead of
				// failing.
				Date d =  shortDateFormater.parse(valueString);
		        GregorianCalendar calendar = new GregorianCalendar();
		        calendar.setTime(d);
		        // create ShortDate with local Date / Time (no conversion)
		        return new ShortDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
			} else if (typeString.equals("DO")) {
		    	// always use English formats for decimals
		    	DecimalFormat decimalFormater = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
		    	// parseObject returns a Long or Double, not necessarily the original Double or
		    	// Float type.
		    	return decimalFormater.parseObject(valueString);
			} else if (typeString.equals("FL")) {
		    	// always use English formats for decimals
		    	DecimalFormat decimalFormater = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
		    	return decimalFormater.parseObject(valueString);
			} else if (typeString.equals("NU")) {
		    	// always use English formats for numbers
				NumberFormat formater = NumberFormat.getIntegerInstance(Locale.ENGLISH);
				
		    	return formater.parse(valueString);
			} 
		} catch (ParseException e) {
			throw new CommandException("Unable to parse '" + valueString + "' as " + typeString);
		}

		// Reached for any unrecognised code; parse failures are reported above instead.
		throw new CommandException("Unknown field type " + typeString);
	}

}
