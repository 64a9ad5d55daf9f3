/*
 * Switches the desktop to another perspective, named by the "perspective" parameter or, when none
 * is given, picked by the user from a list. performAction resolves the name and lets subclasses
 * adjust the target through preparePerspective. It then activates the perspective with a listener
 * that runs the configured command sequence once activation is reported, and can copy the current
 * handles into a browser of the new perspective. Finally it clears the selection, resets command
 * states, queues a title bar update and selects a toolbar category. isAvailable shares
 * getPerspectiveName but never asks the user, so it only rejects configured names the
 * PerspectiveManager does not know.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IRole;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.IPerspectiveActivationListener;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IToolbar;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

public class ChangePerspective extends DefaultExecutable
{
	private static Logger log = Logger.getLogger(ChangePerspective.class);
	
    public boolean isAvailable(Command command, CommandContext context)
    {
        if (!super.isAvailable(command, context))
            return false;
        
        // askIfNone is false here, so an availability check never opens the chooser. With no
        // configured name the command stays enabled, because the user picks a perspective when it
        // runs.
        String name = getPerspectiveName(context, false);
        if (name == null)
            return true;
        
        PerspectiveManager pm = Application.instance().getPerspectiveManager();
        if (!pm.isRegistered(name))
        {
            context.getCommandConfiguration().setDisabledReason(Translations.get("command.ChangePerspective.disabled.reason"));
            return false;
        }
        return true;
    }

    private static IRole getCurrentRole()
    {
        return Application.instance().getCurrentRole();
    }
    
    public void performAction(final Command command, final CommandContext context) throws CommandException
    {
        
        // Without a desktop there is nothing to switch, so the command finishes without error.
        if (Application.instance().getDesktop() == null)
        {
            context.commandFinished();
            return;
        }
        
        String name = getPerspectiveName(context, true);        
        // A null name here means the user cancelled the chooser or confirmed it with nothing
        // selected, so the command ends without changing perspective.
        if (name == null)
        {
            context.commandFinished();
            return;
        }
        
        PerspectiveManager pm = Application.instance().getPerspectiveManager();
        // Repeats the isAvailable check because the name may now come from the chooser. Here an
        // unknown name is reported as an error rather than as a disabled reason.
        if (!pm.isRegistered(name))
            throw new CommandException("Unable to change to perspective '" + name + "'. Name is not registered in PerspectiveManager");
        
        IPerspective newPerspective = pm.getPerspective(name);
       
        // This hook runs before activation, so a subclass can alter the perspective before it
        // becomes current; the base implementation does nothing.
        preparePerspective(command, context, newPerspective);
        
        // refreshPerspective=true: refresh the perspective when it becomes current
        boolean refresh = context.getCommandParameter().getBooleanParameter("refreshPerspective", false);
        
        // run the command sequence once the new perspective is activated
        IPerspectiveActivationListener listener = new IPerspectiveActivationListener() {
            public void activated(IPerspective perspective)
            {
                // The listener defers the command sequence until the desktop reports the new
                // perspective as activated, instead of running it straight away in performAction.
                executeCommands(command, context);
            }
        };
        
        Application.instance().getDesktop().setCurrentPerspective(newPerspective, refresh, listener);
        
        // handle copyselection
        if (context.getCommandParameter().hasParameter("copyselection"))
        {
            // This runs after setCurrentPerspective, so the handles are pushed into a browser of
            // the perspective that was just made current.
            transferSelection(command, context, newPerspective);
        }
        
        // reset selection and command states
        SelectionContext.getInstance().unselectAll();
        // Passing null recomputes command states with no selection, matching the unselectAll call
        // just before it.
        CommandFactory.getInstance().enableCommands(null);
        // The UpdateTitlebar command is queued through SwingThreadRunner.invokeLater instead of
        // being executed directly, so it runs later on the Swing thread.
        SwingThreadRunner.invokeLater(new Runnable() {
            public void run()
            {
                CommandFactory.getInstance().get("UpdateTitlebar").execute();
            }
        });
        
        // activate category facility
        activateCategory(context);
        
        context.commandFinished();
    }
    
    /**
     * Runs each command of the configured sequence with its own result of
     * CommandTools.copySelection, taken fresh from the original selection for every command. A
     * null sequence means there is nothing to run.
     */
    private static void executeCommands(Command command, CommandContext context)
    {
        command.getConfiguration();
        EntitySelection s = command.getParameter().getSelection();

        Command[] commands = CommandTools.getCommandSequence(command, context);

        if (commands == null)
            return;

        for (Command c : commands)
        {
            EntitySelection copy = CommandTools.copySelection(s);
            execute(c, copy);
        }
    }

    /**
     * The selection is set as the command's source handles before isAvailable is asked. An
     * unavailable command is skipped, and it is logged at info level only when debug logging is on
     * or the application runs in development mode.
     */
    private static void execute(Command c, EntitySelection selection)
    {
        c.getParameter().setSourceHandles(selection);
        if (c.isAvailable())
        {
            c.execute();
        }
        else
        {
            if (log.isDebugEnabled() || Application.isDevelopment())
            {
                log.info("execute ::: " + c + " is not available ::: " + c.getConfiguration().getDebugDescription());
            }
        }
    }

    protected void preparePerspective(Command command, CommandContext context, IPerspective perspective)
    {
        // override in specific sub classes to support different behaviour
    }
    
    // ---- helper methods ---------------------------------------

    private String getPerspectiveName(CommandContext context, boolean askIfNone)
    {
        // A configured "perspective" parameter always wins. Only when it is missing and askIfNone
        // is true does the method show an OK/Cancel dialog listing the perspectives visible to the
        // current role.
        String name = context.getCommandParameter().getParameter("perspective", null);
        if ((name == null) && askIfNone)
        {
            IPerspective[] perspectives = getPerspectives();
            JList<IPerspective> list = new JList<IPerspective>(perspectives);
            list.setCellRenderer(new DefaultListCellRenderer()
            {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    IPerspective p = (IPerspective)value;
                    // Each row shows the perspective's display name and its icon, loaded to match
                    // the list font, instead of the default text of the value.
                    setIcon(ResourceLoader.getInstance().loadImageIcon(p.getIcon(), list.getFont()));
                    setText(p.getDisplayName());
                    return this;
                }
            });
            // The list shows at most five rows before it scrolls; with two perspectives it is two
            // rows high.
            list.setVisibleRowCount(Math.min(perspectives.length, 5));
            JScrollPane scrollPane = new JScrollPane(list);
            ComponentFactory.setECSScrollbarUI(scrollPane);
            if (!OptionDialog.getOkCancel(Translations.get("command.ChangePerspective.title"), Translations.get("command.ChangePerspective.message"), true, scrollPane))
            {
                // Cancel marks the context canceled and returns null, which performAction treats
                // as nothing to do.
                context.commandCanceled();
                return null;
            }
            IPerspective selected = list.getSelectedValue();
            // Pressing OK with no row selected is handled the same way as Cancel.
            if (selected == null)
            {
                context.commandCanceled();
                return null;
            }
            // Returns the internal perspective name, not the display name, because that is the
            // name PerspectiveManager checks and looks up.
            return selected.getPerspectiveName();
        }
        return name;
    }
    
    private IPerspective[] getPerspectives()
    {
        // The role's visible perspectives are copied into an array and sorted with
        // PERSPECTIVE_NAME_COMPARATOR, so the chooser lists them in that order.
        List<IPerspective> list = Application.instance().getPerspectiveManager().getVisiblePerspectivesForRole(getCurrentRole());
        IPerspective[] xs = list.toArray(new IPerspective[0]);
        Arrays.sort(xs, IPerspective.PERSPECTIVE_NAME_COMPARATOR);
        return xs;
    }
    
    private void transferSelection(Command command, CommandContext context, IPerspective newPerspective)
    {
        // The value of "copyselection" names the target browser, and "[any]" is used when the
        // parameter has no value. The transfer stops silently if the new perspective has no such
        // browser or the entity type is not valid.
        String copyTo = context.getParameter("copyselection", "[any]");
        
        ViewDescription viewDesc = new ViewDescription("browser", copyTo);
        if (!newPerspective.contains(viewDesc))
            return;
        
        IBrowser browser;
        browser = (IBrowser)newPerspective.get(viewDesc);
        // With isShowResult the browser is shown in the new perspective even if the transfer then
        // stops at the type check.
        if (context.isShowResult())
            newPerspective.show(browser.getDescription());
        
        EntityType type = getEntityType(command, context);
        if (!type.isValid())
        {
            return;
        }
        
        // The browser configuration is looked up for the resolved type and the browser's default
        // view name.
        BrowserConfig config  = Application.instance().getTypeConfigurationLoader().getBrowserConfig(type, browser.getDefaultBrowserViewName());
        // Handles pass through EntityHandle.copyHandles before being shown. Subclasses choose the
        // handles through getHandlesToTransfer, and isClearBrowser is passed to the browser as the
        // third argument of show.
        browser.show(EntityHandle.copyHandles(getHandlesToTransfer(context)), config, context.isClearBrowser());
    }
    
    /**
     * By default the context's own handles are transferred; a subclass overrides this to transfer
     * a different set.
     */
    protected EntityHandle[] getHandlesToTransfer(CommandContext context)
    {
        return context.getEntityHandles();
    }
    
    private void activateCategory(CommandContext context)
    {
        IToolbar toolbar = (IToolbar)context.getView(new ViewDescription("toolbar", "[any]"), false);
        
        // With no toolbar view in the context, category activation is skipped.
        if (toolbar == null)
            return;

        // "toolbarindex" defaults to "0", so category index 0 is activated when none is
        // configured. A non-numeric value makes Integer.parseInt throw NumberFormatException.
        int toolbarIndex = Integer.parseInt(context.getCommandParameter().getParameter("toolbarindex", "0"));
        
        toolbar.setActiveCategoryIndex(toolbarIndex);
    }

    /**
     * Starts from the command's entity type and prefers the type of the context entity when there
     * is one. context.getResultType then maps that type to the one used to pick the browser
     * configuration.
     */
    private EntityType getEntityType(Command command, CommandContext context)
    {
        EntityType type = command.getCommandEntityType();
        if (context.getEntity() != null)
        {
            type = context.getEntity().getType();
        }
        
        type = context.getResultType(type);
        return type;
    }
}
