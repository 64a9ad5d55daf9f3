/*
 * Wrapper command that runs a configured command for a tree node and inserts its result under that
 * node. It copies display options from the inner command's parameters into Properties, binds the
 * inner command to the node's entity handle, waits for its value and passes it to the matching
 * ITreeView.addToTree overload. The context's entity handle must belong to an ITreeView and have a
 * TreeNode as its view object.
 */
package com.valrotra.client.treeview;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.RelationListResult;

import java.util.Properties;

import org.apache.log4j.Logger;

public class TreeCommand extends DefaultExecutable {

  private static Logger log = Logger.getLogger(TreeCommand.class);

  public void performAction(Command command, CommandContext context)
      throws CommandException {
    try {

      EntityHandle entityHandle = context.getEntityHandle();
      ITreeView view = (ITreeView) entityHandle.getEntityView();
      // The inner command is put here by Tree and TreeExpandAllCommand before they execute this
      // wrapper.
      Command executeCommand = (Command) command.getParameter().getParameter("executeCommand");
      TreeNode sourceNode = (TreeNode) entityHandle.getViewObject();
      Properties properties = new Properties();
      // Only options the inner command sets are copied, so an absent option stays absent from the
      // properties.
      String isleaf = (String) executeCommand.getParameter().getParameter("isleaf");
      if (isleaf != null)
        properties.setProperty("isleaf", isleaf);
      String browserview = (String) executeCommand.getParameter().getParameter("browserview");
      if (browserview != null)
        properties.setProperty("browserview", browserview);
      String history = (String) executeCommand.getParameter().getParameter("history");
      if (history != null)
        properties.setProperty("history", history);
      String labelSize = (String) executeCommand.getParameter().getParameter("labelsize");
      if (labelSize != null)
        properties.setProperty("labelsize", labelSize);

      // Binds the inner command to the same entity handle as this wrapper.
      executeCommand.getParameter(entityHandle);

      Future future = executeCommand.execute();

      // Blocks until the inner command has produced its result.
      Object result = future.getValue();

      // Each result type is checked on its own; a result of any other type adds nothing to the
      // tree.
      if (result instanceof EntityListResult) {
        view.addToTree((EntityListResult) result, sourceNode, properties);
      }
      if (result instanceof Entity[]) {
        view.addToTree((Entity[]) result, sourceNode, properties);
      }
      if (result instanceof RelationListResult) {
        view.addToTree((RelationListResult) result, sourceNode, properties);
      }
      if (result instanceof Relation[]) {
        view.addToTree((Relation[]) result, sourceNode, properties);
      }

    } catch (AbortException e1) {
      e1.printStackTrace();
    } catch (FailedException e1) {
      e1.printStackTrace();
    }

    // Reached after success and after an AbortException or FailedException is printed, so a caller
    // waiting on this command sees it finish.
    context.commandFinished();
  }

  /**
   * Returns false, so no wait cursor is shown while it runs.
   */
  public boolean isShowWaitCursor(CommandContext context, String locale) {
    return false;
  }

}
