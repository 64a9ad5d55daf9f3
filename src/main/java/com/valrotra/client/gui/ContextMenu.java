/*
 * Builds a Swing popup menu of entity commands from configuration nodes and from a list of static
 * commands. Each configuration child becomes a separator, a nested submenu, a command item or an
 * embedded widget. Each command receives the current selection, the destination and any extra
 * parameters, and its item's action can be disabled by edit-mode flags that the constructor
 * computes once. Showing the menu installs a listener that lasts only while the menu is visible:
 * on open it registers the menu for entity change events, and on close it unregisters the menu and
 * dismisses the widgets. While registered, changes to any selected entity refresh the enabled
 * state of the collected commands, and size changes in a widget widen the enclosing panel through
 * the shared resize handler.
 */
package com.valrotra.client.gui;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.tools.HtmlAbleMenuItem;
import com.valrotra.client.gui.tools.PlasticMenuUIExt;
import com.valrotra.client.gui.treetable.ITreeTableHolder;
import com.valrotra.client.gui.views.CommandBarAction;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JidePopupMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

/**
 * Implements IEntityListener so the server client can push entity changes to the menu between
 * popupMenuWillBecomeVisible and popupMenuWillBecomeInvisible.
 */
public class ContextMenu extends JidePopupMenu implements IEntityListener {
	/**
	 * command parameter to disable command if in edit mode
	 */
	public static final String DISABLE_WITH_EDIT_MODE_PARAMETER = "disableWithEditMode";
	/**
	 * never disables command
	 */
	public static final String EDIT_MODE_CHECK_OFF = "off";
	/**
	 * Disables the command if the browser context is in edit table mode.
	 */
	public static final String EDIT_MODE_CHECK_BROWSER = "browser";
	/**
	 * disables command if lead selection (selected entity) is in edit mode
	 */
	public static final String EDIT_MODE_CHECK_LEADSELECTION = "leadselection";
	/**
	 * disables command if any of the selected entities are in edit mode
	 */
	public static final String EDIT_MODE_CHECK_ANYSELECTION = "anyselection";
	/**
	 * disables command if all of the selected entities are in edit mode
	 */
	public static final String EDIT_MODE_CHECK_ALLSELECTION = "allselection";

	/**
	 * Boolean command parameter, defaulting to true. When it is false, updateCommandAction leaves
	 * that command's action untouched during refreshes.
	 */
	public static final String UPDATE_COMMAND_STATE_IN_CONTEXT_MENU_PARAMETER = "updateCommandStateInContextMenu";
	
	/**
	 * Boolean attributes of a command or submenu node; when true, the built item loses its icon or
	 * its text. Both names are also passed to CommandElementLoader.getCommand.
	 */
	public static final String SUPPRESS_ICON_ATTRIBUTE = "suppressIcon";
	public static final String SUPPRESS_TEXT_ATTRIBUTE = "suppressText";
	
	/**
	 * Program key given to CommandElementLoader when commands are built from nodes; it also
	 * appears in toString.
	 */
	private String perspective;

	/**
	 * if true, plain separators are used instead of titled section headers
	 */
	private boolean flatSeparators;
	/**
	 * When true, addViewContext inserts the static commands and their header at index 0 instead of
	 * appending them.
	 */
	private boolean staticCommandsOnTop;
	/**
	 * Set only when a command item is added; separators, submenus and widgets alone leave it
	 * false, and display(Component, int, int) then shows nothing.
	 */
	private boolean hasContent;
	private IGuiContext context;
	private ILocal local;
	private EntitySelection selection;
	private EntityHandle destination;
	private Map<?, ?> additionalParameters;
	private Command[] staticCommands;
	/**
	 * Passed to CommandElementLoader.getCommand for every command built from a node, so it must be
	 * set before those nodes are added.
	 */
	private boolean registerForContextChange;
	
	/**
	 * Read when each item is created, so it must be set before commands are added. When true,
	 * enabled commands are wrapped in a CommandBarAction that is recorded in commandBarActions.
	 */
	private boolean useCommandBarAction = false;

	/**
	 * Snapshot taken in the constructor and read by isCommandDisabled as each item is built; later
	 * edit-mode changes do not re-disable existing items.
	 */
	private boolean leadSelectionInEditMode = false;
	private boolean anySelectionInEditMode = false;
	private boolean allSelectionInEditMode = false;
	private boolean browserInEditMode = false;
	
	/**
	 * Listener installed by each show call; it removes itself when the popup hides, so repeated
	 * shows do not stack listeners.
	 */
	private PopupMenuListener popupMenuListener = null;
	/**
	 * Passed to WidgetFactory and tested for ITreeTableHolder; it must be set before widgets or
	 * commands are added to have any effect.
	 */
	private IView originView = null;
	/**
	 * Applied only in the five-argument addCommand path; addCommand(CfgNode, Command) bypasses it.
	 */
	private ICustomizer customizer = null;
	
