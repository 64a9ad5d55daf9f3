package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Command that appends the entities of a selection path to some instance
 * of {@link IBrowser}.
 * 
 */
public final class AddRelatedToBrowser extends DefaultExecutable {

   /**
    * Check, whether the local command parameter allow us to try to append the
    * related entities to existing nodes. This is not possible, if no selection
    * path was given or if the <code>directlyRelatedOnly</code> command
    * parameter was set and more than one handle was selected.
    */
   private static boolean mustTryToAppend(EntityHandle[] handles, Command command) {
      // An empty selection path means there is nothing to append; a null path is not checked and
      // fails on the length read.
      if (handles.length == 0) {
         return false;
      }
      // A single handle is always appended; several are appended only when "directlyRelatedOnly"
      // is false.
      return handles.length == 1
         || !command.getParameter().getBooleanParameter("directlyRelatedOnly", false);
   }

   @Override
   public void performAction(Command command, CommandContext context)
      throws CommandException {
      EntityHandle[] handles = (EntityHandle[]) context.getCommandParameter().getParameter(
         "selectionPath");
      if (mustTryToAppend(handles, command)) {
         IBrowser browser = context.getTargetBrowser(true);
         // List to hold all entities that are NOT already contained in the browser.
         List<EntityHandle> handlesToAppend = new ArrayList<>( Arrays.asList( handles ) );

         // Drops the leading handles that already match existing child nodes and returns the
         // deepest matched node as the parent for the rest.
         EntityHandle resultingParent = adjustHandles( browser, 
                                                       context.getDestinationHandle(), 
                                                       handlesToAppend, 
                                                       context.getTableName() );

         // When every handle already matches an existing node, nothing is appended.
         if( !handlesToAppend.isEmpty() )
         {
            ArrayList<Relation> relations = new ArrayList<Relation>();

            for( EntityHandle handle : handlesToAppend )
            {
               // Each remaining handle becomes a relation that keeps its relation name and role,
               // so the browser rebuilds the same path.
               Relation r = new Relation( handle.getRelation(), handle.getEntity() );

               r.setRelationName( handle.getRelationName() );
               r.setRoleName( handle.getRelationRole() );
               relations.add( r );
            }
            browser.append( resultingParent, relations.toArray( new Relation[0] ), context
            	.getBrowserConfig( command.getCommandEntityType() ), context
            	.getTableName(), true );
         }
         
      }

      context.commandFinished();
   }

   /**
    * Adjust the handles, so that the matching part is matched through other
    * handles, those should be removed, so that in the end only handles are
    * added, that result in actually appending new nodes to the table(s).
    */
   private EntityHandle adjustHandles(IBrowser browser, EntityHandle parent, List<EntityHandle> handles, String tableName) {
      // Walks down the path one level at a time and stops at the first handle with no matching
      // child, so only the unmatched tail stays in the list.
      for (;;) {
         if (handles.isEmpty()) {
            break;
         }
         // If this is the only handle remaining, restrict this search to the
         // relevant table. In any other case check all tables.
         EntityHandle first = handles.get(0);
         EntityHandle current = getMatchingChild(browser, parent, first,  handles.size() == 1 ? tableName : null );
         if (current == null) {
            break;
         }
         parent = current;
         handles.remove(0);
      }
      return parent;
   }

   private EntityHandle getMatchingChild( IBrowser browser, EntityHandle parent, EntityHandle handle, String tableName )
   {
      EntityHandle[] matchingChildHandles = browser.getMatchingChildHandles( parent, 
                                                                             handle.getEntity(), 
                                                                             handle.getRelation(), 
                                                                             tableName );
      // When several children match, the first one is used.
      return ( matchingChildHandles.length == 0 ) ? null: matchingChildHandles[ 0 ];
   }
}
