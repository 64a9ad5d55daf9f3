package com.valrotra.client.kernel;

import com.veltaren.client.kernel.CommandThread;
import com.veltaren.client.kernel.IStackTraceProvider;
import com.valrotra.client.Application;
import com.valrotra.client.Starter;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.plugins.IAccessCheck;
import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.specification.CommandSpecification;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * A command bound to a CommandKey; each execution runs on a clone so that action, context and
 * configuration of the original stay untouched.
 */
public class Command implements Cloneable
{
	private static Logger log = Logger.getLogger(Command.class);
	private CommandAction commandAction;
	private CommandConfiguration configuration;
	protected CommandSpecification specification;
	private CommandContext commandContext;
	
	
	/**
	 * parameter name with semantic of "commands should run non interactive". 
	 * If this parameter is set to true, no dialogs will be shown when the command is executed
	 */
	public static final String NONINTERACTIVE_PARAMETER = "noninteractive";
	/**
	 * parameter name with semantic of "command executables should not create stdout messages". 
	 * If this parameter is set to true, the executable of the command should supress any output 
	 * to standard output streams.This goal is somehow joint with NONINTERACTIVE_PARAMETER.
	 * Both parameters have to be respected by a command executable to be 'silent'
	 */
	public static final String SUPPRESS_STANDARD_OUTPUT_PARAMETER = "suppressStandardOutput";
	/**
	 * if this parameter is set to true, the processing of a command is aborted on a failure.
	 */
	public static final String ABORT_ON_FAILURE_PARAMETER = "abortOnFailure";
	/**
	 * Defines the view to show as a result of a command execution.
	 */
	public static final String SHOW_PARAMETER = "show";
	/**
	 * The parameter value is a java.lang.Boolean
	 */
	public static final String HIDE_ENCLOSING_FLOATING_VIEW_PARAMETER = "hideEnclosingFloatingView";
	/**
	 * parametername of the parameter containing a reference to a TableView if the command that 
	 * is executed operates on a table.
	 */
	public static final String TABLE_PARAMETER = "table";
	/**
	 * CommandParameter flag whether the selection should be refreshed for that command.
	 */
	public static final String REFRESH_SELECTION_PARAMETER = "refreshSelection";
	
	public Command(CommandKey commandKey)
	{
		// Every later lookup goes through the key stored in the configuration, so a null key would
		// fail there.
		assert commandKey != null;
		this.specification = new CommandSpecification(this);
		this.configuration = new CommandConfiguration(commandKey,true);
		
	}
	
	public Command(CommandKey commandKey, String display, Executable executable)
	{
		assert commandKey != null;
		this.specification = new CommandSpecification(this);		
		this.configuration = new CommandConfiguration(commandKey,false);
		getConfiguration().setExecutable(executable);
		getConfiguration().setDisplay(display);
	}
	
	/**
	 * Executes the command in the context of the current perspective.
	 * @param synchronous whether to wait for the command to finish
	 * @deprecated use execute()
	 */
	@Deprecated
	public Future execute(boolean synchronous)
	{
		CommandKey contextKey = CommandKey.getInstance(getCommandKey().getCommandName(),
				getCommandEntityType().getSystem(), 
				getCommandEntityType().getType(), Application.instance().getCurrentPerspectiveName());
		
		// Always returns this here, so execution happens on the same instance; a subclass may
		// return another command for the key.
		Command clonedCommand = getContextCommand(contextKey,true);
		clonedCommand.execute("performAction", clonedCommand.getCommandContext(), synchronous,null);
		return clonedCommand.getCommandContext().getResult();
	}
	
	public Future execute()
	{
		return execute(false);
	}

	/**
	 * Created lazily and dropped by clone(), so each clone gets its own context.
	 */
	public CommandContext getCommandContext()
	{
		if(commandContext == null) commandContext = new CommandContext(this);
		return commandContext;
	}
	