	/**
	 * Commands added through the five-argument addCommand. display counts availability over this
	 * list, and the refresh methods update each of them.
	 */
	private final  ArrayList<Command> allCommands = new ArrayList<Command> ();
	/**
	 * Widgets built from configuration; on hide each is dismissed and unhooked from resizeHandler.
	 */
	private final ArrayList<IWidget> menuWidgets = new ArrayList<>();
	/**
	 * When a command has an entry here, updateCommandAction refreshes the wrapper instead of
	 * calling the command's own updateAction.
	 */
	private final Map<Command, CommandBarAction> commandBarActions = new HashMap<>();
	
	/**
	 * One handler instance is shared by every widget, so the listener removal on hide matches the
	 * registrations.
	 */
	private final ResizeHandler resizeHandler = new ResizeHandler();

	/**
	 * Unlike the other separator paths, it loads the local from the node alone, without
	 * this.local. A null submenu appends the separator to the popup itself.
	 */
	public void addContextMenuSeparator(JMenu submenu, CfgNode uiNode) {	  
	  addToMenu(submenu, ComponentFactory.MENU.createContextMenuSeparator(context, context.getManager().loadLocal(uiNode)), false);
	}
	
	private static final Logger log = Logger.getLogger(ContextMenu.class);

	/**
	 * Same as the full factory with static commands placed after the configured menus.
	 */
	public static ContextMenu get(IGuiContext context, Command[] staticCommands, String pgmKey, EntitySelection selection, EntityHandle destination, CfgNode[] menus, Map<?, ?> additionalParameters, boolean useFlatSeparators, String title) {
	  return get(context, staticCommands, pgmKey, selection, destination, menus, additionalParameters, useFlatSeparators, title, false);
	}
	
	/**
	 * Order matters: configured menus are added first and the static commands last, so
	 * addSmartSeparator sees a non-empty popup and gives the static section its top divider line.
	 * A null menus array simply skips the configured part.
	 */
	public static ContextMenu get(IGuiContext context, Command[] staticCommands, String pgmKey, EntitySelection selection, EntityHandle destination, CfgNode[] menus, Map<?, ?> additionalParameters, boolean useFlatSeparators, String title, boolean staticCommandsOnTop) {
		ContextMenu menu =
			new ContextMenu(context, staticCommands, pgmKey, selection, destination, additionalParameters, useFlatSeparators, staticCommandsOnTop);

		if (menus != null) {
			for (int i = 0; i < menus.length; i++) {
				menu.add(menus[i]);
			}
		}
		menu.addViewContext();
		
		return menu;
	}

	/**
	 * Constructor
	 */
	public ContextMenu(IGuiContext context, Command[] staticCommands, String pgmKey, EntitySelection selection, EntityHandle destination, Map<?, ?> additionalParameters, boolean useFlatSeparators) {
	  this(context, staticCommands, pgmKey, selection, destination, additionalParameters, useFlatSeparators, false);
	}
	
	public ContextMenu(IGuiContext context, Command[] staticCommands, String pgmKey,
			EntitySelection selection, EntityHandle destination,
			Map<?, ?> additionalParameters, boolean useFlatSeparators, boolean staticCommandsOnTop) {
		// Builds the menu without a customizer.
		this(context, staticCommands, pgmKey, selection, destination, additionalParameters, useFlatSeparators, staticCommandsOnTop, null);
	}
	
