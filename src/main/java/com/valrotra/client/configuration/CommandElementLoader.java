package com.valrotra.client.configuration;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

public class CommandElementLoader {
	private static Logger log = Logger.getLogger(CommandElementLoader.class);

	// DO NOT CHANGE!
	private static final String[] ALLOWED_COMMAND_ATTRIBUTES = new String[] { "command", "system", "type" };

	/**
	 * Takes system and type from the given EntityType instead of the node, and always validates
	 * attributes.
	 */
	public static Command getCommand(CfgNode node, EntityType commandType, boolean registerForContextChange,
	        String perspective, String... additionalValidAttributes) {
		return getCommand(node, registerForContextChange, commandType.getSystem(), commandType.getType(), perspective,
		        true, additionalValidAttributes);
	}

	/**
	 * Same as above, but the caller decides whether attribute validation runs.
	 */
	public static Command getCommand(CfgNode node, EntityType commandType, boolean registerForContextChange,
	        String perspective, boolean validateAttributes, String... additionalValidAttributes) {
		return getCommand(node, registerForContextChange, commandType.getSystem(), commandType.getType(), perspective,
		        validateAttributes, additionalValidAttributes);
	}

	/**
	 * Reads type and system from the node itself; a missing attribute becomes an empty string
	 * rather than null.
	 */
	public static Command getCommand(CfgNode node, boolean registerForContextChange, String perspective,
	        String... additionalValidAttributes) {
		String type = node.getAttribute("type", "");
		String system = node.getAttribute("system", "");
		return getCommand(node, registerForContextChange, system, type, perspective, true, additionalValidAttributes);
	}

	public static Command getCommand(CfgNode node, boolean registerForContextChange, String perspective,
	        boolean validateAttributes, String... additionalValidAttributes) {
		String type = node.getAttribute("type", "");
		String system = node.getAttribute("system", "");
		return getCommand(node, registerForContextChange, system, type, perspective, validateAttributes,
		        additionalValidAttributes);
	}

	/**
	 * Shared path of every getCommand overload: a null perspective is rejected before anything is
	 * read from the node. The command is registered with the application's factory only when
	 * requested, and this happens before its configuration is loaded from the node.
	 */
	private static Command getCommand(CfgNode node, boolean registerForContextChange, String system, String type,
	        String perspective, boolean validateAttributes, String... additionalValidAttributes) {

		if(perspective == null) {
			throw new IllegalArgumentException("Perspective is not set, unable to load command from config node!");
		}
		
		Command commandObject = null;
		try {
			if(validateAttributes) {
				// Extra attribute names are appended after the base ones, so with additional
				// {"name"} the node may carry command, system, type and name; any other attribute
				// fails validation.
				if((additionalValidAttributes != null) && (additionalValidAttributes.length > 0)) {
					// merge arrays
					String[] validAttributes = new String[ALLOWED_COMMAND_ATTRIBUTES.length
					        + additionalValidAttributes.length];
					System.arraycopy(ALLOWED_COMMAND_ATTRIBUTES, 0, validAttributes, 0,
					        ALLOWED_COMMAND_ATTRIBUTES.length);
					System.arraycopy(additionalValidAttributes, 0, validAttributes, ALLOWED_COMMAND_ATTRIBUTES.length,
					        additionalValidAttributes.length);
					// validate
					node.validateAttributes(validAttributes);
				}
				else {
					node.validateAttributes(ALLOWED_COMMAND_ATTRIBUTES);
				}
			}

			String command = node.getAttribute("command");

			// The lookup key combines the command name with system, type and perspective, so the
			// same command name under another type or perspective gives a different key.
			CommandKey key = CommandKey.getInstance(command, system, type, perspective);
			commandObject = CommandFactory.getInstance().get(key);

			if(registerForContextChange) {
				Application.instance().getCommandFactory().registerCommand(commandObject);
			}
			commandObject.loadConfiguration(node);
			// Records the node this command was configured from on its configuration.
			commandObject.getConfiguration().setUsageNode(node);
		}
		catch(CfgRuntimeException e) {
			// Attaches this node only when the exception does not already name one, so an error
			// raised deeper keeps its more precise node; it is logged and rethrown, never
			// swallowed.
			if(e.getNode() == null) {
				e.setNode(node);
			}
			log.error("Failed to load command for type " + system + ":" + type + " for node " + node.toString(), e);
			throw e;
		}
		return commandObject;
	}

	/**
	 * Click and cell-selection commands pass true, so their showTargetView parameter defaults to
	 * "false" unless configured.
	 */
	public static Command[] loadOnClickCommands(CfgNode node, String perspective) {
		return loadCommands(node, perspective, "onclick", true);
	}

	public static Command[] loadOnCellSelectionChange(CfgNode node, String perspective) {
		return loadCommands(node, perspective, "oncellselectionchange", true);
	}

