/*
 * Refreshes entities by calling a configurable server object command (EAService.getInfo by
 * default), once for each handle passed to the multi-object performAction. A handle with a
 * relation gets a second call, and a handle shown in a browser can have its sub-structure removed
 * afterwards. Expand attributes come from the browser configuration of the handle's view, or from
 * the "*" configuration when the handle has no view. The fields marked @CommandPlugin are optional
 * settings with defaults.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.commands.multiobject.IExecutionStatus;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.tools.translator.Translations;

import java.util.Collection;

import org.apache.log4j.Logger;

public class Refresh extends AbstractMultiObjectExecutable {
   private static final Logger log = Logger.getLogger(Refresh.class);
   public static final String IGNORE_INVALID_ENTITY_PARAMETER = "ignoreInvalidEntity";
   public static final String SILENT_REFRESH_PARAMETER = "silentRefresh";
   // Used to indicate that an entity's state shall be refreshed if an entity is opened in the GUI, for
   // example in the form view
   public static final String REFRESH_ON_HANDLE_OPEN_PARAMETER = "refreshOnHandleOpen";

   // system to be used in favor of the entity system to fetch the entity type
   @CommandPlugin(required = false)
   private String systemForType = null;
   /**
    * When true, no status message is shown for each refreshed entity.
    */
   @CommandPlugin(required = false)
   private Boolean silentRefresh = false;
   @CommandPlugin(required = false)
   private Boolean refreshOnHandleOpen = false;
   // avoid showing errors if the used entity is invalid
   @CommandPlugin(required = false)
   private Boolean ignoreInvalidEntity = false;
   // removes the sub structure of the refreshed entity from the browser
   @CommandPlugin(required = false)
   private Boolean clearStructure = false;
   /**
    * Name of the server object command called for every refresh.
    */
   @CommandPlugin(required = false)
   private String serverCommand = "EAService.getInfo";

   /**
    * A non-null, non-empty systemForType picks the type from that system. Otherwise the entity's
    * own type is used.
    */
   private EntityType getType(Entity entity) {
      return (systemForType != null) && !"".equals(systemForType) ? entity.getType(systemForType) : entity.getType();
   }

   @Override
   public void performAction(Command command, CommandContext context, EntityHandle entityHandle) throws CommandException {
      IExecutionStatus executionStatus = getExecutionStatus();
      // Progress prefix for the status message. For example, index 2 of length 5 gives "2/5:".
      String countInfo = executionStatus.getIndex() + "/" + executionStatus.getLength() + ":";
      // The leave-edit mode defaults to ALWAYS and is used only when the sub-structure is removed.
      IBrowser.LeaveEditMode leaveEditMode = CommandTools.getLeaveEditMode(context, IBrowser.LeaveEditMode.ALWAYS);
      try {
         // The browser is taken from the handle before the refresh and stays null for views that
         // are not browsers, which skips clearStructure.
         IBrowser browser = (entityHandle.getEntityView() instanceof IBrowser) ? (IBrowser) entityHandle.getEntityView() : null;
         refreshEntity(command, context, entityHandle, countInfo, false);
         // A handle with a relation is refreshed a second time with useRelationEntity set to true.
         if (entityHandle.getRelation() != null) {
            refreshEntity(command, context, entityHandle, countInfo, true);
         }
         if ((browser != null) && clearStructure) {
            browser.removeSubStructure(entityHandle, leaveEditMode);
         }
      } catch (CommandException e) {
         // With ignoreInvalidEntity set, any CommandException from the refresh or from
         // sub-structure removal is swallowed, and the command still finishes normally below.
         if (!ignoreInvalidEntity) {
            throw e;
         }
      }
      if (refreshOnHandleOpen) {
         ViewUtils.refreshOnHandleOpen(entityHandle);
      }
      // Re-enables commands and finishes the command both on success and after a swallowed error.
      SelectionContext.getInstance().enableCommands();
      context.commandFinished();
   }


   /**
    * Unless silentRefresh is set, shows a translated status line with the count prefix and the
    * entity's display text. It then calls serverCommand with the entity, its type from getType and
    * the expand attributes.
    */
   private void refreshEntity(Command command, CommandContext context, EntityHandle handle, String countInfo, boolean useRelationEntity) throws CommandException {
      Entity entity = handle.getEntity();
      if (!silentRefresh) {
         Application.instance().getStatusContext().info(Translations.get("command.Refresh.refresh", countInfo, entity.getDisplay()));
      }
      ExpandAttributes attributes = getExpandAttributes(command, context, handle, useRelationEntity);
      ServerApi.getClient().callObjectService(EntityResult.class, attributes, serverCommand, getType(entity), entity);
   }


   /**
    * Returns expand attributes depending on handle details
    *
    * @param context
    * @param handle
    * @return null if view cannot be determined
    */
   protected ExpandAttributes getExpandAttributes(Command command, CommandContext context, EntityHandle handle, boolean useRelationEntity) {
      // The collection holds the entity's type and its parent types, so the expand attributes
      // cover attributes inherited from parents.
      Collection<EntityType> typeCollection = ServerApi.getClient().collectTypeAndParentTypes(handle.getEntity());
      if (handle.getEntityView() == null) {
         // if the view is unknown fetch basic attributes, this is not ideal because specialized attribute types are
         // not fetched
         log.warn("Refreshing handle without target view, returning '*' session configuration due to missing details for the entity");
         // The "*" browser configuration is used because no view name is available.
         BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(handle.getEntity().getType(), "*");
         return browserConfig.getLookaheadSessionConfiguration().buildExpandAttributesForTypes(typeCollection);
      }
      IBrowser browser = (handle.getEntityView() instanceof IBrowser) ? (IBrowser) handle.getEntityView() : null;
      String browserViewName = (browser != null) ? browser.getBrowserConfigForHandle(handle).getName() : null;

      // browser could not be determined from the provided entityHandle
      if (browserViewName == null) {
         // A null is returned when the view is not a browser or the browser has no config name for
         // the handle. refreshEntity passes this null on to the server call.
         return null;
      }
      BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(handle.getEntity().getType(), browserViewName);
      return browserConfig.getLookaheadSessionConfiguration().buildExpandAttributesForTypes(typeCollection);
   }

}