	public void execute(final String method, final CommandContext context, 
			final boolean synchronous, final CommandListener listener)
	{
	    // The exception is thrown only to capture the current call stack; all of the execution
	    // logic lives in the catch block.
	    try{
            throw new Exception("trace");
	    }catch (Exception e)
	    {

            // Write stack trace to buffer
            StringWriter	writer = new StringWriter();
            PrintWriter	pwriter = new PrintWriter(writer);
            
            pwriter.write("Command             : " + getCommandKey() + "  Class.Method:" + this.getExecutable().getClass().getName() +"."+method + "\n");
            pwriter.write("Source Handle       : " + context.getCommandParameter().getSourceHandle() + "\n");
            pwriter.write("Destination Handle  : " + context.getCommandParameter().getDestinationHandle() + "\n");
            pwriter.write("Parameter           : " + context.getCommandParameter() + "\n");
            pwriter.write("Configuration       : " + context.getCommandConfiguration().dump() + "\n");
            // The first stack frame and all Command.execute frames are left out, so the trace
            // starts at the caller.
            String shortTrace = Command.getFilteredStacktrace( e);
            // When running inside another command's thread, the trace of that outer invocation is
            // appended so nested calls can be followed.
            if(Thread.currentThread() instanceof IStackTraceProvider)
            {
               shortTrace += "                      nested command invocation:\n";
               shortTrace += ((IStackTraceProvider)Thread.currentThread()).getInvocationStackTrace();
            }  

            
            pwriter.write("Command Executed By : ...\n");
            pwriter.write(shortTrace);
            
            String trace = writer.getBuffer().toString();
            context.setInvocationStackTrace(trace);
            if (Application.isDevelopment() || log.isDebugEnabled())
			{
				log.info(" --- Execute Command \""+getCommandKey().getCommandName()+"\" --- \n" + trace); //$NON-NLS-1$
			}

			// check availability of the command again before executing
			if (!isAvailable())
			{
				if (Application.isDevelopment() || log.isDebugEnabled())
				{
					log.info("Command " + method //$NON-NLS-1$
							+ " is not available for current context. " //$NON-NLS-1$
							+ getConfiguration().getDebugDescription());
				}
				// The listener is told the command finished before the context is cancelled,
				// finished or failed.
				if(listener != null) listener.commandFinished(null);
			
				// Exactly one outcome is reported to the context: cancel, then skip, then failure,
				// in that order of precedence.
				if (context.isCancelOnNotAvailable())
				{
					context.commandCanceled();
					Application.instance().getStatusContext().info(Translations.get("command.not.available.cancel", getConfiguration().getDisplay())); //$NON-NLS-1$
				}
				else if (context.isSkipOnNotAvailable())
				{
					context.commandFinished();
				}
				else
				{
				// A disabled reason set during the availability check is used in preference to the
				// generic message.
				if(!getConfiguration().getDisabledReason().equals(""))
						context.commandFailed(new CommandException(getConfiguration().getDisabledReason()));
				else
					context.commandFailed(new CommandException(Translations.get("command.not.available.fail", //$NON-NLS-1$
						getConfiguration().getDisplay(), getConfiguration().getDebugDescription())));
				}
				return;
			}

			final CommandThread t = new CommandThread(this,method, context, trace, shortTrace, listener);
			
			boolean queuedExecution = getParameter().getBooleanParameter("commandQueue", false);
			// With "commandQueue" set, the thread is queued instead of started, unless the status
			// context already reports this command active.
			if (queuedExecution && !Application.instance().getStatusContext().isActive(this))
			{
				Application.instance().getStatusContext().enqueue(t);
				return;
			}
			
			accessCheckAndExecute(t);
			
			if (synchronous)
			{
				// Waits for the command thread; errors while waiting are only logged, so the
				// method still returns normally.
				try{t.join();}catch(Throwable e1){log.error(e1.getMessage(),e1);}
			}
		
	    }
	}

