/*
 * Turns a toolbar configuration node into Swing components: each child node becomes a widget
 * component, a command button, a split popup menu button, a submenu button or a label. The items
 * are then either stacked in a vertical Box or placed in one JGoodies FormLayout row, and the
 * result is wrapped in a Widgets object that getWidgets builds on first call and caches. The
 * static helpers are shared with other toolbar code: they resolve the ILocal for a node, read look
 * settings through GuiGetter keys, and scale icons by sizing them against a font enlarged by a
 * configured percentage. Command buttons get the command's Action plus a listener that runs
 * UpdateTitlebar and then the node's available on-activate commands on each click.
 */
package com.veltaren.client.gui.toolbar;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ToolbarCategory;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.gui.widgets.WidgetTools;
import com.valrotra.client.gui.widgets.Widgets;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.InvalidCommand;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.KeyFilter;
import com.valrotra.tools.configuration.NodeVisitor;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Only the lazy component stack uses instance state; every other member is static and takes the
 * view and node it works on as arguments.
 */
public class WidgetGroupBuilder {
    private static Logger log = Logger.getLogger(WidgetGroupBuilder.class);

    /**
     * View that every item of this group is created for; also the source of settings and the
     * perspective name.
     */
    private final IView context;
    /**
     * Group node whose children become the toolbar items, in child order.
     */
    private final CfgNode node;
    private ILocal local;
    /**
     * Cached result of buildComponentStack; stays null until the first getWidgets call.
     */
    private Widgets widgets;

    /**
     * Key of the optional popupitem child that wraps the command run by the action half of a
     * MenuButton.
     */
    private static final String INITIAL_ELEMENT = "initial";

    public WidgetGroupBuilder(IView context, ILocal local, CfgNode node) {
        this.context = context;
        this.local = local;
        this.node = node;
    }

