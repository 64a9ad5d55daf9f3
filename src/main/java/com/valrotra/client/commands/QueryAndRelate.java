/*
 * Runs a query into a browser inside a floating view and relates the user's browser selection to
 * the entity the command started on. performAction sets up the button bar and a double-click
 * command, executes the query and calls getValue on its future; once that returns or ends with
 * AbortException or FailedException, it hides the view. OK, Apply and double-click all go through
 * createRelation, which collects the relation handles it creates in created. The hidden flag lets
 * hideViewAndFinish run its closing steps once, whichever of query end, OK, double-click or cancel
 * gets there first.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IButtonBar;
import com.valrotra.client.gui.views.IFloatingView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.RelationListResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * Selects entities from a browser view in a floating window and creates a relation from the selected items
 * to the initial selection.
 */
public class QueryAndRelate extends DefaultExecutable {

   private static Logger log = Logger.getLogger(QueryAndRelate.class);

   private IBrowser browser;
   private IFloatingView floating;
   /**
    * Entity from the starting context, used as the destination of every relation and reselected in
    * its origin browser on close.
    */
   private EntityHandle selectedItem;
   /**
    * Kept so that hideViewAndFinish can abort the query if the view is closed while it is still
    * running.
    */
   private Future queryFuture;
   /**
    * Set to true once by hideViewAndFinish and never reset, so later calls on this instance return
    * at once.
    */
   private boolean hidden = false;
   /**
    * Relation handles from every successful createRelation call, including earlier Apply presses,
    * handed to commandFinished when the view closes.
    */
   List<EntityHandle> created = new ArrayList<EntityHandle>();
   CommandContext commandContext;

   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
      commandContext = context;
      selectedItem = context.getEntityHandle();
      floating = getFloating(context);
      // The browser must be resolved before getQueryCommand, which reads browser.getDescription()
      // to target the query results.
      browser = CommandTools.getView(context, "browser", "browser", IBrowser.class);
      Command query = getQueryCommand(context);
      CommandTools.loadCommandFromParameter(context, "relation");
      configureButtonBar(context, command);

