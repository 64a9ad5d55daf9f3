/*
 * Shows the context's selected handles in the target browser, each as a new handle built from the
 * original. Unless the "clear" parameter is set, handles whose entity and relation already appear
 * below the browser's root for the context's table are skipped. With "clear" set, all handles are
 * shown and the browser is told to clear.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;

import java.util.ArrayList;
import java.util.List;

public final class AddToBrowser extends DefaultExecutable {

   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {

      IBrowser browser = context.getTargetBrowser(true);
      EntityHandle[] handles = context.getEntityHandles();
      List<EntityHandle> handlesToAdd = new ArrayList<EntityHandle>();
      
      boolean clear = context.getCommandParameter().getBooleanParameter("clear", false);
      for (EntityHandle handle : handles) {
         if (clear || !browser.getEntityModel().getParentNode().hasChildEntity(handle.getEntity(),
                                       handle.getRelation(), context.getTableName())) {
            handlesToAdd.add(new EntityHandle(handle));
         }
      }

      EntityHandle[] newHandles = handlesToAdd.toArray(new EntityHandle[0]);

      // The browser config is chosen from the result type for the type of the context's entity.
      browser.show(newHandles, context.getBrowserConfig(context.getResultType(context.getEntity()
         .getType())), clear);

      // Lets pending Swing updates run before the command reports finished.
      SwingThreadRunner.waitForSwingUpdate();

      context.commandFinished();

   }

}