	/**
	 * Builds at most 7 frames of the trace, indented for the log; a run of skipped reflection,
	 * java.lang or CommandThread frames becomes one line of dots, one dot per frame.
	 */
	public static String getFilteredStacktrace(Exception e)
	{
		String shortTrace = "";
		int line = 1,printed = 0;
		 String skipped="";
   	    final int FILTEREDSTACKTRACELINES = 7;
		// Starts at index 1 so the frame of the method that created the exception is left out.
		while(line<e.getStackTrace().length && printed < FILTEREDSTACKTRACELINES)
		{
			if(
					e.getStackTrace()[line].toString().startsWith("com.valrotra.client.kernel.Command.execute")
				)
			{
				line++;
			}
			else
			if(
					e.getStackTrace()[line].toString().startsWith("sun.reflect") ||
					e.getStackTrace()[line].toString().startsWith("java.lang") ||
					e.getStackTrace()[line].toString().startsWith("com.veltaren.client.kernel.CommandThread"))
			{
				skipped +=".";
				line++;
			}
			else
			{
				// Dots are written only when a printed frame follows, so skipped frames at the end
				// leave no trace.
				if(!skipped.isEmpty())
				{
					shortTrace +="                      "+skipped+"\n";
					skipped = "";
				}
				shortTrace +="                      "+e.getStackTrace()[line].toString()+"\n";
				printed++;
				line++;			
			}
		}
		return shortTrace;
	}
	/**
	 * if requested by command parameter "checkAccessInNewThread"  start a new thread and call checkAndExecute() in there
	 *
	 * @param t
	 */
	void accessCheckAndExecute(final CommandThread t) {
		// Access is checked only when "enableAccessCheck" is true; otherwise the thread runs
		// straight away.
		if ( ! getParameter().getBooleanParameter("enableAccessCheck", false) ) {
			CommandFactory.execute( t );
		}
		else {
			if ( getParameter().getBooleanParameter("checkAccessInNewThread", false) ) {
				Runnable runnable = new Runnable() {
					public void run() {
						// Passes true even when no new thread is started, so a status job is shown
						// in both cases once the application is initialized.
						checkAndExecute( t, true );
					}
				};
				new Thread( runnable ).start();
			}
			else {
				checkAndExecute( t, true );
			}
		}
	}
	
	/**
	 * The command runs only if the access check passes; on failure isAccessValid has already
	 * cancelled the context.
	 */
	private void checkAndExecute(CommandThread t, boolean inNewThread) {
		if ( isAccessValid( t.getCommandName(), t.getContext(), inNewThread ) ) {
			CommandFactory.execute( t );
		}
	}
	
	/**
	 * Denies access unless an IAccessCheck plugin is found and approves; a missing plugin, a
	 * plugin of the wrong type or a CommandException all count as denial.
	 */
	private boolean isAccessValid(String method, CommandContext context, boolean inNewThread) {

		boolean initialized = Application.isInitialized();

		String jobName = Translations.get( "command.checkaccess.job" );

		// A status job is shown only on the access-check path and only once the application is
		// initialized.
		Job job = inNewThread && initialized ? new Job( jobName, jobName, true, null, Application.instance()
				.getCurrentPerspectiveName() ) : null;
		StatusContext statusContext = initialized ? Application.instance().getStatusContext() : null;
		if (job != null) {
			job.setBusy( true );
			statusContext.addJob( job );
		}

		boolean accessValid = false;
		IAccessCheck accessCheck = null;
		
		try {
			IPlugin plugin = CommandFactory.getInstance().getPlugin( IAccessCheck.class,
					getCommandEntityType() );
			if ( plugin != null ) {
				if ( plugin instanceof IAccessCheck ) {
					accessCheck = (IAccessCheck) plugin;
					try {
						accessValid = accessCheck.isAccessValid( method, this, context );
					}
					catch ( CommandException e ) {
						log.error( "Error checking access", e );
					}
				}
				else {
					log.warn( "Plugin found for " + IAccessCheck.class.getSimpleName() + "@"
							+ getCommandEntityType() + " has wrong type: " + plugin );
				}
			}
			else {
				log.warn( "No plugin found for " + IAccessCheck.class.getSimpleName() + "@"
						+ getCommandEntityType() );
			}
		}
		finally {
			if (job != null) {
				job.jobFinished();
			}
		}

		if ( !accessValid ) {
			// check failed
			String info = accessCheck == null ? Translations.get("command.not.available.noaccess", //$NON-NLS-1$
					getConfiguration().getDisplay() ) : accessCheck.getAccessDeniedMessage( method,
					this, context );
			// Before initialization there is no status context to show a dialog with, so the
			// denial is only logged.
			if ( initialized ) {
				statusContext.info( info );
				OptionDialog.showInfo( Translations.get( "command.not.available.title" ), info ); //$NON-NLS-1$
			}
			else {
				log.info( info ); 
			}
			context.commandCanceled();
		}

		return accessValid;
	}	

