/*
 * A form widget that edits a numeric session parameter and adds buttons that act on two client
 * context objects, a left side and a right side: run the active comparison command, swap the two
 * sides, or clear them. configureAdditionalComponents builds the buttons, loads the commands from
 * the configuration's "commandlist" entries into parameterText, and restores the last active
 * command. Enabled states and tooltips follow the active command's availability and whether either
 * side is set. updateCommandStates refreshes them from button clicks, background command threads
 * and the active-command listener, and it stops doing anything once dismiss has run.
 */
package com.valrotra.client.widgets;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.ICommandChangedListener;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.gui.widgets.WidgetReference;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ICommandStateListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import org.apache.log4j.Logger;

public class StructureComparison extends AbstractEditableNumericSessionParameter implements ICommandStateListener
{

	/**
	 * Shared logger for failures while executing commands or refreshing button states.
	 */
	private static Logger log = Logger.getLogger(StructureComparison.class);


	/**
	 * Each icon pair is passed to GuiTools.getIcon together with the matching configured icon
	 * field, the history field's font and the theme.
	 */
	private static final String BUNDLE_CLEARICON = "structurecomparisonwidget.clearicon";
	private static final String DEFAULT_CLEARICON = "structurecomparisonwidget.DEFAULT_CLEARICON.icon";

	private static final String BUNDLE_RUNICON = "structurecomparisonwidget.runicon";
	private static final String DEFAULT_RUNICON = "structurecomparisonwidget.DEFAULT_RUNICON.icon";

	private static final String BUNDLE_SWAPICON = "structurecomparisonwidget.swapicon";
	private static final String DEFAULT_SWAPICON = "structurecomparisonwidget.DEFAULT_SWAPICON.icon";

	/**
	 * Bundle keys that getString translates when the matching configured description field is
	 * null.
	 */
	private static final String BUNDLE_SWAPDESCRIPTION = "structurecomparisonwidget.swapdescription";
	private static final String BUNDLE_RUNDESCRIPTION = "structurecomparisonwidget.rundescription";
	private static final String BUNDLE_CLEARDESCRIPTION = "structurecomparisonwidget.cleardescription";

	private static final String BUNDLE_MAXDEPTHDESCRIPTION = "structurecomparisonwidget.maxdepthdescription";

	/**
	 * Key and name under which parameterText stores the active command on each change and restores
	 * it during configuration.
	 */
	private static final AttributeKey LAST_VALUE_STORAGE_KEY = AttributeKey.getInstance("LastComparisonCommand","CORE");
	private static final String LAST_VALUE_STORAGE_NAME = "LastComparisonCommand";

	/**
	 * Required reference to one of the two compared objects. Swap exchanges it with rightSide,
	 * clear empties it, and the clear button is enabled while either side is set.
	 */
	@CommandPlugin(required = true)
	public WidgetReference<ClientContextObject> leftSide;

	@CommandPlugin(required = true)
	public WidgetReference<ClientContextObject> rightSide;

	/**
	 * Optional context references. They are exchanged or cleared only when both leftSideContext
	 * and rightSideContext are configured.
	 */
	@CommandPlugin(required = false)
	public WidgetReference<ClientContextObject> leftSideContext;

	@CommandPlugin(required = false)
	public WidgetReference<ClientContextObject> rightSideContext;



	////////////// standard parameters for the structural analysis widget:

	/**
	 * attribute key that the parameter will be stored as on the targeted object
	 */

	@CommandPlugin(required = false)
	public String key = "${StructureComparison.maxDepth}";//$NON-NLS-1$

	/**
	 * String Name that will be sought in the user's profile, depending on what the profile setting is named, the value for that  profile will control whether or not to show this widget.
	 */
	@CommandPlugin(required = false)
	public String profileSetting = null;

	/**
	 * Boolean flag, default value is <code>false</code>, that controls whether or not the edit field once entered will have a border drawn around it.
	 */
	@CommandPlugin(required = false)
	public Boolean showBorder = false;

