package com.valrotra.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.client.gui.tools.plugininjection.CommandPluginInjectionContext;
import com.valrotra.client.gui.tools.plugininjection.PluginInjectors;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Configuration of a {@link Command}, loaded from a <code>&lt;command&gt;</code> node of the
 * command definition and from the usage nodes (<code>&lt;command command="..."&gt;</code>) of
 * menus, bars and views; each load is laid over the previous one:
 * <pre>
 * &lt;command name="Query" class="com.valrotra.client.commands.Query"&gt;
 *   &lt;display name="command.query" description="command.query.description"
 *            icon="icons/16x16/find.png" mnemonic="Q" accelerator="ctrl Q"/&gt;
 *   &lt;target type="browser" name="main"/&gt;
 *   &lt;form name="query"/&gt;                       (type defaults to "form")
 *   &lt;dialog path="/commands/query"/&gt;
 *   &lt;requiredtype system="CORE" type="Document"/&gt;  (zero or more)
 *   &lt;requiredsystem name="CORE"/&gt;                  (zero or more)
 *   &lt;parameter name="selectionRequired" value="true"/&gt;
 * &lt;/command&gt;
 * </pre>
 * The flags <code>selectionRequired</code>, <code>cancelable</code>, <code>modal</code> and
 * {@link Command#SUPPRESS_STANDARD_OUTPUT_PARAMETER suppressStandardOutput} are command
 * parameters.
 */
public class CommandConfiguration implements Cloneable
{
	private static Logger log = Logger.getLogger(CommandConfiguration.class);

	private static final String SELECTION_REQUIRED_PARAMETER = "selectionRequired";
	private static final String CANCELABLE_PARAMETER = "cancelable";
	private static final String MODAL_PARAMETER = "modal";

	/**
	 * Not final, because setCommandKey can replace the key.
	 */
	private CommandKey commandKey;
	/** <code>false</code> for commands made in code with their executable. */
	private final boolean configured;
	/**
	 * Taken from the key at creation. When null or empty, getCurrentPerspective answers with the
	 * active perspective.
	 */
	private String currentPerspective;

	/**
	 * Never null: it starts as an empty command node, and only a non-null loaded node replaces it.
	 */
	private CfgNode cfgNode;
	private CfgNode usageNode;

	/**
	 * Starts as the command name, so a command without a display node still has a label.
	 */
	private String display;
	private String description;
	private String iconPath;
	private Integer mnemonic;
	private KeyStroke accelerator;

	private String executableClassname;
	private Executable executable;
	/** <code>true</code>, if the executable was made from the class name (and not set). */
	private boolean executableCreated = false;

	/**
	 * Clone replaces this with a copy, so clones do not share parameters.
	 */
	private CommandParameter parameter = new CommandParameter();

	private ViewDescription targetDescription;
	private ViewDescription alternativeTargetDescription;
	private ViewDescription formDescription;
	private String dialogPath;

	/**
	 * Empty arrays, not null, mean no requirement. A load that has such children replaces the
	 * whole list and never adds to it.
	 */
	private EntityType[] requiredEntityTypes = new EntityType[0];
	private String[] requiredSystems = new String[0];

	/**
	 * Never null, since setDisabledReason turns null into an empty reason.
	 */
	private String disabledReason = "";
	private boolean forceShowFormDisabled = false;
	private boolean forceShowTargetDisabled = false;

	/**
	 * @param commandKey key of the command
	 * @param configured <code>true</code> for commands described by configuration nodes,
	 *        <code>false</code> for commands made in code with their executable
	 */
	public CommandConfiguration(CommandKey commandKey, boolean configured)
	{
		this.commandKey = commandKey;
		// Read only by getDebugDescription.
		this.configured = configured;
		this.currentPerspective = commandKey.getPerspective();
		this.display = commandKey.getCommandName();
		// Until a node is loaded, an empty description of the command stands in.
		this.cfgNode = new ListNode("command");
		// The name attribute makes this node name the command like a loaded one.
		this.cfgNode.setAttribute("name", commandKey.getCommandName());
	}

	// ------------------------------------------------------------------------
	// Loading
	// ------------------------------------------------------------------------

	/**
	 * Lays the given node over this configuration; what the node doesn't set stays as it is. The
	 * node becomes the configuration node.
	 * 
	 * @param node command definition or usage node, may be <code>null</code>
	 */
	public void loadConfiguration(CfgNode node)
	{
		if (node == null)
		{
			return;
		}
		// Each load replaces the node, even one that sets nothing, so the node kept is always the
		// last one loaded.
		cfgNode = node;
		if (node.hasAttribute("class"))
		{
			// A new class name drops an executable made from the old one, so the next
			// getExecutable builds the new class.
			setExecutableClassname(node.getAttribute("class"));
		}
		if (node.hasChild("display"))
		{
			overrideDisplay(node);
		}
		if (node.hasChild("target"))
		{
			// An alternative target set earlier stays in place, and getTargetDescription still
			// prefers it.
			targetDescription = ViewDescription.load(node.getChild("target"));
		}
		if (node.hasChild("form"))
		{
			CfgNode formNode = node.getChild("form");
			// The form child replaces the whole form; a missing type means "form".
			formDescription = new ViewDescription(formNode.getAttribute("type", "form"), formNode.getAttribute("name"));
		}
		if (node.hasChild("dialog"))
		{
			// A dialog node without a path keeps the earlier path.
			dialogPath = node.getChild("dialog").getAttribute("path", dialogPath);
		}
		if (node.hasChild("requiredtype"))
		{
			CfgNode[] typeNodes = node.getChildren("requiredtype");
			requiredEntityTypes = new EntityType[typeNodes.length];
			for (int i = 0; i < typeNodes.length; i++)
			{
				// A missing system or type is read as empty, not null.
				requiredEntityTypes[i] = EntityType.getInstance(typeNodes[i].getAttribute("system", ""), typeNodes[i].getAttribute("type", ""));
			}
		}
		if (node.hasChild("requiredsystem"))
		{
			CfgNode[] systemNodes = node.getChildren("requiredsystem");
			requiredSystems = new String[systemNodes.length];
			for (int i = 0; i < systemNodes.length; i++)
			{
				requiredSystems[i] = systemNodes[i].getAttribute("name");
			}
		}
		// The parameters of every loaded node go into the same parameter object.
		parameter.addParameter(node);
	}

	/**
	 * Takes the attributes of the display node (name, description, icon, mnemonic, accelerator)
	 * that are set.
	 * 
	 * @param node a node with a <code>display</code> child, or the display node itself
	 */
	public void overrideDisplay(CfgNode node)
	{
		// Callers must pass a node that is or has a display child; loadConfiguration checks for
		// the child before calling.
		CfgNode displayNode = node.getKey().equals("display") ? node : node.getChild("display");
		if (displayNode.hasAttribute("name"))
		{
			// Name and description are translation keys, resolved once at load time.
			display = Translations.get(displayNode.getAttribute("name"));
		}
		if (displayNode.hasAttribute("description"))
		{
			description = Translations.get(displayNode.getAttribute("description"));
		}
		if (displayNode.hasAttribute("icon"))
		{
			iconPath = displayNode.getAttribute("icon");
		}
		// Only the first character counts, uppercased, because the key codes of letters equal
		// their uppercase characters ('q' and "Quit" both give VK_Q). An empty attribute keeps the
		// earlier mnemonic.
		String mnemonicText = displayNode.getAttribute("mnemonic", "");
		if (!mnemonicText.isEmpty())
		{
			mnemonic = Integer.valueOf(Character.toUpperCase(mnemonicText.charAt(0)));
		}
		if (displayNode.hasAttribute("accelerator"))
		{
			// An accelerator that cannot be parsed is logged, and the null result replaces any
			// earlier accelerator.
			accelerator = KeyStroke.getKeyStroke(displayNode.getAttribute("accelerator"));
			if (accelerator == null)
			{
				log.warn("Invalid accelerator '" + displayNode.getAttribute("accelerator") + "' for " + commandKey);
			}
		}
	}

	/**
	 * Copies the parameters of the other configuration into this one (the selection is not
	 * copied).
	 */
	public void fillParameter(CommandConfiguration other)
	{
		// Parameters with the same name are overwritten and others are kept. Each value's
		// set-from-dialog flag is copied with it.
		for (Object name : other.parameter.getParameter().keySet())
		{
			String parameterName = name.toString();
			parameter.setParameter(parameterName, other.parameter.getParameter(parameterName), other.parameter.isSetFromDialog(parameterName));
		}
	}

	public void fillViews(CommandConfiguration other)
	{
		fillViews(other, true, true);
	}

	/**
	 * Takes the target and form of the other configuration.
	 * 
	 * @param overrideTarget <code>false</code> to keep a target of this configuration
	 * @param overrideForm <code>false</code> to keep a form of this configuration
	 */
	public void fillViews(CommandConfiguration other, boolean overrideTarget, boolean overrideForm)
	{
		// A target of this configuration counts even when it is only an alternative target. Taking
		// the other target clears the alternative, so the new target takes effect.
		if (other.getTargetDescription() != null && (overrideTarget || getTargetDescription() == null))
		{
			targetDescription = other.getTargetDescription();
			alternativeTargetDescription = null;
		}
		// A null form in the other configuration never clears this one; the same holds for the
		// target.
		if (other.formDescription != null && (overrideForm || formDescription == null))
		{
			formDescription = other.formDescription;
		}
	}

	// ------------------------------------------------------------------------
	// Availability
	// ------------------------------------------------------------------------

	/**
	 * Checks the selection rules of the configuration, then asks the executable. A failing check
	 * sets the disabled reason.
	 */
	public boolean isAvailable(Command command, CommandContext context)
	{
		// The checks run in order: selection, type, executable. The first failure sets the reason,
		// and the executable is neither asked nor made when an earlier check fails.
		EntityHandle selected = parameter.getSourceHandle();
		if (isSelectionRequired() && selected == null)
		{
			setDisabledReason(Translations.get("command.CommandConfiguration.disabled.selection.required"));
			return false;
		}
		// The type check is skipped when nothing is selected or the handle has no entity.
		if (requiredEntityTypes.length > 0 && selected != null && selected.getEntity() != null
				&& !matchesRequiredType(Arrays.asList(requiredEntityTypes), selected.getEntity().getSupportedTypes()))
		{
			setDisabledReason(Translations.get("command.CommandConfiguration.disabled.wrong.type"));
			return false;
		}
		// This may create the executable, throwing CfgRuntimeException when the class is missing
		// or cannot be made.
		return getExecutable(context).isAvailable(command, context);
	}

	/**
	 * @return <code>true</code>, if one of the supported types matches one of the required types
	 *         (an empty system or type in a required type matches every system or type)
	 */
	public static boolean matchesRequiredType(List<EntityType> requiredTypes, EntityType[] supportedTypes)
	{
		return CommandFactory.getInstance().getMatchingCommandType(supportedTypes, requiredTypes.toArray(new EntityType[0])) != null;
	}

	/**
	 * @return <code>true</code>, if the server offers all systems the command requires
	 */
	public boolean areRequiredSystemsAvailable()
	{
		// With no required systems, the command is available.
		for (String system : requiredSystems)
		{
			if (!ServerApi.getClient().containsAdapter(system))
			{
				return false;
			}
		}
		return true;
	}

	public EntityType[] getRequiredEntityTypes()
	{
		// The array itself is returned, so changes by a caller change this configuration.
		return requiredEntityTypes;
	}

	public boolean isSelectionRequired()
	{
		return parameter.getBooleanParameter(SELECTION_REQUIRED_PARAMETER, false);
	}

	// ------------------------------------------------------------------------
	// Executable
	// ------------------------------------------------------------------------

	/**
	 * Returns the executable; on first use it is made from the class name and its
	 * {@link com.valrotra.client.plugins.CommandPlugin plugin fields} are filled from the
	 * parameters.
	 */
	public Executable getExecutable(CommandContext context)
	{
		if (executable == null)
		{
			if (executableClassname == null)
			{
				throw new CfgRuntimeException(cfgNode, "Missing class attribute in command description!");
			}
			try
			{
				// The class needs an accessible constructor without arguments.
				Executable created = (Executable) ResourceLoader.getInstance().classForName(executableClassname).getDeclaredConstructor().newInstance();
				PluginInjectors.COMMAND.execute(new CommandPluginInjectionContext(created, context, parameter));
				// Assigned only after injection succeeds, so a failure leaves no executable and
				// the next call tries again.
				executable = created;
				executableCreated = true;
			}
			catch (ReflectiveOperationException | CommandException e)
			{
				throw new CfgRuntimeException(cfgNode, "Unable to create executable " + executableClassname + " for " + commandKey, e);
			}
		}
		return executable;
	}

	public void setExecutable(Executable executable)
	{
		// An executable set here survives setExecutableClassname and is shared with clones.
		this.executable = executable;
		this.executableCreated = false;
	}

	public String getExecutableClassname()
	{
		return executableClassname;
	}

	/**
	 * An executable made from the former class name is dropped.
	 */
	public void setExecutableClassname(String executableClassname)
	{
		this.executableClassname = executableClassname;
		if (executableCreated)
		{
			executable = null;
			executableCreated = false;
		}
	}

	// ------------------------------------------------------------------------
	// Display
	// ------------------------------------------------------------------------

	public String getDisplay()
	{
		return display;
	}

	public void setDisplay(String display)
	{
		this.display = display;
	}

	/**
	 * @return the display for log and status messages
	 */
	public String getLogDisplay()
	{
		return display != null ? display : commandKey.getCommandName();
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getIconPath()
	{
		return iconPath;
	}

	public void setIconPath(String iconPath)
	{
		this.iconPath = iconPath;
	}

	public ImageIcon getIcon(Font font)
	{
		return getIcon(font, false);
	}

	/**
	 * @return the icon in the size that fits the font, <code>null</code> without icon
	 */
	public ImageIcon getIcon(Font font, boolean darkTheme)
	{
		return iconPath == null ? null : ResourceLoader.getInstance().loadImageIcon(iconPath, font, darkTheme);
	}

	/**
	 * @return the icon in the given height, <code>null</code> without icon
	 */
	public ImageIcon getIcon(int height, boolean darkTheme)
	{
		return iconPath == null ? null : ResourceLoader.getInstance().loadImageIcon(iconPath, height, darkTheme);
	}

	/**
	 * @return the key code of the mnemonic or <code>null</code>
	 */
	public Integer getMnemonic()
	{
		return mnemonic;
	}

	public KeyStroke getAccelerator()
	{
		return accelerator;
	}

	// ------------------------------------------------------------------------
	// Views
	// ------------------------------------------------------------------------

	/**
	 * @return the alternative target (e.g. a cloned browser), if set, else the configured target
	 */
	public ViewDescription getTargetDescription()
	{
		return alternativeTargetDescription != null ? alternativeTargetDescription : targetDescription;
	}

	public void setTargetDescription(ViewDescription targetDescription)
	{
		this.targetDescription = targetDescription;
	}

	public void setAlternativeTargetDescription(ViewDescription alternativeTargetDescription)
	{
		this.alternativeTargetDescription = alternativeTargetDescription;
	}

	public ViewDescription getFormDescription()
	{
		return formDescription;
	}

	public void setFormDescription(ViewDescription formDescription)
	{
		this.formDescription = formDescription;
	}

	public String getDialogPath()
	{
		return dialogPath;
	}

	public void setDialogPath(String dialogPath)
	{
		this.dialogPath = dialogPath;
	}

	public boolean isForceShowFormDisabled()
	{
		return forceShowFormDisabled;
	}

	public void setForceShowFormDisabled(boolean forceShowFormDisabled)
	{
		this.forceShowFormDisabled = forceShowFormDisabled;
	}

	public boolean isForceShowTargetDisabled()
	{
		return forceShowTargetDisabled;
	}

	public void setForceShowTargetDisabled(boolean forceShowTargetDisabled)
	{
		this.forceShowTargetDisabled = forceShowTargetDisabled;
	}

	// ------------------------------------------------------------------------
	// Flags and state
	// ------------------------------------------------------------------------

	public CommandParameter getParameter()
	{
		return parameter;
	}

	public boolean isSuppressStandardOutput()
	{
		return parameter.getBooleanParameter(Command.SUPPRESS_STANDARD_OUTPUT_PARAMETER, false);
	}

	public void setSuppressStandardOutput(boolean suppressStandardOutput)
	{
		parameter.setBooleanParameter(Command.SUPPRESS_STANDARD_OUTPUT_PARAMETER, suppressStandardOutput);
	}

	public boolean isCancelable()
	{
		return parameter.getBooleanParameter(CANCELABLE_PARAMETER, false);
	}

	public void setCancelable(boolean cancelable)
	{
		parameter.setBooleanParameter(CANCELABLE_PARAMETER, cancelable);
	}

	public boolean isModal()
	{
		return parameter.getBooleanParameter(MODAL_PARAMETER, false);
	}

	/**
	 * @return why the command is not available, "" if it is
	 */
	public String getDisabledReason()
	{
		return disabledReason;
	}

	public void setDisabledReason(String disabledReason)
	{
		this.disabledReason = disabledReason == null ? "" : disabledReason;
	}

	public CommandKey getCommandKey()
	{
		return commandKey;
	}

	public void setCommandKey(CommandKey commandKey)
	{
		this.commandKey = commandKey;
	}

	/**
	 * The perspective the command works in; a command that names none (made in code, or loaded
	 * from a command list for perspective "") works in the active one.
	 */
	public String getCurrentPerspective()
	{
		// Null and empty both mean the active perspective. Without an application instance the
		// stored value is returned as it is.
		if ((currentPerspective == null || currentPerspective.isEmpty()) && Application.instance() != null)
		{
			return Application.instance().getCurrentPerspectiveName();
		}
		return currentPerspective;
	}

	public void setCurrentPerspective(String currentPerspective)
	{
		this.currentPerspective = currentPerspective;
	}

	public CfgNode getCfgNode()
	{
		return cfgNode;
	}

	public CfgNode getUsageNode()
	{
		return usageNode;
	}

	public void setUsageNode(CfgNode usageNode)
	{
		this.usageNode = usageNode;
	}

	// ------------------------------------------------------------------------
	// Copies and comparison
	// ------------------------------------------------------------------------

	/**
	 * The parameters are copied; an executable made from the class name is not shared, the clone
	 * makes its own.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		CommandConfiguration clone = (CommandConfiguration) super.clone();
		// super.clone is shallow: the parameters are copied, but views, arrays and nodes are
		// shared.
		clone.parameter = (CommandParameter) parameter.clone();
		if (executableCreated)
		{
			clone.executable = null;
			clone.executableCreated = false;
		}
		return clone;
	}

	public boolean isSame(CommandConfiguration other)
	{
		if (this == other)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}
		// Display, icon, mnemonic, accelerator, perspective, required types and systems are not
		// compared. The target compared is the effective one.
		return Objects.equals(commandKey, other.commandKey)
				&& Objects.equals(executableClassname, other.executableClassname)
				&& Objects.equals(getTargetDescription(), other.getTargetDescription())
				&& Objects.equals(formDescription, other.formDescription)
				&& Objects.equals(dialogPath, other.dialogPath)
				&& parameter.isSame(other.parameter);
	}

	public String getDebugDescription()
	{
		return "[" + commandKey + (configured ? "" : " (created in code)") + ", class=" + executableClassname
				+ ", target=" + getTargetDescription() + ", form=" + formDescription
				+ ", disabled reason=" + disabledReason + "]";
	}

	/**
	 * @return all settings, one a line
	 */
	public String dump()
	{
		return "CommandConfiguration " + commandKey
				+ "\n    class       : " + executableClassname
				+ "\n    display     : " + display
				+ "\n    perspective : " + currentPerspective
				+ "\n    target      : " + getTargetDescription()
				+ "\n    form        : " + formDescription
				+ "\n    dialog      : " + dialogPath
				+ "\n    parameter   : " + parameter;
	}
}