	/**
	 * The edit-mode flags are derived from the arguments before any field is assigned. They are
	 * set only when the context is an IBrowser; for any other context all four stay false, so no
	 * command is disabled.
	 */
	public ContextMenu(IGuiContext context, Command[] staticCommands, String pgmKey,
            EntitySelection selection, EntityHandle destination,
            Map<?, ?> additionalParameters, boolean useFlatSeparators, boolean staticCommandsOnTop, ICustomizer customizer) {
		
		// compute the edit mode states used to disable commands
		{
			if (context instanceof IBrowser) {
				IBrowser browser = (IBrowser) context;
				browserInEditMode = browser.isEditTableMode();
				// The selection flags are only evaluated when there is a selection;
				// otherwise all of them stay false. allSelectionInEditMode starts true and is
				// cleared by any handle not in edit mode, so an empty multi-selection leaves it
				// true.
				if (selection != null) {
					// A handle counts as in edit mode when it has an open entity dialog or
					// relation dialog. Example: with three selected handles of which one has a
					// dialog, any is true and all is false.
					leadSelectionInEditMode = isInEditMode(selection.getSelection());
					allSelectionInEditMode = true;
					for (EntityHandle handle : selection.getMultiSelection()) {
						if (isInEditMode(handle)) {
							anySelectionInEditMode = true;
						} else {
							allSelectionInEditMode = false;
						}
					}
				}
			}
			
			if (log.isDebugEnabled()) {
				log.debug("getPopupForBrowser ::: "
				        + "browserInEditMode=" + browserInEditMode
				        + ", leadSelectionInEditMode=" + leadSelectionInEditMode
				        + ", anySelectionInEditMode=" + anySelectionInEditMode
				        + ", allSelectionInEditMode=" + allSelectionInEditMode);
			}
		}

		this.context = context;
		this.destination = destination;
		this.staticCommands = staticCommands;
		this.additionalParameters =  additionalParameters;
		this.selection = selection;
		this.perspective = pgmKey;
		this.flatSeparators = useFlatSeparators;
		this.staticCommandsOnTop = staticCommandsOnTop;
		this.customizer = customizer;

		// Applies the dark theme and menu border. Turning off lightweight popups makes Swing show
		// this menu in a heavyweight window.
		ComponentFactory.checkAndSetDarkTheme(this, context, null, "contextmenu");
		setBorder(ComponentFactory.MENU.createBorder());
		setLightWeightPopupEnabled(false);
	}

	/**
	 * A null handle, such as a missing lead selection, counts as not in edit mode.
	 */
	private boolean isInEditMode(EntityHandle handle) {
		return handle != null && (handle.getEntityDialog() != null || handle.getRelationDialog() != null);
	}

	public String toString() {
		return "ContextMenu["
		+ perspective
		+ ", " + selection
		+ ", " + additionalParameters +
		"]";
	}

	/** sets value */
	public void setRegisterForContextChange(boolean registerForContextChange) {
	    this.registerForContextChange = registerForContextChange;
    }

	public void setLocal(ILocal local) {
	  this.local = local;
  }

	public void setUseCommandBarAction(boolean useCommandBarAction) {
		this.useCommandBarAction = useCommandBarAction;
	}

	public void display(MouseEvent ev) {
		// The coordinates are relative to the component that received the mouse event.
		display(ev.getComponent(), ev.getX(), ev.getY());
	}
	
	/**
	 * Shows the popup only when at least one command item was added, and never auto-executes a
	 * single command.
	 */
	public void display(Component comp, int x, int y) {
		
		// do not display empty menus
		if (!hasContent()) {
			return;
		}
		setEnabled(true);
		
		// always show the menu, even if only one command is available
		display(comp, x, y, false);
	}
	
	/**
	 * Counts the available commands in allCommands, keeping the last available one. If exactly one
	 * is available and the flag is set, that command runs instead of the popup opening. Example:
	 * three commands with only the second available and the flag true, so the second command
	 * executes. If the count is one, lastAvailable is non-null.
	 */
	public void display(Component invoker, int x, int y, boolean executeIfSingleCommandAvailable) {
		int available = 0;
		Command lastAvailable = null;
		for (Iterator<Command> it = allCommands.iterator(); it.hasNext();) {
			Command c = it.next();
			if (c.isAvailable()) {
				lastAvailable = c;
				available++;
			}
		}
		if (available == 1 && executeIfSingleCommandAvailable) {
			lastAvailable.execute();
		} else {
			show(invoker, x, y);
		}
	}

	/**
	 * State and structure changes take the same refresh path; entityRemoved triggers nothing.
	 */
	public void stateChanged(Entity[] entity) {
		updateCommandStates(entity);
	}
	
	public void structureChanged(Entity[] entity) {
		updateCommandStates(entity);
	}
	
	public void entityRemoved(Entity entity) {
		
	}
	
	/**
	 * Refreshes only when at least one changed entity is in the selection; with no selection it
	 * never refreshes. Example: changes to [a, b] with b selected, so every command in allCommands
	 * is updated.
	 */
	public void updateCommandStates(Entity[] entity) {	    
	  boolean found = false;	 
	  if (selection == null) {
	      return;
	  }
	  for (int i = 0; i < entity.length; i++) {
	      if (selection.contains(entity[i])) {
	          found = true;
	      }
	  }
	  if (!found) {
	      return;
	  }
	  for (Iterator<Command> it = allCommands.iterator(); it.hasNext();) {
	      Command c = it.next();
	      updateCommandAction(c);
	  }
	}

	public void show(Component invoker, int x, int y, boolean updateCommands) {
		show(invoker, x, y, updateCommands, false);
	}

