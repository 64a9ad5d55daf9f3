package com.valrotra.client.commands;

import com.valrotra.client.configuration.TabConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.SessionConfiguration;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.expression.AttributeExpression;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.configuration.CfgNode;

/**
 * This class extends the functionality of the GetRelated Command.
 * It filters the delivered Relations using a configured filter expression.
 */
public class DefaultIRelationFilterPlugin implements IRelationFilterPlugin{

  /**
   * Parameter key holding a CfgNode with the filter expression.
   */
  private static final String FILTER="filter";

  @Override
  public Relation[] filterRelations(
          Command command,
          CommandContext context,
          Entity source,
          Relation[] relations,
          String role,
          String relation){

    // check for a filter expression from the configuration
    if (command.getParameter().getParameter(FILTER) != null){
      CfgNode filterNode = (CfgNode)command.getParameter().getParameter(FILTER);
      AttributeExpression ex = AttributeExpression.getExpressionFromNode(
              filterNode
      );
      relations = GetRelated.filterRelations(new RelationListResult(relations), ex);
    }
    return relations;
  }
  
  /**
   * Retrieves relations with an optional dialog.
   * @param command command
   * @param context command context 
   * @param role role
   * @param relation name of relation
   * @param dialog optional dialog
   * @param browser browser
   * @return a list of found relations
   * @throws CommandException
   */
  @Override
  public RelationListResult getRelations(
          Command command,
          CommandContext context,
          String role,
          String relation,
          Dialog dialog,
          IBrowser browser,
          ExpandAttributes sessionConfiguration) throws CommandException {
    // Takes the source entity from the command parameters and passes no tab configuration.
    return getRelations(command,
            context,
            command.getCommandEntityType(),
            context.getCommandParameter().getSourceHandle(),
            role,
            relation,
            dialog,
            browser,
            null,
            sessionConfiguration);
  }   
  

  @Override
  public RelationListResult getRelations(
          Command command,
          CommandContext context,
          EntityType type,
          EntityHandle entityHandle,
          String role,
          String relation,
          Dialog dialog, 
          IBrowser browser,
          TabConfig tabConfig,
          ExpandAttributes sessionConfiguration)
          throws CommandException{
    // The dialog is built or completed before the server call, so subclasses can add values
    // through initializeDialog.
    dialog = initializeDialog(command, context, type, entityHandle, role, relation, dialog, browser, tabConfig, sessionConfiguration);
    // entityHandle must not be null; its entity is read without a check.
    RelationListResult result = ServerApi.getClient().getRelations(
            sessionConfiguration,
            type,
            entityHandle.getEntity(),
            role,
            relation,
            dialog);
    return result;
  }

  /**
   * Hook to extend dialog used for server call.
   * @param command command
   * @param context command context 
   * @param role role
   * @param relation name of relation
   * @param dialog optional dialog
   * @param browser browser
   * @return the dialog to be used by server call
   * @throws CommandException
   */
  public Dialog initializeDialog(
          Command command,
          CommandContext context,
          EntityType type,
          EntityHandle entityHandle,
          String role,
          String relation,
          Dialog dialog,
          IBrowser browser,
          TabConfig tabConfig,
          ExpandAttributes sessionConfiguration)
          throws CommandException{
    // A missing dialog is replaced by an empty one, and a missing type is taken from the given
    // type; a type already set is kept.
    if (dialog == null){
      dialog = new Dialog();
    }
    if (dialog.getType() == null){
      dialog.setType(type);
    }
    return dialog;
  }
  
  

  /**
   * Passes the given configuration back unchanged; an extension point for subclasses.
   */
  public SessionConfiguration getSessionConfiguration(
          Command command,
          CommandContext context,
          EntityType type,
          EntityHandle entityHandle,
          String role,
          String relation,
          Dialog dialog,
          IBrowser browser,
          TabConfig tabConfig,
          SessionConfiguration sessionConfiguration)
          throws CommandException{
    return sessionConfiguration;
  }   
  
  

  @Override
  public void configure(CfgNode node, CommandKey key) {

  }
}