	/**
	 * Boolean flag, default value is <code>false</code>, that controls whether or not the edit field shows its focus.
	 */
	@CommandPlugin(required = false)
	public Boolean showFocus = false;

	/**
	 * Boolean flag, default value is <code>true</code>, that controls whether or not the edit field will have a line drawn below it to separate this field visually from the items above and below it.
	 */
	@CommandPlugin(required = false)
	public Boolean showSeparator = true;

	/**
	 * Description that is displayed in the tool tip for each widget.
	 */
	@CommandPlugin(required = false)
	public String description = null;

	/**
	 * The minimum value that the field will attempt to enter.
	 */
	@CommandPlugin(required = false)
	public Integer min = 1;

	/**
	 * The maximum value that the field will attempt to enter.
	 */
	@CommandPlugin(required = false)
	public Integer max = Integer.MAX_VALUE;

	////////////// custom parameters for the structure comparison widget:

	@CommandPlugin(required = false)
	public Boolean showSwap = false;

	@CommandPlugin(required = false)
	public Boolean showClear = true;

	@CommandPlugin(required = false)
	public String clearIcon = null;

	@CommandPlugin(required = false)
	public String clearDescription = null;

	@CommandPlugin(required = false)
	public String runIcon = null;

	@CommandPlugin(required = false)
	public String runDescription = null;

	@CommandPlugin(required = false)
	public String swapIcon = null;

	@CommandPlugin(required = false)
	public String swapDescription = null;

	/**
	 * Passed as the last argument of restoreActiveCommand when the stored active command is
	 * restored.
	 */
	@CommandPlugin(required = false)
	public Integer defaultCommand = 0;

	/**
	 * When true, customize copies the view's description into each command's target description.
	 */
	@CommandPlugin(required = false)
	public Boolean setTargetInCommand = false;


	/**
	 * If this is null and showSwap is true, a plain swap button calls swapButtonClicked. Otherwise
	 * its "command" child is loaded and added as a command button through addCommand.
	 */
	@CommandPlugin(required = false)
	protected CfgNode swapCommand = null;

	@CommandPlugin(required = false)
	protected CfgNode clearCommand = null;

	/**
	 * Name of the command parameter into which customize puts a clone of the currently active
	 * command. Nothing is set while this is null.
	 */
	@CommandPlugin(required = false)
	protected String activeCommandInParameter = null;

	/**
	 * Translated fieldHelp text of the commandlist entry each command came from. It is shown under
	 * historyField when that command becomes active.
	 */
	private HashMap<Command, String> fieldHelpMap = new HashMap<Command, String>();

	private JButton clearButton;
	private JButton runButton;
	private JButton swapButton;
	private String runTooltip;
	/**
	 * Set by dismiss. It makes updateCommandStates return at once, so later calls from command
	 * threads or listeners touch no buttons.
	 */
	private boolean dismissed=false;

	public StructureComparison()
	{
		super();
	}



	/**
	 * Calls the superclass setup first, then registers this widget with CommandFactory as a
	 * command state listener.
	 */
	@Override
	public void configure(IView view, CfgNode node) throws CfgException
	{
		super.configure(view, node);

		CommandFactory.addStateListener( this );
	}



	@Override
	public boolean isShowBorder() {
		return this.showBorder;
	}



	@Override
	public String getKey() {
		return this.key;
	}



	@Override
	public boolean isShowSeparator() {
		return this.showSeparator;
	}



	@Override
	public boolean isShowFocus() {
		return this.showFocus;

	}

	@Override
	public String getProfileSetting() {
		return this.profileSetting;
	}



	@Override
	public int getMin() {
		return min;
	}



	@Override
	public int getMax() {
		return max;
	}



	/**
	 * Returns the configured description translated, or the translated max-depth bundle text when
	 * none is configured.
	 */
	@Override
	public String getDescription() {
		return getString(description, BUNDLE_MAXDEPTHDESCRIPTION);
	}



