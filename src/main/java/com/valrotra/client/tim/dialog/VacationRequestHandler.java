/*
 * Dialog callbacks for a vacation request form. Setting a start date defaults the end date to that
 * week's Friday, and setting either date asks the server for the holidays in the range. Choosing a
 * vacation type sets the three type flags so that only the chosen one is true, and shows the
 * reason field only for unpaid leave. The day count is the weekdays from FromDate to ToDate
 * inclusive, minus holidays marked "+" that fall on weekdays, with half days counting 0.5. The
 * holiday fetch runs as a GetHolidays command, and its dialog update goes through
 * SwingThreadRunner.invokeLater.
 */
package com.valrotra.client.tim.dialog;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.ComponentProperty;
import com.valrotra.client.gui.dialog.model.IComponentProperties;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.Result;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public class VacationRequestHandler
{
    /**
     * These BASE keys are how every callback looks up the dialog fields it reads and writes.
     */
    public static final AttributeKey FromDate = AttributeKey.getInstance("FromDate", "BASE");
    public static final AttributeKey ToDate = AttributeKey.getInstance("ToDate", "BASE");
    public static final AttributeKey DefaultType = AttributeKey.getInstance("DefaultType", "BASE");
    public static final AttributeKey UnpaidType = AttributeKey.getInstance("UnpaidType", "BASE");
    public static final AttributeKey CompensationType = AttributeKey.getInstance("CompensationType", "BASE");
    public static final AttributeKey HolidayValues = AttributeKey.getInstance("HolidayValues", "BASE");
    public static final AttributeKey VacationReason = AttributeKey.getInstance("VacationReason", "BASE");
    public static final AttributeKey Days = AttributeKey.getInstance("Days", "BASE");

    /**
     * Fills ToDate only when FromDate has a value and ToDate is empty, so an end date already
     * entered is kept.
     */
    public void onSettingFromDate(IValueField field, IDialogInfo dialog) {
        IValueField value = dialog.getValueField(ToDate);
        if (field.hasValue() && !value.hasValue()) {
            ShortDate shortDate = (ShortDate) field.getValue();
            Date date = shortDate.getInterpretedDate(TimeZone.getDefault());

            // default the end date to the Friday of the start date's week
            Calendar calendar = new GregorianCalendar();
            // With Monday as first day, FRIDAY is taken within the Monday-to-Sunday week. A
            // Wednesday start gives the Friday two days later, while a Saturday or Sunday start
            // gives the Friday before it.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            // Calendar months are 0-based (January is 0), so 1 is added before building the
            // ShortDate.
            value.setValue(new Attribute(ToDate, new ShortDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))));
        }
    }

    /**
     * Fires on a change to either date but fetches holidays only once both have values; Days is
     * recomputed when the fetch result is applied.
     */
    public void onSettingDate(IValueField field, IDialogInfo dialog) {
        IValueField fromDateField = dialog.getValueField(FromDate);
        IValueField toDateField = dialog.getValueField(ToDate);

        if (fromDateField.hasValue() && toDateField.hasValue()) {
            ShortDate fromDate = (ShortDate) fromDateField.getValue();
            ShortDate toDate = (ShortDate) toDateField.getValue();

            // The lookup runs as a command around a GetHolidays carrying this dialog and the two
            // dates as they are now.
            CommandFactory.createCommand("GetHolidays", new GetHolidays(dialog, fromDate, toDate)).execute();
        }
    }

    public void onSettingVacationType(IValueField field, IDialogInfo dialog) {
        IValueField defaultTypeField = dialog.getValueField(DefaultType);
        IValueField unpaidTypeField = dialog.getValueField(UnpaidType);
        IValueField compensationTypeField = dialog.getValueField(CompensationType);
        IValueField vacationReason = dialog.getValueField(VacationReason);

        // Each flag becomes true only for the field that fired, compared by identity; e.g. picking
        // UnpaidType sets it true and DefaultType and CompensationType false.
        defaultTypeField.setValue(new Attribute(DefaultType, defaultTypeField == field));
        unpaidTypeField.setValue(new Attribute(UnpaidType, unpaidTypeField == field));
        compensationTypeField.setValue(new Attribute(CompensationType, compensationTypeField == field));
        
        // Unpaid leave shows the reason and makes it required, and any other type hides it and
        // drops the requirement. The component properties and the attribute type are both updated
        // so their flags agree.
        if (unpaidTypeField == field){
            IFieldComponent c = vacationReason.getFieldComponent();
            IComponentProperties properties = c.getProperties();
            properties.set(ComponentProperty.REQUIRED, true);
            properties.set(ComponentProperty.HIDDEN, false);
            c.setProperties(properties);
            vacationReason.getAttributeType().setHidden(false);
            vacationReason.getAttributeType().setRequired(true);
        } else {
            IFieldComponent c = vacationReason.getFieldComponent();
            IComponentProperties properties = c.getProperties();
            properties.set(ComponentProperty.REQUIRED, false);
            properties.set(ComponentProperty.HIDDEN, true);
            c.setProperties(properties);
            vacationReason.getAttributeType().setHidden(true);
            vacationReason.getAttributeType().setRequired(false);
        }
    }

    /**
     * Changing holiday marks affects only the deduction, so Days is recomputed without a new
     * server call.
     */
    public void onSettingHolidays(IValueField field, IDialogInfo dialog) {
        calculateAndSetDays(dialog);
    }

    /**
     * Counts workdays between the dates minus marked holidays that fall on weekdays, and shows the
     * count in the Days field when the dialog has one.
     */
    public static void calculateAndSetDays(IDialogInfo dialog) {
        IValueField fromDateField = dialog.getValueField(FromDate);
        IValueField toDateField = dialog.getValueField(ToDate);
        IValueField holidaysField = dialog.getValueField(HolidayValues);

        // Leaves Days unchanged when either date field is missing or empty.
        if (fromDateField == null || toDateField == null) {
            return ;
        }
        if (!fromDateField.hasValue() || !toDateField.hasValue())
            return;
        ShortDate fromDate = (ShortDate) fromDateField.getValue();
        ShortDate toDate = (ShortDate) toDateField.getValue();
        Date fDate = fromDate.getInterpretedDate(TimeZone.getDefault());
        Date tDate = toDate.getInterpretedDate(TimeZone.getDefault());

        int workdays = getWorkdays(fDate, tDate);

        // Keys are the offered holidays and values their marks. Unlike the dates, the
        // HolidayValues field and its map are not null-checked, so a dialog reaching here must
        // have both.
        Map<ValidValueObject, String> holidaysMap = (Map<ValidValueObject, String>) holidaysField.getValue();
        double holidays = 0;
        for (ValidValueObject vvo : holidaysMap.keySet()) {
            if ("+".equals(holidaysMap.get(vvo))) { 
                // LocalDate.parse accepts only ISO yyyy-MM-dd text, so getComparable must return
                // that form or parsing throws DateTimeParseException.
                LocalDate parse = LocalDate.parse(vvo.getComparable());
                // Midnight in the system zone matches the default zone Calendar uses in isWorkday,
                // so the weekday is read consistently.
                Date holidayDate = Date.from(parse.atStartOfDay(ZoneId.systemDefault()).toInstant());
                // Weekend holidays are not deducted because getWorkdays never counted those days.
                if (isWorkday(holidayDate)) {
                    // A "halfADay" property of "true" counts 0.5; any other value, or none, counts
                    // a full day.
                    if ("true".equals(vvo.getProperty("halfADay"))) {
                        holidays += 0.5;
                    } else {
                        holidays += 1;
                    }
                }
            }
        }

        // E.g. Monday to the Friday of the next week gives 10 workdays; with one full and one
        // half-day weekday holiday marked "+", Days becomes 8.5.
        double d = workdays - holidays;
        IValueField daysField = dialog.getValueField(Days);
        if (daysField != null) {
            daysField.setValue(new Attribute(Days, d));
        }
    }

    /**
     * DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so only 1 and 7 are rejected; a weekday
     * holiday still returns true.
     */
    static boolean isWorkday(Date doors) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(doors);
        int day = cal.get(GregorianCalendar.DAY_OF_WEEK);
        if (day == 7 || day == 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Steps one day at a time and counts Monday to Friday; an end before the start gives 0, and
     * Friday to Monday gives 2.
     */
    static int getWorkdays(Date start, Date end) {
        Calendar now = new GregorianCalendar();
        now.setTime(start);
        int workdays = 0;
        // Using "not after" makes the end date inclusive.
        while (!now.getTime().after(end)) {
            int day = now.get(GregorianCalendar.DAY_OF_WEEK);
            if ((day != 7) && (day != 1) ) {
                workdays++;
            }
            // Calendar.add carries over month and year ends, so ranges across them are counted
            // correctly.
            now.add(GregorianCalendar.DATE, 1);
        }
        return workdays;
    }

    /**
     * Command that fetches holidays for the dates it was built with and merges them into the
     * dialog; a later date change creates a new instance.
     */
    public static class GetHolidays extends DefaultExecutable {
        private final IDialogInfo dialog;
        private final ShortDate fromDate;
        private final ShortDate toDate;

        public GetHolidays(IDialogInfo dialog, ShortDate fromDate, ShortDate toDate) {
            this.dialog = dialog;
            this.fromDate = fromDate;
            this.toDate = toDate;
        }

        @Override
        public void performAction(Command command, CommandContext commandContext) throws CommandException {
            // The request is a Dialog entity carrying DateFrom and DateTo, passed to the type
            // service for the BASE Holiday type.
            Dialog entity = new Dialog();
            
            entity.addAttribute(new Attribute("DateFrom", "BASE", fromDate));
            entity.addAttribute(new Attribute("DateTo", "BASE", toDate));
            
            Result result = ServerApi.getClient().callTypeService(MapResult.class, "GetHolidaysForVacationRequestCreation", EntityType.getInstance("BASE", "Holiday"), new Object[]{entity});
            // The cast assumes the service returns a MapResult. The map is final so the Runnable
            // below can use it and overwrite its marks.
            final Map<ValidValueObject, String> newValue = ((MapResult)result).getValue(ValidValueObject.class, String.class);

            SwingThreadRunner.invokeLater(new Runnable() {
                @Override
                public void run() {
                    IValueField holidaysField = dialog.getValueField(HolidayValues);
                    // The current map must be non-null, since containsKey is called on it
                    // directly.
                    Map<ValidValueObject, String> currentValue = (Map)holidaysField.getValue();

                    // Marks already set are kept for holidays still in range, out-of-range ones
                    // are dropped, and new ones keep the server's mark. E.g. current {A:"+"} and
                    // new {A:x, B:y} give {A:"+", B:y}.
                    for (ValidValueObject key : newValue.keySet()) {
                        if (currentValue.containsKey(key)) {
                            newValue.put(key, currentValue.get(key));
                        }
                    }
                    holidaysField.setValue(new Attribute(HolidayValues, newValue));
                    // Recounts with the merged map so Days reflects the new range and the kept
                    // marks.
                    calculateAndSetDays(dialog);
                }
            });
            // Called right after queuing the Runnable, not from inside it, so finishing does not
            // wait for the dialog update.
            commandContext.commandFinished();
        }
    }
}