	Command getContextCommand(CommandKey contextKey, boolean execute)
	{
		return this;
	}
	

	/**
	 * Any error from the availability check disables the action rather than propagating.
	 */
	public void updateAction()
	{
		boolean available = false;
		try
		{
			available = isAvailable();
		}
		catch (Throwable e)
		{
			log.error(e.getMessage(), e);
		}
		getAction().setEnabled(available);
	}
	
	/**
	 * returns the command entity optimized for the selected entity. This can
	 * be used in multi selection situations to identify the correct display
	 * and default entity for the command.
	 * @return
	 */
	public EntityType getCommandEntityType()
	{
		EntityType type = getCommandKey().getType();
		// If the command type is defined by the command given by the file
		// (command_menus.cfg), then return the given type.
		// e.g: <custom type="203_0_113_10_8780:Iris.Config.Host" ... />
		if (type.isValid()) 
		{
			return type;
		}
		

		// specified command
		if (!configuration.isSelectionRequired())
		{
			return type;
		}

		CommandParameter parameter = configuration.getParameter();
		// no selection
		if (parameter.getSourceHandle() == null)
		{
			return type;
		}
		
		// Retrieving the entity type supported by the current entity
		EntityType entityTypes[] = parameter.getSourceHandle().getEntity().getSupportedTypes();

		// Obtaining the most specific command type for the current command
		// according to the EntityTypes supported by the current entity(ies).
		EntityType matchingType = CommandFactory.getInstance().getMatchingCommandType(entityTypes,
																					  getConfiguration().getRequiredEntityTypes());
		// no type found
		if (matchingType == null)
		{
			return type;
		}

		// generic command
		if(matchingType.getSystem().equals(""))
		{
			return parameter.getSourceHandle().getEntity().getType();
		}

		// specific command type found -> check if supported
		if(!parameter.getSourceHandle().getEntity().isSupportedType(matchingType))
		{
			return type;
		}

		// specific command
		return parameter.getSourceHandle().getEntity().getType(matchingType.getSystem());
	}
	
	void setExecutable(Executable e)
	{
		configuration.setExecutable(e);
	}
	
	/**
	 * When asked to use the current selection, it is filled in only if the clone has no source
	 * handle of its own.
	 */
	public Command cloneCommand(boolean useCurrentSelection)
	{
		Command clone = (Command)clone();

		if(useCurrentSelection && clone.getParameter().getSourceHandle() == null)
		{
			clone.getParameter().setSourceHandles(SelectionContext.getInstance().getSelection());
		}
		
		return clone;
	}
		
	/**
	 * The configuration is copied so changes on the clone leave the original alone; action and
	 * context are reset so they are rebuilt lazily for the clone.
	 */
	protected Object clone()
	{
		Command clone = null;
		try
		{
			clone = (Command)super.clone();	
			
			clone.setConfiguration((CommandConfiguration)this.getConfiguration().clone());
			clone.commandAction = null;
			clone.commandContext = null;
		} catch (CloneNotSupportedException e)
		{
			// Command implements Cloneable, so this exception is not expected; if it happens, null
			// is returned.
			log.error(e.getMessage(), e);
		}
		return clone;
	}
	
	public String toString()
	{
		return getCommandKey()+"";
	}
	
