/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.AttributeTypeListResult;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * The time sheets of the tim module: weekly time sheets (Timesheet) of a user with their day
 * entries (DayEntry, role DayEntries), copied and filled from another week, closed per month and
 * reopened (TimesheetWorkflow), printed as PDF with the user's uploaded signature
 * (ReportTimeSheet, UploadSignature); vacation requests with the holidays in their range, the days
 * they take and the mail asking for approval (GetRequestContent); reminder mails (SendRemiderMail),
 * kept as Mail objects.
 */
public class TimesheetServices implements ServiceHandler
{
	static final String BASE = BaseTypes.BASE;
	static final EntityType TIMESHEET = EntityType.getInstance(BASE, "Timesheet"); //$NON-NLS-1$
	static final EntityType DAY_ENTRY = EntityType.getInstance(BASE, "DayEntry"); //$NON-NLS-1$
	static final EntityType BASE_USER = EntityType.getInstance(BASE, "BaseUser"); //$NON-NLS-1$
	static final EntityType ORDER = EntityType.getInstance(BASE, "Order"); //$NON-NLS-1$
	static final EntityType HOLIDAY = EntityType.getInstance(BASE, "Holiday"); //$NON-NLS-1$
	static final EntityType VACATION_REQUEST = EntityType.getInstance(BASE, "VacationRequest"); //$NON-NLS-1$
	static final EntityType MAIL = EntityType.getInstance(BASE, "Mail"); //$NON-NLS-1$
	static final EntityType ROOT = EntityType.getInstance(BASE, "Root"); //$NON-NLS-1$
	static final String DAY_ENTRIES = "DayEntries"; //$NON-NLS-1$

	private ServiceRegistry registry;

	/** The type whose attributes make the form of a service, for the forms of this area. */
	private final Map<String, EntityType> forms = new LinkedHashMap<>();

	/** Activity (order) per vacation type, as SetActivitiesForVacationTypes sets them. */
	private final Map<String, Object> vacationActivities = new LinkedHashMap<>();

