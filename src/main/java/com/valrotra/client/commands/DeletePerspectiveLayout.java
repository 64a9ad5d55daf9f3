/*
 * Removes the saved layout of the current perspective and rebuilds its view state. It deletes the
 * server-side "PerspectiveLayout" client config under the perspective's name, removes that layout
 * from profiles and hides cloned views. Depending on the two flags, it then deletes composite-view
 * layouts and reloads the layout from the client. Views are reactivated and the command finishes.
 * Without a current perspective the command is canceled.
 */
package com.valrotra.client.commands;

import com.veltaren.client.kernel.ConfigItemUpdateHandler;
import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.ICompositeView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.gui.views.Views;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

public final class DeletePerspectiveLayout extends DefaultExecutable {

  private static final Logger log = Logger.getLogger(DeletePerspectiveLayout.class );
  /**
   * When true, the default, composite views with persisted layouts also delete their server
   * layouts, and the flag is passed on to the restore step.
   */
  @CommandPlugin( required = false )
  private Boolean includeCompositeViews = true;
  /**
   * When true, the default, the layout is reloaded through
   * LoadPerspectiveLayout.loadLayoutFromClient after the deletions.
   */
  @CommandPlugin( required = false )
  private Boolean restore = true;

  @Override
  public void performAction(Command command, CommandContext context)
          throws CommandException
  {
    IPerspective perspective = Application.instance().getCurrentPerspective();
    if (perspective == null) {
      log.warn("No current perspective found");
      context.commandCanceled();
      return;
    }
    if( log.isDebugEnabled() ) {
      log.debug("deleting layout on server for " + perspective);
    }
    
    String name = perspective.getPerspectiveName();
    ServerApi.getClient().deleteClientConfig( "PerspectiveLayout", name );
    ConfigItemUpdateHandler.deleteLayoutFromProfiles(name, true);
    ViewUtils.hideClonedViews(perspective);
    if(includeCompositeViews){
      Views compositeViews = perspective.getCompositeViewsWithPersistLayout();
      for (IView view : compositeViews.getViews()) {
        // Every view returned by getCompositeViewsWithPersistLayout is cast to ICompositeView. A
        // different view type would throw ClassCastException.
        ICompositeView compositeView = (ICompositeView) view;
        compositeView.deleteLayoutOnServer();
      }
    }
    if(restore){
      LoadPerspectiveLayout.loadLayoutFromClient(perspective, includeCompositeViews);
    }
    // Runs whether or not a restore happened, after all deletions.
    ViewUtils.activateViews(perspective);
    context.commandFinished();
  }

}