	public void loadConfiguration(CfgNode node)
	{
		configuration.loadConfiguration(node);
		
		// A command description without an executable class name is rejected at load time.
		if(getConfiguration().getExecutableClassname() == null)
			throw new IllegalArgumentException("Missing class attribute in command description!");
		
		getAction().updateDisplay(configuration,null);
	}
	
	public void loadSpecification(RepositoryNode repository, CfgNode node)
	{		
		// A missing documentation node becomes an empty "documentation" list, so load never
		// receives null.
		specification.load(repository, (node == null? new ListNode("documentation"):node));
	}
	
	public void enableAction(boolean enabled)
	{
		this.getAction().setEnabled(enabled);		
	}
	
	public CommandParameter getParameter()
	{
		return configuration.getParameter();
	}
	
	public CommandParameter getParameter(EntityHandle sourceHandle)
	{
		if(sourceHandle==null)
			return getMultiSelectionParameter(new EntitySelection());
		else
			return getMultiSelectionParameter(new EntitySelection(new EntityHandle[]{sourceHandle},sourceHandle));
	}

	/**
	 * Changes the shared configuration parameter in place and returns that same object, not a
	 * copy.
	 */
	public CommandParameter getMultiSelectionParameter(EntitySelection selection)
	{
		CommandParameter params = configuration.getParameter();
		params.setSourceHandles(selection);		
		return  params;
	}
		
	/**
	 * Commands are the same when both configurations are null or the configurations report isSame.
	 */
	public boolean isSame(Command other)
	{
		if (this == other)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}
		if (configuration == null)
		{
			if (other.configuration != null)
			{
				return false;
			}
		}
		else if (!configuration.isSame(other.configuration))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Always false until the application is initialized; the check runs on the context command and
	 * copies its disabled reason back to this command.
	 */
	public boolean isAvailable()
	{
		if(Application.isInitialized())
		{
			CommandKey contextKey = CommandKey.getInstance(getCommandKey().getCommandName(),
					getCommandEntityType().getSystem(), 
					getCommandEntityType().getType(),Application.instance().getCurrentPerspectiveName());
			
			Command c = getContextCommand(contextKey, true);		
			if ( c instanceof InvalidCommand ) {
				return false;
			}
					
			// Clears any earlier reason first, so a stale message cannot survive a successful
			// check.
			c.getConfiguration().setDisabledReason("");
			try
			{
				boolean available = c.getConfiguration().isAvailable(c,c.getCommandContext());
				getConfiguration().setDisabledReason(c.getConfiguration().getDisabledReason());
				getAction().updateDisplay(c.getConfiguration(),null);
				return available;
			}
			catch(Exception e)
			{
				log.error("error during availability check: "+e.getMessage(), e);
				if(Application.isDevelopment())
					Starter.logError(e);
				// An exception becomes the disabled reason, which execute() then reports as a
				// command failure.
				getConfiguration().setDisabledReason(e.getClass().getSimpleName()+": "+e.getMessage());
				return false;
			}
		}
		else return false;		
	}	

	public CommandAction getAction()
	{
		if(commandAction == null)
		{
			commandAction = new CommandAction(configuration.getDisplay());
		}
		return commandAction;
	}

	public CommandKey getCommandKey()
	{
		return configuration.getCommandKey();
	}

	public void setCommandKey(CommandKey commandKey)
	{
		configuration.setCommandKey(commandKey);
	}

	public CommandConfiguration getConfiguration()
	{
		return configuration;
	}
	
	public CommandSpecification getSpecification()
	{
		return specification;
	}
	
	public void setConfiguration( CommandConfiguration configuration )
	{
		this.configuration = configuration;
	}
	
	public String getDialogPath()
	{
		return configuration.getDialogPath();
	}

	public void setDialogPath(String dialogPath)
	{
		configuration.setDialogPath(dialogPath);
	}
	
	public class CommandAction extends AbstractAction
	{

		public CommandAction(String name)
		{
			super(name);
			updateDisplay(configuration,null);
		}
		
		/**
		 * invoke updateDisplay method for light themes
		 * @param commandConfig
		 * @param newFont
		 */
		public void updateDisplay(CommandConfiguration commandConfig, Font newFont) {
			updateDisplay( commandConfig, newFont, false );
		}
		