      // The double-click command carries the outer command and context, so a double-click runs the
      // same OK path as the OK button.
      Command doubleClickCommand = CommandFactory.createCommand(DoubleClickPerformed.class.getSimpleName(), new DoubleClickPerformed(command, context));
      doubleClickCommand.getConfiguration().setSuppressStandardOutput(true);
      browser.setOnDoubleClickCommands(new Command[]{doubleClickCommand});
      try {
         queryFuture = query.execute();
         queryFuture.getValue();
      } catch (AbortException do_nothing) {
         // an aborted query still closes the view below
      } catch (FailedException do_nothing) {
         // a failed query still closes the view below
      }
      // If OK or cancel already closed the view while the query was running, the hidden flag turns
      // this call into a no-op.
      hideViewAndFinish(commandContext);
   }

   public class DoubleClickPerformed extends DefaultExecutable {
      Command originCommand;
      CommandContext originContext;

      public DoubleClickPerformed(Command originCommand, CommandContext originContext) {
         this.originCommand = originCommand;
         this.originContext = originContext;
      }

      @Override
      public void performAction(Command command, CommandContext context) throws CommandException {
         // Finishes its own double-click context first, then relates and closes through the outer
         // command's OK handling.
         context.commandFinished();
         QueryAndRelate.this.okButtonPressed(originCommand, originContext);
      }
   }

   private void configureButtonBar(CommandContext context, Command command) throws CommandException {
      IButtonBar buttonBar = CommandTools.getView(context, "buttonbar", "buttonbar", IButtonBar.class);
      buttonBar.setButtons(CommandTools.getButtonCommands(context, command, false));
   }

   private Command getQueryCommand(CommandContext context) throws CommandException {
      // The query is sent to the browser, uses the form named by the "form" parameter, and takes
      // the context's selection as its source handles.
      Command query = CommandTools.loadCommandFromParameter(context, "query");
      query.getConfiguration().setTargetDescription(browser.getDescription());
      query.getConfiguration().setFormDescription(new ViewDescription("form", context.getCommandParameter().getParameter("form").toString()));
      query.getParameter().setSourceHandles(context.getCommandParameter().getSelection());
      return query;
   }

   private static IFloatingView getFloating(CommandContext context) throws CommandException {
      // Without a floating view performAction stops here with a CommandException, before the
      // browser or buttons are touched.
      IFloatingView floating = context.getTargetView(IFloatingView.class, false);
      if (floating == null) {
         throw new CommandException("floating view not found.");
      }
      return floating;
   }

   @Override
   public void okButtonPressed(Command command, CommandContext context) throws CommandException {
      // The view closes only when the relation succeeded; on failure it stays open so the user can
      // pick again.
      if (createRelation(context)) {
         hideViewAndFinish(context);
      }
   }

   private void hideViewAndFinish(final CommandContext context) {
      // The flag is checked and set under this object's lock, so of two overlapping calls only the
      // first goes past this block.
      synchronized (this) {
         log.debug("hideViewAndFinish ::: " + hidden);
         if (hidden) {
            log.debug("hideViewAndFinish ::: already executed");
            return;
         }
         hidden = true;
      }
      floating.hide();
      if (context.isClearBrowser()) {
         browser.clear();
      }

      if ((queryFuture != null) && queryFuture.isRunning()) {
         queryFuture.commandAbortExternal();
      }
      // Finishes at once when there is no origin entity, no origin view, or the
      // selectSelectedEntity parameter is false (it defaults to true).
      if ((selectedItem == null) || (selectedItem.getEntityView() == null) || !context.getCommandParameter().getBooleanParameter("selectSelectedEntity", true)) {
         context.commandFinished(created.toArray(new EntityHandle[]{}));
      } else {
         final IView view = selectedItem.getEntityView();
         // If the origin view is not a browser, the command finishes at once.
         if (view instanceof IBrowser) {
            // Reselects the origin entity and shows its view before finishing, so the caller gets
            // control back after the selection is restored.
            Runnable runnable = new Runnable() {
               public void run() {
                  IBrowser browser = (IBrowser) view;
                  browser.setSelection(selectedItem, false);
                  ViewUtils.showOriginView(context, selectedItem);
                  context.commandFinished(created.toArray(new EntityHandle[]{}));
               }
            };
            SwingThreadRunner.invokeLater(runnable);
         } else {
            context.commandFinished(created.toArray(new EntityHandle[]{}));
         }
      }
   }

   @Override
   public void applyButtonPressed(Command command, CommandContext context) throws CommandException {
      // Apply relates without closing; its results collect in created and are reported when the
      // view is finally closed.
      createRelation(context);
   }

   @Override
   public void cancelButtonPressed(Command command, CommandContext context) {
      hideViewAndFinish(context);
   }

   /**
    * Loads a fresh relation command on each call, with the current browser selection as sources
    * and selectedItem as destination. Created handles are reported as progress and added to
    * created. A CommandException yields false with no rethrow, and a result that is not a
    * RelationListResult still counts as success.
    */
   private boolean createRelation(CommandContext context) throws CommandException {
      try {
         Command relate = CommandTools.loadCommandFromParameter(context, "relation");
         relate.getParameter().setSourceHandles(browser.getSelection());
         relate.getParameter().setDestinationHandle(selectedItem);
         Object o = relate.execute().getValue();
         if (o instanceof RelationListResult) {
            context.commandProgress(EntityHandle.createHandle(((RelationListResult) o).getValue()));
            created.addAll(Arrays.asList(EntityHandle.createHandle(((RelationListResult) o).getValue())));
         }
         return true;
      } catch (CommandException ex) {
         return false;
      }
   }

   @Override
   public boolean isShowWaitCursor(CommandContext context, String commandName) {
      return false;
   }
}