	/**
	 * updateCommands refreshes every collected command before showing. organizeLayout rebuilds the
	 * popup as one column and packs it, so the window fits the new preferred sizes.
	 */
	public void show(Component invoker, int x, int y, boolean updateCommands, boolean organizeLayout) {
		if (updateCommands) {
			for (Iterator<Command> it = allCommands.iterator(); it.hasNext();) {
				Command c = it.next();
				updateCommandAction(c);
			}
		}
		if (organizeLayout) {
			reorganizeLayout(this);
			pack();
		}
		show(invoker, x, y);
	}

  private Dimension reorganizeLayout(JComponent jidePopupMenu) {
    return reorganizeLayout(jidePopupMenu, false);
	}

  /**
   * Lays out the components of the menu in a single column and returns its size;
   * if temporary is true, only the size is computed.
   */
  private Dimension reorganizeLayout(JComponent jidePopupMenu, boolean temporary) {
    // The width is the largest preferred width and the height is the sum of the preferred heights.
    // Example: items of 120x20 and 180x22 give 180x42.
    Component[] comps = jidePopupMenu.getComponents();
    int width = 0, height = 0;
    for (int i = 0; i < comps.length; i++) {
      int c = comps[i].getPreferredSize().width;
      width = Math.max(width, c);
      height += comps[i].getPreferredSize().height;
    }
    if (!temporary) {
      jidePopupMenu.removeAll();
      // The components are removed and then re-added in their old order, one per row, each using
      // the preferred height ("p"). The column spec has the form "f:180:g" for a width of 180.
      FormLayout layout = new FormLayout("f:" + width + ":g", StringUtils.getReadableList(comps, ", ", component -> "p"));
      jidePopupMenu.setLayout(layout);
  
      for (int i = 0; i < comps.length; i++) {
        Component c = comps[i];
        jidePopupMenu.add(c, new CellConstraints(1, i + 1));
      }
    }
    return new Dimension(width, height);
  }

  protected void updateCommandAction(Command command) {
    // Missing parameter defaults to true, so commands refresh unless configured otherwise.
    if (command.getParameter().getBooleanParameter(UPDATE_COMMAND_STATE_IN_CONTEXT_MENU_PARAMETER, true)) {      
      CommandBarAction commandBarAction = commandBarActions.get(command);
      if (commandBarAction != null) {
        commandBarAction.updateEnabledState();
      } else {
        command.updateAction();
      }
    }
  }

  /**
   * Widens the parent panel and this popup to the widget's preferred width plus 2, keeping the
   * parent's height; it never shrinks them. Example: a widget 200 wide in a 150x300 parent gives
   * 202x300. An unchanged size returns early, and a missing parent is ignored.
   */
  private void handlePossibleResize(JComponent c) {
    Dimension newSize = c.getPreferredSize();
    JPanel parent = (JPanel) getParent();
    if (parent == null) return;
    Dimension parentSize = parent.getPreferredSize();
    Dimension newParentSize = new Dimension(Math.max(newSize.width + 2, parentSize.width), parentSize.height);
    if (Objects.equals(parentSize, newParentSize)) {
      return;
    }
    parent.setSize(newParentSize);
    setSize(newParentSize);
    return;
  }

