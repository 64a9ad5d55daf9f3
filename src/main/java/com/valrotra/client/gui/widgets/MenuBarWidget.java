/*
 * Provides a borderless hover button whose popup is this perspective's menu, rebuilt from
 * configuration every time it is requested. configure stores the widget node, and createButton
 * installs the hover helper and sizes the icon to the font; a resize listener later enlarges the
 * icon. buildContextMenu walks the nodes returned by getMenuNodes, adding plain menu entries and
 * at most one each of the active-view, hidden-views, layout and perspectives menus. It then
 * appends whichever of those are still missing: three depend on GuiSettings, while the
 * hidden-views menu is always appended. registerMenuKeyboardActions builds the menu once to bind
 * each command accelerator on the button and binds alt E to open the menu; removeKeyBindings
 * undoes the window-wide bindings.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.PerspectivesMenu;
import com.valrotra.client.gui.ViewMenu;
import com.valrotra.client.gui.ViewsMenu;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class MenuBarWidget extends AbstractWidget implements HoverMenuHelper.IBuildPopup {
	private static Logger log = Logger.getLogger(MenuBarWidget.class);

	/**
	 * Empty nodes handed to the menu builders when the configured tree has no node with that key.
	 */
	private static final ListNode ACTIVEVIEW_MENU_NODE = new ListNode("activeview-menu");
	private static final ListNode HIDDENVIEWS_MENU_NODE = new ListNode("hiddenviews-menu");
	private static final ListNode PERSPECTIVES_MENU_NODE = new ListNode("perspectives-menu");

	private HoverButton button;
	private CfgNode widgetNode;

	/**
	 * Action-map keys added by registerMenuKeyboardActions; removeKeyBindings removes exactly
	 * these from the button's action map.
	 */
	private List<String> keyBindings = new ArrayList<>();

	/**
	 * Installed on the button in createButton with this widget as the popup builder.
	 */
	HoverMenuHelper hoverMenuHelper = new HoverMenuHelper();

	/**
	 * Set in createButton and reused by the resize listener to reload the same icon at a larger
	 * size.
	 */
	private String iconPath;
	
	/**
	 * Optional command-plugin setting, true unless overridden, passed to every
	 * PerspectivesMenu.addPerspectivesMenu call.
	 */
	@CommandPlugin(required = false)
	private Boolean flatPerspectivesMenu = true;
	

	@Override
	public void configure(IView view, CfgNode node) throws CfgException
	{
		// Kept for buildContextMenu, which rereads this node's children and local settings on
		// every build.
		widgetNode = node;

		super.configure(view, node);

		button = createButton(view, node);
		button.addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent e)
				{
					Insets insets = button.getInsets();
					int buttonFontHeight = GuiTools.getFontHeight(button.getFont());
					// The icon height is the smaller of 90% of the inner button height and 2.5
					// font heights; e.g. a 40 px button with 2 px top and bottom insets and a 12
					// px font gives min(32, 30) = 30.
					int newIconHeight = Math.min((int) ((button.getHeight() - insets.top - insets.bottom) * 0.9),
							(int) (buttonFontHeight * 2.5));
					// The icon only grows, so a button that shrinks keeps its larger icon and no
					// reload happens.
					if (newIconHeight > button.getIcon().getIconHeight())
					{
						ImageIcon icon = ResourceLoader.getInstance().loadImageIcon(iconPath, newIconHeight,
								ComponentFactory.isDarkTheme(button));
						button.setIcon(icon);
					}
				}
		});

		button.setShowBorder(false);

	}

	private HoverButton createButton(IView view, CfgNode node) throws CfgException
	{
		HoverButton button = WidgetTools.getButton(view, node, true);
		// Registers this widget as the popup builder, so buildPopupMenu supplies the menu.
		hoverMenuHelper.install(button, this,false,false);
		int buttonFontHeight = GuiTools.getFontHeight(button.getFont());
		// An icon attribute overrides the default path from the translations; the first icon is
		// one font height tall.
		iconPath = node.getAttribute("icon", Translations.get("menubarwidget.button.icon"));
		ImageIcon icon = ResourceLoader.getInstance().loadImageIcon(iconPath, buttonFontHeight,
				ComponentFactory.isDarkTheme(button));
		button.setIcon(icon);
		return button;
	}

	@Override
	public void dismiss()
	{
		// Detaches the hover helper and clears the button action and its window-wide key bindings
		// before the base cleanup.
		hoverMenuHelper.dismiss();
		button.setAction(null);
		removeKeyBindings();
		super.dismiss();
	}

	@Override
	public JComponent getComponent()
	{
		return button;
	}
	
	/**
	 * A new ContextMenu is built on each call for the current perspective and selection, so it
	 * reflects the state at the moment it is requested.
	 */
	protected ContextMenu buildContextMenu() {
		ILocal local = getView().getManager().loadLocal(widgetNode);
		ContextMenu newMenu = new ContextMenu(getView(), new Command[0],
				getView().getPerspective().getPerspectiveName(),
				SelectionContext.getInstance().getSelection(), null, null, true);
		newMenu.setOriginView(getView());
		boolean darkTheme = ComponentFactory.isDarkTheme(getView(), local, "menubar");
		// Each flag makes its special menu appear once even if its key repeats, and tells the
		// fallback block below whether to add it.
		boolean activeViewMenuAdded = false;
		boolean hiddenViewsMenuAdded = false;
		boolean perspectivesMenuAdded = false;
		boolean layoutMenuAdded = false;

		Collection<CfgNode> children = getMenuNodes(widgetNode);
			for (CfgNode child : children) {
				// A child may match none of the checks; keys other than these four and the four
				// special menus are skipped.
				if (isMenuNode(child)) {
					newMenu.createFromNode(child, null);

				}
				if (shouldAddNode(children, child, "activeview-menu") && !activeViewMenuAdded) {
					activeViewMenuAdded = true;
					ViewMenu.addActiveViewMenu(newMenu, child, local);

				}
				if (shouldAddNode(children, child,  "hiddenviews-menu") && !hiddenViewsMenuAdded) {
					hiddenViewsMenuAdded = true;
					ViewsMenu.addHiddenViewsMenu(newMenu, child);
				}
				// Entries come from the global menubar-layout-menu node; the configured child only
				// serves as the submenu's node, and nothing is added when the global node is
				// absent.
				if (shouldAddNode(children, child, "layout-menu") && !layoutMenuAdded) {
						layoutMenuAdded = true;
						CfgNode menuNode = GuiGetter.getNode(Application.getContext(), Application.getLocal(),
								"menubar-layout-menu");

						if (menuNode != null) {
							JMenu submenu = newMenu.addSubmenu(Translations.get(menuNode.getAttribute("name")), null,
									child);
							submenu.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png",
									submenu.getFont(), ComponentFactory.isDarkTheme(submenu)));

							newMenu.createFromChildren(menuNode, submenu);
						}
					
				}
				if (shouldAddNode(children, child, "perspectives-menu") && !perspectivesMenuAdded) {
					perspectivesMenuAdded = true;
					PerspectivesMenu.addPerspectivesMenu(newMenu, child, 
							flatPerspectivesMenu.booleanValue() ,darkTheme);
				}

			}
			//add Menu Separator
		newMenu.addContextMenuSeparator(null, widgetNode);
		// some stuff not handled in perspective
		if (GuiSettings.isActiveViewMenu() && !activeViewMenuAdded) {
			// No configured node exists here, so the empty static node is used.
			ViewMenu.addActiveViewMenu(newMenu, ACTIVEVIEW_MENU_NODE, local);
		}
		// Unlike the other three, the hidden-views menu has no GuiSettings switch and is added
		// whenever the configuration had none.
		if (!hiddenViewsMenuAdded) {
			ViewsMenu.addHiddenViewsMenu(newMenu, HIDDENVIEWS_MENU_NODE);
		}
		if (GuiSettings.isLayoutMenu() && !layoutMenuAdded) {
				CfgNode menuNode = GuiGetter.getNode(Application.getContext(), Application.getLocal(),
						"menubar-layout-menu");

				if (menuNode != null) {
					JMenu submenu = newMenu.addSubmenu(Translations.get(menuNode.getAttribute("name")), null, menuNode);
					// This branch keys the submenu by the global node itself and loads the icon
					// without a theme flag.
					submenu.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png", submenu.getFont()));

					newMenu.createFromChildren(menuNode, submenu);
				}
		}
		if (GuiSettings.isPerspectivesMenu() && !perspectivesMenuAdded) {
			PerspectivesMenu.addPerspectivesMenu(newMenu, PERSPECTIVES_MENU_NODE,
					flatPerspectivesMenu.booleanValue(), darkTheme);
		}
		return newMenu;
	}

	/**
	 * True when the node's key equals name exactly, e.g. a child keyed layout-menu matches only
	 * layout-menu.
	 */
	private boolean shouldAddNode(Collection<CfgNode> node, CfgNode currentNode, String name) {
		return currentNode.getKey().equals(name);
	}
	
	private boolean isMenuNode(CfgNode node) {
		// Keys that ContextMenu.createFromNode builds directly; the special menus are handled
		// separately in buildContextMenu.
		if (Arrays.asList("command", "menu", "submenu", "separator")
				.contains(node.getKey())) {
			return true;
		}
		return false;
	}
	
	private Collection<CfgNode> getMenuNodes(CfgNode node)
	{
		
		// Prefers the perspective's menu definition named by this widget's name attribute; a
		// definition without children counts as missing.
		CfgNode nodeToUse = getView().getPerspective().getMenuNode(node.getAttribute("name"));
		if (nodeToUse.getChildCount() > 0) {
			node = nodeToUse;
		} else {
			// fallback for perspectives that don't have a matching <menu> tag but still have the deprecated menubar tag
			log.info("No perspective menu definition <menu name='" + node.getAttribute("name") + "' found, using fallback to deprecated perspective <menubar ... >");
			if (Application.instance().getCurrentPerspective().getMenubarNode() == null) {
				// With neither a non-empty menu definition nor a menubar node there is nothing to
				// build, so configuration fails at runtime.
				throw new CfgRuntimeException(node,
						"No perspective menu definition <menu name='" + node.getAttribute("name") + "' node found.");
			}
			node = Application.instance().getCurrentPerspective().getMenubarNode();
		}
		
		// Only in development mode is an extension node merged; its children come before the
		// perspective's own.
		CfgNode extension = Application.isDevelopment() ? GuiGetter.getNode(Application.getContext(), Application.getLocal(), "development-menubar-extension"): null;
		if (extension==null)
			return node.getChildren();
		
		ArrayList<CfgNode> list = new ArrayList<CfgNode>();
		for (CfgNode cfgNode : extension.getChildren()) {
			// A special menu from the extension is dropped when the perspective defines the same
			// key; otherwise the extension's copy, coming first, is the one the added-flags keep.
			// Plain entries are always kept alongside the perspective's.
			if (cfgNode.getKey().equals("perspectives-menu") && node.hasChild("perspectives-menu"))
				continue;

			if (cfgNode.getKey().equals("hiddenviews-menu") && node.hasChild("hiddenviews-menu"))
				continue;

			if (cfgNode.getKey().equals("activeview-menu") && node.hasChild("activeview-menu"))
				continue;

			if (cfgNode.getKey().equals("layout-menu") && node.hasChild("layout-menu"))
				continue;
			
			list.add(cfgNode);
		}
		list.addAll(node.getChildren());
		return list;
		
	}

	public void registerMenuKeyboardActions()
	{
		// Built only to collect its commands; this menu is never shown.
		final ContextMenu menu = buildContextMenu();
		// Clearing first means repeated calls do not leave accelerators of commands that have left
		// the menu.
		removeKeyBindings();
		for (Command c : menu.getAllCommands())
		{
			if (c.getConfiguration().getAccelerator() != null)
			{
				// The accelerator's string form serves as both the input-map value and the
				// action-map key; a second command with the same accelerator overwrites the first.
				button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(c.getConfiguration().getAccelerator(),
						c.getConfiguration().getAccelerator().toString());
				keyBindings.add(c.getConfiguration().getAccelerator().toString());
				button.getActionMap().put(c.getConfiguration().getAccelerator().toString(), c.getAction());
			}
		}

		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt E"),
				"activate_widget_menu");
		button.getActionMap().put("activate_widget_menu", new AbstractAction()
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The menu is rebuilt on each activation rather than reusing the one built for
					// the bindings.
					final ContextMenu menu = buildContextMenu();
					SwingThreadRunner.invokeLater(new Runnable()
						{

							@Override
							public void run()
							{
								// Right-aligns the menu under the button: x = button width - menu
								// width - 1, e.g. 100 and 240 give -141, so the menu extends to
								// the left.
								menu.show(button, (int) (button.getWidth() - menu.getPreferredSize().getWidth() - 1), button.getHeight());
							}
					});

				}
		});
	}

	private void removeKeyBindings()
	{
		// The whole WHEN_IN_FOCUSED_WINDOW input map is cleared, alt E included; only the recorded
		// command keys leave the action map.
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
		for (String keyBinding : keyBindings)
			button.getActionMap().remove(keyBinding);
	}

	@Override
	public ContextMenu buildPopupMenu() throws CfgException
	{
		return buildContextMenu();
	}
}
