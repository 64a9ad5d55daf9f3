/*
 * Builds a Swing menu bar from a configuration node and places it in this view's content.
 * configure calls createDesktopMenuBar, which walks the node's children. In development mode an
 * extension node's children come first. Each known key becomes a configured menu, a built-in menu,
 * horizontal glue or a widget. Configured menus are filled recursively through createMenuEntry and
 * initSubmenus. Built-in menus the configuration does not name are appended afterwards, as
 * GuiSettings allows. Widgets are kept in a list so dismiss and updateComponentTreeUI can reach
 * them.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.PerspectivesMenu;
import com.valrotra.client.gui.ViewMenu;
import com.valrotra.client.gui.ViewsMenu;
import com.valrotra.client.gui.tools.HtmlAbleMenuItem;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.help.HelpManager;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.apache.log4j.Logger;

class MenuBar
extends AbstractSimpleView
implements IMenuBar {
	private static Logger log = Logger.getLogger(MenuBar.class);

	/**
	 * Built in configure and returned by getMenuBar; it stays null until configure has run.
	 */
	private JMenuBar menuBar;
	/**
	 * Widgets embedded in the bar; only createDesktopMenuBar fills this list, and dismiss empties
	 * it after dismissing each widget.
	 */
	private ArrayList<IWidget> menuWidgets = new ArrayList<IWidget>();

	private void addLayoutMenu(JMenuBar menuBar, IGuiContext context, ILocal local) {
		CfgNode menuNode = null;
		// The node is looked up with the application-wide context and local rather than the
		// parameters; the context parameter is used only when building the menu entry.
		menuNode = GuiGetter.getNode(Application.getContext(), Application.getLocal(), "menubar-layout-menu");

		if (menuNode != null) {
			menuBar.add(createMenuEntry(context, menuNode));
		}
		else {
			// A missing setting only leaves the layout menu out; it is logged at debug level and
			// no exception is raised.
			if (log.isDebugEnabled())
				log.debug("no node for layout menu could be retrieved from setting \"menubar-layout-menu\".");
		}
	}

	private void addHiddenViewsMenu(JMenuBar menuBar, IView view, CfgNode node) {
		menuBar.add(new ViewsMenu(view, node));
	}


	private void addActiveViewMenu(JMenuBar menuBar, IView view, CfgNode node) {
		menuBar.add(new ViewMenu(view, node));
	}


	private PerspectivesMenu addPerspectivesMenu(JMenuBar menuBar, IView view, CfgNode node) {
		PerspectivesMenu menu = new PerspectivesMenu(view, node);
		menuBar.add(menu);
		return menu;
	}


	/**
	 * Builds a top-level menu. The name attribute is translated, and the optional mnemonic
	 * attribute defaults to null. The icon is chosen for a dark or light theme from the menu's own
	 * font, and the items come from the node's children through initSubmenus.
	 */
	private JMenu createMenuEntry(IGuiContext context, CfgNode menuConfiguration) {
		ILocal local = context.getManager().loadLocal(menuConfiguration);
		String name = Translations.getTranslator().translateWithWarning(
				menuConfiguration.getAttribute("name"), "menu name");
		JMenu menuEntry = ComponentFactory.MENU.createDesktopMenu(context,
				local, null, name, menuConfiguration.getAttribute(
						"mnemonic", null));
		menuEntry.setIcon(CfgTools.getIcon(menuConfiguration, false,
				menuEntry.getFont(), ComponentFactory.isDarkTheme(menuEntry)));
        // Sets a margin of 3 pixels top and bottom and 2 left and right; commands and submenus
        // below use the same insets.
        menuEntry.setMargin(new Insets(3, 2, 3, 2));
		initSubmenus(context, menuEntry, menuConfiguration);
		return menuEntry;
	}


	private void initSubmenus(IGuiContext context, JMenu menuEntry,
							   CfgNode menuConfiguration) {

		// --- for all submenus ---
		Collection<CfgNode> subMenuConfigurations = menuConfiguration.getChildren();

		// Each child gets its own local from the manager. Any key other than command, separator,
		// helpsets or submenu aborts the whole build with a CfgRuntimeException.
		for (CfgNode subMenuConfiguration : subMenuConfigurations) {
			ILocal local = context.getManager().loadLocal(subMenuConfiguration);

			if (subMenuConfiguration.getKey().equals("command")) {
				// --- command ---
				Command c = CommandElementLoader.getCommand(subMenuConfiguration,
						true, getPerspective().getPerspectiveName());
				// The command's display is updated twice: first through
				// Command.updateCommandActionDisplay before the margin is set, then again through
				// the action's updateDisplay with the item's font and theme.
				Command.CommandAction action = c.getAction();
				HtmlAbleMenuItem item = ComponentFactory.MENU.createDesktopMenuItem(
						context, local, action);
				Command.updateCommandActionDisplay(action,
						c.getConfiguration(), true, item.getFont(),
						ComponentFactory.isDarkTheme(item));
                item.setMargin(new Insets(3, 2, 3, 2));
				action.updateDisplay(c.getConfiguration(), item.getFont(),
						ComponentFactory.isDarkTheme(item));
				menuEntry.add(item);
			}
			else if (subMenuConfiguration.getKey().equals("separator")) {
				// --- separator ---
				addSeparator(menuEntry, context, local);
			}
			else if (subMenuConfiguration.getKey().equals("helpsets")) {
				// only supported if help module loaded
				if (HelpManager.isHelpAvailable()) {
					// When the help module is absent, help sets are skipped with only an info log.
					addHelpSets(menuEntry, context, local);
				}
				else {
					log.info("Help module not loaded, skipping <helpsets>");
				}
			}
			else if (subMenuConfiguration.getKey().equals("submenu")) {
				// --- Submenu ---
				JMenu menu = ComponentFactory.MENU.createDesktopMenu(
						context, local, null, Translations.getTranslator().translateWithWarning(
						subMenuConfiguration.getAttribute("name"), "submenu name"),
						subMenuConfiguration.getAttribute("mnemonic", null));
				menu.setIcon(CfgTools.getIcon(subMenuConfiguration, true, menu
						.getFont(), ComponentFactory.isDarkTheme(menu)));
				menuEntry.add(menu);
                menu.setMargin(new Insets(3, 2, 3, 2));
				// Recursion builds nested submenus to any depth; each submenu is added to its
				// parent before its own children are filled.
				initSubmenus(context, menu, subMenuConfiguration);
			} else {
				throw new CfgRuntimeException(subMenuConfiguration, Translations
						.get("configuration.exception.wrongElementName",
								subMenuConfiguration.getKey()));
			}
		}
	}


	/**
	 * Separators bracket the help entries: one goes before them only if the menu already has
	 * components, and one always goes after. Example: an empty menu and two help components give
	 * component, component, separator. If no components are returned, nothing is added.
	 */
	private void addHelpSets(JMenu menuEntry, IGuiContext context, ILocal local) {
		JComponent[] components = HelpManager.getHelp().getHelpSetsMenuComponents(context, local);
		if (components.length != 0) {
			if (menuEntry.getMenuComponents().length != 0) {
				addSeparator(menuEntry, context, local);
			}
			for (JComponent component : components) {
				menuEntry.add(component);
			}
			addSeparator(menuEntry, context, local);
		}
	}

	private void addSeparator(JMenu menuEntry, IGuiContext context, ILocal local) {
		menuEntry.add(ComponentFactory.MENU.createDesktopMenuSeparator(context, local));
	}


	/**
	 * Each special key is honoured only on its first occurrence; later duplicates fall through and
	 * are ignored, unless the key is also a widget name. Only the first separator becomes
	 * horizontal glue, which pushes everything after it to the right. Example: children menu,
	 * separator, widget give menu, glue, widget, then the hidden views menu and any enabled
	 * default menus.
	 */
	public JMenuBar createDesktopMenuBar(IView view, CfgNode node) throws CfgException {
		ILocal local = view.getManager().loadLocal(node);
		JMenuBar menuBar = ComponentFactory.MENU.createDesktopMenuBar(view, local);
		Collection<CfgNode> children = getChildren(node);
		boolean activeViewMenuAdded = false, hiddenViewsMenuAdded = false, perspectivesMenuAdded = false,
				layoutMenuAdded = false, glueAdded = false;

		for (CfgNode child: children) {
			String key = child.getKey();

			if (key.equals("menu")) {
				menuBar.add(createMenuEntry(view, child));
			}
			else if (key.equals("activeview-menu") && ! activeViewMenuAdded) {
				activeViewMenuAdded = true;
				addActiveViewMenu(menuBar, view, child);
			}
			else if (key.equals("hiddenviews-menu") && ! hiddenViewsMenuAdded) {
				hiddenViewsMenuAdded = true;
				addHiddenViewsMenu(menuBar, view, child);
			}
			else if (key.equals("perspectives-menu") && ! perspectivesMenuAdded) {
				perspectivesMenuAdded = true;
				addPerspectivesMenu(menuBar, view, child);
			}
			else if (key.equals("layout-menu") && ! layoutMenuAdded) {
				layoutMenuAdded = true;
				// Passes this view as the context and the bar's local; the child node itself is
				// not used.
				addLayoutMenu(menuBar, view, local);
			}
			else if (key.equals("separator") && ! glueAdded) {
				glueAdded = true;
				menuBar.add(Box.createHorizontalGlue());
			} else if (WidgetFactory.instance().isWidget(key)) {
				IWidget widget = WidgetFactory.instance().create(view, child);
				menuWidgets.add(widget);
				menuBar.add(widget.getComponent());
			}
		}
		// Glue is added before the defaults, so the fallback menus always sit to the right of it.
		if (!glueAdded)
			menuBar.add(Box.createHorizontalGlue());
		if (GuiSettings.isActiveViewMenu() && !activeViewMenuAdded)
			addActiveViewMenu(menuBar, view, node);
		// The hidden views menu is the only default added unconditionally; the others depend on
		// GuiSettings. Defaults receive the root node as their configuration.
		if (!hiddenViewsMenuAdded)
			addHiddenViewsMenu(menuBar, view, node);
		if (GuiSettings.isLayoutMenu() && !layoutMenuAdded)
			addLayoutMenu(menuBar, view, local);
		if (GuiSettings.isPerspectivesMenu() && !perspectivesMenuAdded)
			addPerspectivesMenu(menuBar, view, node);

		return menuBar;
	}

	/**
	 * In development mode the extension's children come first, so its entries appear leftmost and
	 * win for the once-only menu keys.
	 */
	private Collection<CfgNode> getChildren(CfgNode node) {
		CfgNode extension = Application.isDevelopment() ? GuiGetter.getNode(  
				Application.getContext(), Application.getLocal(), "development-menubar-extension") : null;
		if (extension == null) {			
			return node.getChildren();
		} else {
			ArrayList<CfgNode> list = new ArrayList<CfgNode>(extension.getChildren());
			list.addAll(node.getChildren());
			return list;
		}		
	}
	

	/**
	 * Creates a new object.
	 *
	 * @param name the name
	 */
	public MenuBar(String name) {
		// Delegates with a null parent.
		this(null, name);
	}


	public MenuBar(IView parent, String name) {
		super(parent, new ViewDescription("menubar", name));
	}


	@Override
	public void configure(final CfgNode node) throws CfgException {
		super.configure(node);

		menuBar = createDesktopMenuBar(this, node);
		// The bar fills the centre of the view's content panel.
		getContent().add(menuBar, BorderLayout.CENTER);
	}


	@Override
	public void dismiss() {
		// Widgets are dismissed and the list is cleared before the superclass dismissal runs.
		executeOnDismiss();
		for (IWidget widget : menuWidgets) {
			widget.dismiss();
		}
		menuWidgets.clear();
		super.dismiss();
	}


	@Override
	public void updateComponentTreeUI() {
		super.updateComponentTreeUI();
		// Each widget is refreshed individually after the superclass pass.
		for (IWidget widget : menuWidgets) {
			widget.updateComponentTreeUI();
		}
	}


	@Override
	public JMenuBar getMenuBar() {
		return menuBar;
	}


	@Override
	public void updateState() {
		// default, do nothing
	}
}
