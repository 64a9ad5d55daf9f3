/*
 * Creates relations between a destination entity (the left side) and each selected or dropped
 * entity (the right side). isAvailable checks any requiredtype constraints under the "destination"
 * parameter against the destination entity's supported types. displayDialog prefills the right
 * entity's ID, the role and the relation class, and opens a form built from the "Relater" dialog
 * service. performAction sends one server request per right entity. postProcess then merges all
 * successful relation lists into one global result and refreshes the left entity.
 */
package com.valrotra.client.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.commands.multiobject.MultiObjectResult;
import com.valrotra.client.commands.multiobject.SingleObjectResult;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandConfiguration;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Die Kommando erstellt eine Beziehung zwischen einem selektierten Entity und dem per DnD Ziel
 */
public class CreateRelation extends AbstractMultiObjectExecutable {

    /**
     * Parameter für das Ziel der Beziehung
     */
    public static final String DESTINATION_PARAMETER = "destination";

    /** We need to decide after creating the object to which view we want to go */
    public static final String TARGET = "target";

    /** Information für das Anzeigen des Ergebnisses */
    public static final String SHOW_CREATE_RELATION_RESULT = "showCreateRelationResult";

    /**
     * Command used to retrieve dialog to configure the relation That is the name of the service which returns the
     * dialog
     */
    @CommandPlugin(required = false)
    protected String dialogValuesCommand = "Relater";

    @Override
    public boolean isAvailable(Command command, CommandContext context, EntityHandle entityHandle) {
        // The base checks run first; when they fail, the destination constraints are not
        // evaluated.
        if (!super.isAvailable(command, context, entityHandle)) {
            return false;
        }

        // The parameter is expected to be a configuration node; without one, any destination is
        // accepted.
        CfgNode constraints = (CfgNode) context.getCommandParameter().getParameter(DESTINATION_PARAMETER);
        if (constraints == null) {
            // no destination constraints defined
            return true;
        }

        CfgNode[] required = constraints.getChildren("requiredtype");
        // A destination node with no requiredtype children sets no constraint.
        if (required.length == 0) {
            // no constraint on destinations
            return true;
        }
        final Entity destinationEntity = context.getDestinationEntity();
        // When type constraints exist but nothing has been dropped or selected as destination, the
        // command is unavailable, and no disabled reason is set.
        if (destinationEntity == null) {
            return false;
        }
        List<EntityType> requiredTypes = new ArrayList<EntityType>();
        // Each requiredtype node is converted into an EntityType and then compared against every
        // type the destination supports.
        for (CfgNode node : required) {
            requiredTypes.add(EntityType.getEntityType(node));
        }
        if (CommandConfiguration.matchesRequiredType(requiredTypes, destinationEntity.getSupportedTypes())) {
            return true;
        }
        // The translated disabled reason is set only when a destination exists but its types do
        // not match.
        context
                .getCommandConfiguration()
                .setDisabledReason(Translations.get("command.CreateRelation.disabled.reason"));
        return false;
    }

    @Override
    public boolean displayDialog(Command command, CommandContext context, EntityHandle entityHandle, Dialog lastDialog)
            throws CommandException {
        // Get the destination handle, role and relation
        final EntityHandle destinationHandle = context.getCommandParameter().getDestinationHandle();
        final String role = CommandTools.getRole(context);
        final String relation = CommandTools.getRelation(context);

        // Build a dialog with the needed default attribute-values
        Dialog dialog = new Dialog();
        // RIGHT_ID holds the ID of the handle being processed, which becomes the right side in
        // performAction.
        dialog.addAttribute(new Attribute("RIGHT_ID", "MP", entityHandle.getEntity().getID()));
        dialog.addAttribute(new Attribute("RELATION_ROLE_PARAMETER", "MP", role));
        dialog.addAttribute(new Attribute("RELATION_CLASS", "MP", relation));

        // Form Configuration
        final FormConfiguration config = new FormConfiguration(command, context, this);
        // Fetching the server dialog defaults to true and can be turned off with
        // getDialogValues=false.
        config.setFetchServerDialog(context.getCommandParameter().getBooleanParameter("getDialogValues", true));
        config.setAdditionalDialogAttributes(dialog);
        config.setDialogCommand(getDialogCommand());
        // The destination handle is passed as the selected handle, and the processed handle as the
        // dropped one.
        config.setSelectedEntityHandle(destinationHandle);
        config.setDroppedEntityHandle(entityHandle);
        config.setEntityCommand(true);
        // The form's entity type combines the command's system with the relation class, not with
        // the entity's own type.
        config.setEntityType(EntityType.getInstance(command.getCommandKey().getSystem(), relation));

        // When a previous dialog exists, its attributes are passed as well, after the defaults
        // built above.
        if (lastDialog != null) {
            config.setAdditionalDialogAttributes(lastDialog);
        }
        config.show();
        return true;
    }

    @Override
    public void performAction(final Command command, final CommandContext context, final EntityHandle entityHandle) throws CommandException {
        // get source entity
        final Entity left = context.getCommandParameter().getDestinationHandle().getEntity();

        // get selected entity -> right entity
        final Entity right = entityHandle.getEntity();

        // get role
        final String role = CommandTools.getRole(context);

        // get relation class
        final String relation = CommandTools.getRelation(context);

        // create the relation
        final Dialog attributes = getDialog(command, context, true);
        final RelationListResult result =
                performCreateRelation(command, left, right, role, relation, attributes);
        // "false" suppresses display, "target" shows with the target flag set to true, and any
        // other value, such as the default "true", shows with it set to false.
        String showCreateRelationResult = context.getParameter(SHOW_CREATE_RELATION_RESULT, "true");
        if (!showCreateRelationResult.equals("false")) {
            CommandTools.showCreateRelationResult(context, result, showCreateRelationResult.equals(TARGET));
        }
        context.commandFinished(result);
    }

    protected String getDialogCommand() {
        return this.dialogValuesCommand;
    }

    protected RelationListResult performCreateRelation(Command command, Entity left, Entity right, String role,
            String relation, Dialog attributes) throws CommandException {
        // The left side is sent as an entity, but the right side only by its ID.
        return ServerApi.getClient().createRelation(command.getCommandEntityType(), left, right.getID(),
                role, relation, attributes);
    }

    @Override
    public void postProcess(Command command, CommandContext context, MultiObjectResult result) throws CommandException {
        ArrayList<Relation> relations = new ArrayList<Relation>();
        SingleObjectResult[] successfulResults = result.getSuccessfulResults();
        // Only successful results are merged, so three handles where one fails give a global list
        // built from the other two.
        for (SingleObjectResult successfulResult : successfulResults) {
            Object resultObject = successfulResult.getResultObject();
            if (resultObject instanceof RelationListResult) {
                Relation[] singleRelations = ((RelationListResult) resultObject).getValue();
                relations.addAll(Arrays.asList(singleRelations));
            }
        }
        // The global result is set only when at least one relation came back.
        if (!relations.isEmpty()) {
            result.setGlobalResult(new RelationListResult(relations.toArray(new Relation[0])));
        }

        // refresh left entity
        Entity left = context.getCommandParameter().getDestinationHandle().getEntity();
        // The left entity is refreshed once after all handles are processed, because each new
        // relation changes its structure.
        CommandTools.forceEntityRefresh(left, false, true);

        ServerApi.getClient().getEntityManager().notifyStructureChanged(
                new Entity[] { context.getCommandParameter().getDestinationHandle().getEntity() });
    }
}
