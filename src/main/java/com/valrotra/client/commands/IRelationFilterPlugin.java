package com.valrotra.client.commands;

import com.valrotra.client.configuration.TabConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.RelationListResult;

/**
 * Plugin through which GetRelated loads relations and narrows the loaded set.
 */
public interface IRelationFilterPlugin extends IPlugin {

   /**
    * Remove relations (e.g. those that are already offered via worklist)
    * @param role the current role
    * @param relationtype the current relationtype
    * @return a filtered array of relations
    */
   abstract Relation [] filterRelations(Command cmd, CommandContext context, Entity sourceEntity, Relation [] relations, String role, String relationtype);

   /**
    * Alternative Implementierung fuer getRelations, die evtl. vorhandene Filter-Regeln beruecksichtigt.
    */
   abstract RelationListResult getRelations(Command cmd, CommandContext context, EntityType entityType, EntityHandle handle, String role, String relation, Dialog dialog, IBrowser browser, TabConfig tabConfig, ExpandAttributes expandAttributes) throws CommandException;

   
   /**
    * Overload without role or tab configuration; GetRelated itself calls only the overload with
    * role and tab configuration.
    */
   abstract RelationListResult getRelations(Command cmd, CommandContext context, String relation, String type, Dialog dialog, IBrowser browser, ExpandAttributes expandAttributes) throws CommandException;
      
   

}