	public static Command[] getOnHandleOpen(CfgNode node, String perspective) {
		return loadCommands(node, perspective, "onhandleopen");
	}
	public static Command[] loadOnDoubleClickCommands(CfgNode node, String perspective) {
		return loadCommands(node, perspective, "ondoubleclick");
	}

	public static Command[] loadOnActivateCommands(CfgNode node, String perspective, ViewDescription description) {
		Command[] commands = loadCommands(node, perspective, "onactivate");
		
		return commands;
	}

	public static Command[] loadOnActivateCommands(CfgNode node, String perspective) {
		return loadCommands(node, perspective, "onactivate");
	}

	/**
	 * With an "iconbar" child the toolbar is filled from it; otherwise an empty toolbar is
	 * returned, localized from this node.
	 */
	public static JToolBar loadIconbar(IGuiContext context, CfgNode node, String perspective,
	        ViewDescription destination) {
		if(node.hasChild("iconbar")) {
			return loadCommandToolbar(context, node.getChild("iconbar"), perspective, destination);
		}
		return ComponentFactory.PANEL.createToolbar(context, context.getManager().loadLocal(node));
	}

	/**
	 * Accepts only "command" and "separator" children, in document order; any other child throws
	 * for the whole toolbar. Toolbar commands are registered for context change, and a command
	 * without its own target gets the given description.
	 */
	private static JToolBar loadCommandToolbar(IGuiContext context, CfgNode node, String perspective,
	        ViewDescription description) {
		ILocal local = context.getManager().loadLocal(node);
		Collection<CfgNode> onClickNode = node.getChildren();
		JToolBar toolbar = ComponentFactory.PANEL.createToolbar(context, local);
		for(CfgNode subnode : onClickNode) {
			if(subnode.getKey().equals("command")) {
				Command c = getCommand(subnode, true, perspective);

				if(c.getConfiguration().getTargetDescription() == null) {
					c.getConfiguration().setTargetDescription(description);
				}

				JButton button = toolbar.add(c.getAction());
				// Keeps the button from taking keyboard focus when clicked.
				button.setFocusable(false);
			}
			else if(subnode.getKey().equals("separator")) {
				toolbar.addSeparator();
			}
			else {
				throw new CfgRuntimeException(node, "Wrong element detected. Expected command/separator nodes only");
			}
		}
		return toolbar;
	}

	public static Command[] loadCommands(CfgNode node, String perspective, String elementName) {
		return loadCommands(node, perspective, elementName, false);
	}

	/**
	 * Element names starting with "on", or equal to "navigation", may hold nested <command>
	 * children; others such as "query" need a command attribute. For example, a <query> without
	 * one is only warned about and skipped, while an <onclick> without one is searched for
	 * <command> children.
	 */
	public static Command[] loadCommands(CfgNode node, String perspective, String elementName,
	        boolean disableShowTargetView) {
		// Provide legacy support for on* tags not in single-command form if they use a command child
		boolean allowChildCommands = elementName.startsWith("on") || elementName.equals("navigation");

		CfgNode[] children = node.getChildren(elementName);
		List<Command> commands = new ArrayList<Command>();
		for(CfgNode child : children) {
			// When a child has a command attribute, any nested <command> elements are ignored.
			boolean hasCommandAttribute = child.hasAttribute("command");
			if(hasCommandAttribute || allowChildCommands) {
				if(hasCommandAttribute) {
					commands.add(getCommandFromNode(child, perspective, disableShowTargetView));
				}
				else {
					CfgNode[] commandNodes = child.getChildren("command");
					if(commandNodes.length == 0) {
						log.warn("Found config node without command attribute and <command> child elements " + child);
					}
					else {
						for(CfgNode commandNode : commandNodes) {
							commands.add(getCommandFromNode(commandNode, perspective, disableShowTargetView));
						}
					}
				}
			}
			else {
				log.warn("Found config node without command attribute " + child);
			}
		}
		// Returns an empty array, not null, when nothing matched.
		return commands.toArray(new Command[0]);
	}

	/**
	 * Commands loaded here are not registered for context change. showTargetView is forced to
	 * "false" only when the flag is set and the command has no such parameter, so an explicit
	 * value in the config wins.
	 */
	private static Command getCommandFromNode(CfgNode child, String perspective, boolean disableShowTargetView) {
		Command command = getCommand(child, false, perspective);
		if(disableShowTargetView && !command.getParameter().hasParameter("showTargetView")) {
			command.getParameter().setParameter("showTargetView", "false");
		}
		return command;
	}

	public static Command[] loadQueryCommands(CfgNode node, String perspective) {
		return loadCommands(node, perspective, "query");
	}

