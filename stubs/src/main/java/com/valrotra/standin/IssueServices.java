/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The issues of the tim module: numbered on creation, commented (Comment objects, role Comments),
 * merged into another issue with their comments and attachments, assigned, subscribed to, marked
 * read by a user (the unread ones of a user are his work list), kept in a backlog, given a
 * documentation and test status; exported to and imported from an Excel sheet; product versions by
 * status and the users available for an object.
 */
public class IssueServices implements ServiceHandler
{
	static final String BASE = BaseTypes.BASE;
	static final EntityType ISSUE = EntityType.getInstance(BASE, "Issue"); //$NON-NLS-1$
	static final EntityType COMMENT = EntityType.getInstance(BASE, "Comment"); //$NON-NLS-1$
	static final EntityType PRODUCT_VERSION = EntityType.getInstance(BASE, "ProductVersion"); //$NON-NLS-1$
	static final String COMMENTS = "Comments"; //$NON-NLS-1$
	static final String SUBSCRIPTIONS = "Subscriptions"; //$NON-NLS-1$
	/** The columns of an exported issue list, in this order. */
	static final String[] EXPORTED = {"IssueNumber", "Title", "Description", "Status", "Priority", "Assignee", "Backlog"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	private ServiceRegistry registry;
	private int lastNumber;
	/** The type whose attributes make the form of a dialog command of this area. */
	private final Map<String, EntityType> forms = new LinkedHashMap<>();

	@Override
	public void defineModel(StandinModel m)
	{
		StandinModel.Type issue = m.type(BASE, "Issue", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		issue.attr("IssueNumber").readOnly(); //$NON-NLS-1$
		issue.attr("PARENT_ISSUE").reference("Issue"); //$NON-NLS-1$ //$NON-NLS-2$
		issue.attr("UserNotes").length(-1); //$NON-NLS-1$
		issue.attr("Backlog", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
		issue.attr("FixedInReleaseList").reference("ProductVersion").multiselection(); //$NON-NLS-1$ //$NON-NLS-2$
		issue.attr("DocumentationStatus").values("Open", "Documented").defaultValue("Open"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		issue.attr("TestStatus").values("Untested", "Tested").defaultValue("Untested"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		issue.attr("Workflow").readOnly(); //$NON-NLS-1$
		issue.attr("ReadBy").hidden(); //$NON-NLS-1$

		StandinModel.Type comment = m.type(BASE, "Comment", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		comment.attr("Text").length(-1).required(); //$NON-NLS-1$
		comment.displayAttribute("Text"); //$NON-NLS-1$
		m.type(BASE, "IssueComment", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		m.role(BASE, COMMENTS, "Issue", "Comment", "IssueComment", "CommentOf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		m.type(BASE, "Subscription", "Root").attr("Events").values("All", "Status", "Comments").defaultValue("All"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		m.role(BASE, SUBSCRIPTIONS, "BaseUser", "Issue", "Subscription", "Subscribers"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		StandinModel.Type assignment = m.type(BASE, "Assignment", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		assignment.attr("Assignee").reference("BaseUser").required(); //$NON-NLS-1$ //$NON-NLS-2$
		assignment.attr("Text").length(-1); //$NON-NLS-1$
		m.type(BASE, "IssueMerge", "Root").attr("IssueNumber").required(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		forms.put("UpdateComment", COMMENT); //$NON-NLS-1$
		forms.put("AddComment", COMMENT); //$NON-NLS-1$
		forms.put("Assign", EntityType.getInstance(BASE, "Assignment")); //$NON-NLS-1$ //$NON-NLS-2$
		forms.put("MergeIssues", EntityType.getInstance(BASE, "IssueMerge")); //$NON-NLS-1$ //$NON-NLS-2$
		forms.put("Subscribe.subscribe", EntityType.getInstance(BASE, "Subscription")); //$NON-NLS-1$ //$NON-NLS-2$

		// the statuses the product version status widget chooses from
		m.type(BASE, "ProductVersion", "Root").attr("VersionStatus").values("PLANNED", "IN_PRODUCTION", "OBSOLETE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		StandinModel.Type module = m.type(BASE, "ProductModule", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		module.attr("Name").required(); //$NON-NLS-1$
		module.attr("ReleaseList").reference("ProductVersion").multiselection(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void register(ServiceRegistry r)
	{
		this.registry = r;
		for (Map.Entry<String, EntityType> form : forms.entrySet())
		{
			r.add("EAService.getDialogValues|" + form.getKey(), req -> new DialogResult(FormServices.buildForm(req, form.getValue(), form.getKey(), null, req.getDialog()))); //$NON-NLS-1$
		}
		r.add(ISSUE, "EAService.create", this::create); //$NON-NLS-1$
		r.add("UpdateComment.UpdateComment", req -> new EntityResult(req.getStore().toEntity(comment(req, req.getStore().get(req.getId()))))); //$NON-NLS-1$
		r.add("MergeIssues.MergeIssues", req -> merge(req, req.getValues(req.getDialog(), ISSUE, false).get("IssueNumber"))); //$NON-NLS-1$ //$NON-NLS-2$
		r.add("MergeIssues.MergeIssuesDND", req -> merge(req, req.getString(0))); //$NON-NLS-1$
		r.add("Assign.assign", this::assign); //$NON-NLS-1$
		r.add("InfoIssue.markRead", this::markRead); //$NON-NLS-1$
		r.add("Worklist.queryUnreadIssues", this::unread); //$NON-NLS-1$
		r.add("Subscribe.subscribe", req -> subscribe(req, true)); //$NON-NLS-1$
		r.add("Subscribe.unsubscribe", req -> subscribe(req, false)); //$NON-NLS-1$
		r.add("Subscribe.getSubscriptions", this::subscriptions); //$NON-NLS-1$
		r.add("Backlog.getBacklogList", this::backlog); //$NON-NLS-1$
		r.add("Backlog.removeBacklogItems", this::removeFromBacklog); //$NON-NLS-1$
		r.add("UpdateDocumentationStatus.updateDocumentationStatus", req -> status(req, "DocumentationStatus", "Documented")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		r.add("UpdateTestStatus.updateTestStatus", req -> status(req, "TestStatus", "Tested")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		r.add("IssueWorkflow.importIssuesIntoWorkflow", this::importIntoWorkflow); //$NON-NLS-1$
		r.add("QueryAvailableUser.queryAvailableUser", this::availableUsers); //$NON-NLS-1$
		r.add("GetProductVersions.getProductVersions", this::productVersions); //$NON-NLS-1$
		r.addDownload("ExportIssues", this::export); //$NON-NLS-1$
		r.addUpload("ImportIssueList.importExcelFile", this::importList); //$NON-NLS-1$
	}

	private synchronized String nextNumber(Store store)
	{
		if (lastNumber == 0)
		{
			for (Store.StoredObject issue : store.query(ISSUE, i -> i.get("IssueNumber") != null)) //$NON-NLS-1$
			{
				lastNumber = Math.max(lastNumber, Integer.parseInt(String.valueOf(issue.get("IssueNumber")))); //$NON-NLS-1$
			}
		}
		return Integer.toString(++lastNumber);
	}

	/** A new issue, as every object, gets the next issue number. */
	private Result create(ServiceRequest request) throws Exception
	{
		EntityResult created = (EntityResult) registry.find(TimesheetServices.ROOT, "EAService.create").call(request); //$NON-NLS-1$
		Store store = request.getStore();
		Store.StoredObject issue = store.get(created.getValue().getID());
		store.set(issue, "IssueNumber", nextNumber(store)); //$NON-NLS-1$
		return new EntityResult(store.toEntity(issue));
	}

	/**
	 * A comment of the caller with the dialog's Text on the issue; the issue counts as unread again
	 * for everybody else.
	 */
	static Store.StoredObject comment(ServiceRequest request, Store.StoredObject issue)
	{
		Object text = request.getValues(request.getDialog(), COMMENT, false).get("Text"); //$NON-NLS-1$
		if (Values.isBlank(text))
		{
			throw new AdapterException("No comment", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		return comment(request, issue, String.valueOf(text));
	}

	static Store.StoredObject comment(ServiceRequest request, Store.StoredObject issue, String text)
	{
		Store store = request.getStore();
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Text", text); //$NON-NLS-1$
		values.put("Creator", request.getUser()); //$NON-NLS-1$
		values.put("CreationDate", new Date()); //$NON-NLS-1$
		Store.StoredObject comment = store.create(COMMENT, values);
		store.relate(issue, comment, COMMENTS, "IssueComment", new LinkedHashMap<>()); //$NON-NLS-1$
		changed(request, issue);
		return comment;
	}

	/** Only the caller has read a changed issue. */
	private static void changed(ServiceRequest request, Store.StoredObject issue)
	{
		request.getStore().set(issue, "ReadBy", new ArrayList<>(List.of(request.getUser()))); //$NON-NLS-1$
		request.getStore().set(issue, "LastModified", new Date()); //$NON-NLS-1$
	}

	/**
	 * Object service on an issue, with the number of the issue to merge it into. Its comments,
	 * attachments, related issues and subscribers move to that issue, which gets a comment with
	 * its title and description; the merged issue is closed with a comment naming that issue. Answers
	 * the issue merged into.
	 */
	private Result merge(ServiceRequest request, Object number)
	{
		Store store = request.getStore();
		Store.StoredObject merged = store.get(request.getId());
		List<Store.StoredObject> targets = store.query(ISSUE, i -> number != null && String.valueOf(Store.plain(number)).trim().equals(i.get("IssueNumber"))); //$NON-NLS-1$
		if (targets.isEmpty() || targets.get(0) == merged)
		{
			throw new AdapterException("No other issue with the number " + number, Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		Store.StoredObject target = targets.get(0);
		for (String role : new String[] {COMMENTS, FileServices.ATTACHMENTS, "RelatedIssues", "Subscribers"}) //$NON-NLS-1$ //$NON-NLS-2$
		{
			for (Store.StoredRelation r : store.getRelations(merged, role, null))
			{
				Store.StoredObject other = r.getLeft() == merged ? r.getRight() : r.getLeft();
				store.unrelate(r);
				if (other != target)
				{
					StandinModel.Role modelRole = request.getModel().getRole(BASE, r.getRole());
					store.relate(r.getLeft() == merged ? target : other, r.getLeft() == merged ? other : target, r.getRole(), modelRole == null ? null : modelRole.getRelationClass(), new LinkedHashMap<>());
				}
			}
		}
		comment(request, target, "Merged issue " + merged.get("IssueNumber") + ": " + merged.get("Title") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ (merged.get("Description") == null ? "" : "\n" + merged.get("Description"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		comment(request, merged, "Merged into issue " + target.get("IssueNumber")); //$NON-NLS-1$
		store.update(merged, Map.of("Status", "Closed")); //$NON-NLS-1$ //$NON-NLS-2$
		return new EntityResult(store.toEntity(target));
	}

	/**
	 * Object service on an issue, parameter: a dialog with the Assignee and a Text. Assigns the
	 * issue and keeps the text as comment.
	 */
	private Result assign(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject issue = store.get(request.getId());
		Map<String, Object> values = request.getValues(request.getDialog(), ISSUE, false);
		if (store.referenced(values.get("Assignee")) == null) //$NON-NLS-1$
		{
			throw new AdapterException("Assign to whom?", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		store.update(issue, Map.of("Assignee", values.get("Assignee"))); //$NON-NLS-1$ //$NON-NLS-2$
		comment(request, issue, "Assigned to " + store.getDisplay(store.referenced(values.get("Assignee"))) //$NON-NLS-1$ //$NON-NLS-2$
				+ (Values.isBlank(values.get("Text")) ? "" : ": " + values.get("Text"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return new EntityResult(store.toEntity(issue));
	}

	@SuppressWarnings("unchecked")
	private static List<String> readers(Store.StoredObject issue)
	{
		Object readBy = issue.get("ReadBy"); //$NON-NLS-1$
		return readBy instanceof List ? new ArrayList<>((List<String>) readBy) : new ArrayList<>();
	}

	/** Object service on an issue: the caller has read it. */
	private Result markRead(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject issue = store.get(request.getId());
		List<String> readers = readers(issue);
		if (!readers.contains(request.getUser()))
		{
			readers.add(request.getUser());
		}
		store.set(issue, "ReadBy", readers); //$NON-NLS-1$
		return new EntityResult(store.toEntity(issue));
	}

	/**
	 * The open issues assigned to the caller or subscribed by him that he has not read since they
	 * changed.
	 */
	private Result unread(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject user = ProfileServices.currentUser(request);
		List<Store.StoredObject> subscribed = new ArrayList<>();
		for (Store.StoredRelation r : store.getRelations(user, SUBSCRIPTIONS, null))
		{
			subscribed.add(r.getRight());
		}
		return TimesheetServices.list(store, store.query(ISSUE, i -> !"Closed".equals(i.get("Status")) && !readers(i).contains(request.getUser()) //$NON-NLS-1$ //$NON-NLS-2$
				&& (TimesheetServices.same(i.get("Assignee"), user.getId()) || subscribed.contains(i)))); //$NON-NLS-1$
	}

	/**
	 * Object service on an issue (un)subscribing the caller, parameter: a dialog with the Events.
	 * Answers the issues the caller has subscribed to.
	 */
	private Result subscribe(ServiceRequest request, boolean subscribe)
	{
		Store store = request.getStore();
		Store.StoredObject issue = store.get(request.getId());
		Store.StoredObject user = ProfileServices.currentUser(request);
		List<Store.StoredObject> subscribed = new ArrayList<>();
		for (Store.StoredRelation r : store.getRelations(user, SUBSCRIPTIONS, null))
		{
			if (r.getRight() == issue)
			{
				store.unrelate(r);
			}
			else
			{
				subscribed.add(r.getRight());
			}
		}
		if (subscribe)
		{
			store.relate(user, issue, SUBSCRIPTIONS, "Subscription", request.getValues(request.getDialog(), ISSUE, false).containsKey("Events") //$NON-NLS-1$ //$NON-NLS-2$
					? new LinkedHashMap<>(Map.of("Events", request.getValues(request.getDialog(), ISSUE, false).get("Events"))) : new LinkedHashMap<>()); //$NON-NLS-1$ //$NON-NLS-2$
			subscribed.add(issue);
		}
		return TimesheetServices.list(store, subscribed);
	}

	/** Type service: the caller's subscriptions of objects of the type. */
	private Result subscriptions(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject user = ProfileServices.currentUser(request);
		List<Relation> result = new ArrayList<>();
		for (Store.StoredRelation r : store.getRelations(user, SUBSCRIPTIONS, null))
		{
			if (request.getModel().isSubType(request.getType(), r.getRight().getType()))
			{
				result.add(store.toRelation(r, user));
			}
		}
		return new RelationListResult(result.toArray(new Relation[0]));
	}

	/**
	 * Type service, parameter: a dialog with an optional ReleaseList. The open issues in the
	 * backlog, of those releases when given.
	 */
	private Result backlog(ServiceRequest request)
	{
		Store store = request.getStore();
		Object releases = request.getValues(request.getDialog(), ISSUE, false).get("ReleaseList"); //$NON-NLS-1$
		List<Relation> result = new ArrayList<>();
		for (Store.StoredObject issue : store.query(ISSUE, i -> TimesheetServices.flag(i.get("Backlog")) && !"Closed".equals(i.get("Status")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& (Values.isBlank(releases) || Values.matchesValue(i.get("FixedInReleaseList"), releases)))) //$NON-NLS-1$
		{
			result.add(new Relation(null, store.toEntity(issue)));
		}
		return new RelationListResult(result.toArray(new Relation[0]));
	}

	/**
	 * Type service, parameters: the IDs of issues, a dialog. Takes them out of the backlog and
	 * answers what is left in it.
	 */
	private Result removeFromBacklog(ServiceRequest request)
	{
		Store store = request.getStore();
		for (Object id : request.getList(0))
		{
			Store.StoredObject issue = store.get((ClientIDAttribute) id);
			store.update(issue, Map.of("Backlog", Boolean.FALSE)); //$NON-NLS-1$
		}
		return backlog(request);
	}

	/**
	 * Object service on an issue, parameter: a dialog with a Text. Sets the status and keeps the
	 * text as comment.
	 */
	private Result status(ServiceRequest request, String attribute, String value)
	{
		Store store = request.getStore();
		Store.StoredObject issue = store.get(request.getId());
		store.update(issue, Map.of(attribute, value));
		Object text = request.getValues(request.getDialog(), COMMENT, false).get("Text"); //$NON-NLS-1$
		comment(request, issue, attribute + ": " + value + (Values.isBlank(text) ? "" : " - " + text)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new EntityResult(store.toEntity(issue));
	}

	/**
	 * Type service, parameter: the name of a workflow. The issues in no workflow yet go into it;
	 * the new ones are opened. Answers them.
	 */
	private Result importIntoWorkflow(ServiceRequest request)
	{
		Store store = request.getStore();
		String workflow = request.getString(0);
		List<Store.StoredObject> imported = store.query(ISSUE, i -> i.get("Workflow") == null && !"Closed".equals(i.get("Status"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (Store.StoredObject issue : imported)
		{
			store.set(issue, "Workflow", workflow); //$NON-NLS-1$
			if ("New".equals(issue.get("Status"))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				store.update(issue, Map.of("Status", "Open")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return TimesheetServices.list(store, imported);
	}

	/**
	 * Object service on the object a dialog is for: the users related to its order (the object
	 * itself, or the order it names in OrderTitle), else every user but the one it is assigned to.
	 */
	private Result availableUsers(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(request.getId());
		Store.StoredObject order = o.getType().getType().equals("Order") ? o : store.referenced(o.get("OrderTitle")); //$NON-NLS-1$ //$NON-NLS-2$
		List<Store.StoredObject> users = new ArrayList<>();
		if (order != null)
		{
			for (Store.StoredRelation r : store.getRelations(order, "BaseUserOrderRelationRight", null)) //$NON-NLS-1$
			{
				users.add(r.getLeft() == order ? r.getRight() : r.getLeft());
			}
		}
		else
		{
			users = store.query(TimesheetServices.BASE_USER, u -> !TimesheetServices.same(o.get("Assignee"), u.getId())); //$NON-NLS-1$
		}
		return TimesheetServices.list(store, users);
	}

	/**
	 * Type service on ProductVersion, parameters: the ID of the object of the calling dialog, the
	 * status (ALL: any), a dialog with an optional ProjectName. The product versions of that
	 * status and project.
	 */
	private Result productVersions(ServiceRequest request)
	{
		Store store = request.getStore();
		String status = request.getString(1);
		Object project = request.getValues(request.getDialog(), PRODUCT_VERSION, false).get("ProjectName"); //$NON-NLS-1$
		return TimesheetServices.list(store, store.query(PRODUCT_VERSION, v -> (status == null || "ALL".equals(status) || status.equals(v.get("VersionStatus"))) //$NON-NLS-1$ //$NON-NLS-2$
				&& (Values.isBlank(project) || Values.matchesValue(v.get("ProjectName"), project)))); //$NON-NLS-1$
	}

	/**
	 * Download endpoint, parameter ids: the short IDs of issues joined by ";". An Excel (xlsx)
	 * sheet with a row per issue; the first row names the columns.
	 */
	private Store.FileContent export(ServiceRequest request) throws IOException
	{
		Store store = request.getStore();
		try (Workbook workbook = new XSSFWorkbook())
		{
			Sheet sheet = workbook.createSheet("Issues"); //$NON-NLS-1$
			Row header = sheet.createRow(0);
			for (int c = 0; c < EXPORTED.length; c++)
			{
				header.createCell(c).setCellValue(EXPORTED[c]);
			}
			String ids = request.getQueryParameter("ids"); //$NON-NLS-1$
			int row = 1;
			for (String id : ids == null || ids.isEmpty() ? new String[0] : ids.split(";")) //$NON-NLS-1$
			{
				Store.StoredObject issue = store.get(StandinServer.parseId(id));
				Row r = sheet.createRow(row++);
				for (int c = 0; c < EXPORTED.length; c++)
				{
					Object value = issue.get(EXPORTED[c]);
					Store.StoredObject referenced = store.referenced(value);
					r.createCell(c).setCellValue(value == null ? "" : referenced != null ? store.getDisplay(referenced) : Values.text(value)); //$NON-NLS-1$
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			return new Store.FileContent("issues.xlsx", out.toByteArray(), System.currentTimeMillis()); //$NON-NLS-1$
		}
	}

	/**
	 * Upload endpoint: an Excel sheet whose first row names attributes of Issue. Every further row
	 * becomes a new issue; rows that cannot be created are named in the proceed hint "message".
	 */
	private Result importList(ServiceRequest request, byte[] content) throws Exception
	{
		Store store = request.getStore();
		List<Entity> created = new ArrayList<>();
		StringBuilder message = new StringBuilder();
		int row = 1;
		for (Map<String, Object> values : OrderReportServices.readSheet(request, ISSUE, content))
		{
			row++;
			for (Map.Entry<String, Object> standard : ObjectServices.values(request, ISSUE, new com.valrotra.datamodel.Dialog(), true).entrySet())
			{
				values.putIfAbsent(standard.getKey(), standard.getValue());
			}
			try
			{
				Store.StoredObject issue = store.create(ISSUE, values);
				store.set(issue, "IssueNumber", nextNumber(store)); //$NON-NLS-1$
				created.add(store.toEntity(issue));
			}
			catch (RuntimeException e)
			{
				message.append("Row ").append(row).append(": ").append(e.getMessage()).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		EntityListResult result = new EntityListResult(created.toArray(new Entity[0]));
		result.addProceedHint(new ProceedHint("message", message.toString())); //$NON-NLS-1$
		return result;
	}
}