  @Override
  public void show(Component invoker, int x, int y) {
    // Creates a new listener for each show. Entity change registration lasts exactly from becoming
    // visible to becoming invisible.
    popupMenuListener = new PopupMenuListener() {
      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        ServerApi.getClient().addEntityChangedListener(ContextMenu.this);
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        if (popupMenuListener != null) {
          removePopupMenuListener(popupMenuListener);
          popupMenuListener = null;
        }
        ServerApi.getClient().removeEntityChangedListener(ContextMenu.this);
        // Hiding dismisses every widget and removes the resize hooks added in createFromNode.
        for (IWidget menuWidget : menuWidgets) {
          menuWidget.dismiss();
          menuWidget.getComponent().removePropertyChangeListener(resizeHandler);
          menuWidget.getComponent().removeComponentListener(resizeHandler);
        }
      }
    };
    addPopupMenuListener(popupMenuListener);
    super.show(invoker, x, y);
  }

	/**
	 * The header title and icon come from the first static command's node. Each static command is
	 * cloned, and the clone receives the global SelectionContext selection as source handles plus
	 * this menu's parameters, so the objects passed in are not the ones that get parameters set.
	 */
	public void addViewContext() {
		if (staticCommands == null || staticCommands.length == 0) {
			return;
		}

		CfgNode uiNode = staticCommands[0].getConfiguration().getCfgNode();
		String title = CfgTools.getTranslatedDisplay(uiNode, "");
		ImageIcon icon = CfgTools.getIcon(uiNode, false, getFont());
		addSmartSeparator(uiNode, title, icon, this.staticCommandsOnTop);
		// The separator is inserted at index 0 and then the header above it. Each command is then
		// inserted at index 0, in reverse order. Example: commands [A, B] give A, B, header,
		// separator, then the earlier contents.
		if (this.staticCommandsOnTop) {
			for (int i = staticCommands.length-1;i>=0;i--) {
				Command staticCommand = staticCommands[i];
				uiNode = staticCommand.getConfiguration().getCfgNode();
				Command c = staticCommand;

				c = c.cloneCommand(false);
				c.getParameter().setSourceHandles(
						SelectionContext.getInstance().getSelection());			
				setAdditionalCommandParameter(c);
				addCommand(uiNode, c, null, true, false);
			}
		} else {
			for (Command staticCommand : staticCommands) {
				uiNode = staticCommand.getConfiguration().getCfgNode();
				Command c = staticCommand;
				c = c.cloneCommand(false);
				c.getParameter().setSourceHandles(
						SelectionContext.getInstance().getSelection());
				setAdditionalCommandParameter(c);

				addCommand(uiNode, c, null);
			}
		}
	}

	/**
	 * The menu's title comes from its translated display, and its icon is loaded for the current
	 * theme.
	 */
	public void add(CfgNode menu) {
      add(menu, CfgTools.getTranslatedDisplay(menu, ""),
          CfgTools.getIcon(menu, true, getFont(), ComponentFactory.isDarkTheme(this)));
	}
	
	public void addSubmenu(CfgNode menu) {
		handleSubMenu(menu, null);
	}
	
    /**
     * A null or childless menu adds nothing at all, not even its section header.
     */
    public void add(CfgNode menu, String title, ImageIcon icon) {
        if (menu==null) return;
        if (menu.getChildCount()==0) return;
        addSmartSeparator(menu, title, icon);
        createFromChildren(menu, null);
    }

    public boolean hasContent() {
        return hasContent;
    }
	
	public void addFromNodeChildren(CfgNode menuConfig) {
		createFromChildren(menuConfig, null);
	}
	
	public void addFromNodeList(List<CfgNode> menuConfig) {
		for (CfgNode aChildren : menuConfig) {
			CfgNode entry = aChildren;
			createFromNode(entry, null);
		}
	}

	public void addFromNode(CfgNode menuConfig) {
		createFromNode(menuConfig, null);
	}

	/**
	 * Returns the item passed in. With a null item, the children are added directly to the popup.
	 */
	public JMenu createFromChildren(CfgNode menu, JMenu item) {
		Collection<CfgNode> children = menu.getChildren();
		for (CfgNode aChildren : children) {
			CfgNode cfgNode = aChildren;
			createFromNode(cfgNode, item);
		}
		return item;
	}

	/**
	 * Dispatches on the node key. Keys that are not separator, submenu, menu or command and not
	 * known to WidgetFactory are silently skipped. A widget that fails with CfgException is logged
	 * and left out of the menu.
	 */
	public void createFromNode(CfgNode cfgNode, JMenu item) {
		if (cfgNode.getKey().equals("separator")){
			addToMenu(item, ComponentFactory.MENU.createContextMenuSeparator(context, context.getManager().loadLocal(local, cfgNode)), false);
		} else if (cfgNode.getKey().equals("submenu")
				|| cfgNode.getKey().equals("menu")) {
			handleSubMenu(cfgNode, item);
		} else if (cfgNode.getKey().equals("command")) {
			handleCommand(cfgNode, item);
		} else if (WidgetFactory.instance().isWidget(cfgNode.getKey())) {
			try {
				IWidget widget = WidgetFactory.instance().create(originView, cfgNode);
				// The widget is registered before it is added, so the hide handler can dismiss and
				// unhook it.
				menuWidgets.add(widget);
				widget.getComponent().addPropertyChangeListener(resizeHandler);
				widget.getComponent().addComponentListener(resizeHandler);
				addToMenu(item, widget.getComponent(), false);
				GuiTools.setDoNotCancelPopup(widget.getComponent());
				widget.installMenuMouseListeners();
			} catch (CfgException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/** sets value */
	private CommandParameter setAdditionalCommandParameter(Command command) {
	    // Starts from the command's multi-selection parameter for this menu's selection. The
	    // destination is set only when it is non-null. Every additional entry is copied under
	    // key.toString(); an IView under the key "target" also sets the command's target
	    // description.
	    CommandParameter commandParameter = command.getMultiSelectionParameter(selection);
		if (destination != null) {
			commandParameter.setDestinationHandle(destination);
		}
		if (additionalParameters != null) {
			for (Iterator<?> i = additionalParameters.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				Object value = additionalParameters.get(key);
				if (value instanceof IView && key.equals("target")) { // a target view also supplies the target description
					command.getConfiguration().setTargetDescription(((IView) value).getDescription());
				}
				commandParameter.setParameter(key.toString() , value);
			}
		}
		return commandParameter;
    }
	
	/**
	 * The title is the translated "name" attribute. The children are built into the new submenu
	 * through createFromChildren, which may recurse into further submenus. The finished submenu is
	 * then added to the parent item, or to the popup when item is null.
	 */
	private void handleSubMenu(CfgNode cfgNode, JMenu item) {

        ILocal local1 = context.getManager().loadLocal(local, cfgNode);
        String title = Translations.get(cfgNode.getAttribute("name"));
        JMenu subMenu = ComponentFactory.MENU.createContextMenu(context, local1, null, title);
        Icon icon = CfgTools.getIcon(cfgNode, true, subMenu.getFont(), ComponentFactory.isDarkTheme(subMenu));
        subMenu.setIcon(icon);
        if (cfgNode.hasAttribute("description")) {
          ComponentFactory.setToolTip(cfgNode.getAttribute("description"), subMenu);
        }
        subMenu.setMargin(new Insets(3, 2, 3, 2));

        boolean removeIcon = Getter.getBooleanAttribute(cfgNode, SUPPRESS_ICON_ATTRIBUTE, false);
        boolean removeText = Getter.getBooleanAttribute(cfgNode, SUPPRESS_TEXT_ATTRIBUTE, false);
        if (removeIcon) {
          subMenu.setIcon(null);
        }
        if (removeText) {
          subMenu.setText(null);
          // Without text, the submenu gets a PlasticMenuUIExt UI.
          PlasticMenuUIExt plasticMenuUIExt = new PlasticMenuUIExt();
          subMenu.setUI(plasticMenuUIExt);
        }

        addToMenu(item, createFromChildren(cfgNode, subMenu), false);
	}
	
	
	/**
	 * Adds the submenu directly to the popup and returns it so callers can fill it.
	 */
	public JMenu addSubmenu(String title, Icon icon, CfgNode uiNode) {
		JMenu subMenu = ComponentFactory.MENU.createContextMenu(context, context.getManager().loadLocal(local, uiNode), icon, title);
		if (icon == null) {
		    icon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png",  subMenu.getFont(), ComponentFactory.isDarkTheme(subMenu));
		}

		add(subMenu);
		return subMenu;
	}
	
	/**
	 * The checkbox is only created and configured; the caller must add it to a menu.
	 */
	public JCheckBoxMenuItem createCheckBox(String title, Icon icon, CfgNode uiNode) {

	    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(title, icon);
	    ComponentFactory.MENU.configureForContext(menuItem, context, context.getManager().loadLocal(local, uiNode));
	    
	    return menuItem;
	}

	/**
	 * With a lead selection, the command is loaded for the entity type that CommandTools derives
	 * from the node and the selected entity; without one, it is loaded with no type.
	 */
	private void handleCommand(CfgNode cfgNode, JMenu item) {
	    Command c;
		if (selection != null && selection.getSelection() != null) {
			Entity selectedEntity = selection.getSelection().getEntity();

			EntityType type = CommandTools.getTypeForCommandWithSelection(cfgNode, selectedEntity);

	        c = CommandElementLoader.getCommand(
	                cfgNode, type, registerForContextChange,
	                perspective,
	                new String[]{SUPPRESS_ICON_ATTRIBUTE, SUPPRESS_TEXT_ATTRIBUTE});
		} else {
			c =  CommandElementLoader.getCommand(cfgNode, registerForContextChange, perspective, new String[]{SUPPRESS_ICON_ATTRIBUTE, SUPPRESS_TEXT_ATTRIBUTE});
		}
        setAdditionalCommandParameter(c);
		addCommand(cfgNode, c, item);
	}

    public HtmlAbleMenuItem addCommand(CfgNode uiNode, Command c, JMenu menu) {
    	return addCommand(uiNode, c, menu, false);
    }
    
    public HtmlAbleMenuItem addCommand(CfgNode uiNode, Command c, JMenu menu, boolean isClonedCommand) {
    	return addCommand(uiNode, c, menu, false, isClonedCommand);
    }

    /**
     * The customizer runs first, so the refreshed, recorded and wrapped command is the customized
     * one. A null menu means the item sits at the popup's top level. Adding any item marks the
     * menu as having content.
     */
    private HtmlAbleMenuItem addCommand(CfgNode uiNode, Command c, JMenu menu, boolean onTop, boolean isClonedCommand) {
      if (customizer != null) {
          c = customizer.customize(c);
      }
	    c.updateAction();
        allCommands.add(c);
        
        HtmlAbleMenuItem newItem = createContextMenuItem(uiNode, c, isClonedCommand, menu == null);
        
        boolean removeIcon = Getter.getBooleanAttribute(uiNode, SUPPRESS_ICON_ATTRIBUTE, false);
        boolean removeText = Getter.getBooleanAttribute(uiNode, SUPPRESS_TEXT_ATTRIBUTE, false);
        
        if (removeIcon) {
        	newItem.setIcon(null);
        }
        
        if (removeText) {
        	newItem.setText(null);
        }
        
        addToMenu(menu, newItem, onTop);
        hasContent = true;

        return newItem;
    }

	private HtmlAbleMenuItem createContextMenuItem(CfgNode uiNode, Command c, boolean isClonedCommand, boolean atTopLevel) {
		// The parameter defaults to "off". Unknown text becomes OFF, with a warning.
		EditModeCheck checkMode = EditModeCheck.fromString( 
				c.getParameter().getParameter(DISABLE_WITH_EDIT_MODE_PARAMETER, EDIT_MODE_CHECK_OFF));
		Action action;
		// A disabled command gets a no-op, disabled action and a reason translated from its mode
		// key. It gets no CommandBarAction, so later refreshes fall back to command.updateAction.
		// Example: disableWithEditMode=anyselection with one selected handle in a dialog, so the
		// command is disabled.
		if(isCommandDisabled(checkMode)) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {}
			};					
			c.getConfiguration().setDisabledReason(Translations.get(checkMode.getKey()));
			action.setEnabled(false);
		} else {
			if (useCommandBarAction) {
				// The bar action is told to focus the tree table when the origin view holds one.
				boolean focusOnTreeTable = originView instanceof ITreeTableHolder;
				CommandBarAction commandBarAction = new CommandBarAction(c, isClonedCommand, true, focusOnTreeTable, true);
				commandBarActions.put(c, commandBarAction);
				action = commandBarAction;
			} else {
				Command.CommandAction commandAction = c.getAction();
				action = commandAction;
			}
		}
	
		// The display settings from the command's configuration are applied to the action, sized
		// for the item's font and theme. The margin matches the one used for submenus.
		ILocal local1 = context.getManager().loadLocal(local, uiNode);
		HtmlAbleMenuItem newItem = ComponentFactory.MENU.createContextMenuItem(context, local1, action);
        Command.updateCommandActionDisplay(action, c.getConfiguration(), true, newItem.getFont(),
            ComponentFactory.isDarkTheme(newItem));
    
		newItem.setMargin(new Insets(3, 2, 3, 2));
		
		return newItem;
	}
	
	private boolean isCommandDisabled(EditModeCheck checkMode) {
		switch (checkMode) {
		case OFF:
			return false;
		case BROWSER:
			return browserInEditMode;
		case LEAD_SELECTION:
			return leadSelectionInEditMode;
		case ANY_SELECTION:
			return anySelectionInEditMode;
		case ALL_SELECTION:
			return allSelectionInEditMode;
		default:
			return false;
		}
	}
		
	public HtmlAbleMenuItem addCommand(CfgNode uiNode, Command c) {
		return addCommand(uiNode, c, false);
	}


    /**
     * This path bypasses the customizer and allCommands, so display's availability count and the
     * state refreshes never include the command. It always adds at the popup's top level, as not
     * cloned.
     */
    private HtmlAbleMenuItem addCommand(CfgNode uiNode, Command c, boolean onTop) {
        c.updateAction();
        HtmlAbleMenuItem newItem = createContextMenuItem(uiNode, c, false, true);
        addToMenu(null, newItem, onTop);
        hasContent = true;
        return newItem;
    }

    /** adds the item to the given menu, or to this popup if menu is null */
    private void addToMenu(JMenu menu, JComponent item, boolean onTop) {
      if (menu == null) {
          if (onTop) add(item, 0); else add(item);
      } else {
          if (onTop) menu.add(item, 0); else menu.add(item);
      }
    }	
    
	public void addSmartSeparator(CfgNode uiNode, String title, ImageIcon icon) {
		addSmartSeparator(uiNode, title, icon, false);
	}
	/**
	 * isEmpty is true when the popup has no elements yet. With flat separators an empty popup gets
	 * nothing; otherwise flat mode, or a blank title with no icon, gets a plain separator. Any
	 * other case builds a header panel followed by a separator.
	 */
	private void addSmartSeparator(CfgNode uiNode, String title, ImageIcon icon, boolean onTop) {
    	ILocal local1 = context.getManager().loadLocal(local, uiNode);
    	
    	boolean isEmpty = getSubElements() == null || getSubElements().length == 0;
		boolean doAdd =  !isEmpty || !this.flatSeparators;
    	if (!doAdd) return;
		if (this.flatSeparators || ((title==null || title.trim().equals("")) && icon == null)) {
		    if (onTop) { 
		        add(ComponentFactory.MENU.createContextMenuSeparator(context, local1), 0);
		    } else {
		        add(ComponentFactory.MENU.createContextMenuSeparator(context, local1));
		    }
			return;
		}
		
		JPanel entry = ComponentFactory.PANEL.create(context, local1, new BorderLayout());
		JLabel item = ComponentFactory.LABEL.create(context, local1, title == null ? "" : title);
		item.setFont(GuiGetter.getFont(context, local1, "contextmenu-font"));

		if (icon == null) {
        	// A 25-pixel left inset stands in for the missing icon so the title lines up with
        	// titled headers that have one.
        	item.setBorder(BorderFactory.createEmptyBorder(1, 25, 1, 0));				
        	
        } else {
        	item.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 0));
        	JLabel label =  ComponentFactory.LABEL.create(context, local1, icon);
    		label.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 0));
    		entry.add(label, BorderLayout.WEST);
        }

		entry.add(item, BorderLayout.CENTER);

		// The grey top line divides this header from the content above; the first section gets
		// none.
		if (!isEmpty) {
        	entry.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.lightGray.darker()));
        }
		
		// Inserting the separator first and then the header at index 0 keeps the header above its
		// separator, the same as in the appended case.
		if (onTop) {
			add(ComponentFactory.MENU.createContextMenuSeparator(context, local1), 0);
			add(entry, 0);
		} else {
			add(entry);
			add(ComponentFactory.MENU.createContextMenuSeparator(context, local1));
		}
	}

	/**
	 * Read-only view, limited to commands added through the five-argument addCommand.
	 */
	public List<Command> getAllCommands() {
		return Collections.unmodifiableList(allCommands);
	}

  public void setOriginView(IView view) {
    originView = view;
  }


 /**
  * Hook that returns the command to use in place of each command added through the five-argument
  * addCommand.
  */
 public interface ICustomizer {

   public Command customize(Command c);
 }

  /**
   * Any property change, resize or move of a widget component triggers a width check; show and
   * hide events are ignored.
   */
  private class ResizeHandler implements PropertyChangeListener, ComponentListener {
    @Override
    public void componentResized(final ComponentEvent e) {
      ContextMenu.this.handlePossibleResize((JComponent)e.getSource());
    }

    @Override
    public void componentMoved(final ComponentEvent e) {
      ContextMenu.this.handlePossibleResize((JComponent)e.getSource());
    }

    @Override
    public void componentShown(ComponentEvent e) {}

    @Override
    public void componentHidden(ComponentEvent e) {}

    @Override
    public void propertyChange(final PropertyChangeEvent e) {
      ContextMenu.this.handlePossibleResize((JComponent)e.getSource());
    }
  }

  /**
   * Maps each parameter text to a check mode and to its translation key, for example
   * "text.ContextMenu.EditModeCheck.browser.message" for BROWSER.
   */
  private enum EditModeCheck {
    OFF(ContextMenu.EDIT_MODE_CHECK_OFF),
    BROWSER(ContextMenu.EDIT_MODE_CHECK_BROWSER),
    LEAD_SELECTION(ContextMenu.EDIT_MODE_CHECK_LEADSELECTION),
    ANY_SELECTION(ContextMenu.EDIT_MODE_CHECK_ANYSELECTION),
    ALL_SELECTION(ContextMenu.EDIT_MODE_CHECK_ALLSELECTION);
    
    private final String name;
    private final String key;
    
    private EditModeCheck(String name) {
      this.name = name;
      this.key = "text.ContextMenu.EditModeCheck." + name + ".message";
    }
    
    public String getKey() {
      return key;
    }
    
    /**
     * Converts the parameter text to a check mode, case-insensitively; unknown text yields OFF.
     */
    private static EditModeCheck fromString(String text) {
      // A null text matches no name and falls through to OFF.
      if (OFF.name.equalsIgnoreCase(text)) {
        return OFF;
      }
      
      if (BROWSER.name.equalsIgnoreCase(text)) {
        return BROWSER;
      }
      
      if (LEAD_SELECTION.name.equalsIgnoreCase(text)) {
        return LEAD_SELECTION;
      }
      
      if (ALL_SELECTION.name.equalsIgnoreCase(text)) {
        return ALL_SELECTION;
      }
      
      if (ANY_SELECTION.name.equalsIgnoreCase(text)) {
        return ANY_SELECTION;
      }
      
      log.warn("unable to convert " + text + " to EditModeCheck, using OFF as default");
      return OFF;
    }
  }
}