	/**
	 * Always creates the run button. The swap and clear controls are either built-in buttons or
	 * configured commands, depending on whether swapCommand and clearCommand are null.
	 */
	@Override
	protected void configureAdditionalComponents(IView view, final ILocal local, CfgNode node) {
		super.configureAdditionalComponents(view, local, node);
		ActionListener runAction = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				runButtonClicked();
			}
		};
		runButton = new JButton(GuiTools.getIcon(runIcon, BUNDLE_RUNICON, DEFAULT_RUNICON, historyField.getFont(), ComponentFactory.isDarkTheme(historyField)));
		runButton.addActionListener(runAction);
		runButton.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		// Kept in a field so that updateRunButtonState can reset the plain tooltip after a
		// disabled reason was appended.
		runTooltip = ComponentFactory.getCleanToolTip(getString(runDescription, BUNDLE_RUNDESCRIPTION));
		runButton.setToolTipText(runTooltip);
		parameterText.addButton(runButton, isShowBorder());

		if (showSwap)
		{
			if (swapCommand == null)
			{
				ActionListener swapAction = new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						swapButtonClicked();
					}
				};
				swapButton = new JButton(GuiTools.getIcon(swapIcon, BUNDLE_SWAPICON, DEFAULT_SWAPICON, historyField.getFont(), ComponentFactory.isDarkTheme(historyField)));

				swapButton.addActionListener(swapAction);
				swapButton.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
				swapButton.setToolTipText(ComponentFactory.getCleanToolTip(getString(swapDescription, BUNDLE_SWAPDESCRIPTION)));
				parameterText.addButton(swapButton, isShowBorder());
			}
			else
			{
				// Loaded with false as the second argument, unlike the commandlist commands, and
				// customized before it becomes a button.
				Command command = CommandElementLoader.getCommand(swapCommand.getChild("command"), false, view.getPerspective().getPerspectiveName(), new String[0]);
				addCommand(customize(command));
			}
		}

		if (showClear)
		{
			if (clearCommand == null)
			{
				ActionListener clearAction = new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						clearButtonClicked();
					}
				};
				clearButton = new JButton(GuiTools.getIcon(clearIcon, BUNDLE_CLEARICON, DEFAULT_CLEARICON, historyField.getFont(), ComponentFactory.isDarkTheme(historyField)));

				clearButton.addActionListener(clearAction);
				clearButton.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
				clearButton.setToolTipText(ComponentFactory.getCleanToolTip(getString(clearDescription, BUNDLE_CLEARDESCRIPTION)));
				parameterText.addButton(clearButton, isShowBorder());
			}
			else
			{
				Command command = CommandElementLoader.getCommand(clearCommand.getChild("command"), false, view.getPerspective().getPerspectiveName(), new String[0]);
				addCommand(customize(command));
			}
		}

		// An action on historyField goes through runButton.doClick, so the active command runs
		// only while the run button is enabled.
		historyField.addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						runButton.doClick();
					}
				}
				);

		// we always have an extended parameter for the analysis widget
		CfgNode extendedNode = CfgTools.getChild(node,"commandlist");
		// Every command in one entry gets that entry's help text, so several commands can share
		// one help string.
		for ( CfgNode entry : extendedNode.getChildren("entry") )
		{
			String fieldHelp = entry.getAttribute("fieldHelp",null);
			String helpText  = Translations.get(fieldHelp);

			for ( CfgNode commandNode : entry.getChildren("command") )
			{
				Command cmd = CommandElementLoader.getCommand(commandNode, true, view.getPerspective().getPerspectiveName(), new String[0]);
				parameterText.addCommand(commandNode,cmd, view, local);

				fieldHelpMap.put(cmd,helpText);
			}
		}

		// if the selected item changed, we want to update the UI to inform the user
		parameterText.addActiveCommandListener(new ICommandChangedListener()
		{
			@Override
			public void activeCommandChanged(Command cmd)
			{
				IView view = getView();
				parameterText.storeActiveCommand(LAST_VALUE_STORAGE_KEY, LAST_VALUE_STORAGE_NAME, view, view!=null?view.getPerspective():null);

				String fh = fieldHelpMap.get(cmd);
				ComponentFactory.configureFieldHelp(historyField, getView(), local, fh==null?"":fh);
				parameterText.invalidate();
				parameterText.repaint();
				updateCommandStates();
			}
		});

		// Runs last, once the commands and the change listener are in place.
		parameterText.restoreActiveCommand(LAST_VALUE_STORAGE_KEY, LAST_VALUE_STORAGE_NAME, view, view==null?null:view.getPerspective(),defaultCommand);
	}

	/**
	 * Parallel maps filled by addCommand. updateCommandStates walks the keys of buttons, and
	 * updateCommandState looks up both maps, so a command must be added before its state is
	 * updated.
	 */
	private Map<Command, JButton> buttons = new HashMap<Command, JButton>();
	private Map<Command, Command.CommandAction> actions = new HashMap<Command, Command.CommandAction>();

	/**
	 * Creates one icon button per configured command and registers it in buttons and actions. A
	 * click runs a customized clone rather than the stored command itself.
	 */
	protected void addCommand(final Command command)
	{
		final JButton button = new JButton();
		final Command.CommandAction commandAction = command.getAction();
		buttons.put(command, button);
		actions.put(command, commandAction);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Disabled at once so a second click cannot start the command again. It is
				// re-enabled through updateCommandStates, either immediately when the clone is
				// unavailable or after the command finishes.
				button.setEnabled(false);
				Command customizedCommand = customize( command.cloneCommand(true));
				if(!customizedCommand.isAvailable())
				{
					updateCommandStates();
					return;
				}
				final Future future = customizedCommand.execute();
				// future.getValue blocks until the command ends, so the wait runs on its own
				// thread. The finally block refreshes the states whether the command succeeded,
				// aborted or failed.
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							future.getValue();
						}
						catch(AbortException e)
						{
							log.error("Error executing command",e);
							e.printStackTrace();
						}
						catch(FailedException e)
						{
							log.error("Error executing command",e);
						}
						finally
						{
							updateCommandStates();
						}
					}
				}.start();
			}
		});
		// Sets the initial icon and enabled state before the button is placed in parameterText.
		updateCommandState(command, button.getFont(), ComponentFactory.isDarkTheme(historyField));
		parameterText.addButton(button, false, command);
	}

	/**
	 * Update a command's button icon and state, using the actual font and current theme
	 * @param command
	 */
	protected void updateCommandState(final Command command, final Font font, final boolean darkTheme)
	{
		customize(command);
		command.updateAction();
		final JButton button = buttons.get(command);
		final Command.CommandAction action = actions.get(command);
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				button.setIcon(action.getIcon(font, darkTheme));
				setButtonStateAccordingToCommand(button, command,command.getConfiguration().getDescription());
			}
		});
	}

	/**
	 * Translates the configured text when it is set, and the bundle key otherwise. For example, a
	 * null runDescription gives translate("structurecomparisonwidget.rundescription"), using the
	 * translations of the current view.
	 */
	private String getString(String  field, String bundleName)
	{
		Translations t = ViewUtils.getTranslations(getView());

		return t.translate((field!=null)?field:bundleName);
	}

	/**
	 * updates the states of all of the buttons.
	 */
	public void updateCommandStates()
	{
		if (dismissed)
		{
			return;
		}

		try
		{
			boolean atLeastOneSideSet = ClientContextManager.isSet(leftSide.get().getInfo()) || ClientContextManager.isSet(rightSide.get().getInfo());

			if (showClear && clearCommand == null)
				clearButton.setEnabled(atLeastOneSideSet);
			updateRunButtonState();
			if (showSwap && swapCommand == null)
			{
				swapButton.setEnabled(runButton.isEnabled());
			}

			SwingThreadRunner.waitForSwingUpdate();

			// Refreshes each command button with its own font and theme.
			for (Command command : buttons.keySet())
			{
				JButton button = buttons.get(command);
				updateCommandState(command, button.getFont(), ComponentFactory.isDarkTheme(button));
			}
		}
		catch (Throwable e)
		{
			log.error("Error updating command states", e);
		}
	}

	private void updateRunButtonState()
	{
		// A null active command leaves the run button disabled with its plain tooltip.
		setButtonStateAccordingToCommand(runButton, parameterText.getActiveCommand(), runTooltip);
	}

	/**
	 * Enable or disable a button, and update its tooltip, using the state and description of a corresponding command.
	 * @param button
	 * @param command
	 * @param basicTooltip Tooltip to set on the button, unless it is disabled, in which case the
	 * command's disabled reason will be appended to the basic tooltip text
	 */
	protected void setButtonStateAccordingToCommand(JButton button, Command command, String basicTooltip)
	{
		if (command == null)
		{
			button.setEnabled(false);
			button.setToolTipText(basicTooltip);
		}
		else
		{
			if (command.isAvailable())
			{
				button.setEnabled(true);
				button.setToolTipText(basicTooltip);
			}
			else
			{
				button.setEnabled(false);
				// The command is disabled, build an appropriate tooltip for it
				String disabledReason = command.getConfiguration().getDisabledReason();
				if (disabledReason != null && !disabledReason.isEmpty())
				{
					String newTooltip = basicTooltip == null ? disabledReason : basicTooltip + " (" + disabledReason + ")";
					button.setToolTipText(ComponentFactory.getCleanToolTip(newTooltip));
				}
				else
				{
					button.setToolTipText(basicTooltip);
				}
			}
		}
	}

	/**
	 * Does nothing when no command is active. Otherwise it executes a clone of the active command.
	 */
	protected void runButtonClicked()
	{
		if (parameterText.getActiveCommand() == null)
		{
			return;
		}
		parameterText.getActiveCommand().cloneCommand(true).execute();
	}

	/**
	 * Exchanges the two sides, and the two contexts only when both are configured, then reruns the
	 * comparison through the run button, which does nothing while that button is disabled.
	 */
	protected void swapButtonClicked()
	{
		ClientContextInfo leftInfo = leftSide.get().getInfo();
		ClientContextInfo rightInfo = rightSide.get().getInfo();
		ClientContextManager.exchange(leftInfo, rightInfo);

		if (leftSideContext != null && rightSideContext != null)
		{
			ClientContextInfo leftContextInfo = leftSideContext.get().getInfo();
			ClientContextInfo rightContextInfo = rightSideContext.get().getInfo();
			ClientContextManager.exchange(leftContextInfo, rightContextInfo);
		}
		runButton.doClick();
	}

	/**
	 * Clears both sides, and both contexts when both are configured, then asks SelectionContext to
	 * enable commands again.
	 */
	protected void clearButtonClicked()
	{
		ClientContextManager.clearObject(leftSide.get().getInfo(), false);
		ClientContextManager.clearObject(rightSide.get().getInfo(), false);

		if (leftSideContext != null && rightSideContext != null)
		{
			ClientContextManager.clearObject(leftSideContext.get().getInfo(), false);
			ClientContextManager.clearObject(rightSideContext.get().getInfo(), false);
		}

		SelectionContext.getInstance().enableCommands();
	}

	/**
	 * Customize a command
	 * @param command
	 * @return
	 */
	@Override
	public Command customize(Command command)
	{
		if (this.setTargetInCommand)
		{
			IView view = this.getView();
			if (view != null)
			{
				command.getConfiguration().setTargetDescription(view.getDescription());
			}
		}
		if (this.activeCommandInParameter != null && parameterText.getActiveCommand() != null)
		{
			command.getParameter().setParameter(this.activeCommandInParameter, parameterText.getActiveCommand().cloneCommand(true));
		}
		return super.customize(command);
	}

	/**
	 * The flag is set before the superclass dismissal, so any state update that arrives afterwards
	 * returns early.
	 */
	@Override
	public void dismiss()
	{
		dismissed=true;
		super.dismiss();
	}

}
