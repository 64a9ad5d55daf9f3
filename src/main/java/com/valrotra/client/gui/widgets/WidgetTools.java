/*
 * Static helpers used when building widgets: translating node attributes, loading icons, creating
 * widgets through a factory, building hover buttons either from node attributes or as flat
 * buttons, and creating context menus for a view. getButton delegates to getFlatButton when the
 * node or the caller asks for a flat button. PaintBorderListener shows a button's border only
 * while the mouse is over it.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.tools.ECSButtonUI;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class WidgetTools
{
	private static Logger log = Logger.getLogger(WidgetTools.class);
	public static String getTranslated(IView view, CfgNode node, String attribute, String defaultValue)
	{
		// The default value goes through translation too.
		return view.getManager().getTranslations().translate(node.getAttribute(attribute, defaultValue));
	}

	public static ImageIcon getIcon(IView view, CfgNode node, Font f, boolean isDarkTheme)
	{
		// "icon" takes precedence over "smallicon"; when both are absent, null goes to the loader.
		String value = node.getAttribute("icon", null);
		if (value == null)
			value = node.getAttribute("smallicon", null);
		return view.getManager().getResourceLoader().loadImageIcon(value, f, isDarkTheme);
	}

	public static IWidget createWidget(IView view, CfgNode node) throws CfgException
	{
		return createWidget(view, node, null);
	}

	public static IWidget createWidget(IView view, CfgNode node, IWidgetFactory aFactory) throws CfgException
	{
		// Without an explicit factory, the factory of the view's manager is used.
		IWidgetFactory f = aFactory == null ? view.getManager().getWidgetFactory() : aFactory;
		// Nodes that are not widgets yield null instead of an exception, so callers must expect
		// null.
		if (!f.isWidget(node))
		{
			log.debug("Not a widget, skipping: \n" + CfgTools.toString(node));
			return null;
		}
		return f.create(view, node);
	}

	public static HoverButton getButton(IGuiContext context, CfgNode node)
	{
		return getButton(context, node, false);
	}

	public static HoverButton getButton(IGuiContext context, CfgNode node, boolean flat)
	{
		// Defaults: revert false, noHoverIfDisabled true, align "center". Lower-casing lets
		// "RIGHT" match "right".
		boolean revert = Getter.getBooleanAttribute(node, "revert", false);
		boolean noHoverIfDisabled = Getter.getBooleanAttribute(node, "noHoverIfDisabled", true);
		String alignment = node.getAttribute("align", "center").toLowerCase(Locale.ENGLISH);

		// The node's "flat" attribute overrides the argument; flat buttons here use a 1-pixel
		// inset and standard button styling.
		if (Getter.getBooleanAttribute(node, "flat", flat))
		{
			return getFlatButton(context, context.getManager().loadLocal(node), false, revert, noHoverIfDisabled, 1, alignment);
		}
		else
		{
			ILocal local = context.getManager().loadLocal(node);
			HoverButton button = new HoverButton(context, context.getManager().loadLocal(node));
			ComponentFactory.BUTTON.configure(button, context, local);
			button.setFocusPainted(false);
			button.setMargin(new Insets(1,1,1,1));
			// With hoverBorder true (the default), the border is not painted at rest;
			// setShowBorder is applied only when the attribute is given explicitly.
			boolean hoverBorder = Getter.getBooleanAttribute(node, "hoverBorder", true);
			boolean showContentOnHover = Getter.getBooleanAttribute(node, "showContentOnHover", true);
			button.setHoverBorder(hoverBorder);
			button.setShowContentOnHover(showContentOnHover);
			button.setBorderPainted(!hoverBorder);
			if (node.hasAttribute("hoverBorder"))
			{
				button.setShowBorder(!hoverBorder);	
			}
			
			if (revert)
			{
				button.setHorizontalTextPosition(SwingConstants.LEADING);
			}
			// "center" and any other value keep the button's default alignment.
			if (alignment.equals("right"))
			{
				button.setHorizontalAlignment(SwingConstants.RIGHT);
			}
			else if (alignment.equals("left"))
			{
				button.setHorizontalAlignment(SwingConstants.LEFT);
			}
			
			return button;
		}
	}
	
	public static HoverButton getFlatButton(IGuiContext context, ILocal local, boolean configureForViewTitle, boolean revert, boolean noHoverIfDisabled, int insetSize, String alignment)
	{
		// Uses "hoverbutton" as the settings prefix.
		return getFlatButton(context, local, "hoverbutton", configureForViewTitle, revert, noHoverIfDisabled, insetSize, alignment);
	}

	public static HoverButton getFlatButton(IGuiContext context, ILocal local, String settingPrefix, boolean configureForViewTitle, boolean revert, boolean noHoverIfDisabled, int insetSize, String alignment)
	{
		HoverButton button = new HoverButton(context, local, false, settingPrefix);
		button.setUI(new ECSButtonUI(context, local, false));
		// View-title buttons take their colours, font and dark theme from the view-title settings;
		// all others get standard button configuration.
		if (configureForViewTitle)
		{
			button.setForeground(GuiGetter.getColor(context, local, "view-title-foreground"));
			button.setBackground(GuiGetter.getColor(context, local, "view-title-mouseoverbackground"));
			button.setFont(GuiGetter.getFont(context, local, "view-title-font"));
			ComponentFactory.checkAndSetDarkTheme(button, context, local, "view");
		}
		else
		{
			ComponentFactory.BUTTON.configure(button, context, local);
		}
		
		if (revert)
		{
			button.setHorizontalTextPosition(SwingConstants.LEADING);
		}
		if ("right".equals(alignment))
		{
			button.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		else if ("left".equals(alignment))
		{
			button.setHorizontalAlignment(SwingConstants.LEFT);
		}
		
		// Every flat button shows its border and content on hover, and gets an empty border of
		// insetSize on all four sides, for example 4 pixels each for navigation buttons.
		button.setShowBorder(true);
		button.setHoverBorder(true);
		button.setShowContentOnHover(true);
		button.setSetOpaqueOnMouseEnter(true);
		button.setNoHoverIfDisabled(noHoverIfDisabled);
		button.setBorder(BorderFactory.createEmptyBorder(insetSize, insetSize, insetSize, insetSize));
		button.setFocusPainted(false);
		
		return button;
	}

	public static ContextMenu createContextMenu(IView view, CfgNode menuNode)
	{
		return createContextMenu(view, menuNode, null);
	}

	public static ContextMenu createContextMenu(IView view, CfgNode menuNode, ContextMenu.ICustomizer customizer)
	{
		// Returns null when either the view or the menu node is missing.
		if (view == null || menuNode == null)
		{
			return null;
		}

		String perspectiveName = view.getPerspective().getPerspectiveName();

		// Captures the global selection as it is when the menu is created.
		EntitySelection selection = SelectionContext.getInstance().getSelection();

		// Starts with no static commands; the entries come from menuNode, added after the theme is
		// set.
		Command[] staticCommands = new Command[0];
		ContextMenu contextMenu = new ContextMenu(view, staticCommands, perspectiveName, selection, null, null, true, false, customizer);

		ComponentFactory.checkAndSetDarkTheme(contextMenu, view, view.getManager().loadLocal(view.getLocal(), menuNode), "contextmenu");
		
		contextMenu.add(menuNode);		

		return contextMenu;
	}

	/**
	 * Paints the button's border only while the mouse is over it.
	 */
	public static class PaintBorderListener extends MouseAdapter
	{
		private AbstractButton button;

		public PaintBorderListener(AbstractButton button)
		{
			this.button = button;
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			button.setBorderPainted(true);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			button.setBorderPainted(false);
		}
	}
}
