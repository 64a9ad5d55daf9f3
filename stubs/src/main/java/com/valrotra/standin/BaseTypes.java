/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

/**
 * The types of the two adapters the client names itself: CORE (configuration items, user
 * profile, clipboard root) and BASE (objects, files, users, states), with their forms and relation
 * roles. Areas that need more types add them in their own handler.
 */
public class BaseTypes implements ServiceHandler
{
	public static final String CORE = "CORE"; //$NON-NLS-1$
	public static final String BASE = "BASE"; //$NON-NLS-1$

	@Override
	public void defineModel(StandinModel model)
	{
		// CORE: the client keeps its configuration and profile here
		model.type(CORE, "Root", null); //$NON-NLS-1$
		StandinModel.Type configItem = model.type(CORE, "ConfigItem", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		configItem.attr("Name").required(); //$NON-NLS-1$
		configItem.attr("ConfigType").required(); //$NON-NLS-1$
		configItem.attr("Data").length(-1); //$NON-NLS-1$
		configItem.attr("Description"); //$NON-NLS-1$
		configItem.attr("OriginalHash").hidden(); //$NON-NLS-1$
		configItem.attr("Owner").readOnly(); //$NON-NLS-1$
		model.type(CORE, "ConfigurationProfile", "Root").attr("Name").required(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		model.type(CORE, "UserProfile", "Root").attr("Name").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		model.type(CORE, "Class", "Root").attr("Name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		model.type(CORE, "Attribute", "Root").attr("Name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		model.type(CORE, "ArtificialGroupType", "Root"); //$NON-NLS-1$ //$NON-NLS-2$

		// BASE: the objects the commands work on
		StandinModel.Type root = model.type(BASE, "Root", null); //$NON-NLS-1$
		root.attr("Creator").readOnly(); //$NON-NLS-1$
		root.attr("CreationDate", "date").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		root.attr("LastModified", "date").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$

		StandinModel.Type user = model.type(BASE, "BaseUser", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		user.attr("Name").key(); //$NON-NLS-1$
		user.attr("FirstName"); //$NON-NLS-1$
		user.attr("LastName"); //$NON-NLS-1$
		user.attr("Email"); //$NON-NLS-1$
		user.attr("Internal", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
		user.attr("AdminUser", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
		user.attr("PreferredIrisRole"); //$NON-NLS-1$

		StandinModel.Type issue = model.type(BASE, "Issue", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		issue.attr("Title").required(); //$NON-NLS-1$
		issue.attr("Description").length(-1); //$NON-NLS-1$
		issue.attr("Status").values("New", "Open", "Resolved", "Closed").defaultValue("New"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		issue.attr("Priority").values("Low", "Normal", "High").defaultValue("Normal"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		issue.attr("Assignee").reference("BaseUser"); //$NON-NLS-1$ //$NON-NLS-2$
		issue.attr("DueDate", "shortdate"); //$NON-NLS-1$ //$NON-NLS-2$
		issue.attr("Checklist", "table"); //$NON-NLS-1$ //$NON-NLS-2$
		issue.displayAttribute("Title"); //$NON-NLS-1$
		issue.form("Query", "Title", "Status", "Priority", "Assignee", "Creator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		StandinModel.Type file = model.type(BASE, "File", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		file.attr("Name").required(); //$NON-NLS-1$
		file.attr("PathTail"); //$NON-NLS-1$
		file.attr("FileSize", "long").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		file.attr("Checksum").hidden(); //$NON-NLS-1$
		file.displayAttribute("Name"); //$NON-NLS-1$
		model.type(BASE, "Attachment", "File"); //$NON-NLS-1$ //$NON-NLS-2$
		model.type(BASE, "Image", "File"); //$NON-NLS-1$ //$NON-NLS-2$

		StandinModel.Type state = model.type(BASE, "State", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		state.attr("Name").required(); //$NON-NLS-1$
		state.attr("Description"); //$NON-NLS-1$

		StandinModel.Type order = model.type(BASE, "Order", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		order.attr("Name").key(); //$NON-NLS-1$
		order.attr("Title"); //$NON-NLS-1$
		order.attr("Customer"); //$NON-NLS-1$

		StandinModel.Type version = model.type(BASE, "ProductVersion", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		version.attr("Name").required(); //$NON-NLS-1$
		version.attr("ProjectName"); //$NON-NLS-1$
		version.attr("VersionStatus").values("Planned", "Released", "Closed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// further types the commands name; their areas add what they need
		for (String name : new String[] {"RuleSet", "RuleInstance", "BpmnState", "PersistentActivitiRoot", "DayEntry", "Weekday", "Holiday", "ResourcePlanEntry"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		{
			model.type(BASE, name, "Root").attr("Name"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// relation classes carry the attributes of a relation
		model.type(BASE, "AttachmentRelation", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		model.type(BASE, "IssueRelation", "Root").attr("Comment"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		model.type(BASE, "BaseUserOrderRelation", "Root").attr("Share", "double"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		model.role(BASE, "Attachments", "Root", "File", "AttachmentRelation", "AttachedTo"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		model.role(BASE, "RelatedIssues", "Issue", "Issue", "IssueRelation", "RelatedIssues"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		model.role(BASE, "BaseUserOrderRelationLeft", "BaseUser", "Order", "BaseUserOrderRelation", "BaseUserOrderRelationRight"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Override
	public void register(ServiceRegistry registry)
	{
	}
}