		/**
		 * Copies the display properties of the configuration onto this action.
		 */
		public void updateDisplay(CommandConfiguration commandConfig, Font newFont, boolean darkTheme) {
			updateCommandActionDisplay( this, commandConfig, newFont, darkTheme );
		}
		
		/**
		 * Runs a clone holding the current selection, so the shared action and configuration stay
		 * unchanged.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Command c = cloneCommand(true);
			CommandTools.setCommandSource(c, e.getSource());
			c.execute();
		}

		/**
		 * get the best icon for the current font
		 * @param newFont
		 * @return icon
		 */
		public Icon getIcon(Font newFont)
		{
			return getIcon( newFont, false );
		}
		
		/**
		 * get the best icon for the current font
		 * @param newFont
		 * @param darkTheme - indicates which theme is currently selected
		 * @return icon
		 */
		public Icon getIcon(Font newFont, boolean darkTheme)
		{
			return configuration.getIcon(newFont, darkTheme);
		}
		
		public void updateDisplayAndIconSize(Font newFont){
			updateDisplayAndIconSize( newFont, false );
		}
		
		public void updateDisplayAndIconSize(Font newFont, boolean darkTheme){
			updateCommandActionDisplay( this, configuration, newFont, darkTheme );
		}

		public Command getCommand()
		{
			return Command.this;
		}
	}
	
	public static void updateCommandActionDisplay(Action action, CommandConfiguration commandConfig, Font newFont, boolean darkTheme){
		updateCommandActionDisplay( action, commandConfig, false, newFont, darkTheme );
	}
	
	/**
	 * update the action's display-specific representation using resources from the configuration
	 * @param action - action display properties 
	 * @param commandConfig - configuration object used for lookup of properties that are being set in the action
	 * @param useEmptyIconAsDefault - indicates that an "empty" icon is used if the configuration has no icon path
	 * @param newFont - supplies the font so we will pick an appropriate sized icon
	 * @param darkTheme - which theme is currently selected
	 */
	public static void updateCommandActionDisplay(Action action, CommandConfiguration commandConfig, boolean useEmptyIconAsDefault, Font newFont, boolean darkTheme){
		if(commandConfig.getDisplay() != null)
		{
			action.putValue(Action.NAME, commandConfig.getDisplay());
		}
		if(commandConfig.getDescription() != null)
		{
			action.putValue(Action.SHORT_DESCRIPTION, commandConfig.getDescription());
		}
		// useEmptyIconAsDefault is persisted in the action:
		// useEmptyIconAsDefault = true in one updateDisplay call has
		// the effect that later calls will behave the same way
		if ( useEmptyIconAsDefault ) {
			action.putValue( "useEmptyIconAsDefault", true );
		}
		else {
			// Once set, the flag sticks: later calls with false still use the empty icon when
			// there is no icon path.
			useEmptyIconAsDefault = action.getValue( "useEmptyIconAsDefault" ) != null;
		}
		// Icons are loaded only when a font is given, since the icon size follows the font; with
		// null the icon stays as it was.
		if( newFont != null )
		{
			if(commandConfig.getIconPath() != null)
			{
				action.putValue(Action.SMALL_ICON, ResourceLoader.getInstance().loadImageIcon(commandConfig.getIconPath(),newFont, darkTheme));
			}
			else if ( useEmptyIconAsDefault ) {
				action.putValue(Action.SMALL_ICON, ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png",newFont, darkTheme));
			}
		}
		if(commandConfig.getMnemonic()!= null)
		{
			action.putValue(Action.MNEMONIC_KEY, commandConfig.getMnemonic());
		}
		if(commandConfig.getAccelerator()!= null)
		{
			action.putValue(Action.ACCELERATOR_KEY, commandConfig.getAccelerator());
		}	
	}
	
	/**
	 * Get the executable that can execute this command
	 * @return executable
	 */
	public Executable getExecutable() {
		return getConfiguration().getExecutable(getCommandContext());
	}
}
