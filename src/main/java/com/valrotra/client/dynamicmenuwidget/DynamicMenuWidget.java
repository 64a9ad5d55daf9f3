/*
 * Lays out a one-row bar of command buttons, command-list buttons, embedded widgets and
 * runtime-filled command groups, and moves whatever does not fit the current width into the popup
 * of an overflow button. configure parses the configuration into elements, builds their buttons
 * and the overflow button, measures the tallest button and icon, and then calls
 * dynamicConfiguration. dynamicConfiguration splits the elements into fitting and overflow lists
 * and rebuilds the inner FormLayout panel inside containerPanel. Resize and showing events on
 * containerPanel rerun that split with the new width. CommandFactory state notifications refresh
 * button enablement and the type-specific command group. The browser- and type-specific groups are
 * swapped by replacing a container element's children, relaying out, and then dismissing the old
 * children's widgets.
 */
package com.valrotra.client.dynamicmenuwidget;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.tools.DockingDragAndDropAdapter;
import com.valrotra.client.gui.tools.DockingMenuAdapter;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.tools.SeparatorPanel;
import com.valrotra.client.gui.treetable.ITreeTableHolder;
import com.valrotra.client.gui.views.CommandBarAction;
import com.valrotra.client.gui.views.IMultipleView;
import com.valrotra.client.gui.views.ISelectionHolder;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewBar;
import com.valrotra.client.gui.widgets.AbstractWidget;
import com.valrotra.client.gui.widgets.HoverMenuHelper;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandConfiguration;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ICommandStateListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.ButtonUI;

import org.apache.log4j.Logger;

/**
 * A widget that acts both as a command-state listener, registered in configure and removed in
 * dismiss, and as a view bar.
 */
public class DynamicMenuWidget extends AbstractWidget implements ICommandStateListener, IViewBar
{
	private static final Logger log= Logger.getLogger(DynamicMenuWidget.class);
	private static final String BUNDLE_OVERFLOWICON="dynamicmenu.overflowicon";
	private static final String DEFAULT_OVERFLOWICON="dynamicmenu.DEFAULT_OVERFLOWICON.icon";

	/**
	 * Icon used for the overflow button, but only when the look-and-feel setting for drawing the
	 * overflow is off and this value is non-empty.
	 */
	@CommandPlugin(required=false)
	private String overflowIcon=null;

	@CommandPlugin(required=false)
	private Boolean showButtonText=true;

	@CommandPlugin(required=false)
	private Boolean showButtonIcon=true;

	@CommandPlugin(required=false)
	private Boolean buttonTextBelowIcon=false;

	@CommandPlugin(required=false)
	private Boolean stackedButtonText=true;

	/**
	 * Parsed in configure into visibilityDefault, which the parser applies to elements that
	 * declare no visibility of their own.
	 */
	@CommandPlugin(required=false)
	private String defaultElementVisibility="ifRoom";

	/**
	 * Passed to every MenuElementButtonUI as that button's width limit.
	 */
	@CommandPlugin(required=false)
	private Integer maxButtonWidth=0;

	/**
	 * When true, overflow popup entries get copies of their nodes marked to suppress text or icon,
	 * matching how the element shows on the bar.
	 */
	@CommandPlugin(required=false)
	private Boolean adjustFirstLevelOverflow=false;

	@CommandPlugin(required=false)
	private Integer defaultSeparatorWidth=0;

	/**
	 * Added to maxHeight to give the bar's row height, button heights and separator lengths, but
	 * not used for elements placed in the overflow.
	 */
	@CommandPlugin(required=false)
	private Integer additionalHeight=0;

	/**
	 * When left null, configure sets it to the height of the configured menu font, so icons are
	 * loaded at text height.
	 */
	@CommandPlugin(required=false)
	private Integer iconHeight=null;

	private Boolean opaque=true;

	/**
	 * The inner panel that configureFittingButtons replaces on each relayout.
	 */
	protected JPanel dynamicMenuContainer;
	private JPanel containerPanel; //always the panel created for the widget
	private ComponentAdapter resizeHandler;
	private HoverButton overflow = null;
	private OverflowButtonUI overflowUI;

	private Color background=Color.darkGray;
	private Color foreground=Color.white;
	private Color disabledForeground=Color.lightGray;
	private Color mouseOverForeground=Color.lightGray;
	private Color mouseOverBackground=Color.darkGray;
	private Color separatorColor=Color.white;
	private Font font=null;

	/**
	 * Top-level elements only; createButtons fills it during configure, and dynamic command groups
	 * keep their children inside their container element instead.
	 */
	private List<DynamicMenuWidgetElement> elements=new ArrayList<DynamicMenuWidgetElement>();
	/**
	 * Replaced with a new list on each dynamicConfiguration run and read by OverflowBuildPopup
	 * whenever the popup opens.
	 */
	private List<DynamicMenuWidgetElement> elementsInOverflow=new ArrayList<DynamicMenuWidgetElement>();

	/**
	 * Width available for the bar, taken from the component passed to adjustToSize.
	 */
	private int currentWidth;
	/**
	 * Row height before additionalHeight is added; recomputed by dynamicConfiguration starting
	 * from initialMaxHeight, so it never drops below the height measured in configure.
	 */
	private int maxHeight;
	private int initialMaxHeight;
	private ElementVisibility visibilityDefault= ElementVisibility.IF_ROOM;

	/**
	 * True for views that hold a selection or several views; in that case each button gets its own
	 * CommandBarAction instead of the command's shared action.
	 */
	private boolean useCommandBarAction;

	private boolean ownerViewIsTreeTableHolder;

	private ILocal local;

	private WidgetConfigurationParser parser;

	private BrowserConfig browserConfig;

	private Color pressedGradientColor1;

	private Color pressedGradientColor2;

	private int initialMaxIconHeight;
	private int maxIconHeight;

	private int maxAdditionalIconHeight;
	private int initialMaxAdditionalIconHeight;

	/**
	 * Widest preferred width among the overflow elements, or -1 when there are none; stored on
	 * each overflow element's layout component and handed to the overflow UI.
	 */
	private int maxWidthForOverflow;

	private boolean drawDropdown;

	private HierarchyListener hierarchyListener;

	@Override
	public JComponent getComponent()
	{
		return containerPanel;
	}