	/**
	 * A null destination changes nothing. A command without a target gets the destination. A
	 * command whose target has the same type but the name "[any]" is also redirected: a target of
	 * type T named "[any]" with a destination of type T named "main" becomes "main", while a
	 * target of another type is kept.
	 */
	public static void setDestinationIfNotSet(Command[] commands, ViewDescription destination) {
		if(destination == null) {
			return;
		}

		for(Command command : commands) {

			if(command.getConfiguration().getTargetDescription() == null) {
				command.getConfiguration().setTargetDescription(destination);
			}
			else {
				// type matches but has the default target
				if(command.getConfiguration().getTargetDescription().getType().equals(destination.getType()) &&
				        command.getConfiguration().getTargetDescription().getName().equals("[any]")) {
					command.getConfiguration().setTargetDescription(destination);
				}
			}

		}
	}

	public static Command[] loadOnActivateOnceCommands(CfgNode node, String perspectiveName) {
		return loadCommands(node, perspectiveName, "onactivateonce");
	}

	public static Command[] getOnEntityAdd(CfgNode node, String perspective) {
		return loadCommands(node, perspective, "onentityadd");
	}

	public static Command[] loadOnSelectionChangeCommands(CfgNode node, String perspectiveName,
	        ViewDescription description) {
		return loadCommands(node, perspectiveName, "onselectionchange");
	}

	public static Command[] loadOnClearCommands(CfgNode node, String perspectiveName, ViewDescription description) {
		return loadCommands(node, perspectiveName, "onclear");
	}

	public static Command[] loadOnFileDropCommands(CfgNode node, String perspectiveName) {
		return loadCommands(node, perspectiveName, "onfiledrop");
	}

	public static Command[] loadOnStringDropCommands(CfgNode node, String perspectiveName) {
		return loadCommands(node, perspectiveName, "onstringdrop");
	}

	public static Command[] loadOnMailDropCommands(CfgNode node, String perspectiveName) {
		return loadCommands(node, perspectiveName, "onmaildrop");
	}

	public static Command[] loadOnHeaderExpand(CfgNode node, String perspectiveName) {
		return loadCommands(node, perspectiveName, "onheaderexpand");
	}

	/**
	 * A null config or no "ondrop" children yields an empty array. Each ondrop node with a command
	 * attribute throws. An ondrop node with a "type" attribute contributes its commands only when
	 * the server's isSubType check of that type against the source type returns true; one without
	 * "type" always contributes them.
	 */
	public static Command[] getOnDropCommands(CfgNode config, EntityType destination, EntityType source,
	        String perspective) {
		if(config == null) {
			return new Command[] {};
		}
		CfgNode[] ondrop = config.getChildren("ondrop");
		if(ondrop.length == 0) {
			return new Command[] {};
		}
		List<Command> results = new ArrayList<Command>();

		for(CfgNode ondropNode : ondrop) {
			if(ondropNode.hasAttribute("command")) {
				throw new CfgRuntimeException(ondropNode,
				        "Usage of command attribute is no longer supported, use <command> child element instead.");
			}

			if(ondropNode.hasAttribute("type")) {
				// the config file specified dropping something only
				// works on a particular
				// source type.
				EntityType type = EntityType.getEntityType(ondropNode);
				if(ServerApi.getClient().isSubType(type, source).getValue()) {
					addContainedCommands(ondropNode, results, perspective);
				}
			}
			else {
				// there was no entity type specified as a source type
				addContainedCommands(ondropNode, results, perspective);
			}
		}

		return results.toArray(new Command[0]);
	}

	/**
	 * Appends every <command> child in document order, without registering them for context
	 * change.
	 */
	private static void addContainedCommands(CfgNode ondropNode, List<Command> results, String perspective) {
		CfgNode[] command = ondropNode.getChildren("command");
		for(CfgNode cfgNode : command) {
			results.add(getCommand(cfgNode, false, perspective));
		}
	}

	/**
	 * A null or empty selection yields no commands; otherwise the source type is the type of the
	 * selection's entity, and NULL_TYPE is passed as destination.
	 */
	public static Command[] getOnDropCommands(CfgNode config, EntitySelection selection, String perspective) {
		if((selection == null) || selection.isEmpty()) {
			return new Command[] {};
		}
		return getOnDropCommands(config, EntityType.NULL_TYPE, selection.getSelection().getEntity().getType(),
		        perspective);
	}

	/**
	 * Uses the view's own configuration node and its perspective's name; a null view yields an
	 * empty array.
	 */
	public static Command[] getOnDropCommands(IView view, EntitySelection selection) {
		if(view == null) {
			return new Command[] {};
		}
		Command[] dropCommands = getOnDropCommands(view.getCfgNode(), selection,
		        view.getPerspective().getPerspectiveName());
		return dropCommands;
	}

}