	@Override
	public void defineModel(StandinModel m)
	{
		StandinModel.Type user = m.type(BASE, "BaseUser", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		user.attr("VacationDays", "integer").defaultValue("30"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		user.attr("VacationDaysTaken", "double").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		user.attr("VacationDaysLeft", "double").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		user.attr("Signature").hidden(); //$NON-NLS-1$

		StandinModel.Type sheet = m.type(BASE, "Timesheet", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.attr("Name").readOnly(); //$NON-NLS-1$
		sheet.attr("SheetUser").reference("BaseUser"); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.attr("SheetUserName").readOnly(); //$NON-NLS-1$
		for (int i = 1; i <= 5; i++)
		{
			sheet.attr("ActivityDate" + i, "shortdate"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sheet.attr("ActivityDate1", "shortdate").required(); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.attr("CalendarWeek", "integer"); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.attr("Year", "integer"); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.attr("WeekOfYear", "integer").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.attr("Hours", "double").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.attr("Closed", "boolean").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.attr("HoursIfClosed", "double").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		sheet.displayAttribute("Name"); //$NON-NLS-1$
		sheet.form("Create", "SheetUser", "ActivityDate1", "CalendarWeek", "Year", "ActivityDate2", "ActivityDate3", "ActivityDate4", "ActivityDate5"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		sheet.form("Query", "SheetUser", "Year", "CalendarWeek", "Closed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		sheet.form("CopyTimesheet.copy", "ActivityDate1", "CalendarWeek", "Year", "ActivityDate2", "ActivityDate3", "ActivityDate4", "ActivityDate5"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		// types that only carry the fields of a form
		m.type(BASE, "TimesheetReport", "Root").attr("ProjectName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		StandinModel.Type entry = m.type(BASE, "DayEntry", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("Date", "shortdate").required(); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("SheetUser").reference("BaseUser"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("Order").reference("Order"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("Hours", "double"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("Description"); //$NON-NLS-1$
		entry.attr("Empty", "boolean").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		entry.displayAttribute("Date"); //$NON-NLS-1$
		entry.form("Update", "Date", "Order", "Hours", "Description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		m.type(BASE, "TimesheetDayEntry", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		m.role(BASE, DAY_ENTRIES, "Timesheet", "DayEntry", "TimesheetDayEntry", "Timesheet"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		StandinModel.Type holiday = m.type(BASE, "Holiday", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		holiday.attr("Date", "shortdate").required(); //$NON-NLS-1$ //$NON-NLS-2$
		holiday.attr("HalfADay", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$

		StandinModel.Type vacation = m.type(BASE, "VacationRequest", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		vacation.attr("Name").readOnly(); //$NON-NLS-1$
		vacation.attr("UserName").reference("BaseUser"); //$NON-NLS-1$ //$NON-NLS-2$
		vacation.attr("FromDate", "shortdate").required(); //$NON-NLS-1$ //$NON-NLS-2$
		vacation.attr("ToDate", "shortdate").required(); //$NON-NLS-1$ //$NON-NLS-2$
		vacation.attr("DefaultType", "boolean").defaultValue("true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		vacation.attr("UnpaidType", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
		vacation.attr("CompensationType", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
		vacation.attr("VacationReason"); //$NON-NLS-1$
		vacation.attr("HolidayValues"); //$NON-NLS-1$
		vacation.attr("Days", "double").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		vacation.attr("Status").values("Requested", "Changed").defaultValue("Requested").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		vacation.attr("ChangedRequestId").hidden(); //$NON-NLS-1$
		vacation.displayAttribute("Name"); //$NON-NLS-1$
		vacation.form("Create", "UserName", "FromDate", "ToDate", "DefaultType", "UnpaidType", "CompensationType", "VacationReason", "HolidayValues"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		vacation.form("Query", "UserName", "Status"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		StandinModel.Type activities = m.type(BASE, "VacationTypeActivities", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String type : new String[] {"DefaultType", "UnpaidType", "CompensationType"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			activities.attr(type).reference("Order"); //$NON-NLS-1$
		}
		StandinModel.Type mail = m.type(BASE, "Mail", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		mail.attr("To"); //$NON-NLS-1$
		mail.attr("Subject"); //$NON-NLS-1$
		mail.attr("Body").length(-1); //$NON-NLS-1$
		mail.attr("SentDate", "date"); //$NON-NLS-1$ //$NON-NLS-2$
		mail.displayAttribute("Subject"); //$NON-NLS-1$
		m.type(BASE, "ReminderMail", "Mail").form("SendRemiderMail.send", "Subject", "Body"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// the forms of these services do not belong to the type they are called for
		forms.put("ReportTimeSheet", EntityType.getInstance(BASE, "TimesheetReport")); //$NON-NLS-1$ //$NON-NLS-2$
		forms.put("SetActivitiesForVacationTypes", EntityType.getInstance(BASE, "VacationTypeActivities")); //$NON-NLS-1$ //$NON-NLS-2$
		forms.put("SendRemiderMail.send", EntityType.getInstance(BASE, "ReminderMail")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void register(ServiceRegistry r)
	{
		this.registry = r;
		for (Map.Entry<String, EntityType> form : forms.entrySet())
		{
			// the activities form shows the activities set so far
			r.add("EAService.getDialogValues|" + form.getKey(), req -> new DialogResult(FormServices.buildForm(req, form.getValue(), form.getKey(), null, //$NON-NLS-1$
					"SetActivitiesForVacationTypes".equals(form.getKey()) ? activities() : req.getDialog()))); //$NON-NLS-1$
		}
		r.add(TIMESHEET, "EAService.create", this::createSheet); //$NON-NLS-1$
		r.add(DAY_ENTRY, "EAService.create", this::createEntry); //$NON-NLS-1$
		for (EntityType type : new EntityType[] {TIMESHEET, DAY_ENTRY})
		{
			r.add(type, "EAService.update", this::update); //$NON-NLS-1$
			r.add(type, "EAService.delete", req -> generic(lockedCheck(req), "EAService.delete")); //$NON-NLS-1$ //$NON-NLS-2$
			r.add(type, "EAService.getDialogValues|Update", req -> generic(lockedCheck(req), "EAService.getDialogValues")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		r.add("CopyTimesheet.copy", req -> copy(req, false)); //$NON-NLS-1$
		r.add("CopyTimesheet.fillTimesheet", req -> copy(req, true)); //$NON-NLS-1$
		r.add("TimesheetWorkflow.closeMonthlyTimesheet", req -> close(req, true)); //$NON-NLS-1$
		r.add("TimesheetWorkflow.reopen", req -> close(req, false)); //$NON-NLS-1$
		r.add("UploadSignature.upload", this::uploadSignature); //$NON-NLS-1$
		r.add("ReportTimeSheet", this::reportTimeSheet); //$NON-NLS-1$
		r.add(TIMESHEET, "EAService.getAttributeListValues", this::projectNames); //$NON-NLS-1$
		r.add(VACATION_REQUEST, "EAService.create", this::createVacationRequest); //$NON-NLS-1$
		r.add("GetHolidaysForVacationRequestCreation", this::holidays); //$NON-NLS-1$
		r.add("SetActivitiesForVacationTypes", this::setActivities); //$NON-NLS-1$
		// the lists of the activities form offer the values of the form's type, as its form does
		r.add("EAService.getAttributeListValues|SetActivitiesForVacationTypes", req -> new AttributeTypeListResult(new AttributeType[] { //$NON-NLS-1$
				FormServices.listType(req, forms.get("SetActivitiesForVacationTypes"), req.get(1, AttributeKey.class).getName())})); //$NON-NLS-1$
		r.add("GetRequestContent", this::requestContent); //$NON-NLS-1$
		r.add("SendRemiderMail.send", this::sendReminder); //$NON-NLS-1$
	}

	/**
	 * The public holidays of this and the next year that fall on the same date every year.
	 */
	@Override
	public void seed(StandinServer server)
	{
		int year = LocalDate.now().getYear();
		String[][] holidays = {{"New Year", "01-01", "false"}, {"Labour Day", "05-01", "false"}, {"Christmas Eve", "12-24", "true"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
				{"Christmas Day", "12-25", "false"}, {"Boxing Day", "12-26", "false"}, {"New Year's Eve", "12-31", "true"}}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		for (int y = year; y <= year + 1; y++)
		{
			for (String[] holiday : holidays)
			{
				Map<String, Object> values = new LinkedHashMap<>();
				values.put("Name", holiday[0]); //$NON-NLS-1$
				values.put("Date", new ShortDate(LocalDate.parse(y + "-" + holiday[1]))); //$NON-NLS-1$ //$NON-NLS-2$
				values.put("HalfADay", Boolean.valueOf(holiday[2])); //$NON-NLS-1$
				server.getStore().create(HOLIDAY, values);
			}
		}
	}

	// helpers -------------------------------------------------------------------------------------

	/** The service every type has, past the services of this area for the type. */
	private Result generic(ServiceRequest request, String service) throws Exception
	{
		return registry.find(ROOT, service).call(request);
	}

	static LocalDate date(Object value)
	{
		Object v = value instanceof ValidValueObject ? ((ValidValueObject<?>) value).getValue() : value;
		if (v instanceof ShortDate)
		{
			return ((ShortDate) v).toLocalDate();
		}
		if (v instanceof Date)
		{
			return ((Date) v).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		}
		return v == null || String.valueOf(v).isEmpty() ? null : LocalDate.parse(String.valueOf(v).substring(0, 10));
	}

	static double number(Object value)
	{
		Object v = value instanceof ValidValueObject ? ((ValidValueObject<?>) value).getValue() : value;
		if (v instanceof Number)
		{
			return ((Number) v).doubleValue();
		}
		return v == null || String.valueOf(v).trim().isEmpty() ? 0 : Double.parseDouble(String.valueOf(v).trim());
	}

	static boolean flag(Object value)
	{
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	static boolean same(Object a, Object b)
	{
		return a != null && b != null && Objects.equals(Store.plain(a), Store.plain(b));
	}

	/** The time sheet of the user that holds the date. */
	static Store.StoredObject sheetOf(Store store, Object user, LocalDate day)
	{
		for (Store.StoredObject sheet : store.query(TIMESHEET, s -> same(s.get("SheetUser"), user))) //$NON-NLS-1$
		{
			LocalDate monday = date(sheet.get("ActivityDate1")); //$NON-NLS-1$
			if (monday != null && !day.isBefore(monday) && day.isBefore(monday.plusDays(7)))
			{
				return sheet;
			}
		}
		return null;
	}

	static List<Store.StoredObject> entriesOf(Store store, Store.StoredObject sheet)
	{
		List<Store.StoredObject> entries = new ArrayList<>();
		for (Store.StoredRelation r : store.getRelations(sheet, DAY_ENTRIES, null))
		{
			entries.add(r.getRight());
		}
		entries.sort((a, b) -> date(a.get("Date")).compareTo(date(b.get("Date")))); //$NON-NLS-1$ //$NON-NLS-2$
		return entries;
	}

	/** The sheet itself, or the sheet a day entry belongs to. */
	static Store.StoredObject owningSheet(Store store, Store.StoredObject o)
	{
		if (o.getType().equals(TIMESHEET))
		{
			return o;
		}
		List<Store.StoredRelation> relations = store.getRelations(o, "Timesheet", null); //$NON-NLS-1$
		return relations.isEmpty() ? null : relations.get(0).getLeft();
	}

	static void refuseIfClosed(Store.StoredObject sheet)
	{
		if (sheet != null && flag(sheet.get("Closed"))) //$NON-NLS-1$
		{
			throw new AdapterException("The timesheet " + sheet.get("Name") + " is closed", Response.Status.CONFLICT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** Refuses a call on (a day entry of) a closed time sheet; a form names the object after the command. */
	private static ServiceRequest lockedCheck(ServiceRequest request)
	{
		Store store = request.getStore();
		ClientIDAttribute id = request.getId() != null ? request.getId() : request.get(1, ClientIDAttribute.class);
		if (id != null)
		{
			refuseIfClosed(owningSheet(store, store.get(id)));
		}
		return request;
	}

	/** Sums the hours of the sheet's entries into the sheet. */
	static void sumHours(Store store, Store.StoredObject sheet)
	{
		double hours = 0;
		for (Store.StoredObject entry : entriesOf(store, sheet))
		{
			hours += number(entry.get("Hours")); //$NON-NLS-1$
		}
		store.set(sheet, "Hours", Double.valueOf(hours)); //$NON-NLS-1$
	}

	// time sheets -------------------------------------------------------------------------------

	/**
	 * A time sheet for the week that starts on the Monday ActivityDate1, one per user and week; the
	 * server sets the week, year, weekday dates, user name and name, and gives the sheet an empty
	 * day entry for each weekday.
	 */
	private Result createSheet(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Object> values = ObjectServices.values(request, TIMESHEET, request.getDialog(), true);
		LocalDate monday = date(values.get("ActivityDate1")); //$NON-NLS-1$
		if (monday == null || monday.getDayOfWeek() != DayOfWeek.MONDAY)
		{
			throw new AttributeValidationException("Not a Monday: " + monday, null, AttributeKey.getInstance("ActivityDate1", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Store.StoredObject user = store.referenced(values.get("SheetUser")); //$NON-NLS-1$
		if (user == null)
		{
			user = ProfileServices.currentUser(request);
		}
		if (sheetOf(store, user.getId(), monday) != null)
		{
			throw new AttributeValidationException("There is a timesheet of this week already", null, AttributeKey.getInstance("ActivityDate1", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int week = monday.get(WeekFields.ISO.weekOfWeekBasedYear());
		values.put("SheetUser", user.getId()); //$NON-NLS-1$
		values.put("SheetUserName", user.get("Name")); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 1; i <= 5; i++)
		{
			values.put("ActivityDate" + i, new ShortDate(monday.plusDays(i - 1))); //$NON-NLS-1$
		}
		values.put("CalendarWeek", Integer.valueOf(week)); //$NON-NLS-1$
		values.put("WeekOfYear", Integer.valueOf(week)); //$NON-NLS-1$
		values.put("Year", Integer.valueOf(monday.getYear())); //$NON-NLS-1$
		values.put("Hours", Double.valueOf(0)); //$NON-NLS-1$
		values.put("Closed", Boolean.FALSE); //$NON-NLS-1$
		values.put("Name", user.get("Name") + " " + monday.getYear() + " CW " + week); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Store.StoredObject sheet = store.create(TIMESHEET, values);
		for (int i = 0; i < 5; i++)
		{
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("Date", new ShortDate(monday.plusDays(i))); //$NON-NLS-1$
			entry.put("SheetUser", user.getId()); //$NON-NLS-1$
			entry.put("Hours", Double.valueOf(0)); //$NON-NLS-1$
			entry.put("Empty", Boolean.TRUE); //$NON-NLS-1$
			entry.put("Creator", request.getUser()); //$NON-NLS-1$
			entry.put("CreationDate", new Date()); //$NON-NLS-1$
			store.relate(sheet, store.create(DAY_ENTRY, entry), DAY_ENTRIES, "TimesheetDayEntry", new LinkedHashMap<>()); //$NON-NLS-1$
		}
		return new EntityResult(store.toEntity(sheet));
	}

	/**
	 * A day entry of a user (default: the caller) on a date; it belongs to the user's time sheet
	 * of that week, which must exist and be open; the answer carries the sheet, its hours summed
	 * again, as modified.
	 */
	private Result createEntry(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Object> values = ObjectServices.values(request, DAY_ENTRY, request.getDialog(), true);
		if (store.referenced(values.get("SheetUser")) == null) //$NON-NLS-1$
		{
			values.put("SheetUser", ProfileServices.currentUser(request).getId()); //$NON-NLS-1$
		}
		LocalDate day = date(values.get("Date")); //$NON-NLS-1$
		Store.StoredObject sheet = day == null ? null : sheetOf(store, values.get("SheetUser"), day); //$NON-NLS-1$
		if (sheet == null)
		{
			throw new AttributeValidationException("No timesheet for this day", null, AttributeKey.getInstance("Date", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		refuseIfClosed(sheet);
		values.put("Empty", Boolean.valueOf(number(values.get("Hours")) == 0)); //$NON-NLS-1$ //$NON-NLS-2$
		Store.StoredObject entry = store.create(DAY_ENTRY, values);
		store.relate(sheet, entry, DAY_ENTRIES, "TimesheetDayEntry", new LinkedHashMap<>()); //$NON-NLS-1$
		sumHours(store, sheet);
		Result created = new EntityResult(store.toEntity(entry));
		created.addModifiedEntity(store.toEntity(sheet));
		return created;
	}

	/**
	 * Changes of an open time sheet or of a day entry of one; the hours are summed again, and a day
	 * entry's answer carries its sheet as modified.
	 */
	private Result update(ServiceRequest request) throws Exception
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(request.getId());
		Store.StoredObject sheet = owningSheet(store, o);
		refuseIfClosed(sheet);
		Result result = generic(request, "EAService.update"); //$NON-NLS-1$
		if (o.getType().equals(DAY_ENTRY))
		{
			store.set(o, "Empty", Boolean.valueOf(number(o.get("Hours")) == 0)); //$NON-NLS-1$ //$NON-NLS-2$
			Result changed = new EntityResult(store.toEntity(o));
			if (sheet != null)
			{
				sumHours(store, sheet);
				changed.addModifiedEntity(store.toEntity(sheet));
			}
			return changed;
		}
		return result;
	}

	/**
	 * Object service on a time sheet (filling: also on a day entry, for its sheet), parameter: a
	 * dialog naming a week by its Monday (ActivityDate1) or by CalendarWeek and Year. The day
	 * entries of the user's time sheet of that week come into this sheet, on the same weekdays with
	 * the same order, hours and description; an entry of the same day and order takes the hours,
	 * else an empty entry of the day takes the entry. Filling without a week takes the week before.
	 */
	private Result copy(ServiceRequest request, boolean fill)
	{
		Store store = request.getStore();
		Store.StoredObject target = owningSheet(store, store.get(request.getId()));
		refuseIfClosed(target);
		LocalDate targetMonday = date(target.get("ActivityDate1")); //$NON-NLS-1$
		Map<String, Object> dialog = request.getValues(request.getDialog(), TIMESHEET, false);
		LocalDate sourceMonday = date(dialog.get("ActivityDate1")); //$NON-NLS-1$
		if (sourceMonday == null && !Values.isBlank(dialog.get("CalendarWeek")) && !Values.isBlank(dialog.get("Year"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			sourceMonday = LocalDate.of((int) number(dialog.get("Year")), 1, 4).with(WeekFields.ISO.weekOfWeekBasedYear(), (long) number(dialog.get("CalendarWeek"))) //$NON-NLS-1$ //$NON-NLS-2$
					.with(DayOfWeek.MONDAY);
		}
		if (sourceMonday == null && fill)
		{
			sourceMonday = targetMonday.minusWeeks(1);
		}
		if (sourceMonday == null)
		{
			throw new AttributeValidationException("Which week?", null, AttributeKey.getInstance("ActivityDate1", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sourceMonday = sourceMonday.with(DayOfWeek.MONDAY);
		Store.StoredObject source = sheetOf(store, target.get("SheetUser"), sourceMonday); //$NON-NLS-1$
		if (source == null || source == target)
		{
			throw new AdapterException("No other timesheet in the week of " + sourceMonday, Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		long shift = ChronoUnit.DAYS.between(sourceMonday, targetMonday);
		List<Store.StoredObject> existing = entriesOf(store, target);
		for (Store.StoredObject from : entriesOf(store, source))
		{
			ShortDate day = new ShortDate(date(from.get("Date")).plusDays(shift)); //$NON-NLS-1$
			Store.StoredObject match = null;
			Store.StoredObject empty = null;
			for (Store.StoredObject e : existing)
			{
				if (day.equals(e.get("Date")) && Objects.equals(Store.plain(e.get("Order")), Store.plain(from.get("Order")))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{
					match = e;
				}
				else if (day.equals(e.get("Date")) && flag(e.get("Empty")) && e.get("Order") == null) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{
					empty = e;
				}
			}
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("Hours", from.get("Hours")); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Empty", from.get("Empty")); //$NON-NLS-1$ //$NON-NLS-2$
			if (match == null && empty != null)
			{
				// the empty entry of the day takes the copied one
				values.put("Order", from.get("Order")); //$NON-NLS-1$ //$NON-NLS-2$
				values.put("Description", from.get("Description")); //$NON-NLS-1$ //$NON-NLS-2$
				match = empty;
			}
			if (match != null)
			{
				store.update(match, values);
				continue;
			}
			values.put("Date", day); //$NON-NLS-1$
			values.put("SheetUser", target.get("SheetUser")); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Order", from.get("Order")); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Description", from.get("Description")); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Creator", request.getUser()); //$NON-NLS-1$
			values.put("CreationDate", new Date()); //$NON-NLS-1$
			values.values().removeIf(Objects::isNull);
			store.relate(target, store.create(DAY_ENTRY, values), DAY_ENTRIES, "TimesheetDayEntry", new LinkedHashMap<>()); //$NON-NLS-1$
		}
		sumHours(store, target);
		return new EntityResult(store.toEntity(target));
	}

	/**
	 * Object service on a time sheet. Closing closes every time sheet of its user whose week
	 * starts in the month of this sheet's week and keeps their hours; reopening opens this sheet.
	 */
	private Result close(ServiceRequest request, boolean close)
	{
		Store store = request.getStore();
		Store.StoredObject sheet = store.get(request.getId());
		LocalDate monday = date(sheet.get("ActivityDate1")); //$NON-NLS-1$
		List<Store.StoredObject> sheets = close ? store.query(TIMESHEET, s -> same(s.get("SheetUser"), sheet.get("SheetUser")) //$NON-NLS-1$ //$NON-NLS-2$
				&& date(s.get("ActivityDate1")).withDayOfMonth(1).equals(monday.withDayOfMonth(1))) : List.of(sheet); //$NON-NLS-1$
		for (Store.StoredObject s : sheets)
		{
			sumHours(store, s);
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("Closed", Boolean.valueOf(close)); //$NON-NLS-1$
			values.put("HoursIfClosed", close ? s.get("Hours") : null); //$NON-NLS-1$ //$NON-NLS-2$
			store.update(s, values);
		}
		return new EntityResult(store.toEntity(sheet));
	}

	/**
	 * Type service, parameter: the content of a PNG or GIF image. It becomes the signature of the
	 * caller that the time sheet PDFs show.
	 */
	private Result uploadSignature(ServiceRequest request) throws IOException
	{
		byte[] content = (byte[]) request.get(0);
		if (content == null || ImageIO.read(new ByteArrayInputStream(content)) == null)
		{
			throw new AdapterException("Not an image", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		Store store = request.getStore();
		Store.StoredObject user = ProfileServices.currentUser(request);
		String old = (String) user.get("Signature"); //$NON-NLS-1$
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Signature", store.putFile("signature", content, System.currentTimeMillis())); //$NON-NLS-1$ //$NON-NLS-2$
		store.update(user, values);
		if (old != null)
		{
			store.removeFile(old);
		}
		return new BooleanResult(true);
	}

	/**
	 * The projects (orders) booked on a time sheet, for the ProjectName of its report.
	 */
	private Result projectNames(ServiceRequest request) throws Exception
	{
		AttributeKey key = request.get(1, AttributeKey.class);
		ClientIDAttribute id = request.get(2, ClientIDAttribute.class);
		Store store = request.getStore();
		Store.StoredObject sheet = id == null ? null : store.find(id);
		if (key == null || !"ProjectName".equals(key.getName()) || sheet == null) //$NON-NLS-1$
		{
			return generic(request, "EAService.getAttributeListValues"); //$NON-NLS-1$
		}
		AttributeType type = new AttributeType("ProjectName", "string", "ProjectName", "200", true, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		type.setValidValues(projectsOf(store, sheet).toArray(new String[0]));
		return new AttributeTypeListResult(new AttributeType[] {type});
	}

	static List<String> projectsOf(Store store, Store.StoredObject sheet)
	{
		List<String> projects = new ArrayList<>();
		for (Store.StoredObject entry : entriesOf(store, sheet))
		{
			Store.StoredObject order = store.referenced(entry.get("Order")); //$NON-NLS-1$
			String name = order == null ? null : store.getDisplay(order);
			if (name != null && !projects.contains(name))
			{
				projects.add(name);
			}
		}
		return projects;
	}

	/**
	 * Object service on a time sheet, parameter: a dialog with an optional ProjectName. The PDF of
	 * the sheet: its day entries (of that project only, when given), the total and the signature
	 * of the sheet's user.
	 */
	private Result reportTimeSheet(ServiceRequest request) throws IOException
	{
		Store store = request.getStore();
		Store.StoredObject sheet = store.get(request.getId());
		Object project = request.getValues(request.getDialog(), TIMESHEET, false).get("ProjectName"); //$NON-NLS-1$
		String projectName = project instanceof ValidValueObject ? ((ValidValueObject<?>) project).getDisplayedValue() : project == null ? null : String.valueOf(project);
		List<String> lines = new ArrayList<>();
		double total = 0;
		for (Store.StoredObject entry : entriesOf(store, sheet))
		{
			Store.StoredObject order = store.referenced(entry.get("Order")); //$NON-NLS-1$
			String orderName = order == null ? "" : store.getDisplay(order); //$NON-NLS-1$
			if (projectName != null && !projectName.isEmpty() && !projectName.equals(orderName))
			{
				continue;
			}
			total += number(entry.get("Hours")); //$NON-NLS-1$
			lines.add(date(entry.get("Date")) + "   " + orderName + "   " + number(entry.get("Hours")) + " h   " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ (entry.get("Description") == null ? "" : entry.get("Description"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		lines.add(""); //$NON-NLS-1$
		lines.add("Total: " + total + " h" + (flag(sheet.get("Closed")) ? "   (closed)" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		Store.StoredObject user = store.referenced(sheet.get("SheetUser")); //$NON-NLS-1$
		Store.FileContent signature = user == null ? null : store.getFile((String) user.get("Signature")); //$NON-NLS-1$
		String title = "Timesheet " + sheet.get("Name") + (projectName == null || projectName.isEmpty() ? "" : " - " + projectName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		return new ObjectResult(ReportServices.pdf(title, lines, signature == null ? null : signature.getData()));
	}

	// vacation ----------------------------------------------------------------------------------

	static int workdays(LocalDate from, LocalDate to)
	{
		int days = 0;
		for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1))
		{
			days += d.getDayOfWeek().getValue() <= 5 ? 1 : 0;
		}
		return days;
	}

	/**
	 * A vacation request of a user (default: the caller) from FromDate to ToDate: it takes the
	 * workdays of the range less the holidays among them that the form's HolidayValues mark with
	 * "+" (a half-day holiday half). A request that changes another (ChangedRequestId) marks that
	 * one Changed.
	 */
	@SuppressWarnings("unchecked")
	private Result createVacationRequest(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Object> values = ObjectServices.values(request, VACATION_REQUEST, request.getDialog(), true);
		LocalDate from = date(values.get("FromDate")); //$NON-NLS-1$
		LocalDate to = date(values.get("ToDate")); //$NON-NLS-1$
		if (from == null || to == null || to.isBefore(from))
		{
			throw new AttributeValidationException("The vacation ends before it starts", null, AttributeKey.getInstance("ToDate", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Store.StoredObject user = store.referenced(values.get("UserName")); //$NON-NLS-1$
		if (user == null)
		{
			user = ProfileServices.currentUser(request);
		}
		double days = workdays(from, to);
		Object holidays = values.remove("HolidayValues"); //$NON-NLS-1$
		if (holidays instanceof Map)
		{
			for (Map.Entry<Object, Object> marked : ((Map<Object, Object>) holidays).entrySet())
			{
				if (!"+".equals(String.valueOf(marked.getValue())) || !(marked.getKey() instanceof ValidValueObject)) //$NON-NLS-1$
				{
					continue;
				}
				ValidValueObject<?> holiday = (ValidValueObject<?>) marked.getKey();
				LocalDate day = LocalDate.parse(holiday.getComparable());
				if (!day.isBefore(from) && !day.isAfter(to) && day.getDayOfWeek().getValue() <= 5)
				{
					days -= "true".equals(holiday.getProperty("halfADay")) ? 0.5 : 1; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		Store.StoredObject changed = store.referenced(values.get("ChangedRequestId")); //$NON-NLS-1$
		if (changed != null)
		{
			values.put("ChangedRequestId", changed.getId().getShortRepresentation()); //$NON-NLS-1$
			store.update(changed, Map.of("Status", "Changed")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		values.put("UserName", user.getId()); //$NON-NLS-1$
		values.put("Days", Double.valueOf(days)); //$NON-NLS-1$
		values.put("Status", "Requested"); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("Name", user.get("Name") + " " + from + " - " + to); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return new EntityResult(store.toEntity(store.create(VACATION_REQUEST, values)));
	}

	/**
	 * Type service on Holiday, parameter: a dialog with DateFrom and DateTo. The holidays in the
	 * range, each marked "+" (taken off the vacation); the comparable is the ISO date, the property
	 * halfADay tells a half-day holiday.
	 */
	private Result holidays(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Object> dialog = request.getValues(request.getDialog(), HOLIDAY, false);
		LocalDate from = date(dialog.get("DateFrom")); //$NON-NLS-1$
		LocalDate to = date(dialog.get("DateTo")); //$NON-NLS-1$
		Map<ValidValueObject<ClientIDAttribute>, String> result = new LinkedHashMap<>();
		for (Store.StoredObject holiday : store.query(HOLIDAY, h -> !date(h.get("Date")).isBefore(from) && !date(h.get("Date")).isAfter(to))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			LocalDate day = date(holiday.get("Date")); //$NON-NLS-1$
			result.put(new ValidValueObject<>(holiday.get("Name") + " " + day, holiday.getId()).withCompareable(day.toString()) //$NON-NLS-1$ //$NON-NLS-2$
					.withProperty("halfADay", String.valueOf(flag(holiday.get("HalfADay")))), "+"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return new MapResult<>(result);
	}

	/**
	 * Type service, parameter: a dialog with the activity (order) of each vacation type. Keeps them
	 * and answers what is set now.
	 */
	private Result setActivities(ServiceRequest request)
	{
		synchronized (vacationActivities)
		{
			for (Map.Entry<String, Object> value : request.getValues(request.getDialog(), ROOT, false).entrySet())
			{
				if (value.getValue() != null)
				{
					vacationActivities.put(value.getKey(), value.getValue());
				}
			}
			return new MapResult<>(new LinkedHashMap<>(vacationActivities));
		}
	}

	/** The activities set so far, as the values of their form. */
	private Dialog activities()
	{
		Dialog dialog = new Dialog();
		synchronized (vacationActivities)
		{
			for (Map.Entry<String, Object> activity : vacationActivities.entrySet())
			{
				dialog.setAttribute(activity.getKey(), BASE, activity.getValue());
			}
		}
		return dialog;
	}

	static String encode(String text)
	{
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Object service on a vacation request: to (the administrators' mail addresses), subject and
	 * body of the mail asking for it, encoded for a mailto: link.
	 */
	private Result requestContent(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject vacation = store.get(request.getId());
		List<String> to = new ArrayList<>();
		for (Store.StoredObject admin : store.query(BASE_USER, u -> flag(u.get("AdminUser")))) //$NON-NLS-1$
		{
			to.add(admin.get("Email") != null ? String.valueOf(admin.get("Email")) : admin.get("Name") + "@localhost"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		Store.StoredObject user = store.referenced(vacation.get("UserName")); //$NON-NLS-1$
		String who = user == null ? request.getUser() : String.valueOf(user.get("Name")); //$NON-NLS-1$
		Map<String, String> mail = new LinkedHashMap<>();
		mail.put("to", String.join(",", to)); //$NON-NLS-1$ //$NON-NLS-2$
		mail.put("subject", encode("Vacation request " + vacation.get("Name"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		mail.put("body", encode(who + " asks for vacation from " + date(vacation.get("FromDate")) + " to " + date(vacation.get("ToDate")) + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ number(vacation.get("Days")) + " days.")); //$NON-NLS-1$ //$NON-NLS-2$
		return new MapResult<>(mail);
	}

	/**
	 * Object service on a user or time sheet, parameter: a dialog with Subject and Body. Sends the
	 * user (of the sheet) a reminder naming the weeks of this month without a time sheet, and
	 * keeps the mail.
	 */
	private Result sendReminder(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(request.getId());
		Store.StoredObject user = o.getType().equals(BASE_USER) ? o : store.referenced(o.get(o.get("SheetUser") != null ? "SheetUser" : "UserName")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (user == null)
		{
			throw new AdapterException("No user to remind", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		Map<String, Object> text = request.getValues(request.getDialog(), MAIL, false);
		List<String> missing = new ArrayList<>();
		LocalDate today = LocalDate.now();
		for (LocalDate monday = today.withDayOfMonth(1).with(DayOfWeek.MONDAY); !monday.isAfter(today); monday = monday.plusWeeks(1))
		{
			if (sheetOf(store, user.getId(), monday) == null)
			{
				missing.add("CW " + monday.get(WeekFields.ISO.weekOfWeekBasedYear())); //$NON-NLS-1$
			}
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("To", user.get("Email") != null ? user.get("Email") : user.get("Name") + "@localhost"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		values.put("Subject", Values.isBlank(text.get("Subject")) ? "Reminder: timesheets" : text.get("Subject")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		values.put("Body", (Values.isBlank(text.get("Body")) ? "" : text.get("Body") + "\n\n") + "Missing timesheets: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ (missing.isEmpty() ? "none" : String.join(", ", missing))); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("SentDate", new Date()); //$NON-NLS-1$
		values.put("Creator", request.getUser()); //$NON-NLS-1$
		return new EntityResult(store.toEntity(store.create(EntityType.getInstance(BASE, "ReminderMail"), values))); //$NON-NLS-1$
	}

	static EntityListResult list(Store store, List<Store.StoredObject> objects)
	{
		return new EntityListResult(ObjectServices.toEntities(store, objects));
	}
}