	@Override
	public void configure(final IView view, CfgNode node) throws CfgException
	{
		super.configure(view, node);

		// Opacity applies to the container, the overflow button, every command button and each
		// rebuilt inner panel.
		opaque=Getter.getBooleanAttribute(node, "opaque", true);

		// Loads a local derived from the view's own local and this widget's node, so the colors
		// and font below can be overridden per widget.
		local= view.getManager().loadLocal(view.getLocal(), node);

		background=GuiGetter.getColor(view, local, "dynamicmenu-background");
		foreground=GuiGetter.getColor(view, local, "dynamicmenu-foreground");
		disabledForeground=GuiGetter.getColor(view, local, "dynamicmenu-disabledforeground");
		mouseOverBackground=GuiGetter.getColor(view, local, "dynamicmenu-mouseoverbackground");
		mouseOverForeground=GuiGetter.getColor(view, local, "dynamicmenu-mouseoverforeground");

		separatorColor=GuiGetter.getColor(view, local, "dynamicmenu-separator-foreground");
		mouseOverForeground=separatorColor;

		pressedGradientColor1=GuiGetter.getColor(view, local, "dynamicmenu-button-pressed-gradient1");
		pressedGradientColor2=GuiGetter.getColor(view, local, "dynamicmenu-button-pressed-gradient2");

		font=GuiGetter.getFont(view, local, "dynamicmenu-font");
		if (iconHeight==null)
			iconHeight=GuiTools.getFontHeight(font);

		drawDropdown=GuiGetter.getBoolean(view, local, "dynamicmenu-draw-dropdown");

		visibilityDefault=ElementVisibility.getElementVisibilityFromString(defaultElementVisibility);
		// Decided once here; both action creation in getAction and the overflow popup's command
		// customization depend on it.
		useCommandBarAction=view instanceof ISelectionHolder || view instanceof IMultipleView;

		ownerViewIsTreeTableHolder=view instanceof ITreeTableHolder;

		containerPanel=new JPanel(new BorderLayout());
		containerPanel.setDoubleBuffered(true);
		containerPanel.setOpaque(opaque);
		containerPanel.setBorder(BorderFactory.createEmptyBorder());
		containerPanel.setBackground(background);

		// The parser keeps the display defaults and is asked later for redo, browser-specific and
		// type-specific elements, so it must stay alive until dismiss.
		parser=new WidgetConfigurationParser(view.getPerspective().getPerspectiveName(), showButtonText, showButtonIcon, buttonTextBelowIcon, visibilityDefault, view.getDescription(), useCommandBarAction,
			defaultSeparatorWidth);

		// A node with a name attribute refers to a menu defined in the perspective, and its
		// elements are read from that menu node instead of the widget node.
		CfgNode nodeToUse=node.hasAttribute("name") ? view.getPerspective().getMenuNode(node.getAttribute("name")) : node;

		List<DynamicMenuWidgetElement> elements=parser.getElements(view, nodeToUse, true);

		// The container has not been laid out yet, so this is normally zero, and the first split
		// puts every element not marked ALWAYS into the overflow until a resize or showing event
		// supplies the real width.
		currentWidth=getComponent().getWidth();

		// Each resize of the container reruns the split; adjustToSize returns early while the
		// container is not showing.
		resizeHandler=new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				DynamicMenuWidget.this.adjustToSize(containerPanel);
			}
		};

		// Must run before the listeners are added, because adjustToSize relies on the overflow
		// button, overflow UI and element list that it creates.
		configureComponent(elements, view, local);

		containerPanel.addComponentListener(resizeHandler);

		// Covers the case where the container becomes visible without a size change, so a width
		// picked up while hidden is corrected.
		hierarchyListener=e->{
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
				adjustToSize(containerPanel);
		};

		containerPanel.addHierarchyListener(hierarchyListener);

		CommandFactory.addStateListener(this);
	}

	@Override
	public void dismiss()
	{
		super.dismiss();

		// Listeners are removed before the element lists are cleared so that no relayout runs
		// against emptied lists.
		containerPanel.removeComponentListener(resizeHandler);
		containerPanel.removeHierarchyListener(hierarchyListener);

		CommandFactory.removeStateListener(this);
		List<DynamicMenuWidgetElement> elements=this.elements;
		// Dismisses embedded widgets, including those inside dynamic command groups, while they
		// are still reachable from the element list.
		cleanupElements(elements);

		// Both lists are cleared after cleanupElements has dismissed the contained widgets.
		this.elements.clear();
		elementsInOverflow.clear();
		// Releases the overflow UI's menu-listener delegate so it no longer refers to anything
		// outside it once the widget is gone.
		overflowUI.setMenuListenerDelegee(null);
		parser=null;
		this.browserConfig=null;
	}

	/**
	 * Builds the overflow button and the element buttons, then fixes the initial height and icon
	 * limits that later relayouts treat as minimums, and performs the first split.
	 */
	private void configureComponent(List<DynamicMenuWidgetElement> elements, final IView view, ILocal local) throws CfgException
	{
		dynamicMenuContainer=new JPanel();

		// One overflow button is created per widget and reused by every relayout, which moves it
		// into each new inner panel.
		overflow=new HoverButton(view, local, false);

		Color overflowForeground=GuiGetter.getColor(view, local, "dynamicmenu-overflow-foreground");
		Color overflowPressedForeground=GuiGetter.getColor(view, local, "dynamicmenu-overflow-pressed-foreground");
		boolean drawOverflow=GuiGetter.getBoolean(view, local, "dynamicmenu-draw-overflow");
		String overflowIconPath=this.overflowIcon;

		// A configured icon is used only when the look-and-feel does not draw the overflow marker
		// itself; otherwise the UI paints it with the overflow colors.
		if (!drawOverflow && (overflowIconPath!=null && !overflowIconPath.isEmpty()))
		{
			ImageIcon overflowIcon=GuiTools.getIcon(overflowIconPath, BUNDLE_OVERFLOWICON, DEFAULT_OVERFLOWICON, font, ComponentFactory.isDarkTheme(overflow));
			overflowUI=new OverflowButtonUI(drawOverflow, overflowIcon, mouseOverForeground, mouseOverBackground, separatorColor);
		}
		else
			overflowUI=new OverflowButtonUI(drawOverflow, overflowForeground, overflowPressedForeground, mouseOverForeground, mouseOverBackground, separatorColor);

		// The popup content is built at open time from elementsInOverflow, so it always reflects
		// the latest split.
		HoverMenuHelper.IBuildPopup popupBuilder= new OverflowBuildPopup(view, local);
		new HoverMenuHelper().install(overflow, popupBuilder, true, true);

		overflowUI.installUI(overflow);
		overflow.setUI(overflowUI);
		overflow.setBorder(BorderFactory.createEmptyBorder());
		overflow.setBackground(background);
		overflow.setRolloverEnabled(true);
		overflow.setOpaque(opaque);

		// Adds the parsed elements to the element list; buttons are created at this point with
		// maxAdditionalIconHeight still at its field default, and receive the real value in
		// setMaxHeightAndCreateSeparators below.
		createButtons(elements, true);

		maxIconHeight=getMaxIconHeight(elements, 0, font);
		initialMaxIconHeight=maxIconHeight;

		maxAdditionalIconHeight=getMaxAdditionalIconHeight(elements, 0);
		initialMaxAdditionalIconHeight=maxAdditionalIconHeight;

		// Starting from -1 means the result is simply the tallest button or widget; the overflow
		// button's own preferred height is then included so it is never clipped.
		maxHeight=getMaxHeight(elements, -1);
		maxHeight=Math.max(maxHeight, overflow.getPreferredSize().height);
		initialMaxHeight=maxHeight;

		// Separators can only be created once maxHeight is known, because their length is the row
		// height.
		setMaxHeightAndCreateSeparators(elements);
		dynamicConfiguration();
	}

	/**
	 * Recursively returns the tallest extra icon among all non-widget elements, including nested
	 * ones, starting from the given value; each extra icon is loaded to read its height.
	 */
	private int getMaxAdditionalIconHeight(List<DynamicMenuWidgetElement> elements, int initialMaxAdditionalIconHeight)
	{
		if (elements==null)
			return initialMaxAdditionalIconHeight;

		int maxHeight=initialMaxAdditionalIconHeight;
		for (DynamicMenuWidgetElement elem : elements)
		{
			if (elem.getType()!=DynamicMenuWidgetElementType.WIDGET)
			{
				String extraIcon=elem.getExtraIcon();
				if (extraIcon!=null)
					maxHeight=Math.max(maxHeight, ResourceLoader.getInstance().loadImageIcon(extraIcon).getIconHeight());
			}
			// Widget elements are not measured themselves, but their contained elements still are.
			maxHeight=getMaxAdditionalIconHeight(elem.getContainedElements(), maxHeight);
		}
		return maxHeight;
	}

	/**
	 * Recursively returns the largest icon height any non-widget element reports for the
	 * configured iconHeight, starting from the given value; nested elements are included.
	 */
	private int getMaxIconHeight(List<DynamicMenuWidgetElement> elements, int initialMaxIconHeight, Font font)
	{
		if (elements==null)
			return initialMaxIconHeight;

		int maxHeight=initialMaxIconHeight;

		for (DynamicMenuWidgetElement elem : elements)
		{
			if (elem.getType()!=DynamicMenuWidgetElementType.WIDGET)
				maxHeight=Math.max(maxHeight, elem.getIconHeight(iconHeight));

			maxHeight=getMaxIconHeight(elem.getContainedElements(), maxHeight, font);
		}

		return maxHeight;
	}

	/**
	 * Gives each button-backed element the shared row height and icon limits, and creates
	 * separators for every element with the row height as their length.
	 */
	private void setMaxHeightAndCreateSeparators(List<DynamicMenuWidgetElement> elements) throws CfgException
	{
		for (DynamicMenuWidgetElement dynamicMenuWidgetElement : elements)
		{
			if (dynamicMenuWidgetElement.getType()==DynamicMenuWidgetElementType.WIDGET)
				dynamicMenuWidgetElement.createSeparators(maxHeight+additionalHeight, background, separatorColor);
			else
			if (dynamicMenuWidgetElement.getType()==DynamicMenuWidgetElementType.BROWSER_SPECIFIC_COMMANDS)
				dynamicMenuWidgetElement.createSeparators(maxHeight+additionalHeight, background, separatorColor);
			else
			if (dynamicMenuWidgetElement.getType()==DynamicMenuWidgetElementType.TYPE_SPECIFIC_COMMANDS)
				dynamicMenuWidgetElement.createSeparators(maxHeight+additionalHeight, background, separatorColor);
			else
			{
				// Only element types other than widgets and the two command groups reach here, and
				// createButtons gave each of those a button with a MenuElementButtonUI.
				MenuElementButtonUI ui=(MenuElementButtonUI)dynamicMenuWidgetElement.getButton().getUI();
				ui.setHeight(maxHeight+additionalHeight);

				ui.setMaxIconHeight(maxIconHeight);
				ui.setMaxAdditionalIconHeight(maxAdditionalIconHeight);

				dynamicMenuWidgetElement.createSeparators(maxHeight+additionalHeight, background, separatorColor);
			}
		}
	}

	/**
	 * Each element's button may have its own local, derived from the widget's local and the
	 * element's node, which also decides whether the button uses a dark theme.
	 */
	private HoverButton createButtonFromWidgetElement(DynamicMenuWidgetElement element)
	{
		ILocal theLocal=getView().getManager().loadLocal(local, element.getNode());

		HoverButton button= new HoverButton(getView(), theLocal, false);
		ComponentFactory.checkAndSetDarkTheme(button, getView(), theLocal, "button");

		button.setText(element.getButtonText());

		configureCommandElementButton(button, element, pressedGradientColor1, pressedGradientColor2, maxAdditionalIconHeight);
		return button;
	}

	/**
	 * The last parameter becomes the UI's icon height; callers pass maxAdditionalIconHeight, so
	 * the UI reserves room for the tallest extra icon.
	 */
	private void configureCommandElementButton(HoverButton button, DynamicMenuWidgetElement element, Color pressedGradientColor1, Color pressedGradientColor2, int iconHeight)
	{
		button.setOpaque(opaque);
		button.setMargin(new Insets(4, 4, 4, 4));
		MenuElementButtonUI elementButtonUI=new MenuElementButtonUI(element, stackedButtonText, pressedGradientColor1, pressedGradientColor2, disabledForeground, mouseOverForeground, mouseOverBackground,
			maxButtonWidth, iconHeight, drawDropdown);
		elementButtonUI.installUI(button);
		// The element must know its button before the action is set up, because updateButtonAction
		// and getAction read it back from the element.
		element.setButton(button);

		Command command=element.getCommand();

		button.setUI(elementButtonUI);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setBackground(background);
		button.setForeground(foreground);

		if (element.getType()==DynamicMenuWidgetElementType.COMMAND)
			updateButtonAction(element);
		else
		{
			if (element.getType()==DynamicMenuWidgetElementType.COMMAND_LIST)
			{
				// A command list gets a single action whose popup lists its commands, shown both
				// on hover and on press through HoverMenuHelper.
				final CommandListAction action=new CommandListAction(element, getView(), local, useCommandBarAction);

				HoverMenuHelper.IBuildPopup popupBuilder=new HoverMenuHelper.IBuildPopup()
				{
					@Override
					public ContextMenu buildPopupMenu() throws CfgException
					{
						return action.getPopup();
					}
				};

				new HoverMenuHelper().install(button, popupBuilder, true, true);
				button.setAction(action);
				button.setText((String)action.getValue(Action.NAME));
			}
			else
				updateButtonAction(element);
		}

		boolean isDarkTheme= ComponentFactory.isDarkTheme(button);

		// The element's own icon takes precedence; only a plain command falls back to the icon
		// from its command configuration when none is found.
		ImageIcon icon= ResourceLoader.getInstance().loadImageIcon(element.getIcon(), this.iconHeight, isDarkTheme);
		if (element.getType()==DynamicMenuWidgetElementType.COMMAND)
		{
			CommandConfiguration configuration= command.getConfiguration();
			if (icon== null)
				icon= configuration.getIcon(this.iconHeight, isDarkTheme);
		}

		button.setIcon(icon);
		button.setRolloverEnabled(true);

		button.setFont(font);
	}

	/**
	 * Sums the preferred widths of the element's separators that are shown on the bar, skipping
	 * any marked showInOverflowOnly; returns 0 when the element has no separator.
	 */
	private int getSeparatorWidth(DynamicMenuWidgetElement element)
	{
		int width=0;
		if (element.hasSeparator())
		{
			List<JComponent> separators=element.getSeparators();
			if (separators!=null)
			{
				for (JComponent separator : separators)
				{
					if (GuiTools.getBooleanClientProperty(separator, "showInOverflowOnly", false))
						continue;
					width+=separator.getPreferredSize().width;
				}
			}
		}
		return width;
	}

	/**
	 * State shared by calculateAlwaysVisibleSize and partitionElements during one split, so both
	 * passes keep a running width and know whether an element has been counted yet.
	 */
	private static class DynamicConfigurationData
	{
		/**
		 * While true, the next counted element is treated as the leftmost one, whose generated
		 * leading separators do not take space.
		 */
		boolean first=true;
		/**
		 * Once set, every later element not marked ALWAYS goes to the overflow, keeping the
		 * original order instead of filling gaps with smaller elements.
		 */
		boolean startPuttingInOverflow=false;
		/**
		 * Running width in pixels; it starts with the overflow button's width so that room is
		 * always reserved for it.
		 */
		int currentSize;
		List<DynamicMenuWidgetElement> fittingElements=new ArrayList<DynamicMenuWidgetElement>();

		public DynamicConfigurationData(int currentSize)
		{
			super();
			this.currentSize=currentSize;
		}
	}

	/**
	 * First pass: adds the width of every ALWAYS element, so that they are guaranteed space before
	 * any other element is tried; it also clears each layout component's overflow marker from the
	 * previous split.
	 */
	private void calculateAlwaysVisibleSize(List<DynamicMenuWidgetElement> elements, DynamicConfigurationData data)
	{
		for (DynamicMenuWidgetElement element : elements)
		{
			// Command group containers take no space themselves; their children are measured in
			// place, in bar order.
			if (element.getType() ==DynamicMenuWidgetElementType.BROWSER_SPECIFIC_COMMANDS || element.getType() ==DynamicMenuWidgetElementType.TYPE_SPECIFIC_COMMANDS)
			{
				if (element.containsElements())
					calculateAlwaysVisibleSize(element.getContainedElements(), data);
				continue;
			}

			JComponent component=element.getLayoutComponent();
			if (component!=null)
				component.putClientProperty("overflow", null);
			else
				log.info("missing layout component for "+element);

			// A redo slot without a command is not shown and therefore takes no width.
			if (element.getType()==DynamicMenuWidgetElementType.REDO_COMMAND && element.getCommand()==null)
				continue;

			if (element.getVisibility()==ElementVisibility.ALWAYS)
			{
				data.currentSize= calculateTestSize(data, element);
				data.first=false;
			}
		}
	}

	/**
	 * Second pass in bar order: keeps ALWAYS elements already counted by the first pass, sends
	 * NEVER elements to the overflow, and keeps other elements while the running width fits.
	 */
	private void partitionElements(List<DynamicMenuWidgetElement> elements, DynamicConfigurationData data)
	{
		for (DynamicMenuWidgetElement element : elements)
		{
			if (element.getType() ==DynamicMenuWidgetElementType.BROWSER_SPECIFIC_COMMANDS || element.getType() ==DynamicMenuWidgetElementType.TYPE_SPECIFIC_COMMANDS)
			{
				if (element.containsElements())
					partitionElements(element.getContainedElements(), data);
				continue;
			}

			if (element.getType()==DynamicMenuWidgetElementType.REDO_COMMAND && element.getCommand()==null)
				continue;

			int testSize= calculateTestSize(data, element);

			data.first=false;

			// The width of an ALWAYS element was counted in the first pass, so currentSize is not
			// increased again here.
			if (element.getVisibility()==ElementVisibility.ALWAYS)
			{
				data.fittingElements.add(element);
				continue;
			}

			// The 10-pixel slack is kept free. Example: overflow button 30, one ALWAYS element 50,
			// width 300; an element of 100 with a 5-pixel separator tests 185, 195 fits; a next
			// one of 120 tests 310, 320 exceeds 300, so it and all following ones overflow.
			if (!data.startPuttingInOverflow && testSize+10>currentWidth)
				data.startPuttingInOverflow=true;

			if (element.getVisibility()==ElementVisibility.NEVER || data.startPuttingInOverflow)
				elementsInOverflow.add(element);
			else
			{
				data.fittingElements.add(element);
				data.currentSize= testSize;
			}
		}
	}

	/**
	 * Returns the running width plus this element and its separators. For the first counted
	 * element, the separator width is added only if at least one of its separators is not marked
	 * generated, and then the element's full shown separator width is added once.
	 */
	private int calculateTestSize(DynamicConfigurationData data, DynamicMenuWidgetElement element)
	{
		int testSize= data.currentSize +element.getPreferredWidth();
		if (!data.first)
			testSize+=getSeparatorWidth(element);
		else
		if (element.hasSeparator())
		{
			List<JComponent> separators=element.getSeparators();
			for (JComponent component : separators)
			{
				if (!(Boolean)component.getClientProperty("generated"))
				{
					testSize+=getSeparatorWidth(element);
					break;
				}
			}
		}
		return testSize;
	}

	/**
	 * With setMaxHeight true it sets the button height and the length of SeparatorPanel separators
	 * to maxHeight plus the given extra; with false it sets only the icon limits. Contained
	 * elements always get the icon limits only.
	 */
	private void updateMaxHeights(DynamicMenuWidgetElement element, boolean setMaxHeight, int additionalHeight)
	{
		HoverButton button=element.getButton();

		if (button!=null)
		{
			ButtonUI ui=button.getUI();
			if (ui instanceof MenuElementButtonUI)
				if (setMaxHeight)
					((MenuElementButtonUI)ui).setHeight(maxHeight+additionalHeight);
				else
				{
					((MenuElementButtonUI)ui).setMaxIconHeight(maxIconHeight);
					((MenuElementButtonUI)ui).setMaxAdditionalIconHeight(maxAdditionalIconHeight);
				}
		}

		List<DynamicMenuWidgetElement> containedElements=element.getContainedElements();
		if (containedElements!=null)
			for (DynamicMenuWidgetElement containedElement : containedElements)
				updateMaxHeights(containedElement, false, additionalHeight);

		List<JComponent> separators=element.getSeparators();
		if (separators!=null)
		{
			for (JComponent separator : separators)
				if (separator instanceof SeparatorPanel && setMaxHeight)
					((SeparatorPanel)separator).setLength(maxHeight+additionalHeight);
		}
	}

	/**
	 * Recomputes heights and icon limits, splits the elements for currentWidth, hands the overflow
	 * list to the overflow UI and rebuilds the inner panel. Every layout change ends up here.
	 */
	private void dynamicConfiguration()
	{
		// remove max height from buttons
		maxIconHeight=getMaxIconHeight(elements, initialMaxIconHeight, font);
		// Icon limits start from the configure-time values, so newly added dynamic commands can
		// raise them but they never fall below those values.
		maxAdditionalIconHeight=getMaxAdditionalIconHeight(elements, initialMaxAdditionalIconHeight);

		for (DynamicMenuWidgetElement element : elements)
			updateMaxHeights(element, false, additionalHeight);

		// getMaxHeight resets each button's forced height before measuring, so a height imposed by
		// an earlier run does not keep the row tall.
		maxHeight=getMaxHeight(elements, initialMaxHeight);
		for (DynamicMenuWidgetElement element : elements)
			updateMaxHeights(element,  true, additionalHeight);

		overflowUI.setHeight(maxHeight+additionalHeight);

		// The running width begins at the overflow button's preferred width so that space for it
		// is always reserved.
		DynamicConfigurationData data=new DynamicConfigurationData((int)overflow.getPreferredSize().getWidth());

		// A new list is used instead of clearing the old one.
		elementsInOverflow=new ArrayList<DynamicMenuWidgetElement>();
		calculateAlwaysVisibleSize(elements, data);
		partitionElements(elements, data);

		maxWidthForOverflow=-1;
		for (DynamicMenuWidgetElement element : elementsInOverflow)
			maxWidthForOverflow=Math.max(maxWidthForOverflow, element.getPreferredWidth());

		// Overflow elements get the common overflow width and the plain maxHeight, without
		// additionalHeight, as their height.
		for (DynamicMenuWidgetElement element : elementsInOverflow)
		{
			element.getLayoutComponent().putClientProperty("overflow", maxWidthForOverflow);
			updateMaxHeights(element, true, 0);
		}

		overflowUI.setOverflowElements(elementsInOverflow, maxWidthForOverflow);
		// The third argument is true only if the split ran out of room, as opposed to having only
		// NEVER elements in the overflow.
		configureFittingButtons(data.fittingElements, !elementsInOverflow.isEmpty(), data.startPuttingInOverflow);

		containerPanel.revalidate();
		containerPanel.repaint();
	}

	/**
	 * Builds a FormLayout with one column per shown separator and per element, in bar order.
	 * Example: element A, then element B with one non-growing separator, plus overflow, gives "p,
	 * p, p,p,p"; A goes to column 1, the separator to 2, B to 3, and the overflow button to 5.
	 */
	private void configureFittingButtons(List<DynamicMenuWidgetElement> fitting, boolean hasOverflowElements, boolean hasOnlyActualOverflowElements)
	{
		CellConstraints c= new CellConstraints();

		StringBuilder sb= new StringBuilder();
		for (int i= 0; i< fitting.size(); i++)
		{
			DynamicMenuWidgetElement element=fitting.get(i);

			if (i!=0)
				sb.append(", ");

			if (element.hasSeparator())
			{
				List<JComponent> separators=element.getSeparators();
				if (separators!=null)
				{
					for (JComponent separatorComponent : separators)
					{
						if (GuiTools.getBooleanClientProperty(separatorComponent, "showInOverflowOnly", false))
							continue;

						// A separator marked grow takes the remaining width, which pushes the
						// elements after it to the right edge.
						if (GuiTools.getBooleanClientProperty(separatorComponent, "grow", false))
							sb.append("p:g, ");
						else
							sb.append("p, ");
					}
				}
			}

			sb.append("p");
		}

		if (hasOverflowElements)
		{
			if (!fitting.isEmpty())
				sb.append(",");

			// Two columns are added for the overflow button; it is placed in the second one,
			// leaving the first empty.
			sb.append("p,p");
		}

		String colSpec= sb.toString();
		// One row at the fixed row height in pixels that also fills any extra height.
		String rowSpec="f:"+(maxHeight+additionalHeight)+"px:g";
		FormLayout formLayout= new FormLayout(colSpec, rowSpec);

		JPanel newDynamicMenuContainer= new JPanel(formLayout);
		int column=1;

		for (DynamicMenuWidgetElement element : fitting)
		{
			if (element.hasSeparator())
			{
				List<JComponent> separators=element.getSeparators();
				if (separators!=null)
					for (JComponent separator : separators)
					{
						if (GuiTools.getBooleanClientProperty(separator, "showInOverflowOnly", false))
							continue;
						newDynamicMenuContainer.add(separator, c.xy(column++, 1, CellConstraints.LEFT, CellConstraints.CENTER));
					}
			}

			newDynamicMenuContainer.add(element.getLayoutComponent(), c.xy(column++, 1, CellConstraints.LEFT, CellConstraints.FILL));
		}

		// Releases the overflow button's native resources before it is placed into the new panel.
		overflow.removeNotify();

		if (hasOverflowElements)
		{
			newDynamicMenuContainer.add(overflow, c.xy(column+1, 1, CellConstraints.LEFT, CellConstraints.FILL));
		}

		newDynamicMenuContainer.setBackground(background);
		newDynamicMenuContainer.setOpaque(opaque);

		// Each rebuilt panel gets fresh docking menu and drag-and-drop listeners bound to this
		// widget's view, because the old panel and its listeners are discarded.
		newDynamicMenuContainer.addMouseListener(new DockingMenuAdapter()
		{
			@Override
			protected IView getView()
			{
				return DynamicMenuWidget.this.getView();
			}
		});

		DockingDragAndDropAdapter dockingDragAndDropAdapter= new DockingDragAndDropAdapter()
		{
			@Override
			protected IView getView(AWTEvent e)
			{
				return DynamicMenuWidget.this.getView();
			}
		};

		newDynamicMenuContainer.addMouseListener(dockingDragAndDropAdapter);
		newDynamicMenuContainer.addMouseMotionListener(dockingDragAndDropAdapter);

		// On the first run the panel from configureComponent was never added, so this removal has
		// no effect.
		containerPanel.remove(dynamicMenuContainer);
		containerPanel.add(newDynamicMenuContainer, BorderLayout.CENTER);
		dynamicMenuContainer=newDynamicMenuContainer;
	}

	/**
	 * Command states can change off the Swing thread, so the refresh is posted through
	 * SwingThreadRunner; a configuration error while rebuilding type-specific commands is only
	 * logged.
	 */
	@Override
	public void updateCommandStates ()
	{
		SwingThreadRunner.invokeLater (new Runnable ()
		{
			@Override
			public void run ()
			{
				updateCommandStates(elements);
				try
				{
					setTypeSpecificCommands(getBaseBrowserConfigForTypeSpecificCommands());
				}
				catch (CfgException e)
				{
					log.error ("Error setting type specific commands", e);
				}
			}
		});
	}

	/**
	 * Updates enablement for every COMMAND element, recursing into contained elements; nothing
	 * happens while the view belongs to a perspective other than the current one.
	 */
	protected void updateCommandStates (List <DynamicMenuWidgetElement> elements)
	{
		IView view = getView ();
		if (view!=null && view.getPerspective()!=null && !view.getPerspective().equals (Application.instance ().getCurrentPerspective ()))
			return;

		if (elements == null)
			return;

		for (DynamicMenuWidgetElement element: elements)
		{
			Action action;
			if (element.getType() == DynamicMenuWidgetElementType.COMMAND)
			{
				action = element.getButton ().getAction ();
				updateCommandState (element.getCommand(), action);
			}
			updateCommandStates(element.getContainedElements());
		}
	}

	/**
	 * A CommandBarAction works out its own enabled state; any other action is enabled exactly when
	 * the command is available. The result is the resulting enabled flag.
	 */
	private boolean updateCommandState (Command command, Action action)
	{
		if (action instanceof CommandBarAction)
			((CommandBarAction)action).updateEnabledState ();
		else
			action.setEnabled(command.isAvailable());

		return action.isEnabled ();
	}

	/**
	 * Without command bar actions every button shares the command's own action. Otherwise a new
	 * CommandBarAction is created per call and its display is refreshed for the given font and the
	 * button's theme.
	 */
	private Action getAction (DynamicMenuWidgetElement element, Command command, boolean cloneSimple, Font font)
	{
		if (!useCommandBarAction)
			return command.getAction ();
		else
		{
			CommandBarAction commandBarAction=new CommandBarAction (command, cloneSimple, true, ownerViewIsTreeTableHolder,
				element.isShowText());
			commandBarAction.updateDisplay(command.getConfiguration(), font, ComponentFactory.isDarkTheme(element.getButton()));
			return commandBarAction;
		}
	}

	private void updateButtonAction (DynamicMenuWidgetElement element)
	{
		Command command=element.getCommand();
		HoverButton button=element.getButton();

		// A slot without a command, such as an empty redo slot, shows the element's short text and
		// icon and has no action.
		if (command==null)
		{
			button.setAction(null);
			button.setText(element.getButtonShortText());
			ImageIcon icon= ResourceLoader.getInstance().loadImageIcon(element.getIcon(), this.iconHeight, ComponentFactory.isDarkTheme(button));
			button.setIcon(icon);
		}
		else
		{
			Action action=getAction (element, command, element.getType()==DynamicMenuWidgetElementType.REDO_COMMAND, button.getFont());
			// Stores the button under "button" as a weak reference, so an action that outlives the
			// button does not keep it in memory.
			action.putValue("button", new WeakReference<HoverButton>(button));
			button.setAction(action);
			button.setText ((String)button.getAction().getValue (Action.NAME));
		}
	}

	/**
	 * Stored config that updateCommandStates passes to setTypeSpecificCommands on every command
	 * state change.
	 */
	public void setBaseBrowserConfigForTypeSpecificCommands(BrowserConfig config)
	{
		browserConfig=config;
	}

	public BrowserConfig getBaseBrowserConfigForTypeSpecificCommands()
	{
		return browserConfig;
	}

	public boolean hasExplicitRedoCommandButton()
	{
		return parser.hasExplicitRedoCommandButton();
	}

	/**
	 * Does nothing when the bar has no redo slot; otherwise it puts the command into the existing
	 * redo element and relays out, since the slot's width changes when it gains or loses a
	 * command.
	 */
	public void setRedoCommand(Command redoCommand, IView parent)
	{
		DynamicMenuWidgetElement redoElement=getElement(DynamicMenuWidgetElementType.REDO_COMMAND);
		if (redoElement==null)
			return;

		parser.configureCommandElement(redoElement, redoCommand);
		updateButtonAction(redoElement);
		dynamicConfiguration();
	}

	/**
	 * Searches only the top-level elements and returns the last one of the given type, or null if
	 * none matches.
	 */
	protected DynamicMenuWidgetElement getElement(DynamicMenuWidgetElementType elementType)
	{
		DynamicMenuWidgetElement theElement=null;
		for (DynamicMenuWidgetElement element : elements)
		{
			if (element.getType()==elementType)
			{
				theElement=element;
			}
		}
		return theElement;
	}

	public boolean hasExplicitBrowserSpecificCommandButtons()
	{
		return parser.hasExplicitBrowserSpecificCommandButtons();
	}

	public boolean hasExplicitTypeSpecificCommandButtons()
	{
		return parser.hasExplicitTypeSpecificCommandButtons();
	}

	/**
	 * Replaces the browser-specific group with the elements of the config's "iconbar" child; with
	 * a null config or no such child, the group stays empty and a relayout runs only if it had
	 * content before.
	 */
	public void setBrowserSpecificCommands(BrowserConfig config) throws CfgException
	{
		DynamicMenuWidgetElement dynamicCommandsElement=getElement(DynamicMenuWidgetElementType.BROWSER_SPECIFIC_COMMANDS);
		if (dynamicCommandsElement==null)
			return;

		BrowserConfig configWithIconbar=config==null ? null : Application.instance().getTypeConfigurationLoader().getBrowserConfig(config.getEntityType(), config.getName(), "iconbar");

		// The old children are detached first and dismissed only after the new layout is in place,
		// so the bar never shows both sets.
		List<DynamicMenuWidgetElement> oldContainedElements=clearDynamicCommands(dynamicCommandsElement);
		boolean hadContent=oldContainedElements!=null && !oldContainedElements.isEmpty();

		if (configWithIconbar!=null && configWithIconbar.getConfigNode().hasChild("iconbar"))
			// will be configured
			setupDynamicCommandsAndConfigure(dynamicCommandsElement, configWithIconbar, "iconbar", oldContainedElements);
		else
		if (hadContent)
			cleanupDynamicCommandsAndConfigure(oldContainedElements);
	}

	/**
	 * Replaces the type-specific group using the "type-iconbar" child of the selected entity's
	 * type; the group is emptied when there is no view, no config, or the selection does not
	 * belong to this widget's view.
	 */
	public void setTypeSpecificCommands(BrowserConfig config) throws CfgException
	{
		DynamicMenuWidgetElement dynamicCommandsElement=getElement(DynamicMenuWidgetElementType.TYPE_SPECIFIC_COMMANDS);
		if (dynamicCommandsElement==null)
			return;

		List<DynamicMenuWidgetElement> oldContainedElements=clearDynamicCommands(dynamicCommandsElement);
		boolean hadContent=oldContainedElements!=null && !oldContainedElements.isEmpty();
		if (getView() == null || config == null)
		{
			if (hadContent)
				cleanupDynamicCommandsAndConfigure(oldContainedElements);
			return;
		}

		// Only a selection made in this widget's own view yields type-specific commands.
		EntityHandle selected=SelectionContext.getInstance().getSelectedEntity();
		if (selected==null || selected.getEntityView()==null || selected.getEntityView()!=getView())
		{
			if (hadContent)
				cleanupDynamicCommandsAndConfigure(oldContainedElements);
			return;
		}

		BrowserConfig configWithIconbar=Application.instance().getTypeConfigurationLoader().getBrowserConfig(selected.getEntity().getType(), config.getName(), "type-iconbar");
		if (configWithIconbar!=null && configWithIconbar.getConfigNode().hasChild("type-iconbar"))
			// will be configured
			setupDynamicCommandsAndConfigure(dynamicCommandsElement, configWithIconbar, "type-iconbar", oldContainedElements);
		else
		if (hadContent)
			cleanupDynamicCommandsAndConfigure(oldContainedElements);
	}

	/**
	 * Picks up the component's width and relays out; while the container is not showing, the
	 * stored width is left unchanged.
	 */
	public void adjustToSize (Component component)
	{
		if (!containerPanel.isShowing())
			return;

		currentWidth=component.getWidth();
		dynamicConfiguration();
	}

	/**
	 * Detaches the group's children and returns them, or null if there were none. The separator
	 * nodes of the first child, which include the container's nodes merged in when the group was
	 * set up, are emptied and removed first.
	 */
	private List<DynamicMenuWidgetElement> clearDynamicCommands (DynamicMenuWidgetElement dynamicCommandsElement)
	{
		List<DynamicMenuWidgetElement> containedElements=dynamicCommandsElement.getContainedElements();
		boolean hadContent = dynamicCommandsElement.containsElements();
		if (hadContent)
		{
			DynamicMenuWidgetElement firstElement=containedElements.get(0);
			List<CfgNode> separatorNodes=firstElement.getSeparatorNodes();
			if (separatorNodes!=null)
				separatorNodes.clear();
			firstElement.setSeparatorNodes(null);
		}

		dynamicCommandsElement.setContainedElements(null);
		return containedElements;
	}

	/**
	 * Dismisses the embedded widget of each WIDGET element and recurses into command groups;
	 * buttons need no explicit cleanup here.
	 */
	private void cleanupElements(List<DynamicMenuWidgetElement> elements)
	{
		if (elements==null)
			return;

		for (DynamicMenuWidgetElement element : elements)
		{
			switch (element.getType())
			{
				case WIDGET:
					element.getWidget().dismiss();
					break;
				case BROWSER_SPECIFIC_COMMANDS:
				case TYPE_SPECIFIC_COMMANDS:
					cleanupElements(element.getContainedElements());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The relayout runs before the old widgets are dismissed, so they are already gone from the
	 * panel when dismissed.
	 */
	private void cleanupDynamicCommandsAndConfigure(List<DynamicMenuWidgetElement> oldContainedElements)
	{
		dynamicConfiguration();
		cleanupElements(oldContainedElements);
	}

	/**
	 * Creates a button for each element other than widgets and command groups; only the top-level
	 * call from configure adds the elements to the element list.
	 */
	private void createButtons(List<DynamicMenuWidgetElement> elements, boolean addToElements)
	{
		for (DynamicMenuWidgetElement elem : elements)
		{
			if (addToElements)
				this.elements.add(elem);

			switch (elem.getType())
			{
			case WIDGET:
				break;
	
			case BROWSER_SPECIFIC_COMMANDS:
				break;
	
			case TYPE_SPECIFIC_COMMANDS:
				break;
	
			default:
				createButtonFromWidgetElement(elem);
			}
		}
	}

	/**
	 * Recursive maximum of button and widget preferred heights. Each button's forced height is
	 * reset to -1 first, so its preferred height reflects its content rather than a height set
	 * earlier.
	 */
	private int getMaxHeight(List<DynamicMenuWidgetElement> elements, int initialMaxHeight)
	{
		if (elements==null)
			return initialMaxHeight;

		int maxHeight = initialMaxHeight;
		for (DynamicMenuWidgetElement elem: elements)
		{
			HoverButton button= elem.getButton();
			if (button!=null)
			{
				((MenuElementButtonUI)button.getUI()).setHeight(-1);
				Dimension preferredSize=button.getPreferredSize();
				maxHeight= Math.max(maxHeight, preferredSize.height);
			}
			else
			if (elem.getType()==DynamicMenuWidgetElementType.WIDGET)
			{
				Dimension preferredSize=elem.getLayoutComponent().getPreferredSize();
				maxHeight=Math.max(maxHeight, preferredSize.height);
			}
			maxHeight=getMaxHeight(elem.getContainedElements(), maxHeight);
		}
		return maxHeight;
	}

	/**
	 * Parses the named iconbar child into new group children and sets up their buttons and
	 * separators. The finally block relays out and dismisses the old children even when parsing or
	 * setup throws.
	 */
	private void setupDynamicCommandsAndConfigure(DynamicMenuWidgetElement dynamicCommandsElement, BrowserConfig configWithIconbar, String dynamicIconbarElement, List<DynamicMenuWidgetElement> oldContainedElements) throws CfgException
	{
		try
		{
			CfgNode iconbarNode=configWithIconbar.getConfigNode().getChild(dynamicIconbarElement);

			List<DynamicMenuWidgetElement> elements=parser.getElements(getView(), iconbarNode, false);
			if (!elements.isEmpty())
			{
				DynamicMenuWidgetElement firstElement=elements.get(0);

				// The first new child takes over the container's separator nodes, so the separator
				// defined on the group appears before its first command.
				List<CfgNode> allSeparatorNodes=getAllSeparatorNodes(dynamicCommandsElement, firstElement);
				firstElement.setSeparatorNodes(allSeparatorNodes);

				dynamicCommandsElement.setContainedElements(elements);
				createButtons(elements, false);
				setMaxHeightAndCreateSeparators(elements);
			}
		}
		finally
		{
			dynamicConfiguration();
			cleanupElements(oldContainedElements);
		}
	}

	/**
	 * Returns the container's separator nodes followed by the first child's in a new list, or null
	 * when neither has any.
	 */
	private List<CfgNode> getAllSeparatorNodes(DynamicMenuWidgetElement browserSpecificCommandsElement, DynamicMenuWidgetElement firstElement)
	{
		List<CfgNode> outerSeparatorNodes=browserSpecificCommandsElement.getSeparatorNodes();
		List<CfgNode> innerSeparatorNodes=firstElement.getSeparatorNodes();
		List<CfgNode> allSeparatorNodes=outerSeparatorNodes==null && innerSeparatorNodes==null ? null : new LinkedList<CfgNode>();
		if (outerSeparatorNodes!=null)
			allSeparatorNodes.addAll(outerSeparatorNodes);
		if (innerSeparatorNodes!=null)
			allSeparatorNodes.addAll(innerSeparatorNodes);
		return allSeparatorNodes;
	}

	/**
	 * Builds a new context menu each time the overflow popup opens, containing the current
	 * overflow elements in bar order.
	 */
	private class OverflowBuildPopup implements HoverMenuHelper.IBuildPopup
	{
		private final IView view;
		private final ILocal local;
		private final ContextMenu.ICustomizer customizer;

		public OverflowBuildPopup (final IView view, ILocal local)
		{
			// Commands added to the popup get the view's description as their target when they
			// have none, and an ownerView parameter when command bar actions are in use.
			this.customizer = new ContextMenu.ICustomizer ()
			{
				@Override
				public Command customize(Command command)
				{
					if (command.getConfiguration().getTargetDescription()==null)
						command.getConfiguration().setTargetDescription(view.getDescription());
					if (useCommandBarAction)
						command.getParameter().setParameter("ownerView", view.getDescription());
					return command;
				}
			};

			this.view=view;
			this.local=local;
		}

		@Override
		public ContextMenu buildPopupMenu() throws CfgException
		{
			HoverButton button= overflow;

			// Without command bar actions, the menu works on the global selection; otherwise no
			// selection is passed and the commands are bound to the owner view.
			EntitySelection mainMenuSelection= null;
			if (!useCommandBarAction)
				mainMenuSelection= SelectionContext.getInstance().getSelection();

			ContextMenu menu= new ContextMenu(view, new Command[]{}, view.getPerspective().getPerspectiveName(), mainMenuSelection, null,
					null, true, false, customizer);

			menu.setLocal(local);
			menu.setUseCommandBarAction(useCommandBarAction);
			menu.setOriginView(view);
			menu.setRegisterForContextChange(true);
			menu.setBackground(button.getBackground());
			menu.setLightWeightPopupEnabled(false);

			// Stays true until an element actually adds an entry, so the popup never starts with a
			// separator.
			boolean first=true;
			for (DynamicMenuWidgetElement element : elementsInOverflow)
			{
				// A menu separator is added only if the element's first separator was not
				// generated or the element has a separator meant only for the overflow.
				if (!first && element.hasSeparator())
				{
					element.createSeparators(maxHeight, background, separatorColor);
					//add separator to menu
					if (!element.isFirstSeparatorGenerated() || element.hasSeparatorVisibleOnlyInOverflow())
					{
						CfgNode separatorNode= new ListNode("separator");
						menu.createFromNode(separatorNode, null);
					}
				}

				if (getNodeForContextMenu(menu, element))
					first=false;
			}
			menu.addViewContext();
			return menu;
		}

		/**
		 * Adds the element to the menu and returns whether it counts as an entry. A redo slot
		 * counts even when it has no command; command group containers add nothing, since their
		 * children appear in the overflow list themselves.
		 */
		private boolean getNodeForContextMenu(ContextMenu menu, DynamicMenuWidgetElement element)
		{
			CfgNode nodeForContextMenu= null;

			switch (element.getType())
			{
				case COMMAND:	// fallthrough
				case COMMAND_LIST:
				case WIDGET:
					nodeForContextMenu=element.getNode();
					break;

				// The redo command is added as a clone, so the menu does not share the instance
				// held by the bar button.
				case REDO_COMMAND:
					if (element.getCommand()!=null)
						menu.addCommand(element.getCommand().getConfiguration().getCfgNode(), element.getCommand().cloneCommand(false), null, true);
					return true;

				default:
					break;
			}

			if (nodeForContextMenu==null)
				return false;

			// The node is copied because the suppress attributes must not change the element's own
			// node, which the bar keeps using.
			if (adjustFirstLevelOverflow)
			{
				nodeForContextMenu= nodeForContextMenu.copy(null); // copy before changing attributes
				if (!element.isShowText())
					nodeForContextMenu.setAttribute("suppressText", "true");
				if (!element.isShowIcon())
					nodeForContextMenu.setAttribute("suppressIcon", "true");
			}

			menu.createFromNode(nodeForContextMenu, null);
			return true;
		}
	}
}
