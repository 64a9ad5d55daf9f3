package com.valrotra.client.tim.validator;

import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.tools.translator.Translations;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Fills the calendar week, year and the following weekday dates of a timesheet from the Monday
 * chosen in the date field.
 */
public class FillTimeSheetWeekAndDate
{
	private static Logger	log	= Logger.getLogger(FillTimeSheetWeekAndDate.class);

	public FillTimeSheetWeekAndDate()
	{
	}


	public void fill(IValueField valueField, IDialogInfo dialogInfo) throws CommandException {
		ShortDate date = (ShortDate) valueField.getValue();
		// An emptied field, also the one cleared below for a day other than Monday, leaves nothing
		// to fill.
		if( date == null )
		{
			return;
		}

		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date.getInterpretedDate(TimeZone.getDefault()));

		boolean errorBool = false;
		// Only a Monday is accepted; any other weekday marks the input invalid and blanks every
		// derived field.
		if( cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY )
		{
			errorBool = true;
		}

		IValueField valueFieldW = dialogInfo.getValueField(AttributeKey
				.getInstance("CalendarWeek", "BASE"));
		if( errorBool )
		{
			valueFieldW.clear();
		}
		else
		{
			// WEEK_OF_YEAR follows the default locale's week rules, so the same Monday can yield a
			// different week number elsewhere.
			valueFieldW.setValue(new Attribute(Integer.valueOf(cal.get(Calendar.WEEK_OF_YEAR))));
		}

		//fill up the Year
		valueFieldW = dialogInfo.getValueField(AttributeKey
				.getInstance("Year", "BASE"));
		if( errorBool )
		{
			valueFieldW.clear();		//set value to blank if wrong date value selected
		}
		else
		{
			// This is the week-based year of the Monday, so a week starting on Monday 29 December
			// can get the following year.
			valueFieldW.setValue(new Attribute(Integer.valueOf(cal.getWeekYear())));
		}

		//fill up the weekday dates
		for( int i = 2; i < 6; i++ )
		{
			// The loop runs for i = 2..5, filling ActivityDate2 to ActivityDate5 with Tuesday to
			// Friday.
			String dateAttrName = "ActivityDate" + i;

			valueFieldW = dialogInfo.getValueField(AttributeKey
					.getInstance(dateAttrName, "BASE"));
			if( errorBool )
			{
				valueFieldW.clear();
			}
			else
			{
				//get next week day date
				cal.add(Calendar.DAY_OF_MONTH, 1);
				// Calendar months are zero-based, so one is added; a Monday of 28 February gives 1
				// March for ActivityDate2.
				ShortDate sDate = new ShortDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
						cal.get(Calendar.DAY_OF_MONTH));

				//set it as value
				valueFieldW.setValue(new Attribute(sDate));
			}
		}

		// The derived fields are cleared before throwing, so they never keep values from an
		// earlier valid Monday.
		if( errorBool )
		{
			valueField.clear();
			valueField.setValidationError(true);
			String dateText = AttributeValueConverter.convertValueToString(date,
					valueField.getAttributeType());
			// The message shows the rejected date as text formatted for the field's attribute
			// type.
			throw new IllegalArgumentException(Translations.get("message.tim.not.valid.monday.value", dateText));
		}
	}//public void fill...

}