    private void buildComponentStack() {
        // A missing "vertical" attribute means a vertical stack.
        boolean vertical = Getter.getBooleanAttribute(node, "vertical", true);
        // In vertical mode the panel reports a preferred width of zero, so the widest item does
        // not widen the panel's preferred size; the surrounding layout decides the width.
        JPanel componentsPanel = vertical ? new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                // Preferred width of zero, only the preferred height is reported
                return new Dimension(0, super.getPreferredSize().height);
            }
        } : new JPanel();
        componentsPanel.setLayout(new BorderLayout());
        ComponentFactory.PANEL.configure(componentsPanel, context, local);

        Collection<CfgNode> children = node.getChildren();

        // items and nodes are filled together and stay index-aligned, because arrangeHorizontal
        // reads the "layout" attribute of nodes[i] for the column of items[i]; this local list of
        // widgets hides the field of the same name.
        ArrayList<JComponent> items = new ArrayList<>();
        ArrayList<CfgNode> nodes = new ArrayList<>();
        ArrayList<IWidget> widgets = new ArrayList<>();
        for (CfgNode child : children) {
            JComponent item = null;
            // Widget children are created here rather than through createItemForNode so that the
            // IWidget itself is kept, not only its component; a CfgException is logged and leaves
            // item null.
            if (WidgetFactory.instance().isWidget(child)) {
                try {
                    IWidget widget = WidgetFactory.instance().create(context, child);
                    widgets.add(widget);
                    item = widget.getComponent();
                } catch (CfgException e) {
                    log.error(e.getMessage(), e);
                }
            } else {
                item = createItemForNode(context, child);
            }
            // Null items (failed widgets and keys createItemForNode does not know) are dropped
            // together with their node, which keeps the two lists aligned.
            if (item != null) {
                items.add(item);
                nodes.add(child);
            }
        }
        if (vertical)
            arrangeVertical(componentsPanel, items);
        else
            arrangeHorizontal(componentsPanel, nodes, items);
        // Only real widgets go into the array; buttons and labels exist only as components inside
        // the panel.
        this.widgets = new Widgets(componentsPanel, widgets.toArray(new IWidget[0]));
    }

    /**
     * Builds the column spec by joining each node's "layout" attribute with ", ", defaulting to
     * fill:pref:grow; for three nodes where the second has layout="right:pref" the spec is
     * "fill:pref:grow, right:pref, fill:pref:grow" with a single "pref" row. FormLayout columns
     * are 1-based, hence i + 1; nodes and items must be the same length and order.
     */
    public static void arrangeHorizontal(JPanel componentsPanel, ArrayList<CfgNode> nodes, ArrayList<JComponent> items) {
        FormLayout layout =
                // one column per node, taken from its "layout" attribute
                new FormLayout(StringUtils.getReadableList(nodes, ", ", (CfgNode node)->node.getAttribute("layout", "fill:pref:grow")), "pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, componentsPanel);
        CellConstraints cc = new CellConstraints();
        for (int i = 0; i < items.size(); i++) {
            JComponent item = items.get(i);
            builder.add(item, cc.xy(i + 1, 1));
        }
    }

    /**
     * The box takes the panel's background so no differing colour shows around the items.
     */
    private void arrangeVertical(JPanel componentsPanel, ArrayList<JComponent> items) {
        // create a vertical box: box puts items in the list of items in a vertical line, left aligned
        Box box = Box.createVerticalBox();
        box.setBackground(componentsPanel.getBackground());
        box.setBorder(new EmptyBorder(0, 0, 0, 0));
        for (JComponent item : items) {
            // Wrapper panel: item is placed in "North" so it keeps its preferred height
            JPanel helper = ComponentFactory.PANEL.create(context, local, new BorderLayout());
            helper.add(item, BorderLayout.NORTH);
            box.add(helper);
        }
        box.setAlignmentX(0.0f);
        // Adding the box in NORTH keeps the stack at its preferred height at the top of the panel
        // instead of stretching it over the full height.
        componentsPanel.add(box, BorderLayout.NORTH);
    }

    /**
     * Builds the stack on the first call and returns the same Widgets on later calls; a group with
     * no usable children still yields a Widgets with an empty array.
     */
    public Widgets getWidgets() {
        if (widgets == null)
            buildComponentStack();
        return widgets;
    }

    /**
     * Dispatches on the node key: widgets first, then command, popupitem, submenu, label and
     * separator. Returns null for a widget that fails to load and for any other key, and throws a
     * CfgRuntimeException for the obsolete "item" key.
     */
    public static JComponent createItemForNode(IView provider, CfgNode node) {
        if (WidgetFactory.instance().isWidget(node)) {
            try {
                return WidgetFactory.instance().create(provider, node).getComponent();
            } catch (CfgException e) {
                log.error(e.getMessage(), e);
                return null;
            }
        } else if (node.getKey().equals("item")) {
            throw new CfgRuntimeException(node, "<item> is no longer supported in toolbar, use <command> instead.");
        } else if (node.getKey().equals("command")) {
            return createButton(provider, node, false, false);
        } else if (node.getKey().equals("popupitem")) {
            return createMenuButtonItem(provider, node);
        } else if (node.getKey().equals("submenu")) {
            return createSubmenuButtonItem(provider, node);
        } else if (node.getKey().equals("label")) {
            return createLabelItem(provider, node);
        } else if (node.getKey().equals("separator")) {
            // A separator is a label whose text is a single space.
            return createLabelItem(provider, node, " ");
        }

        return null;
    }

    /**
     * Reads the padding from the "toolbar-button-insets" setting under the node's resolved local,
     * then delegates to the overload below.
     */
    public static HoverButton createButton(IView view, CfgNode node, boolean category, boolean overwriteDisplay) {
        ILocal local = getLocalIncludingParentLocalIfToolbarCategory(view, node);
        Insets insets = GuiTools.getInsets(GuiGetter.getString(view, local, "toolbar-button-insets"));
        return createButton(view, node, category, overwriteDisplay, insets);
    }

    /**
     * The order matters: setAction copies text and icon from the action into the button, so
     * overwriteDisplay must run after it or the action would replace the node's display and icon.
     * Category buttons also take the view category's font, and the action's icon is then sized
     * against that configured font.
     */
    public static HoverButton createButton(IView view, CfgNode node, boolean category, boolean overwriteDisplay, Insets insets) {
        IGuiManager manager = view.getManager();
        ILocal local = getLocalIncludingParentLocalIfToolbarCategory(view, node);
        HoverButton itemButton = WidgetTools.getFlatButton(view, local, false, false, true, SwingConstants.BOTTOM, null);
        itemButton.setFocusable(false);
        if (category) {
            ComponentFactory.configureColors(itemButton, manager, view, local, manager.getCategory("view"));
            ComponentFactory.configureFont(itemButton, manager, view, local, manager.getCategory("view"));
        } else {
            ComponentFactory.configureColors(itemButton, manager, view, local, manager.getCategory("view"));
        }
        Color hoverColor = GuiGetter.getColor(view, local, "toolbar-hover-color");
        itemButton.setBackground(hoverColor);


        // Icon size follows the small-icons setting of entry buttons; the category flag is not
        // passed on here.
        Action action = getCommandAction(view, local, node, isButtonSmallIcons(view, local, false), itemButton.getFont(), ComponentFactory.isDarkTheme(itemButton));
        itemButton.setAction(action);
        itemButton.setFocusPainted(false);
        // update the button when the properties of the action change
        action.addPropertyChangeListener(new ButtonFontChanger(itemButton, GuiGetter.getColor(view, local, "view-foreground")
                , GuiGetter.getColor(view, local, "view-disabledforeground"), action.isEnabled()));

        // only <button> nodes paint a border
        itemButton.setBorderPainted(node.getKey().equals("button"));

        // We also want some padding around our components.
        itemButton.setBorder(BorderFactory.createEmptyBorder(insets.top,
                insets.left, insets.bottom, insets.right));

        // Alignment and text position depend on the view's orientation setting and, for submenu
        // nodes, are overridden afterwards.
        configureButtonOrientation(view, itemButton, node, category);
        if (overwriteDisplay) {
            overwriteDisplay(view, local, node, itemButton);
        }
        // Allow the ToolBar to trigger its own action(s) on the OnClick Event
        Command[] onclickCommands = CommandElementLoader.loadOnActivateCommands(node, view.getPerspective().getPerspectiveName());
        itemButton.addActionListener(new OnClickCommandExecutor(onclickCommands));
        return itemButton;
    }

    /**
     * Normally overlays the node on the view's local. Inside a ToolbarCategory the first result is
     * replaced: the chain starts from the parent view's local, adds the category's own node and
     * then the item node, so category settings sit between parent and item.
     */
    public static ILocal getLocalIncludingParentLocalIfToolbarCategory(IView view, CfgNode node) {
        IGuiManager manager = view.getManager();
        ILocal local = manager.loadLocal(view.getLocal(), node);
        if (view instanceof ToolbarCategory) {
            IView parent = view.getParent();
            ILocal parentLocal = parent.getLocal();
            local = manager.loadLocal(parentLocal, view.getCfgNode());
            local = manager.loadLocal(local, node);
        }
        return local;
    }

    /**
     * The category flag selects the key: widget-categorybutton-smallicons or
     * widget-button-smallicons.
     */
    public static boolean isButtonSmallIcons(IGuiContext context, ILocal local, boolean category) {
        return GuiGetter.getBoolean(context, local, category ? "widget-categorybutton-smallicons" : "widget-button-smallicons");
    }

    /**
     * With a "command" attribute the command's own action is used, after its icon is resized.
     * Small icons use the font as given; otherwise the font is scaled first, e.g. a 12pt font at
     * scale 150 sizes the icon for 18pt. Without the attribute the result is an action that only
     * carries the translated "name".
     */
    private static Action getCommandAction(IView provider, ILocal local, CfgNode node, boolean smallIcons, Font f, boolean darkTheme) {
        Action action;
        if (node.hasAttribute("command")) {
            Command command;
            // fall back to an InvalidCommand if the command cannot be loaded
            try {
                // A load failure is logged and replaced by an InvalidCommand built from the
                // command, system and type attributes and the error text, so the button still
                // appears instead of the whole toolbar failing.
                command = CommandElementLoader.getCommand(node, true, provider.getPerspective().getPerspectiveName());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                command = new InvalidCommand(CommandKey.getInstance(node.getAttribute("command"), node.getAttribute("system", ""), node.getAttribute("type"), ""), e.getMessage());
            }
            Command.CommandAction ca = command.getAction();
            if (smallIcons) {
                ca.updateDisplayAndIconSize(f, darkTheme);
            } else {
                int scalePercentage = GuiGetter.getInt(provider, local, "toolbar-button-icon-scale");
                ca.updateDisplayAndIconSize(scaleFont(f, scalePercentage), darkTheme);
            }
            action = command.getAction();
        } else {
            String itemName = Translations.getTranslator().translateWithWarning(node.getAttribute("name"), "widget gropp action name");
            action = new AbstractAction(itemName) {
                public void actionPerformed(ActionEvent e) {
                    // no action
                }
            };

        }
        return action;
    }

    /**
     * The size is computed in float, so fractional sizes survive: 13pt at 150 gives 19.5pt, and
     * 100 leaves the size unchanged while keeping the style.
     */
    static Font scaleFont(Font f, float scalePercentage) {
        return f.deriveFont(f.getStyle(), f.getSize() * scalePercentage / 100);
    }

    /**
     * Builds a split button: actionButton runs the initial command, openButton shows an
     * arrow-style icon, and MenuButton joins them with the menu items made from the node's command
     * children. A "command" attribute on the popupitem itself is rejected.
     */
    private static JComponent createMenuButtonItem(final IView provider, CfgNode node) {
        ILocal local = getLocalIncludingParentLocalIfToolbarCategory(provider, node);
        String itemDescription = Translations.getTranslator().translateWithWarning(node.getAttribute("description", ""), "widget group button description");
        ArrayList<JMenuItem> menuItemList = getSubMenuItems(provider, node);

        if (!node.hasAttribute("command")) {
            CfgNode initialCommandNode;
            // Without an <initial> child the popupitem's own command child is used as the initial
            // command.
            if (!node.hasChild(INITIAL_ELEMENT)) {
                initialCommandNode = node.getChild("command");
            } else {
                initialCommandNode = node.getChild(INITIAL_ELEMENT).getChild("command");
            }

            JButton actionButton = createButton(provider, initialCommandNode, false, false);
            actionButton.setAlignmentX(Box.RIGHT_ALIGNMENT);
            JButton openButton = WidgetTools.getFlatButton(provider, local, false, false, false, SwingConstants.RIGHT, null);
            openButton.setIcon(getMenuButtonIcon(provider, local, openButton));
            openButton.setAlignmentX(Box.LEFT_ALIGNMENT);

            Insets insets = GuiTools.getInsets(GuiGetter.getString(provider, local, "toolbar-button-insets"));
            openButton.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));

            Color hoverColor = GuiGetter.getColor(provider, local, "toolbar-hover-color");
            openButton.setBackground(hoverColor);

            // 100 means unscaled; the percentage handed to MenuButton follows the same small-icons
            // rule as getCommandAction.
            int scalePercent = 100;
            if (!isButtonSmallIcons(provider, local, false)) {
                scalePercent = GuiGetter.getInt(provider, local, "toolbar-button-icon-scale");
            }

            MenuButton menuButton = new MenuButton(actionButton, openButton, menuItemList, scalePercent);
            ComponentFactory.setToolTip(itemDescription, menuButton);
            // the action button opens the menu instead of running the initial command
            if (!Getter.getBooleanAttribute(node, "initialCommand", true)) {
                // Display and description are passed raw; MenuOpenAction translates them when it
                // is built.
                String display = node.getAttribute("display");
                Icon icon = CfgTools.getIcon(node, false, actionButton.getFont(), ComponentFactory.isDarkTheme(actionButton));
                String description = node.getAttribute("description", null);
                actionButton.setAction(new MenuOpenAction(menuButton, display, icon, description));
            }
            ComponentFactory.BUTTON.configure(menuButton, provider, local);
            // The hover look must cover both halves, so they share one listener.
            configureHoverEffect(provider, local, actionButton, openButton, menuButton);
            return menuButton;
        } else {
            throw new CfgRuntimeException(node, "command attribute is no longer supported in <popupitem>, use child element <initial><command command=...></initial> instead.");
        }
    }

    /**
     * One listener serves both halves, so hovering over either part marks the whole MenuButton as
     * hovered. Moving from the action part to the open part fires exit and then enter, so the flag
     * ends true and the button does not flicker off.
     */
    private static void configureHoverEffect(final IView provider, final ILocal local, JButton actionButton, JButton openButton, final MenuButton menuButton) {
        GuiGetter.getColor(provider, local, "toolbar-hover-color");
        MouseListener hoverEffect = new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                menuButton.setMouseOver(true);
                menuButton.repaint();
            }

            public void mouseExited(MouseEvent e) {
                menuButton.setMouseOver(false);
                menuButton.repaint();
            }

        };
        actionButton.addMouseListener(hoverEffect);
        openButton.addMouseListener(hoverEffect);
    }

    /**
     * A submenu is a plain button whose text and icon come from the node attributes
     * (overwriteDisplay is true), with the menu items opened by a popup mouse listener; a
     * "command" attribute is rejected because clicking the button only shows the menu.
     */
    private static JComponent createSubmenuButtonItem(IView provider, CfgNode node) {
        if (node.hasAttribute("command")) {
            throw new CfgRuntimeException(node, "command element is not supported here.");
        } else {
            // Create HoverButton as the popup "trigger":
            HoverButton openButton = createButton(provider, node, false, true);

            ArrayList<JMenuItem> menuItemList = getSubMenuItems(provider, node);

            // attach the popup menu to the button
            openButton.addMouseListener(new PopupMouseListener(openButton, null, menuItemList));
            return openButton;
        }
    }

    /**
     * Each "command" child becomes a menu item in child order. Icons are always sized as small
     * icons against the menu item's font, and any "item" child throws before any items are built.
     */
    private static ArrayList<JMenuItem> getSubMenuItems(final IView provider, CfgNode node) {
        ILocal local = getLocalIncludingParentLocalIfToolbarCategory(provider, node);
        ArrayList<JMenuItem> menuItemList = new ArrayList<>();
        if (node.hasChild("item")) {
            throw new CfgRuntimeException(node, "<item> child elements are no longer supported, use <command> child elements instead");
        } else {
            node.visitChildren(new KeyFilter("command"), new NodeVisitor() {
                public void visit(CfgNode subnode) {
                    JMenuItem menuItem = ComponentFactory.MENU.createViewMenuItem(provider, local, null);

                    Action action = getCommandAction(provider, local, subnode, true, menuItem.getFont(), ComponentFactory.isDarkTheme(menuItem));
                    menuItem.setAction(action);
                    menuItemList.add(menuItem);
                }
            });
        }
        return menuItemList;
    }


    /**
     * The label text is the translated "name" attribute.
     */
    private static JComponent createLabelItem(IView context, CfgNode node) {
        String text = Translations.getTranslator().translateWithWarning(node.getAttribute("name"), "widget group name");
        return createLabelItem(context, node, text);
    }

    /**
     * The "orientation" attribute sets only the label's X alignment: left 0, right 1, and center,
     * empty or any other value 0.5. The text itself is always centred inside the label, and the
     * label is wrapped in a BorderLayout panel that is always centred.
     */
    private static JComponent createLabelItem(IView context, CfgNode node, String text) {
        ILocal local = getLocalIncludingParentLocalIfToolbarCategory(context, node);
        String orientation = node.getAttribute("orientation", "");
        String itemDescription = Translations.getTranslator().translateWithWarning(node.getAttribute("description", ""), "widget group description");
        float orientConst = 0.5f;
        if (orientation.equals("left")) orientConst = 0f;
        if (orientation.equals("right")) orientConst = 1f;
        if (orientation.equals("center")) orientConst = 0.5f;
        JLabel l = ComponentFactory.LABEL.create(context, local, node.getKey());
        ImageIcon itemIcon = null;
        String itemIconStr = node.getAttribute("icon", "");
        // An icon is loaded only for a non-empty "icon" attribute, sized against the label's font.
        if (itemIconStr != null && !itemIconStr.equals("")) {
            itemIcon = ResourceLoader.getInstance().loadImageIcon(itemIconStr, l.getFont());
        }


        if (itemIcon != null) l.setIcon(itemIcon);
        if (text != null) l.setText(text);
        ComponentFactory.setToolTip(itemDescription, l);
        l.setAlignmentX(orientConst);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel panel = ComponentFactory.PANEL.create(context, local, new BorderLayout());
        panel.add(l, BorderLayout.CENTER);
        panel.setAlignmentX(0.5f);
        panel.setAlignmentY(0.5f);
        return panel;
    }

    /**
     * The icon path comes from the "toolbar-popup-icon" application setting with a built-in
     * default. Unless small icons are on, it is scaled by "toolbar-button-menuicon-scale", which
     * is a separate setting from the button icon scale.
     */
    private static ImageIcon getMenuButtonIcon(IGuiContext context, ILocal local, JButton openButton) {
        String iconPath = Application.instance().getSetting("toolbar-popup-icon", "icons/other/menubutton.gif");
        int scalePercent = 100;
        if (!isButtonSmallIcons(context, local, false)) {
            scalePercent = GuiGetter.getInt(context, local, "toolbar-button-menuicon-scale");
        }
        return ResourceLoader.getInstance().loadImageIcon(iconPath, scaleFont(openButton.getFont(), scalePercent), ComponentFactory.isDarkTheme(openButton));
    }

    /**
     * Only the exact value "vertical" counts; a missing setting defaults to horizontal. The view's
     * own local is used, not the item's.
     */
    public static boolean isVerticalEntryOrientation(IView view) {
        return GuiGetter.getString(view, view.getLocal(), "widget-button-orientation", "horizontal").equals("vertical");
    }


    public static boolean isVerticalCategoryOrientation(IView view) {
        return GuiGetter.getString(view, view.getLocal(), "widget-categorybutton-orientation", "horizontal").equals("vertical");
    }

    /**
     * Vertical puts the text under the icon, centred at the top; horizontal puts the text right of
     * the icon, left aligned. Submenu nodes then always get text left of the icon, right aligned
     * and vertically centred, whatever the orientation.
     */
    public static void configureButtonOrientation(IView context, AbstractButton button, CfgNode node, boolean category) {
        if (category ? isVerticalCategoryOrientation(context) : isVerticalEntryOrientation(context)) {
            button.setVerticalAlignment(SwingConstants.TOP);
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalAlignment(SwingConstants.CENTER);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        } else {
            button.setVerticalAlignment(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.CENTER);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setHorizontalAlignment(SwingConstants.LEFT);
        }
        if (node.getKey().equals("submenu")) {
            button.setHorizontalTextPosition(SwingConstants.LEFT);
            button.setHorizontalAlignment(SwingConstants.RIGHT);
            button.setVerticalTextPosition(SwingConstants.CENTER);
        }
    }

    /**
     * Without a context the icon scale lookup is skipped and icons load at 100 percent.
     */
    public static void overwriteDisplay(CfgNode node, AbstractButton button) {
        overwriteDisplay(null, null, node, button);
    }

    /**
     * The "icon" attribute is preferred and "smallicon" is the fallback. The icon is set only when
     * loading returns one, and the text only when "display" is non-empty, but the tooltip is
     * always set from "description".
     */
    public static void overwriteDisplay(IGuiContext context, ILocal local, CfgNode node, AbstractButton button) {
        String itemDisplay = Translations.getTranslator().translateWithWarning(node.getAttribute("display", ""), "wigdet item display");
        String itemDescription = Translations.getTranslator().translateWithWarning(node.getAttribute("description", ""), "widget item description");
        String itemIconStr = node.getAttribute("icon", null);
        Font f = button.getFont();
        int scalePercent = 100;
        if (context != null && !isButtonSmallIcons(context, local, false)) {
            scalePercent = GuiGetter.getInt(context, local, "toolbar-button-icon-scale");
        }

        ImageIcon itemIcon;

        if (itemIconStr != null) {
            itemIcon = ResourceLoader.getInstance().loadImageIcon(itemIconStr, scaleFont(f, scalePercent), ComponentFactory.isDarkTheme(button));
        } else {
            String name = node.getAttribute("smallicon", "");
            itemIcon = ResourceLoader.getInstance().loadImageIcon(name, scaleFont(f, scalePercent), ComponentFactory.isDarkTheme(button));
        }

        // a configured display name replaces the text set by the action

        if (!itemDisplay.isEmpty()) button.setText(itemDisplay);
        ComponentFactory.setToolTip(itemDescription, button);
        if (itemIcon != null)
            button.setIcon(itemIcon);

    }


    /**
     * Category buttons take an action from the caller instead of a node command, use the view
     * category's colours and font, read their padding from "toolbar-category-button-insets", and
     * follow the category orientation setting.
     */
    public static HoverButton createCategoryButton(IView provider, CfgNode node, Action action) {
        IGuiManager manager = provider.getManager();
        ILocal local = getLocalIncludingParentLocalIfToolbarCategory(provider, node);

        HoverButton flatButton = WidgetTools.getFlatButton(provider, local, false, false, true, SwingConstants.RIGHT, null);
        flatButton.setAction(action);
        ComponentFactory.configureColors(flatButton, manager, provider, local, manager.getCategory("view"));
        ComponentFactory.configureFont(flatButton, manager, provider, local, manager.getCategory("view"));


        // Runs after configureColors, so its foreground and background settings win over the
        // category colours.
        configureHoverButtonForToolbarContainer(provider, local, flatButton);

        Insets insets = GuiTools.getInsets(GuiGetter.getString(provider, local, "toolbar-category-button-insets"));
        flatButton.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));

        configureButtonOrientation(provider, flatButton, node, true);

        return flatButton;

    }

    /**
     * Shows the border and background always, not just on hover, and marks presses. The pressed
     * background is null when "toolbar-category-pressedbackground" is not configured.
     */
    public static void configureHoverButtonForToolbarContainer(IGuiContext context, ILocal local, HoverButton flatButton) {
        flatButton.setBackground(GuiGetter.getColor(context, local, "toolbar-hover-color"));
        flatButton.setShowBorderOnHover(true);
        flatButton.setShowPressed(true);
        flatButton.setShowStaticBorder(true);
        flatButton.setShowStaticBackground(true);
        flatButton.setForeground(GuiGetter.getColor(context, local, "view-foreground"));
        flatButton.setPressedBackground(GuiGetter.getColor(context, local, "toolbar-category-pressedbackground", null));

    }

    /**
     * Click listener that holds the on-activate commands loaded for one button.
     */
    private static class OnClickCommandExecutor implements ActionListener {
        private Command[] onClickCommands;

        public OnClickCommandExecutor(Command[] onClickCommands) {
            this.onClickCommands = onClickCommands;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // UpdateTitlebar runs on every click, before the node's own commands and even when the
            // node has none.
            Command updateTitlebar = Application.instance().getCommandFactory().get("UpdateTitlebar");
            updateTitlebar.getParameter(null);
            updateTitlebar.execute();
            // Commands run in array order, and availability is checked again on every click, so an
            // unavailable command is skipped silently only for that click.
            for (Command onClickCommand : onClickCommands) {
                // only run commands that are currently available
                if (onClickCommand.isAvailable()) {
                    onClickCommand.execute();
                }
            }
        }
    }

    /**
     * Action for the action button of a MenuButton that calls showMenu() on the MenuButton instance.
     */
    private static class MenuOpenAction extends AbstractAction {
        /**
         * The MenuButton whose menu this action opens.
         */
        private MenuButton menuButton;

        /**
         * super(name) stores the raw display first; a non-null name then replaces it with its
         * translation. A null name, description or icon leaves that action value unset.
         */
        public MenuOpenAction(MenuButton menuButton, String name, Icon icon, String description) {
            super(name);
            this.menuButton = menuButton;
            // We need to translate display for the widget if present
            if (name != null) {
                putValue(Action.NAME, Translations.getTranslator().translateWithWarning(name, "display of menu item"));
            }
            // We need to translate description for the widget if present
            if (description != null) {
                putValue(Action.SHORT_DESCRIPTION, Translations.getTranslator().translateWithWarning(description, "descripton of menu item"));
            }
            if (icon != null) {
                putValue(Action.SMALL_ICON, icon);
            }
        }

        public void actionPerformed(ActionEvent e) {
            menuButton.showMenu();
        }

    }

}
