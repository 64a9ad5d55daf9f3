/*
 * Recursive expand-all for a node. It runs the node's onhandleopen commands through TreeCommand
 * and waits for each, so the children are loaded, then runs a new instance for each child and
 * waits, going through the whole subtree depth first. Only the top-level instance, started with
 * first=true by Tree.expandAll, then expands the Swing paths on the event thread, once all loading
 * is done. Child instances read first as "false" and skip that step.
 */
package com.valrotra.client.treeview;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Relation;
import com.jidesoft.tree.SortableTreeModel;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.swing.tree.TreePath;

public class TreeExpandAllCommand extends DefaultExecutable {
    public void performAction(Command command, CommandContext context) throws CommandException {

        final TreeNode treeNode = (TreeNode)context.getEntityHandle().getViewObject();
        final ITreeView view = (ITreeView)context.getEntityHandle().getEntityView();
        Relation relation = treeNode.getRelation();
        Command[] commands = new Command[0];
        String browserview = relation.getTableName();
        if (browserview == null) browserview = "*";
        BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(treeNode.getEntityType(), browserview, "onhandleopen");
        if (config != null) {
            commands = config.getOnHandleOpen(Application.instance().getCurrentPerspectiveName());
        }
        for (int i = 0; i < commands.length; i++) {
            Command treeCommand = CommandFactory.createCommand("TreeCommand", new TreeCommand());
            treeCommand.getConfiguration().setSuppressStandardOutput(true);

            treeCommand.getParameter().setParameter("executeCommand", commands[i]);
            treeCommand.getParameter(treeNode.getEntityHandle());
            // Waiting is needed because the child loop below works on the children these commands
            // add.
            treeCommand.execute().getValue();
        }
        // Children are enumerated after loading, and each child's command is waited on before the
        // next one starts.
        for (Enumeration<javax.swing.tree.TreeNode> children = treeNode.children(); children.hasMoreElements();) {
            TreeNode t = (TreeNode) children.nextElement();
            Command c = CommandFactory.createCommand("expandAll", new TreeExpandAllCommand());
            c.getParameter(t.getEntityHandle());
            c.execute().getValue();
        }
        // Only the top-level instance expands the paths, so the Swing work runs once for the whole
        // subtree.
        if ("true".equals(context.getParameter("first", "false"))) {
            try {
                // Expansion runs on the Swing thread and is waited for; errors are printed and the
                // command still reports finished.
                SwingThreadRunner.invokeAndWait(new Runnable() {
                    public void run() {
                        expandAll(view.getTree(treeNode), new TreePath(treeNode.getPath()));
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Reported finished so that a parent expand-all waiting on this command goes on.
        context.commandFinished();
    }

    /**
     * expandAll
     */

    private void expandAll(Tree tree, TreePath parent) {
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        // Children are expanded before their parent, so the deepest paths open first.
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path);
            }
        }

        // nodeChanged repaints the node so its open icon shows.
        tree.expandPath(parent);
        ((SortableTreeModel) (tree.getModel())).nodeChanged((TreeNode) parent.getLastPathComponent());
    }
}
