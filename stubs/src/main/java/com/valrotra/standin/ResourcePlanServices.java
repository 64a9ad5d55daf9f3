/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The resource plan of the tim module: a ResourcePlanEntry plans a user on an order, with the days
 * planned per week. A week is named by the ISO date of its Monday; the client shows it as a column
 * of that name in the identifier "Properties", with the user's sum of the week ("-Sum") and what
 * makes it up ("-Tooltip"). Entries are queried for a run of weeks, filled, moved from one week to
 * another, hidden for weeks; OrderSum rows sum the orders per week.
 */
public class ResourcePlanServices implements ServiceHandler
{
	static final String BASE = BaseTypes.BASE;
	static final EntityType ENTRY = EntityType.getInstance(BASE, "ResourcePlanEntry"); //$NON-NLS-1$
	static final EntityType ORDER_SUM = EntityType.getInstance(BASE, "OrderSum"); //$NON-NLS-1$
	static final String PROPERTIES = "Properties"; //$NON-NLS-1$
	static final Pattern WEEK = Pattern.compile("\\d{4}-\\d{2}-\\d{2}"); //$NON-NLS-1$

	private ServiceRegistry registry;
	private final Map<String, EntityType> forms = new LinkedHashMap<>();

	@Override
	public void defineModel(StandinModel m)
	{
		StandinModel.Type entry = m.type(BASE, "ResourcePlanEntry", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("Name").readOnly(); //$NON-NLS-1$
		entry.attr("UserName").reference("BaseUser"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("OrderTitle").reference("Order"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("UserNameId").reference("BaseUser").hidden(); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("UserNameList").reference("BaseUser").multiselection(); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("OrderTitleList").reference("Order").multiselection(); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("Hidden").hidden(); //$NON-NLS-1$
		entry.displayAttribute("Name"); //$NON-NLS-1$
		entry.form("Create", "UserNameList", "OrderTitleList"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		entry.form("Update", "UserName", "OrderTitle"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		entry.form("Query", "UserName", "OrderTitle"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		StandinModel.Type plan = m.type(BASE, "ResourcePlanQuery", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		plan.attr("StartDate", "shortdate").required(); //$NON-NLS-1$ //$NON-NLS-2$
		plan.attr("Weeks", "integer").required(); //$NON-NLS-1$ //$NON-NLS-2$
		plan.attr("UserName").reference("BaseUser"); //$NON-NLS-1$ //$NON-NLS-2$
		plan.attr("OrderTitle").reference("Order"); //$NON-NLS-1$ //$NON-NLS-2$
		plan.attr("Days", "double").required(); //$NON-NLS-1$ //$NON-NLS-2$
		plan.attr("FromDate", "shortdate").required(); //$NON-NLS-1$ //$NON-NLS-2$
		plan.attr("ToDate", "shortdate").required(); //$NON-NLS-1$ //$NON-NLS-2$
		plan.form("ResourcePlanService.query", "StartDate", "Weeks", "UserName", "OrderTitle"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		plan.form("ResourcePlanService.fill", "StartDate", "Weeks", "Days"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		plan.form("ResourcePlanService.fillWeek", "UserName", "OrderTitle", "StartDate", "Days"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		plan.form("ResourcePlanService.move", "FromDate", "ToDate", "UserName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String form : new String[] {"ResourcePlanService.query", "ResourcePlanService.fill", "ResourcePlanService.fillWeek", "ResourcePlanService.move"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{
			forms.put(form, plan.getEntityType());
		}

		// an entry leads to its user and order (the placeholder's relations)
		m.type(BASE, "ResourcePlanRelation", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		m.role(BASE, "PlannedUser", "ResourcePlanEntry", "BaseUser", "ResourcePlanRelation", "PlannedEntries"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		m.role(BASE, "PlannedOrder", "ResourcePlanEntry", "Order", "ResourcePlanRelation", "PlannedOn"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// the sums of an order are shown with the columns of the entries
		StandinModel.Type sum = m.type(BASE, "OrderSum", "ResourcePlanEntry"); //$NON-NLS-1$ //$NON-NLS-2$
		sum.attr("OrderTitle").reference("Order"); //$NON-NLS-1$ //$NON-NLS-2$
		sum.displayAttribute("OrderTitle"); //$NON-NLS-1$
	}

	@Override
	public void register(ServiceRegistry r)
	{
		this.registry = r;
		for (Map.Entry<String, EntityType> form : forms.entrySet())
		{
			r.add("EAService.getDialogValues|" + form.getKey(), req -> new DialogResult(FormServices.buildForm(req, form.getValue(), form.getKey(), null, req.getDialog()))); //$NON-NLS-1$
		}
		r.add(ENTRY, "EAService.create", this::create); //$NON-NLS-1$
		r.add(ENTRY, "EAService.update", this::update); //$NON-NLS-1$
		r.add(ENTRY, "EAService.getInfo", req -> new EntityResult(toEntity(req.getStore(), req.getStore().get(req.getId())))); //$NON-NLS-1$
		r.add("ResourcePlanService.query", req -> query(req, false)); //$NON-NLS-1$
		r.add("ResourcePlanService.queryInfo", req -> query(req, true)); //$NON-NLS-1$
		r.add("ResourcePlanService.fill", this::fill); //$NON-NLS-1$
		r.add("ResourcePlanService.fillWeek", this::fillWeek); //$NON-NLS-1$
		r.add("ResourcePlanService.move", this::move); //$NON-NLS-1$
		r.add("ResourcePlanService.hide", this::hide); //$NON-NLS-1$
		r.add("ResourcePlanService.queryCalculation", this::calculation); //$NON-NLS-1$
		r.add("ResourcePlanService.getCellInfo", req -> cell(req, "UserName")); //$NON-NLS-1$ //$NON-NLS-2$
		r.add("ResourcePlanService.getCellOrderInfo", req -> cell(req, "OrderTitle")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The Monday of the week of a date, as the name of the week. */
	static String week(LocalDate day)
	{
		return day.with(DayOfWeek.MONDAY).toString();
	}

	/** The entries (not the order sums) that pass the filter. */
	static List<Store.StoredObject> entries(Store store, java.util.function.Predicate<Store.StoredObject> filter)
	{
		return store.query(ENTRY, o -> o.getType().equals(ENTRY) && filter.test(o));
	}

	/** The days planned in the week. */
	static double days(Store.StoredObject entry, String week)
	{
		return TimesheetServices.number(entry.get(week));
	}

	@SuppressWarnings("unchecked")
	static List<String> hidden(Store.StoredObject entry)
	{
		Object hidden = entry.get("Hidden"); //$NON-NLS-1$
		return hidden instanceof List ? new ArrayList<>((List<String>) hidden) : new ArrayList<>();
	}

	/**
	 * The entry as the client shows it: its weeks under the identifier Properties, each with the
	 * sum of its user's days in that week and the entries making it up.
	 */
	static Entity toEntity(Store store, Store.StoredObject entry)
	{
		Entity e = store.toEntity(entry);
		e.removeAttribute(AttributeKey.getInstance("Hidden", BASE)); //$NON-NLS-1$
		for (String[] placeholder : new String[][] {{"UserName", "UserEntity"}, {"OrderTitle", "OrderEntity"}}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{
			Store.StoredObject referenced = store.referenced(entry.get(placeholder[0]));
			if (referenced != null && entry.getType().equals(ENTRY))
			{
				e.addAttribute(new Attribute(placeholder[1], BASE, store.toEntity(referenced), false));
			}
		}
		for (Map.Entry<String, Object> value : new LinkedHashMap<>(entry.getValues()).entrySet())
		{
			if (!WEEK.matcher(value.getKey()).matches())
			{
				continue;
			}
			e.removeAttribute(AttributeKey.getInstance(value.getKey(), BASE));
			e.addAttribute(new Attribute(AttributeKey.getInstance(value.getKey(), BASE, PROPERTIES), value.getValue(), false));
			double sum = 0;
			StringBuilder tooltip = new StringBuilder();
			for (Store.StoredObject other : entries(store, o -> TimesheetServices.same(o.get("UserName"), entry.get("UserName")) && days(o, value.getKey()) != 0)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				sum += days(other, value.getKey());
				tooltip.append(tooltip.length() == 0 ? "" : ", ").append(other.get("Name")).append(": ").append(days(other, value.getKey())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			e.addAttribute(new Attribute(AttributeKey.getInstance(value.getKey() + "-Sum", BASE, PROPERTIES), Double.valueOf(sum), false)); //$NON-NLS-1$
			e.addAttribute(new Attribute(AttributeKey.getInstance(value.getKey() + "-Tooltip", BASE, PROPERTIES), tooltip.toString(), false)); //$NON-NLS-1$
		}
		return e;
	}

	static EntityListResult list(Store store, List<Store.StoredObject> entries)
	{
		List<Entity> result = new ArrayList<>();
		for (Store.StoredObject entry : entries)
		{
			result.add(toEntity(store, entry));
		}
		return new EntityListResult(result.toArray(new Entity[0]));
	}

	/**
	 * A user planned on an order works for it: relates them (role BaseUserOrderRelationLeft) once,
	 * and the new entry to both.
	 */
	static Store.StoredObject planned(Store store, Store.StoredObject entry)
	{
		Store.StoredObject user = store.referenced(entry.get("UserName")); //$NON-NLS-1$
		Store.StoredObject order = store.referenced(entry.get("OrderTitle")); //$NON-NLS-1$
		if (user != null && order != null && store.getRelations(user, "BaseUserOrderRelationLeft", null).stream().noneMatch(r -> r.getRight() == order)) //$NON-NLS-1$
		{
			store.relate(user, order, "BaseUserOrderRelationLeft", "BaseUserOrderRelation", new LinkedHashMap<>()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (user != null && order != null)
		{
			store.relate(entry, user, "PlannedUser", "ResourcePlanRelation", new LinkedHashMap<>()); //$NON-NLS-1$ //$NON-NLS-2$
			store.relate(entry, order, "PlannedOrder", "ResourcePlanRelation", new LinkedHashMap<>()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return entry;
	}

	private static void name(Store store, Map<String, Object> values)
	{
		Store.StoredObject user = store.referenced(values.get("UserName")); //$NON-NLS-1$
		Store.StoredObject order = store.referenced(values.get("OrderTitle")); //$NON-NLS-1$
		values.put("Name", (user == null ? "-" : store.getDisplay(user)) + " / " + (order == null ? "-" : store.getDisplay(order))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * An entry planning a user (UserName, or UserNameId as the create command sends it) on an
	 * order; a user is planned on an order once.
	 */
	private Result create(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Object> values = ObjectServices.values(request, ENTRY, request.getDialog(), true);
		Object user = values.remove("UserNameId"); //$NON-NLS-1$
		values.putIfAbsent("UserName", user); //$NON-NLS-1$
		values.remove("UserNameList"); //$NON-NLS-1$
		values.remove("OrderTitleList"); //$NON-NLS-1$
		if (store.referenced(values.get("UserName")) == null || store.referenced(values.get("OrderTitle")) == null) //$NON-NLS-1$ //$NON-NLS-2$
		{
			throw new AttributeValidationException("Plan whom on which order?", null, AttributeKey.getInstance("UserNameList", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (Store.StoredObject existing : entries(store, o -> TimesheetServices.same(o.get("UserName"), values.get("UserName")) //$NON-NLS-1$ //$NON-NLS-2$
				&& TimesheetServices.same(o.get("OrderTitle"), values.get("OrderTitle")))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return new EntityResult(toEntity(store, existing));
		}
		name(store, values);
		return new EntityResult(toEntity(store, planned(store, store.create(ENTRY, values))));
	}

	/**
	 * The weeks of the dialog (attributes named by a Monday) set the days planned; the other
	 * values change as for every object.
	 */
	private Result update(ServiceRequest request) throws Exception
	{
		Store store = request.getStore();
		Store.StoredObject entry = store.get(request.getId());
		registry.find(TimesheetServices.ROOT, "EAService.update").call(request); //$NON-NLS-1$
		Map<String, Object> values = new LinkedHashMap<>();
		for (Attribute attribute : request.getDialog().getAttributeList())
		{
			if (attribute.getName() != null && WEEK.matcher(attribute.getName()).matches() && attribute.isModified())
			{
				values.put(attribute.getName(), Values.isBlank(attribute.getValue()) ? null : Double.valueOf(TimesheetServices.number(attribute.getValue())));
			}
		}
		Map<String, Object> named = new LinkedHashMap<>(entry.getValues());
		name(store, named);
		values.put("Name", named.get("Name")); //$NON-NLS-1$ //$NON-NLS-2$
		store.update(entry, values);
		return new EntityResult(toEntity(store, entry));
	}

	/** The weeks from the dialog's StartDate on, as many as Weeks says. */
	private static List<String> weeks(Map<String, Object> dialog, int defaultWeeks)
	{
		LocalDate start = TimesheetServices.date(dialog.get("StartDate")); //$NON-NLS-1$
		if (start == null)
		{
			throw new AttributeValidationException("From which week?", null, AttributeKey.getInstance("StartDate", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int count = Values.isBlank(dialog.get("Weeks")) ? defaultWeeks : (int) TimesheetServices.number(dialog.get("Weeks")); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> weeks = new ArrayList<>();
		for (int i = 0; i < count; i++)
		{
			weeks.add(week(start.plusWeeks(i)));
		}
		return weeks;
	}

	private static Map<String, Object> dialog(ServiceRequest request)
	{
		return request.getValues(request.getDialog(), ENTRY, false);
	}

	/**
	 * Type service, parameter: a dialog with StartDate, Weeks and optionally UserName and
	 * OrderTitle. The entries (of that user and order) not hidden in all of those weeks; the info
	 * variant shows the caller's own entries for a year.
	 */
	private Result query(ServiceRequest request, boolean info)
	{
		Store store = request.getStore();
		Map<String, Object> dialog = dialog(request);
		List<String> weeks = weeks(dialog, 53);
		Object user = info ? ProfileServices.currentUser(request).getId() : dialog.get("UserName"); //$NON-NLS-1$
		Object order = dialog.get("OrderTitle"); //$NON-NLS-1$
		return list(store, entries(store, o -> (Values.isBlank(user) || TimesheetServices.same(o.get("UserName"), user)) //$NON-NLS-1$
				&& (Values.isBlank(order) || TimesheetServices.same(o.get("OrderTitle"), order)) && !hidden(o).containsAll(weeks))); //$NON-NLS-1$
	}

	/**
	 * Object service on an entry, parameter: a dialog with StartDate, Weeks and Days. Plans the
	 * days in each of those weeks.
	 */
	private Result fill(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject entry = store.get(request.getId());
		Map<String, Object> dialog = dialog(request);
		Map<String, Object> values = new LinkedHashMap<>();
		for (String week : weeks(dialog, 1))
		{
			values.put(week, Double.valueOf(TimesheetServices.number(dialog.get("Days")))); //$NON-NLS-1$
		}
		store.update(entry, values);
		return new EntityResult(toEntity(store, entry));
	}

	/**
	 * Type service, parameter: a dialog with UserName, OrderTitle, StartDate and Days. Plans the
	 * user on the order with the days in that week, creating the entry when there is none.
	 */
	private Result fillWeek(ServiceRequest request)
	{
		Store store = request.getStore();
		Map<String, Object> dialog = dialog(request);
		List<Store.StoredObject> found = entries(store, o -> TimesheetServices.same(o.get("UserName"), dialog.get("UserName")) //$NON-NLS-1$ //$NON-NLS-2$
				&& TimesheetServices.same(o.get("OrderTitle"), dialog.get("OrderTitle"))); //$NON-NLS-1$ //$NON-NLS-2$
		Store.StoredObject entry;
		if (found.isEmpty())
		{
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("UserName", dialog.get("UserName")); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("OrderTitle", dialog.get("OrderTitle")); //$NON-NLS-1$ //$NON-NLS-2$
			if (store.referenced(values.get("UserName")) == null || store.referenced(values.get("OrderTitle")) == null) //$NON-NLS-1$ //$NON-NLS-2$
			{
				throw new AttributeValidationException("Plan whom on which order?", null, AttributeKey.getInstance("UserName", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			values.put("Creator", request.getUser()); //$NON-NLS-1$
			name(store, values);
			entry = planned(store, store.create(ENTRY, values));
		}
		else
		{
			entry = found.get(0);
		}
		store.update(entry, Map.of(weeks(dialog, 1).get(0), Double.valueOf(TimesheetServices.number(dialog.get("Days"))))); //$NON-NLS-1$
		return list(store, List.of(entry));
	}

	/**
	 * Object service on an entry, parameter: a dialog with FromDate and ToDate and optionally
	 * UserName. The days planned in the week of FromDate move to the week of ToDate, of the same
	 * entry or of the entry of that user on the same order. Answers the entry moved to, then the
	 * one moved from.
	 */
	private Result move(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject from = store.get(request.getId());
		Map<String, Object> dialog = dialog(request);
		LocalDate fromDay = TimesheetServices.date(dialog.get("FromDate")); //$NON-NLS-1$
		LocalDate toDay = TimesheetServices.date(dialog.get("ToDate")); //$NON-NLS-1$
		if (fromDay == null || toDay == null)
		{
			throw new AttributeValidationException("From which week to which?", null, AttributeKey.getInstance("ToDate", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Store.StoredObject to = from;
		Object user = dialog.get("UserName"); //$NON-NLS-1$
		if (!Values.isBlank(user) && !TimesheetServices.same(user, from.get("UserName"))) //$NON-NLS-1$
		{
			Map<String, Object> target = new LinkedHashMap<>(Map.of("UserName", user, "OrderTitle", from.get("OrderTitle"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			List<Store.StoredObject> found = entries(store, o -> TimesheetServices.same(o.get("UserName"), user) && TimesheetServices.same(o.get("OrderTitle"), from.get("OrderTitle"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (found.isEmpty())
			{
				target.put("Creator", request.getUser()); //$NON-NLS-1$
				name(store, target);
				to = planned(store, store.create(ENTRY, target));
			}
			else
			{
				to = found.get(0);
			}
		}
		String fromWeek = week(fromDay);
		String toWeek = week(toDay);
		double days = days(from, fromWeek);
		if (days == 0)
		{
			throw new AdapterException("Nothing planned in the week of " + fromWeek, Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		double moved = days + (to == from && fromWeek.equals(toWeek) ? 0 : days(to, toWeek));
		// the week moved from keeps 0 days, so that the client sees it emptied
		store.update(from, Map.of(fromWeek, Double.valueOf(0)));
		store.update(to, Map.of(toWeek, Double.valueOf(moved)));
		return list(store, to == from ? List.of(to) : List.of(to, from));
	}

	/**
	 * Object service on an entry, parameters: the first week, the number of weeks. Hides the entry
	 * in those weeks if nothing is planned there.
	 */
	private Result hide(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject entry = store.get(request.getId());
		LocalDate start = TimesheetServices.date(request.get(0));
		int count = request.getInt(1, 1);
		List<String> hidden = hidden(entry);
		for (int i = 0; i < count; i++)
		{
			String week = week(start.plusWeeks(i));
			if (days(entry, week) != 0)
			{
				return new BooleanResult(false);
			}
			if (!hidden.contains(week))
			{
				hidden.add(week);
			}
		}
		store.set(entry, "Hidden", hidden); //$NON-NLS-1$
		return new BooleanResult(true);
	}

	/**
	 * Type service, parameter: a dialog with StartDate and Weeks. One OrderSum per planned order
	 * with the days planned on it per week.
	 */
	private Result calculation(ServiceRequest request)
	{
		Store store = request.getStore();
		List<String> weeks = weeks(request.getValues(request.getDialog(), ENTRY, false), 53);
		List<Entity> result = new ArrayList<>();
		Map<Object, Map<String, Double>> sums = new LinkedHashMap<>();
		Map<Object, Object> orders = new LinkedHashMap<>();
		for (Store.StoredObject entry : entries(store, o -> o.get("OrderTitle") != null)) //$NON-NLS-1$
		{
			Object key = Store.plain(entry.get("OrderTitle")); //$NON-NLS-1$
			orders.put(key, entry.get("OrderTitle")); //$NON-NLS-1$
			Map<String, Double> sum = sums.computeIfAbsent(key, k -> new LinkedHashMap<>());
			for (String week : weeks)
			{
				sum.merge(week, Double.valueOf(days(entry, week)), Double::sum);
			}
		}
		for (Map.Entry<Object, Map<String, Double>> sum : sums.entrySet())
		{
			List<Store.StoredObject> existing = store.query(ORDER_SUM, o -> Store.plain(o.get("OrderTitle")).equals(sum.getKey())); //$NON-NLS-1$
			Store.StoredObject row = existing.isEmpty() ? store.create(ORDER_SUM, new LinkedHashMap<>(Map.of("OrderTitle", orders.get(sum.getKey())))) : existing.get(0); //$NON-NLS-1$
			store.update(row, new LinkedHashMap<>(sum.getValue()));
			result.add(toEntity(store, row));
		}
		return new EntityListResult(result.toArray(new Entity[0]));
	}

	/**
	 * Object service on a user (or order), parameter: the key of a week column. The entries of the
	 * user (order) with days planned in that week.
	 */
	private Result cell(ServiceRequest request, String attribute)
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(request.getId());
		AttributeKey column = request.get(0, AttributeKey.class);
		String week = column == null ? null : column.getName();
		return list(store, entries(store, e -> TimesheetServices.same(e.get(attribute), o.getId()) && (week == null || days(e, week) != 0)));
	}
}
