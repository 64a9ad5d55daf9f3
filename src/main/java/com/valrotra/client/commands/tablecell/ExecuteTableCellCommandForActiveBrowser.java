package com.valrotra.client.commands.tablecell;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Executes the command given in the command parameter <i>execute</i>
 * for the browser that currently has the keyboard focus.
 * 
 * <p>
 * In addition to the pure execution, the action is enhanced, see below: 
 * <ul>
 * <li>the entity handles of the context are set as source 
 *     selection in the command parameter.
 * <li>the destination handle of the context is set as destination in the command parameter
 * <li>the description of the active browser is set as targetDescription in the command configuration.
 * </ul>
 * 
 * The dynamic type resolution allows to define common commands for different
 * entity types which need different handling for each type. The entity type
 * is used to load the command given in the parameter.
 * 
 */
public class ExecuteTableCellCommandForActiveBrowser extends DefaultExecutable {
    private static Logger log = Logger.getLogger(ExecuteTableCellCommandForActiveBrowser.class);
    
    /**
     * Command parameter name for the command to be executed with the changed context.
     */
    public static final String EXECUTE_PARAMETER="execute";

    /**
     * Command parameter name for the <i>dynamicTypeResolution</i>
     * which uses the entity type, if supplied, to load the command
     */
    public static final String DYNAMIC_TYPE_RESOLUTION_PARAMETER = "dynamicTypeResolution";
    
    @Override
    public boolean isAvailable(Command cmd, CommandContext context) {
        if (!super.isAvailable(cmd, context)) {
            return false;
        }
        
        /*
         * Only in IRIS browser;
         */
        IView view = ViewUtils.getActiveViewByKeyboardFocus();
        
        if (!(view instanceof IBrowser)) {
            cmd.getConfiguration().setDisabledReason(
                    Translations.get("command.ExecuteTableCellCommandForActiveBrowser.missingBrowser"));
            return false;
        }
        
        /*
         * does the target command exists?
         */
        Command command;

        try {
            // Loading is done here only to test availability; a load failure becomes null and
            // turns into a disabled reason.
            command = getCommand(context, false);
        } catch (CommandException e) {
            command = null;
        }

        if (command == null) {
            cmd.getConfiguration().setDisabledReason(Translations.get("command.ExecuteTableCellCommandForActiveBrowser.missingCommand"));
            return false;
        }        
        
        // The delegated command's own availability decides, and its disabled reason is shown as
        // this command's reason.
        if (!command.isAvailable()) {
            // take over the disabled reason of the target command
            cmd.getConfiguration().setDisabledReason(command.getConfiguration().getDisabledReason());
            return false;
        }
        
        return true;
    }

    @Override
    public void performAction(Command cmd, CommandContext context) throws CommandException {
        // The command is loaded again with throwException true, so a load failure here reaches the
        // caller as a CommandException.
        Command c = getCommand(context, true);
        
        // The delegated command runs with its own context; its result value becomes this command's
        // result.
        Object result = c.execute().getValue();
        
        context.commandFinished(result);
    }
    
    /**
     * get selection from the context and create an empty Selection if there is no
     * selection
     * 
     * @param context command context
     * @return selection, which is never null
     * @throws CommandException if the entity handles could not be provided
     */
    private EntitySelection getSourceSelection(CommandContext context) throws CommandException {
    	    // With no single handle the selection is left empty, even if the context holds several
    	    // handles.
    	    EntityHandle singleSelection = context.getEntityHandle();
            
            return (singleSelection == null) 
                    ? new EntitySelection() 
                    : new EntitySelection(context.getEntityHandles(), singleSelection);
    }
    
    /**
     * create a new command via {@link CommandTools#loadCommandFromParameter(CommandContext, String, EntityType)}
     * and set destination and source selection from this command's context
     * <br/>
     * if the active view is a browser, its description is set as targetDescription
     * in the command configuration.
     *
     * @param context command context
     * @param throwException if true, a CommandException is rethrown, otherwise it is logged and null is returned
     * @return command or null
     * @throws CommandException if the command could not be loaded and throwException is true
     */
    private Command getCommand(CommandContext context, boolean throwException) throws CommandException {
        // Dynamic type resolution defaults to true, so the entity type is used unless the
        // parameter turns it off.
        boolean dynamicTypeResolution =
            context.getCommandParameter().getBooleanParameter(DYNAMIC_TYPE_RESOLUTION_PARAMETER, true);

        try {
            Entity entity = context.getEntity(); 
            EntityType entityType; 
            
            if (entity != null) {
                // A null type makes the command load without type-specific resolution.
                entityType = dynamicTypeResolution 
                           ? entity.getType()  
                           : null;
            } else {
                // no entity, no type
                entityType = null;
            }

            Command command = CommandTools.loadCommandFromParameter(context, EXECUTE_PARAMETER, entityType);
            // The source selection and destination are copied from this context onto the loaded
            // command before it is returned.
            command.getParameter().setSourceHandles(getSourceSelection(context));
            command.getParameter().setDestinationHandle(context.getDestinationHandle());
            
            IView view = ViewUtils.getActiveViewByKeyboardFocus();
            
            // When the focused view is not a browser, the target description stays unset.
            if (view instanceof IBrowser) {
                command.getConfiguration().setTargetDescription(view.getDescription());
            }

            return command;
        } catch (CommandException e) {
            if (throwException) {
                throw e;
            } else {
                log.error("Error creating context object command", e);
                
                return null;
            }
        }
    }
}
