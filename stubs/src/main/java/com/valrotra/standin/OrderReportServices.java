/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Orders of the tim module and the reports over the hours booked on them: hours per order and user
 * in a period (MonthlyOrderReport.report), hours and revenue per order (reportOrders) and per
 * customer (reportSales), the vacation days left per user (reportVacationDaysLeft), the invoice
 * of an order as PDF (OrderInvoiceReport.reportPdf); order numbers checked (CheckAditoNumber) and
 * orders imported from an Excel sheet (ImportOrders).
 */
public class OrderReportServices implements ServiceHandler
{
	static final String BASE = BaseTypes.BASE;
	static final EntityType ORDER_REPORT_ROW = EntityType.getInstance(BASE, "OrderReportRow"); //$NON-NLS-1$
	static final EntityType SALES_REPORT_ROW = EntityType.getInstance(BASE, "SalesReportRow"); //$NON-NLS-1$

	/** Hours of a working day, for the days of a report. */
	static final double HOURS_PER_DAY = 8;

	@Override
	public void defineModel(StandinModel m)
	{
		StandinModel.Type order = m.type(BASE, "Order", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		order.attr("ProjectName"); //$NON-NLS-1$
		order.attr("OrderTitle"); //$NON-NLS-1$
		order.attr("AditoNumber"); //$NON-NLS-1$
		order.attr("HourlyRate", "double"); //$NON-NLS-1$ //$NON-NLS-2$
		order.attr("Hours", "double").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		order.attr("Days", "double").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		order.attr("Revenue", "double").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		order.displayAttribute("Name"); //$NON-NLS-1$

		StandinModel.Type row = m.type(BASE, "OrderReportRow", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		row.attr("OrderTitle").reference("Order"); //$NON-NLS-1$ //$NON-NLS-2$
		row.attr("UserName").reference("BaseUser"); //$NON-NLS-1$ //$NON-NLS-2$
		row.attr("From", "shortdate"); //$NON-NLS-1$ //$NON-NLS-2$
		row.attr("To", "shortdate"); //$NON-NLS-1$ //$NON-NLS-2$
		row.attr("Hours", "double"); //$NON-NLS-1$ //$NON-NLS-2$
		row.attr("Days", "double"); //$NON-NLS-1$ //$NON-NLS-2$
		row.attr("Revenue", "double"); //$NON-NLS-1$ //$NON-NLS-2$
		row.form("MonthlyOrderReport.report", "From", "To", "OrderTitle"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		row.form("MonthlyOrderReport.reportOrders", "From", "To"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		row.form("MonthlyOrderReport.reportSales", "From", "To"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		row.form("OrderInvoiceReport.report", "OrderTitle", "From", "To"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		StandinModel.Type sales = m.type(BASE, "SalesReportRow", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		sales.attr("Customer"); //$NON-NLS-1$
		sales.attr("Orders", "integer"); //$NON-NLS-1$ //$NON-NLS-2$
		sales.attr("Hours", "double"); //$NON-NLS-1$ //$NON-NLS-2$
		sales.attr("Revenue", "double"); //$NON-NLS-1$ //$NON-NLS-2$
		sales.displayAttribute("Customer"); //$NON-NLS-1$
	}

	@Override
	public void register(ServiceRegistry r)
	{
		for (String form : new String[] {"MonthlyOrderReport.report", "MonthlyOrderReport.reportOrders", "MonthlyOrderReport.reportSales", "OrderInvoiceReport.report"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{
			r.add("EAService.getDialogValues|" + form, req -> new DialogResult(FormServices.buildForm(req, ORDER_REPORT_ROW, form, null, req.getDialog()))); //$NON-NLS-1$
		}
		r.add("MonthlyOrderReport.report", this::report); //$NON-NLS-1$
		r.add("MonthlyOrderReport.reportOrders", this::reportOrders); //$NON-NLS-1$
		r.add("MonthlyOrderReport.reportSales", this::reportSales); //$NON-NLS-1$
		r.add("MonthlyOrderReport.reportVacationDaysLeft", this::reportVacationDaysLeft); //$NON-NLS-1$
		r.add("OrderInvoiceReport.reportPdf", this::invoice); //$NON-NLS-1$
		r.add("CheckAditoNumber", this::checkNumber); //$NON-NLS-1$
		r.add("ImportOrders", this::importOrders); //$NON-NLS-1$
	}

	/** The values of the report form: From, To (default: this month) and an optional order. */
	private static Map<String, Object> period(ServiceRequest request)
	{
		Map<String, Object> values = request.getValues(request.getDialog(), ORDER_REPORT_ROW, false);
		LocalDate from = TimesheetServices.date(values.get("From")); //$NON-NLS-1$
		LocalDate to = TimesheetServices.date(values.get("To")); //$NON-NLS-1$
		values.put("From", from != null ? from : LocalDate.now().withDayOfMonth(1)); //$NON-NLS-1$
		values.put("To", to != null ? to : LocalDate.now().withDayOfMonth(1).plusMonths(1).minusDays(1)); //$NON-NLS-1$
		return values;
	}

	/** The day entries in the period, of the order when one is given. */
	private static List<Store.StoredObject> entries(ServiceRequest request, Map<String, Object> period)
	{
		LocalDate from = (LocalDate) period.get("From"); //$NON-NLS-1$
		LocalDate to = (LocalDate) period.get("To"); //$NON-NLS-1$
		Object order = period.get("OrderTitle"); //$NON-NLS-1$
		return request.getStore().query(TimesheetServices.DAY_ENTRY, e -> {
			LocalDate day = TimesheetServices.date(e.get("Date")); //$NON-NLS-1$
			return day != null && !day.isBefore(from) && !day.isAfter(to) && e.get("Order") != null //$NON-NLS-1$
					&& (Values.isBlank(order) || TimesheetServices.same(e.get("Order"), order)); //$NON-NLS-1$
		});
	}

	private static double rate(Store store, Object order)
	{
		Store.StoredObject o = store.referenced(order);
		return o == null ? 0 : TimesheetServices.number(o.get("HourlyRate")); //$NON-NLS-1$
	}

	/** Replaces the rows of this kind that the caller had by the new ones. */
	private static List<Store.StoredObject> rows(ServiceRequest request, EntityType type, List<Map<String, Object>> rows)
	{
		Store store = request.getStore();
		for (Store.StoredObject old : store.query(type, o -> request.getUser().equals(o.get("Creator")))) //$NON-NLS-1$
		{
			store.delete(old);
		}
		List<Store.StoredObject> result = new ArrayList<>();
		for (Map<String, Object> values : rows)
		{
			values.put("Creator", request.getUser()); //$NON-NLS-1$
			result.add(store.create(type, values));
		}
		return result;
	}

	/**
	 * Type service, parameter: the report form. One row per order and user with the hours booked
	 * in the period, the days and the revenue.
	 */
	private Result report(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Object> period = period(request);
		Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
		for (Store.StoredObject entry : entries(request, period))
		{
			String key = Store.plain(entry.get("Order")) + "/" + Store.plain(entry.get("SheetUser")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Map<String, Object> row = rows.computeIfAbsent(key, k -> new LinkedHashMap<>(Map.of("OrderTitle", entry.get("Order"), "UserName", entry.get("SheetUser"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"From", new com.valrotra.datamodel.ShortDate((LocalDate) period.get("From")), "To", new com.valrotra.datamodel.ShortDate((LocalDate) period.get("To")), "Hours", Double.valueOf(0)))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			row.put("Hours", Double.valueOf(TimesheetServices.number(row.get("Hours")) + TimesheetServices.number(entry.get("Hours")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		for (Map<String, Object> row : rows.values())
		{
			double hours = TimesheetServices.number(row.get("Hours")); //$NON-NLS-1$
			row.put("Days", Double.valueOf(hours / HOURS_PER_DAY)); //$NON-NLS-1$
			row.put("Revenue", Double.valueOf(hours * rate(store, row.get("OrderTitle")))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return TimesheetServices.list(store, rows(request, ORDER_REPORT_ROW, new ArrayList<>(rows.values())));
	}

	/**
	 * Type service, parameter: the report form. The orders with hours in the period, each with its
	 * hours, days and revenue in the period.
	 */
	private Result reportOrders(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Object> period = period(request);
		Map<Object, Double> hours = new LinkedHashMap<>();
		Map<Object, Store.StoredObject> orders = new LinkedHashMap<>();
		for (Store.StoredObject entry : entries(request, period))
		{
			Store.StoredObject order = store.referenced(entry.get("Order")); //$NON-NLS-1$
			if (order != null)
			{
				orders.put(Store.plain(order.getId()), order);
				hours.merge(Store.plain(order.getId()), Double.valueOf(TimesheetServices.number(entry.get("Hours"))), Double::sum); //$NON-NLS-1$
			}
		}
		List<Entity> result = new ArrayList<>();
		for (Map.Entry<Object, Store.StoredObject> order : orders.entrySet())
		{
			double h = hours.get(order.getKey()).doubleValue();
			Entity e = store.toEntity(order.getValue());
			e.addAttribute(new Attribute("Hours", BASE, Double.valueOf(h), false)); //$NON-NLS-1$
			e.addAttribute(new Attribute("Days", BASE, Double.valueOf(h / HOURS_PER_DAY), false)); //$NON-NLS-1$
			e.addAttribute(new Attribute("Revenue", BASE, Double.valueOf(h * TimesheetServices.number(order.getValue().get("HourlyRate"))), false)); //$NON-NLS-1$ //$NON-NLS-2$
			result.add(e);
		}
		return new EntityListResult(result.toArray(new Entity[0]));
	}

	/**
	 * Type service, parameter: the report form. One row per customer with the number of orders
	 * booked in the period, their hours and revenue.
	 */
	private Result reportSales(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
		Map<String, List<Object>> orders = new LinkedHashMap<>();
		for (Store.StoredObject entry : entries(request, period(request)))
		{
			Store.StoredObject order = store.referenced(entry.get("Order")); //$NON-NLS-1$
			if (order == null)
			{
				continue;
			}
			String customer = order.get("Customer") == null ? "-" : String.valueOf(order.get("Customer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Map<String, Object> row = rows.computeIfAbsent(customer, c -> new LinkedHashMap<>(Map.of("Customer", c, "Hours", Double.valueOf(0), "Revenue", Double.valueOf(0)))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			double hours = TimesheetServices.number(entry.get("Hours")); //$NON-NLS-1$
			row.put("Hours", Double.valueOf(TimesheetServices.number(row.get("Hours")) + hours)); //$NON-NLS-1$ //$NON-NLS-2$
			row.put("Revenue", Double.valueOf(TimesheetServices.number(row.get("Revenue")) + hours * TimesheetServices.number(order.get("HourlyRate")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			List<Object> customerOrders = orders.computeIfAbsent(customer, c -> new ArrayList<>());
			if (!customerOrders.contains(Store.plain(order.getId())))
			{
				customerOrders.add(Store.plain(order.getId()));
			}
			row.put("Orders", Integer.valueOf(customerOrders.size())); //$NON-NLS-1$
		}
		return TimesheetServices.list(store, rows(request, SALES_REPORT_ROW, new ArrayList<>(rows.values())));
	}

	/**
	 * Type service. Every user with the vacation days of the year (VacationDays), those taken by
	 * the vacation requests of this year that are paid vacation and not changed by another request,
	 * and those left.
	 */
	private Result reportVacationDaysLeft(ServiceRequest request)
	{
		Store store = request.getStore();
		int year = LocalDate.now().getYear();
		List<Entity> result = new ArrayList<>();
		for (Store.StoredObject user : store.query(TimesheetServices.BASE_USER, u -> true))
		{
			double taken = 0;
			for (Store.StoredObject vacation : store.query(TimesheetServices.VACATION_REQUEST, v -> TimesheetServices.same(v.get("UserName"), user.getId()) //$NON-NLS-1$
					&& TimesheetServices.date(v.get("FromDate")).getYear() == year && !"Changed".equals(v.get("Status")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& TimesheetServices.flag(v.get("DefaultType")))) //$NON-NLS-1$
			{
				taken += TimesheetServices.number(vacation.get("Days")); //$NON-NLS-1$
			}
			double days = user.get("VacationDays") == null ? 30 : TimesheetServices.number(user.get("VacationDays")); //$NON-NLS-1$ //$NON-NLS-2$
			Entity e = store.toEntity(user);
			e.addAttribute(new Attribute("VacationDays", BASE, Integer.valueOf((int) days), false)); //$NON-NLS-1$
			e.addAttribute(new Attribute("VacationDaysTaken", BASE, Double.valueOf(taken), false)); //$NON-NLS-1$
			e.addAttribute(new Attribute("VacationDaysLeft", BASE, Double.valueOf(days - taken), false)); //$NON-NLS-1$
			result.add(e);
		}
		return new EntityListResult(result.toArray(new Entity[0]));
	}

	/**
	 * Type service, parameter: the invoice form (OrderTitle, From, To). The PDF of the order's
	 * hours in the period, day by day, with the amount.
	 */
	private Result invoice(ServiceRequest request) throws IOException
	{
		Store store = request.getStore();
		Map<String, Object> period = period(request);
		Store.StoredObject order = store.referenced(period.get("OrderTitle")); //$NON-NLS-1$
		if (order == null)
		{
			throw new AdapterException("Which order?", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		List<String> lines = new ArrayList<>();
		double hours = 0;
		List<Store.StoredObject> entries = entries(request, period);
		entries.sort((a, b) -> TimesheetServices.date(a.get("Date")).compareTo(TimesheetServices.date(b.get("Date")))); //$NON-NLS-1$ //$NON-NLS-2$
		for (Store.StoredObject entry : entries)
		{
			Store.StoredObject user = store.referenced(entry.get("SheetUser")); //$NON-NLS-1$
			hours += TimesheetServices.number(entry.get("Hours")); //$NON-NLS-1$
			lines.add(TimesheetServices.date(entry.get("Date")) + "   " + (user == null ? "" : user.get("Name")) + "   " + TimesheetServices.number(entry.get("Hours")) + " h   " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					+ (entry.get("Description") == null ? "" : entry.get("Description"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		lines.add(""); //$NON-NLS-1$
		lines.add("Total: " + hours + " h x " + TimesheetServices.number(order.get("HourlyRate")) + " = " + hours * TimesheetServices.number(order.get("HourlyRate"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		return new ObjectResult(ReportServices.pdf("Invoice " + store.getDisplay(order) + " " + period.get("From") + " - " + period.get("To"), lines, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Type service on Order, parameter: an order number. The order of that number with its
	 * ProjectName, or none.
	 */
	private Result checkNumber(ServiceRequest request)
	{
		String number = request.getString(0);
		for (Store.StoredObject order : request.getStore().query(EntityType.getInstance(BASE, "Order"), o -> number != null && number.trim().equals(Values.text(o.get("AditoNumber"))))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			Entity e = request.getStore().toEntity(order);
			if (order.get("ProjectName") == null) //$NON-NLS-1$
			{
				e.addAttribute(new Attribute("ProjectName", BASE, request.getStore().getDisplay(order), false)); //$NON-NLS-1$
			}
			return new EntityResult(e);
		}
		return new EntityResult(null);
	}

	/**
	 * Type service on Order, parameter: the content of an Excel file. The first row of its first
	 * sheet names attributes of Order, each further row is an order: an order of the same Name is
	 * changed, else created. Answers the orders as relations.
	 */
	private Result importOrders(ServiceRequest request) throws IOException
	{
		EntityType type = EntityType.getInstance(BASE, "Order"); //$NON-NLS-1$
		Store store = request.getStore();
		List<Relation> result = new ArrayList<>();
		for (Map<String, Object> values : readSheet(request, type, (byte[]) request.get(0)))
		{
			List<Store.StoredObject> same = store.query(type, o -> values.get("Name") != null && values.get("Name").equals(o.get("Name"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Store.StoredObject order;
			if (same.isEmpty())
			{
				values.put("Creator", request.getUser()); //$NON-NLS-1$
				order = store.create(type, values);
			}
			else
			{
				order = same.get(0);
				store.update(order, values);
			}
			result.add(new Relation(null, store.toEntity(order)));
		}
		return new RelationListResult(result.toArray(new Relation[0]));
	}

	/**
	 * The rows of the first sheet of an Excel file (xls, or xlsx where POI can read it) as values of
	 * the type: the first row names the attributes; numbers go to number attributes as numbers.
	 */
	static List<Map<String, Object>> readSheet(ServiceRequest request, EntityType type, byte[] content) throws IOException
	{
		if (content == null)
		{
			throw new AdapterException("No file", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		DataFormatter formatter = new DataFormatter();
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(content)))
		{
			Sheet sheet = workbook.getSheetAt(0);
			Row header = sheet.getRow(sheet.getFirstRowNum());
			for (int i = sheet.getFirstRowNum() + 1; header != null && i <= sheet.getLastRowNum(); i++)
			{
				Row row = sheet.getRow(i);
				if (row == null)
				{
					continue;
				}
				Map<String, Object> values = new LinkedHashMap<>();
				for (int c = 0; c < header.getLastCellNum(); c++)
				{
					String name = header.getCell(c) == null ? "" : formatter.formatCellValue(header.getCell(c)).trim(); //$NON-NLS-1$
					StandinModel.Attr attr = request.getModel().getAttribute(type, name);
					String text = row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim(); //$NON-NLS-1$
					if (attr == null || !attr.isEditable() || text.isEmpty())
					{
						continue;
					}
					if (attr.getReference() != null)
					{
						Store store = request.getStore();
						for (Store.StoredObject referenced : store.query(EntityType.getInstance(type.getSystem(), attr.getReference()), o -> text.equals(store.getDisplay(o))))
						{
							values.put(name, referenced.getId());
						}
						continue;
					}
					switch (attr.getType())
					{
						case "double": //$NON-NLS-1$
							values.put(name, Double.valueOf(text.replace(',', '.')));
							break;
						case "integer": //$NON-NLS-1$
							values.put(name, Integer.valueOf(text));
							break;
						case "boolean": //$NON-NLS-1$
							values.put(name, Boolean.valueOf(text));
							break;
						default:
							values.put(name, text);
					}
				}
				if (!values.isEmpty())
				{
					rows.add(values);
				}
			}
		}
		return rows;
	}
}
