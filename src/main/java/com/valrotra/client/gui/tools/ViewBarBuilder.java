package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.views.CommandBar;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewBar;
import com.valrotra.client.gui.widgets.GridWidget;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.ViewTitleArea;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/** Builds view-/commandbars for views. */
public class ViewBarBuilder
	{
	private	static	final	Logger	log	= Logger.getLogger(ViewBarBuilder.class);

	private   final IView      view;
	private	  final ILocal     local;
	private   final CfgNode    node;
	private   final int        iconHeight;

	/**
	 * Constructor.
	 * @param	view		the view bars are being built for
	 * @param	local		view's local
	 * @param	node		node describing the bar
	 */
	public ViewBarBuilder(IView view, ILocal local, CfgNode node)
		{
		this.view   = view;
		this.local  = local;
		this.node   = node;
		this.iconHeight = GuiTools.getFontHeight(GuiGetter.getFont(view, local, "view-title-font"));
		}

	/**
	 * Adds and initializes the given view bars.
	 * @param	bars				map of view bars and their corresponding border positions
	 * @param	viewTitleArea		view title area
	 * @param	viewTitlePanel		the panel to add into the view title area, null if no view title area got created
	 * @param	titleAreaBar		marker bar the view title area will be inserted in (if existing)
	 * @throws  CfgException if the configuration doesn't match the expectations
	 */
	public void addAndInitBars(HashMap<String, List<IViewBar>> bars, ViewTitleArea viewTitleArea, JPanel viewTitlePanel, IViewBar titleAreaBar) throws CfgException
		{
		// A title panel with no north bar is placed north directly; a non-empty north list handles
		// it below instead.
		List<IViewBar> barsNorth = bars.get("North");
		if ((barsNorth == null || barsNorth.isEmpty()) && viewTitlePanel != null)
			{
			view.getContent().add(viewTitlePanel, "North");
			}
		for (String position : bars.keySet())
			{
			List<IViewBar> list = bars.get(position);
			// Skipped so an empty position adds nothing, not even an empty panel.
			if (list.isEmpty()) { continue; }

			if (list.size() == 1)
				{
				IViewBar bar = list.get(0);
				// inject the view title into a view bar
				if (bar.equals(titleAreaBar) && viewTitlePanel != null)
					{
					view.getContent().add(viewTitlePanel, position);
					}
				else
					{
					view.getContent().add(bar.getComponent(), position);
					}
				}
			else
				{
				if (position.equals("North") || position.equals("South"))
					{
					// One "p" row per bar, comma-separated; three bars give rows "p,p,p" in one
					// full-width column.
					FormLayout layout = new FormLayout("f:1:g", StringUtils.getReadableList(list, ",", bar -> "p"));
					JPanel barPanel = new JPanel(layout);
					for (int i = 0; i < list.size(); i++)
						{
						final IViewBar viewBar = list.get(i);
						// Unlike the single-bar case, this also requires a title area before
						// swapping in the title panel.
						if (viewBar.equals(titleAreaBar) && viewTitlePanel != null && viewTitleArea != null)
							{
							barPanel.add(viewTitlePanel, new CellConstraints(1, i + 1));
							}
						else
							{
							barPanel.add(viewBar.getComponent(), new CellConstraints(1, i + 1));
							}
						}
					ComponentFactory.PANEL.configure(barPanel, view, local);
					view.getContent().add(barPanel, position);
					}
				else
					{
					// West/East and other positions lay bars side by side: one "p" column per bar,
					// one growing row; the title panel is never injected here.
					FormLayout layout = new FormLayout(StringUtils.getReadableList(list, ",", bar -> "p"), "f:1:g");
					JPanel barPanel = new JPanel(layout);
					for (int i = 0; i < list.size(); i++)
						{
						final IViewBar viewBar = list.get(i);
						barPanel.add(viewBar.getComponent(), new CellConstraints(i + 1, 1));
						}
					ComponentFactory.PANEL.configure(barPanel, view, local);
					view.getContent().add(barPanel, position);
					}
				}
			}
		}

	/**
	 * Returns the view bar which holds the redo command button which shall be executed if the user hits the system redo key/key combination.
	 * @param	redoBars			all available view bars
	 * @return	the view bar
	 * @throws  CfgException if the configuration doesn't match the expectations
	 */
	public IViewBar getRedoCommandBar(IViewBar[] redoBars) throws CfgException
		{
 		// At most one bar may declare an explicit redo button; otherwise the first bar is used, or
 		// null for an empty array.
 		IViewBar bar = null;
 		for (IViewBar viewBar : redoBars)
			{
			if (viewBar.hasExplicitRedoCommandButton())
				{
				if (bar != null)
					{
					throw new CfgException(node, "Only one view bar with explicit redo button supported");
					}
				bar = viewBar;
				}
			}
 		// Fallback keeps redo reachable when no bar claims it explicitly.
 		if (bar == null && redoBars.length != 0) { bar = redoBars[0]; }
		return bar;
		}

	/**
	 * Returns the view bar which holds the browser specific commands.
	 * @param	bars	all available view bars
	 * @return	the view bar
	 * @throws  CfgException if the configuration doesn't match the expectations
	 */
	public IViewBar getBrowserSpecificCommandsBar(IViewBar[] bars) throws CfgException
		{
		// Same rule as redo: a second explicit bar is a configuration error, with fallback to the
		// first bar or null.
		IViewBar bar = null;
		for (IViewBar viewBar : bars)
			{
			if (viewBar.hasExplicitBrowserSpecificCommandButtons())
				{
				if (bar != null)
					{
					throw new CfgException(node, "Only one view bar with explicit browser specific commands supported");
					}
				bar = viewBar;
				}
			}
		if (bar != null) { return bar; }
		if (bars.length == 0) { return null; }
		return bars[0];
		}

	/**
	 * Returns the view bar which holds the type specific commands.
	 * @param	bars	all available view bars
	 * @return	the view bar
	 * @throws  CfgException if the configuration doesn't match the expectations
	 */
	public IViewBar getTypeSpecificCommandsBar(IViewBar[] bars) throws CfgException
		{
		// Same one-explicit-bar rule for type specific commands, falling back to the first bar or
		// null.
		IViewBar bar = null;
		for (IViewBar viewBar : bars)
			{
			if (viewBar.hasExplicitTypeSpecificCommandButtons())
				{
				if (bar != null)
					{
					throw new CfgException(node, "Only one view bar with explicit type specific commands supported");
					}
				bar = viewBar;
				}
			}
		if (bar != null) { return bar; }
		if (bars.length == 0) { return null; }
		return bars[0];
		}

	/**
	 * Returns a map of view bars and their position.
	 * @param	barNodes	the nodes describing the view bars
	 * @return the map which holds the currently known view bars and their position
	 * @throws  CfgException if the configuration doesn't match the expectations
	 */
	public HashMap<String, List<IViewBar>> getBarMap(CfgNode[] barNodes) throws CfgException
		{
		// Insertion order is kept so positions are added and flattened in configuration order.
		HashMap<String, List<IViewBar>> bars = new LinkedHashMap<>();
		for (CfgNode barNode : barNodes)
			{
			String position = GuiTools.getBorderPosition(barNode);

			if (!bars.containsKey(position)) { bars.put(position, new LinkedList<>()); }
			List<IViewBar> list = bars.get(position);

			IViewBar[] theBars = createViewBars(barNode, position);
			Collections.addAll(list, theBars);
			}
		return bars;
		}

	/**
	 * Returns one or more bars for a node; only the dynamic-menu conversion of a bar with "line"
	 * children yields several.
	 */
	protected IViewBar[] createViewBars(CfgNode barNode, String position) throws CfgException
		{
		if (barNode.getKey().equals("iconbar"))
			{
			if (GuiSettings.isConvertIconbarToDynamicMenu())
				{
				IViewBar[] bars = convertIconBarToDynamicMenu(barNode, iconHeight);
				// A null result means conversion failed, so the plain command bar below is used
				// instead.
				if (bars != null) { return bars; }
				}

			return new IViewBar[] { new CommandBar(view, barNode) };
			}

		IWidget widget = WidgetFactory.instance().create(view, barNode);
		if (widget instanceof IViewBar) { return new IViewBar[] { (IViewBar) widget }; }

		// if we have a widget which is no iconbar, we apply the following defaults:
		// - set the position attribute if it is missing
		// - set scrollpane=false if it is missing
		// - wrap the original node into a gridwidget --> <grid rows="p" columns="f:1:g"><menu pos="1,1"/></grid>

		log.warn("resulting implementation of " + barNode.getKey() + " is no instance of IViewBar, wrapping in iconbar");

		// The wrapper takes all original attributes so its layout settings still apply to the
		// resulting bar.
		CfgNode artificialBarNode = new ListNode("iconbar");
		CfgTools.copyAttributes(barNode, artificialBarNode);

		// Defaults are only filled when missing, so explicit configuration wins.
		if (!artificialBarNode.hasAttribute("scrollpane")) { artificialBarNode.setAttribute("scrollpane", "false"); }

		if (!artificialBarNode.hasAttribute("position")) { artificialBarNode.setAttribute("position", position); }

		CfgNode gridNode = new ListNode(WidgetFactory.instance().getFirstTagForWidget(GridWidget.class, true));
		// Outer spacing defaults to "0" when the original node does not set it.
		gridNode.setAttribute("outerSpacing", barNode.getAttribute("outerSpacing", "0"));
		gridNode.setAttribute("rows", "p");
		gridNode.setAttribute("columns", "f:1:g");

		// The original node becomes the grid's single cell at position 1,1.
		CfgNode menuNode = barNode.copy(gridNode, true);
		menuNode.setAttribute("pos", "1,1");

		gridNode.addChild(menuNode);
		artificialBarNode.addChild(gridNode);

		if (log.isDebugEnabled())
			{
			log.debug("\n=======================================================\n" + CfgTools.toString(artificialBarNode) + "\n=======================================================");
			}
		return new IViewBar[] { new CommandBar(view, artificialBarNode) };
		}

	/**
	 * Returns null if any created widget is not a view bar, letting the caller fall back to a
	 * command bar.
	 */
	private IViewBar[] convertIconBarToDynamicMenu(CfgNode barNode, Integer iconHeight) throws CfgException
		{
		// The local is reloaded for the bar node so bar-specific settings affect the icon-and-text
		// choice.
		ILocal newLocal = view.getManager().loadLocal(view.getLocal(), barNode);
		boolean iconAndText = GuiGetter.getBoolean(view, newLocal, "iconbar-command-iconandtext");

		if (!barNode.hasChild("line"))
			{
			CfgNode artificialMenuNode = barNode.copyWithNewKey("dynamicmenu");
			boolean textBelowIcon = "south".equals(artificialMenuNode.getAttribute("buttonTextPosition", null));
			IWidget widget = createDynamicMenuWidget(artificialMenuNode, iconAndText, textBelowIcon, iconHeight);
			return (widget instanceof IViewBar) ? new IViewBar[] {(IViewBar) widget} : null;
			}

		CfgNode[] lineNodes = barNode.getChildren("line");
		IViewBar[] viewBars = new IViewBar[lineNodes.length];
		for (int i = 0; i < lineNodes.length; i++)
			{
			CfgNode lineNode = lineNodes[i];
			CfgNode artificialMenuNode = lineNode.copyWithNewKey("dynamicmenu");
			// Bar attributes are copied first and line attributes second, so a line's own values
			// override the bar's.
			CfgTools.copyAttributes(barNode, artificialMenuNode);
			CfgTools.copyAttributes(lineNode, artificialMenuNode);
			boolean textBelowIcon = "south".equals(artificialMenuNode.getAttribute("buttonTextPosition", null));

			if (log.isDebugEnabled())
				{
				log.debug("creating menu from line\n" + CfgTools.toString(artificialMenuNode));
				}

			IWidget widget = createDynamicMenuWidget(artificialMenuNode, iconAndText, textBelowIcon, iconHeight);
			if (!(widget instanceof IViewBar)) { return null; }

			viewBars[i] = (IViewBar) widget;
			}

		return viewBars;
		}

	private IWidget createDynamicMenuWidget(CfgNode cfgNode, boolean iconAndText, boolean textBelowIcon, Integer iconHeight) throws CfgException
		{
		CfgTools.addParameterNode(cfgNode, "showButtonText", Boolean.toString(iconAndText));
		CfgTools.addParameterNode(cfgNode, "buttonTextBelowIcon", Boolean.toString(textBelowIcon));
		// Icon height parameter is only added when a height is given.
		if (iconHeight != null)
			{
			CfgTools.addParameterNode(cfgNode, "iconHeight", Integer.toString(iconHeight));
			}

		if (textBelowIcon)
			{
			CfgTools.addParameterNode(cfgNode, "stackedButtonText", "true");
			}

		return WidgetFactory.instance().create(view, cfgNode);
		}

	/**
	 * Returns the array of view bars out of the given map.
	 * @param	bars	map of view bars
	 * @return the array which holds the currently known view bars in the given map
	 */
	public IViewBar[] getBarArray(HashMap<String, List<IViewBar>> bars)
		{
		LinkedList<IViewBar> allBars = new LinkedList<>();
		Set<String> positions = bars.keySet();
		// Bars come out position by position in map order, then in list order within each
		// position.
		int i = 0;
		for (String position : positions)
			{
			allBars.addAll(bars.get(position));
			}
		return allBars.toArray(new IViewBar[0]);
		}
	}
