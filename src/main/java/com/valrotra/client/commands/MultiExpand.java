/*
 * Expands an entity in a browser several levels deep by fetching relations from the server and
 * appending them as child rows. The roles, relations and target table used at each step are looked
 * up per entity type from parameters named role-, relation- and table- plus the type name, falling
 * back along the supertypes. performAction drops the old substructure of the source and starts the
 * recursive expandEntity. expandEntity calls expandRelation once per role, which passes the server
 * result through the relation filter plugin.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.StatusHidePolicy;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.model.TypeElement;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MultiExpand extends DefaultExecutable {

	private static Logger log = Logger.getLogger(MultiExpand.class);

	public static final String CLEAR_TABLE_PARAMETER = "clearTable";
	@CommandPlugin
	public IRelationFilterPlugin plugin;
	public static final String USE_SOURCE_TYPE_PARAMETER = "useSourceType";

	@Override
	public boolean isAvailable(Command command, CommandContext context) {
		if (!super.isAvailable(command, context))
			return false;
		// The command is offered only when the context entity supports the system of the command's
		// entity type; otherwise a translated reason is stored for the disabled state.
		if (context.getEntity().isSupportedSystem(command.getCommandEntityType().getSystem())) {
			return true;
		} else {
			context.getCommandConfiguration()
					.setDisabledReason(Translations.get("command.ExpandRelationTreeInBrowser.disabled.reason"));
			return false;
		}
	}

	@Override
	public void performAction(final Command command, final CommandContext context) throws CommandException {
		final IBrowser browser = (IBrowser) context.getEntityHandle().getEntityView();
		// Depth defaults to 3; a value that is not an integer makes parseInt throw
		// NumberFormatException.
		String levelString = context.getCommandParameter().getParameter("level", "3");
		int level = Integer.parseInt(levelString);
		if (context.getCommandParameter().getBooleanParameter(CLEAR_TABLE_PARAMETER, false)) {
			// Removal of the table's rows is queued on the Swing thread and is not awaited here.
			SwingThreadRunner.invokeLater(new Runnable() {
				public void run() {
					browser.getEntityModel().removeTableHandles(context.getCommandParameter().getSourceHandle(),
							context.getTableName());
				}
			});
		}
		EntityHandle source = context.getCommandParameter().getSourceHandle();
		EntityType type = source.getEntity().getType();
		MetaModel metaModel = ServerApi.getClient().getMetaModel(type.getSystem());
		String nextRole = getParameter(metaModel, context, type, "role-", null);
		String nextRelation = getParameter(metaModel, context, type, "relation-", null);
		String nextTable = getParameter(metaModel, context, type, "table-", context.getTableName());
		// Existing children of the source are dropped first; the expansion below then rebuilds
		// them.
		browser.removeSubStructure(source);
		boolean useSourceType = context.getCommandParameter().getBooleanParameter(USE_SOURCE_TYPE_PARAMETER, false);
		expandEntity(command, context, nextRole, nextRelation, browser, source, level, useSourceType, nextTable);
		context.commandFinished();
	}

	private String getParameter(MetaModel metaModel, CommandContext context, EntityType type, String prefix,
			String defaultValue) {
		CommandParameter parameter = context.getCommandParameter();
		// Example: for type Doc whose supertype is the root type Item, prefix role- tries
		// role-Doc, then role-Item, and only at the root falls back to the default.
		String parameterName = prefix + type.getType();
		if (metaModel.getRootName().equals(type.getType())) {
			return parameter.getParameter(parameterName, defaultValue);
		} else {
			if (parameter.hasParameter(parameterName)) {
				return parameter.getParameter(parameterName, null);
			}
			TypeElement parentElement = metaModel.getTypeElement(type.getType()).getSuperType();
			EntityType parentType = EntityType.getInstance(type.getSystem(), parentElement.getName());
			return getParameter(metaModel, context, parentType, prefix, defaultValue);
		}
	}

	private void expandEntity(Command command, CommandContext context, String role, String relation, IBrowser browser,
			EntityHandle source, int level, boolean useSourceType, String table) throws CommandException {
		// Each recursive call lowers level by one, so level 3 fetches relations for the source,
		// its children and its grandchildren, then stops.
		if (level <= 0)
			return;
		context.getStatusLogger().info("Expanding " + source.getEntity().getDisplay() + " ...", context.getJob(),
				StatusHidePolicy.JOB_REMOVED);
		List<Relation> allRelations = new LinkedList<Relation>();
		String[] roles = StringUtils.parseString(role, ",");
		String[] relations = StringUtils.parseString(relation, ",");
		// Relations must number none, one, or as many as roles. With roles a,b and relation r,
		// both roles use r; with r1,r2 they pair up in order; with r1,r2,r3 the command fails.
		if (relations.length > 1 && relations.length != roles.length)
			throw new CommandException("Mismatch in role/relation for " + source.getEntity().getType());
		for (int i = 0; i < roles.length; i++) {
			String currentRole = roles[i];
			// With no relation an empty string is sent; a single relation is reused for every
			// role.
			String currentRelation = relations.length == 0 ? "" : relations[relations.length == 1 ? 0 : i];
			allRelations.addAll(Arrays.asList(expandRelation(command, context, currentRole, currentRelation, browser,
					source, useSourceType)));
		}
		// All roles are queried before anything is appended, so children appear grouped by role in
		// the order the roles were listed.
		for (Relation r : allRelations) {
			EntityHandle newHandle = new EntityHandle(r);
			browser.append(source, newHandle, context.getBrowserConfig(
					useSourceType ? newHandle.getEntity().getType() : command.getCommandEntityType()), table);
			EntityType type = newHandle.getEntity().getType();
			MetaModel metaModel = ServerApi.getClient().getMetaModel(type.getSystem());
			String nextRole = getParameter(metaModel, context, type, "role-", null);
			String nextRelation = getParameter(metaModel, context, type, "relation-", null);
			String nextTable = getParameter(metaModel, context, type, "table-", context.getTableName());
			// A child is expanded further only when both a role and a relation resolve for its
			// type; otherwise it stays a leaf.
			if (nextRole != null && nextRelation != null)
				expandEntity(command, context, nextRole, nextRelation, browser, newHandle, level - 1, useSourceType,
						nextTable);
		}
	}

	private Relation[] expandRelation(Command command, CommandContext context, String role, String relation,
			IBrowser browser, EntityHandle source, boolean useSourceType) throws CommandException {
		// Expand attributes come from the root browser configuration, and the type sent follows
		// the same useSourceType rule as the browser configuration.
		RelationListResult result = ServerApi.getClient().getRelations(
				browser.getRootBrowserConfig().buildExpandAttributes(),
				useSourceType ? source.getEntity().getType() : command.getCommandEntityType(), source.getEntity(), role,
				relation, new Dialog());
		Relation[] relations = plugin.filterRelations(command, context, source.getEntity(), result.getValue(), role,
				relation);
		return relations;
	}

}
