/*
 * Builds the icon bar of a view from a configuration node: one or more toolbar lines filled with
 * command buttons, separators and widgets, and wrapped in a scroll pane, a FormLayout panel or
 * neither. Three slots (the redo button, browser-specific buttons and type-specific buttons) each
 * pick one line, falling back to the first line. At runtime setRedoCommand,
 * setBrowserSpecificCommands and setTypeSpecificCommands refill those slots, removing the
 * components they added before and dropping the matching actions. The bar registers itself as a
 * command state listener, and every state change runs updateCommands, which refreshes the enabled
 * state of each CommandBarAction and rebuilds the type-specific buttons. dismiss unregisters the
 * listener and releases all actions and widgets.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.GUIToolkit;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.treetable.ITreeTableHolder;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ICommandStateListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class CommandBar implements ICommandStateListener, IViewBar {
    
    private static final Logger log = Logger.getLogger(CommandBar.class);

    /**
     * Owning view. It supplies locals, the perspective and the view description, and
     * setTypeSpecificCommands compares it by reference with the selected entity's view.
     */
    private final IView parent;
    
    /**
     * Component returned by getComponent. It is a single toolbar, a panel stacking several
     * toolbars, or a scroll pane around either of them.
     */
    private final JComponent component;

    /**
     * Stored so that updateCommands can rebuild the type-specific buttons on each state change
     * without being given the config again.
     */
    private BrowserConfig baseBrowserConfigForTypeSpecificCommands;

    /**
     * Toolbar lines in configuration order. The constructor always adds at least one line, and
     * index 0 is the fallback line for all three slots.
     */
    private final List<ToolbarData> toolbarDataList = new LinkedList<ToolbarData>();

    private ToolbarData dataForRedoButton = null;
    private ToolbarData dataForBrowserSpecificButtons = null;
    private ToolbarData dataForTypeSpecificButtons = null;

    /**
     * Only filled when useCommandBarAction is true. When it is false, buttons use the command's
     * own action and nothing is tracked here.
     */
    private final ArrayList<CommandBarAction> actions;

    /**
     * True for selection holders and multiple views. In that case buttons get CommandBarAction
     * wrappers and commands get an "ownerView" parameter.
     */
    private final boolean useCommandBarAction;

    /**
     * Widgets from the static lines. They are only released by dismiss, never by a slot refill.
     */
    private final ArrayList<IWidget> widgets = new ArrayList<IWidget>();
    /**
     * Widgets and components added to the browser-specific and type-specific slots, kept so that
     * the next refill can remove exactly those items.
     */
    private final ArrayList<IWidget> browserSpecificWidgets = new ArrayList<IWidget>();
    private final ArrayList<Component> browserSpecificComponents = new ArrayList<Component>();
    private final ArrayList<IWidget> typeSpecificWidgets = new ArrayList<IWidget>();
    private final ArrayList<Component> typeSpecificComponents = new ArrayList<Component>();

    /**
     * Current redo button. setRedoCommand removes it from its toolbar before adding a replacement.
     */
    private JButton redoButton = null;
    /**
     * Set when a line, or the root node, names the slot explicitly. The values are reported
     * through the hasExplicit... methods.
     */
    private boolean hasExplicitRedoButton = false;
    private boolean hasExplicitBrowserSpecificButtons = false;
    private boolean hasExplicitTypeSpecificButtons = false;
    /**
     * Added to every toolbar line and removed again in dismiss, which then sets this field to
     * null.
     */
    private ViewBackgroundMouseHandler toolbarViewBackgroundMouseHandler;

    /**
     * Per-line settings captured when the line is created. The local, text position and
     * iconAndText flag shape each button later added to that line.
     */
    private static class ToolbarData {
        ILocal local;
        JToolBar toolbar;
        String textPosition;
        boolean smallIcons;
        boolean iconAndText;
        private ToolbarData(ILocal local, JToolBar toolbar, String textPosition, boolean smallIcons, boolean iconAndText) {
            super();
            this.local = local;
            this.textPosition = textPosition;
            this.toolbar = toolbar;
            this.smallIcons = smallIcons;
            this.iconAndText = iconAndText;
        }
    }
    
    @Override
    public void setRedoCommand(Command redoCommand, IView parent) {
        ViewDescription destination = parent.getDescription();
        JToolBar toolbar = dataForRedoButton.toolbar;
        if(redoButton != null) {
            toolbar.remove(redoButton);
            releaseAction(redoButton);
        }
        if(redoCommand == null) {
            toolbar.invalidate();
            toolbar.repaint();
            return;
        }
        
        // A target description that is already configured is kept. Only a missing one defaults to
        // the view's description.
        if(redoCommand.getConfiguration().getTargetDescription() == null) {
            redoCommand.getConfiguration().setTargetDescription(destination);
        }
        if(useCommandBarAction) {
            redoCommand.getParameter().setParameter("ownerView", destination);
        }
        redoButton = addCommandButton(parent, redoCommand, redoCommand.getConfiguration().getCfgNode(), true, parent instanceof ITreeTableHolder, dataForRedoButton);
        toolbar.invalidate();
        toolbar.repaint();
    }

    /**
     * Registers as a state listener before building anything. Throws CfgException when two lines
     * claim the same slot, and CfgRuntimeException (from processToolbarChildNode) for unknown
     * child elements.
     */
    public CommandBar(IView parent, CfgNode node) throws CfgException {
        CommandFactory.addStateListener(this);

        ILocal local = parent.getManager().loadLocal(parent.getLocal(),
                node);

        this.parent = parent;

        boolean lineBorderDefault = GuiGetter.getBoolean(parent, local, "iconbar-lineborder-default");
        toolbarViewBackgroundMouseHandler = new ViewBackgroundMouseHandler(parent);

        actions = new ArrayList<CommandBarAction>();
        // Decided once here. It fixes the action type for every button the bar ever creates,
        // including those added later by the slot refills.
        useCommandBarAction = parent instanceof ISelectionHolder || parent instanceof IMultipleView;
        String position = node.getAttribute("position", "north").toLowerCase(Locale.ENGLISH);
        // "north" and "south" give horizontal toolbars. Every other value, including unknown ones,
        // gives vertical toolbars.
        int orientation = position.equals("north") || position.equals("south") ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL;
        // Chooses which line carries the border. With three lines at "north" only index 2 gets it;
        // at "south" or "east" only index 0 does.
        boolean revertBorderOrientation = position.equals("east") || position.equals("south");
        boolean showBorder = Getter.getBooleanAttribute(node, "lineBorder", lineBorderDefault);
        boolean scrollPane = Getter.getBooleanAttribute(node, "scrollpane", true);

        // Without "line" children the root node itself is the single line. Its own
        // buttonTextPosition attribute still applies, because createToolbarLine reads that
        // attribute from the node it is given.
        if(!node.hasChild("line")) {
            toolbarDataList.add(createToolbarLine(parent, local, orientation, node, position, "east", showBorder));
        } else {
            String defaultTextPosition = node.getAttribute("buttonTextPosition", "east").toLowerCase(Locale.ENGLISH);
            CfgNode[] children = node.getChildren("line");
            for (int i = 0; i < children.length; i++) {
                CfgNode line = children[i];
                boolean lineWithBorder = revertBorderOrientation ? (i == 0) : (i == children.length - 1);

                // Each line loads its own local layered over the bar's local, so look settings can
                // differ from line to line.
                ToolbarData data = createToolbarLine(parent, parent.getManager().loadLocal(local, line), orientation, line, position, defaultTextPosition, showBorder && lineWithBorder);
                toolbarDataList.add(data);
                if(Getter.getBooleanAttribute(line, "redoButton", false)) {
                    if(dataForRedoButton != null) {
                        throw new CfgException(node, "multiple lines for redoButton found");
                    }
                    dataForRedoButton = data;
                }

                if(Getter.getBooleanAttribute(line, "browserSpecificButtons", false)) {
                    if(dataForBrowserSpecificButtons != null) {
                        throw new CfgException(node, "multiple lines for browserSpecificButtons found");
                    }
                    dataForBrowserSpecificButtons = data;
                }

                if(Getter.getBooleanAttribute(line, "typeSpecificButtons", false)) {
                    if(dataForTypeSpecificButtons != null) {
                        throw new CfgException(node, "multiple lines for typeSpecificButtons found");
                    }
                    dataForTypeSpecificButtons = data;
                }
            }
        }

        if(dataForRedoButton == null) {
            dataForRedoButton = toolbarDataList.get(0);
            hasExplicitRedoButton = Getter.getBooleanAttribute(node, "redoButton", false);
        } else {
            hasExplicitRedoButton = true;
        }

        if(dataForBrowserSpecificButtons == null) {
            dataForBrowserSpecificButtons = toolbarDataList.get(0);
            hasExplicitBrowserSpecificButtons = Getter.getBooleanAttribute(node, "browserSpecificButtons", false);
        } else {
            hasExplicitBrowserSpecificButtons = true;
        }

        if(dataForTypeSpecificButtons == null) {
            dataForTypeSpecificButtons = toolbarDataList.get(0);
            hasExplicitTypeSpecificButtons = Getter.getBooleanAttribute(node, "typeSpecificButtons", false);
        } else {
            hasExplicitTypeSpecificButtons = true;
        }

        // Added after all static contents, so the redo button that setRedoCommand appends later
        // sits behind this separator.
        dataForRedoButton.toolbar.addSeparator();

        // A single line is used directly, or inside a scroll pane when "scrollpane" is true, which
        // is the default.
        if(toolbarDataList.size() < 2) {
            if(scrollPane) {
            	component = ComponentFactory.PANEL.createSimpleScrollPane(parent, local, dataForRedoButton.toolbar);
            } else {
                component = dataForRedoButton.toolbar;
            }
        } else {
            boolean isHorizontal = orientation == SwingConstants.HORIZONTAL;
            FormLayout layout = getLayout(isHorizontal);
            
            JPanel toolbarContainer = ComponentFactory.PANEL.create(parent, local, layout);
            CellConstraints cc = new CellConstraints();
            for (int i = 0; i < toolbarDataList.size(); i++) {
                ToolbarData data = toolbarDataList.get(i);
                // A horizontal bar stacks the lines as rows in column 1; a vertical bar places
                // them side by side as columns in row 1.
                toolbarContainer.add(data.toolbar, isHorizontal ? cc.xy(1, i + 1) : cc.xy(i + 1, 1));
            }

            if(scrollPane) {
            	component = ComponentFactory.PANEL.createSimpleScrollPane(parent, local, toolbarContainer);
            } else {
                component = toolbarContainer;
            }
        }

        // The first update is deferred through SwingThreadRunner.invokeDelayed. updateCommands
        // then queues the actual work with invokeLater.
        SwingThreadRunner.invokeDelayed(new Runnable() {
            @Override
            public void run() {
                updateCommands();
            }
        });
    }

    private FormLayout getLayout(boolean isHorizontal) {
        // Builds one "c:p" spec for each line, joined by ", ". For three horizontal lines this
        // gives the column "f:p:g" and the rows "c:p, c:p, c:p"; a vertical bar swaps the two.
        return isHorizontal ? new FormLayout("f:p:g", StringUtils.getReadableList(toolbarDataList, ", ", (toolbarData) ->"c:p")) : new FormLayout(StringUtils.getReadableList(toolbarDataList, ", ", (toolbarData) ->"c:p") , "f:p:g");
    }

    /**
     * Creates one floatable, unfocusable toolbar and fills it from the node's children. Components
     * added here are collected into a throwaway list, so slot refills never remove them.
     */
    private ToolbarData createToolbarLine(IView parent, ILocal local, int orientation, CfgNode node, String position, String defaultTextPosition, boolean lineBorder) {
        // The line's own attribute overrides the default passed in. Values outside west, east,
        // north and south leave the button text positions unchanged later.
        String textPosition = node.getAttribute("buttonTextPosition", defaultTextPosition).toLowerCase(Locale.ENGLISH);

        JToolBar toolbar = ComponentFactory.PANEL.createToolbar(parent, local);
        toolbar.setDoubleBuffered(true);

        toolbar.setOrientation(orientation);
        toolbar.setBorderPainted(true);
        toolbar.setFloatable(true);
        toolbar.setFocusable(false);

        // The default is a 1-pixel gray line along the bottom edge, used for "north". "south"
        // moves it to the top, "west" to the right and "east" to the left, so the line faces the
        // view content.
        Border border = lineBorder ? BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY) : BorderFactory.createEmptyBorder();
        if(lineBorder) {
            if("south".equals(position)) {
                border = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY);
            } else if("west".equals(position)) {
                border = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY);
            } else if("east".equals(position)) {
                border = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY);
            }
        }
        toolbar.setBorder(border);
        toolbar.addMouseListener(toolbarViewBackgroundMouseHandler);

        boolean smallIcons = GuiGetter.getBoolean(parent, local, "iconbar-command-smallicons");
        boolean iconAndText = GuiGetter.getBoolean(parent, local, "iconbar-command-iconandtext");

        ToolbarData data = new ToolbarData(local, toolbar, textPosition, smallIcons, iconAndText);

        Collection<CfgNode> children = node.getChildren();
        for (CfgNode child : children) {
            processToolbarChildNode(parent, data, child, widgets, new ArrayList<Component>());
        }
        return data;
    }

    /**
     * Turns one child node into toolbar content and records it in the given lists. "command"
     * becomes a button, "separator" a separator, widget nodes a widget, and "ui" is skipped.
     * "submenu" only logs a warning, and any other key throws CfgRuntimeException.
     */
    private void processToolbarChildNode(IView parent, ToolbarData data, CfgNode child, List<IWidget> collectedWidgets, List<Component> collectedComponents){
        boolean ownerViewIsTreeTableHolder = parent instanceof ITreeTableHolder;
        String perspective = parent.getPerspective().getPerspectiveName();
        ViewDescription destination = parent.getDescription();
        if (child.getKey().equals("command")) {
            JComponent added = addCommandButton(parent, createCommand(child, perspective, destination, useCommandBarAction), child, false, ownerViewIsTreeTableHolder, data);
            collectedComponents.add(added);
        } else if (child.getKey().equals("separator")) {
            // Only visible="true" gets the drawn GradientSeparator. Otherwise a plain toolbar
            // separator is added.
            if(Getter.getBooleanAttribute(child, "visible", false)) {
                int length = Getter.getIntAttribute(child, "length", 14);
                // True on a vertical toolbar, where the line must run across the bar. With the
                // default length of 14 this gives a 14x11 panel; on a horizontal toolbar it gives
                // 11x14 with a vertical line.
                boolean horizontal = data.toolbar.getOrientation() == SwingConstants.VERTICAL;
                int width = horizontal ? length : 11;
                int height = horizontal ? 11 : length;
                GradientSeparator separator = new GradientSeparator(width, height, horizontal ? GradientSeparator.HORIZONTAL : GradientSeparator.VERTICAL);
                data.toolbar.add(separator);
                collectedComponents.add(separator);
            } else {
                JToolBar.Separator s = new JToolBar.Separator(null);
                data.toolbar.add(s);
                collectedComponents.add(s);
            }
        } else if(WidgetFactory.instance().isWidget(child)) {
            try {
                IWidget widget = WidgetFactory.instance().create(parent, child);
                JComponent c = widget.getComponent();
                data.toolbar.add(c);

                collectedWidgets.add(widget);
                collectedComponents.add(c);
            } catch (Exception ex) {
                log.error("Error creating widget from: \n" + CfgTools.toString(child));
            }
        } else if (!child.getKey().equals("ui")) {

            if (child.getKey().equals("submenu")) {
                log.warn("ignoring submenu node");
            } else {
                // Thrown out of the constructor or out of the slot refill that is currently
                // running.
                throw new CfgRuntimeException(child, "Wrong element detected. Expected command/separator nodes only");
            }
        }
    }

    /**
     * Creates a button, sets its action, then applies hover, border, text and focus settings
     * before appending it to the end of the line's toolbar.
     */
    private JButton addCommandButton(IView parent, Command command, CfgNode node, boolean cloneSimple, boolean ownerViewIsTreeTableHolder, ToolbarData data) {
        JButton button = ComponentFactory.BUTTON.create(parent, data.local, null);

        Action action = getAction(command, useCommandBarAction, cloneSimple, ownerViewIsTreeTableHolder, data, button.getFont(), ComponentFactory.isDarkTheme(button));

        button.setAction(action);

        // The action keeps only a weak reference, so it does not hold the button in memory after
        // the button leaves the toolbar.
        action.putValue("button", new WeakReference<JButton>(button));
        GUIToolkit.getInstance().installButtonHoverOnMouseOver(button, true);
        BorderManager.installBorder(parent, data.local, button);

        // A command parameter can override the line's iconAndText setting. The text is cleared
        // only when the action gave the button an icon.
        boolean clearTextIfIconIsSet = !command.getParameter().getBooleanParameter("displayIconAndTextInIconbar", data.iconAndText);
        if (button.getIcon() != null && clearTextIfIconIsSet) {
            button.setText(null);
        }

        button.setFocusable(false);
        button.setFocusPainted(false);

        if("west".equals(data.textPosition)) {
            button.setHorizontalTextPosition(SwingConstants.LEFT);
            button.setVerticalTextPosition(SwingConstants.CENTER);
        } else if("east".equals(data.textPosition)) {
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setVerticalTextPosition(SwingConstants.CENTER);
        } else if("north".equals(data.textPosition)) {
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.TOP);
        } else if("south".equals(data.textPosition)) {
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
        }

        data.toolbar.add(button);

        return button;
    }

    /**
     * The command's own action is returned untracked. A CommandBarAction gets its display set from
     * the command configuration, the button font and the theme, and is added to actions so
     * updateCommands and dismiss can reach it.
     */
    private Action getAction(Command c, boolean useCommandBarAction, boolean cloneSimple, boolean ownerViewIsTreeTableHolder, ToolbarData data, Font font, boolean isDarkTheme) {
        if(!useCommandBarAction) {
            return c.getAction();
        } else {
            final CommandBarAction action = new CommandBarAction(c, cloneSimple, useCommandBarAction, ownerViewIsTreeTableHolder, data.iconAndText);
            action.updateDisplay(c.getConfiguration(), font, isDarkTheme);
            actions.add(action);
            return action;
        }
    }

    /**
     * Only buttons carry tracked actions. The action is dropped from the list but not dismissed,
     * and other components are ignored.
     */
    private void releaseAction(Component component) {
        if (component instanceof JButton) {
            actions.remove(((JButton) component).getAction());
        }
    }

    /**
     * Loads the command for a "command" node, then fills in the default target and, for
     * CommandBarAction use, the owner view, in the same way setRedoCommand does.
     */
    private Command createCommand(CfgNode child, String perspective,
            ViewDescription destination, boolean useCommandBarAction) {
        Command c = CommandElementLoader.getCommand(child, !useCommandBarAction, perspective);
        if (c.getConfiguration().getTargetDescription() == null) {
            c.getConfiguration().setTargetDescription(destination);
        }
        if(useCommandBarAction) {
            c.getParameter().setParameter("ownerView", destination);
        }

        return c;
    }

    /**
     * Queues the update through SwingThreadRunner.invokeLater. When the view's perspective is not
     * the current one nothing is refreshed until the next state change.
     */
    private void updateCommands() {
        SwingThreadRunner.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // if this is the wrong perspective, then wait
                    if (parent != null && parent.getPerspective() != null && !parent.getPerspective().equals(Application.instance().getCurrentPerspective())) {
                        return;
                    }

                    // prevent relayout during update of actions and buttons
                    for (ToolbarData toolbarData : toolbarDataList) {
                        toolbarData.toolbar.setVisible(false);
                    }

                    // Iterates over a copy, so changes to actions made during the loop do not
                    // disturb the iteration.
                    ArrayList<CommandBarAction> list = new ArrayList<CommandBarAction>(actions);
                    for (final CommandBarAction a : list) {
                        a.updateEnabledState();
                    }
                    try {
                        // Type-specific buttons are rebuilt on every state change, which makes
                        // them follow the current selection.
                        setTypeSpecificCommands(getBaseBrowserConfigForTypeSpecificCommands());
                    } catch (CfgException e) {
                        log.error("Error setting type specific commands", e);
                    }

                    // show the toolbars again once all updates are done
                    for (ToolbarData toolbarData : toolbarDataList) {
                        toolbarData.toolbar.setVisible(true);
                    }
                }
            });
    }

    @Override
    public void updateCommandStates() {
        updateCommands();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public void dismiss() {
        CommandFactory.removeStateListener(this);

        for (ToolbarData data : toolbarDataList) {
            data.toolbar.removeMouseListener(toolbarViewBackgroundMouseHandler);
            data.toolbar.removeAll();
        }

        toolbarViewBackgroundMouseHandler = null;

        if (actions != null) {
            ArrayList<CommandBarAction> list = new ArrayList<CommandBarAction>(actions);
            for (CommandBarAction a : list) {
                a.dismiss();
            }
            actions.clear();
        }

        ArrayList<IWidget> widgetsToRelease = new ArrayList<IWidget>();
        widgetsToRelease.addAll(widgets);
        widgetsToRelease.addAll(browserSpecificWidgets);
        widgetsToRelease.addAll(typeSpecificWidgets);
        
        for (IWidget iWidget : widgetsToRelease) {
        	iWidget.dismiss();
        }
        widgets.clear();
        browserSpecificWidgets.clear();
        typeSpecificWidgets.clear();
        baseBrowserConfigForTypeSpecificCommands = null;
    }
    
    @Override
    public boolean hasExplicitRedoCommandButton() {
        return hasExplicitRedoButton;
    }

    
    @Override
    public void setBaseBrowserConfigForTypeSpecificCommands(BrowserConfig config) {
        this.baseBrowserConfigForTypeSpecificCommands = config;
    }
    
    @Override
    public BrowserConfig getBaseBrowserConfigForTypeSpecificCommands() {
        return baseBrowserConfigForTypeSpecificCommands;
    }

    /* (non-Javadoc)
     * @see com.valrotra.client.gui.views.IViewBar#setBrowserSpecificCommands(com.valrotra.client.configuration.BrowserConfig)
     */
    @Override
    public void setBrowserSpecificCommands(BrowserConfig config) throws CfgException {
        if(dataForBrowserSpecificButtons == null) {
            //nothing to add to
            return;
        }

        BrowserConfig config2 = Application.instance().getTypeConfigurationLoader().getBrowserConfig(config.getEntityType(), config.getName(), "iconbar");

        // The toolbar is hidden during the swap. The finally block shows it again even when a
        // lookup fails or the method returns early.
        dataForBrowserSpecificButtons.toolbar.setVisible(false);
        try {
            for (Component browserSpecificComponent : browserSpecificComponents) {
                dataForBrowserSpecificButtons.toolbar.remove(browserSpecificComponent);
                releaseAction(browserSpecificComponent);
            }
            browserSpecificComponents.clear();
            ArrayList<IWidget> widgetsToRelease = new ArrayList<IWidget>();
            widgetsToRelease.addAll(browserSpecificWidgets);
            for (IWidget iWidget : widgetsToRelease) {
                iWidget.dismiss();
            }
            browserSpecificWidgets.clear();

            // The old buttons are already gone at this point, so a missing configuration leaves
            // the slot empty.
            if(config2 == null ||!config2.getConfigNode().hasChild("iconbar")) {
                return;
            }

            for (CfgNode child : config2.getConfigNode().getChild("iconbar").getChildren()) {
                processToolbarChildNode(parent, dataForBrowserSpecificButtons, child, browserSpecificWidgets, browserSpecificComponents);
            }
        } finally {
            dataForBrowserSpecificButtons.toolbar.setVisible(true);
        }
    }

    /* (non-Javadoc)
     * @see com.valrotra.client.gui.views.IViewBar#setTypeSpecificCommands(com.valrotra.client.configuration.BrowserConfig)
     */
    @Override
    public void setTypeSpecificCommands(BrowserConfig config) throws CfgException {

        if(dataForTypeSpecificButtons == null) {
            //nothing to add to
            return;
        }

        for (Component typeSpecificComponent : typeSpecificComponents) {
            dataForTypeSpecificButtons.toolbar.remove(typeSpecificComponent);
            releaseAction(typeSpecificComponent);
        }
        typeSpecificComponents.clear();

        ArrayList<IWidget> widgetsToRelease = new ArrayList<IWidget>();
        widgetsToRelease.addAll(typeSpecificWidgets);
        for (IWidget iWidget : widgetsToRelease) {
            iWidget.dismiss();
        }
        typeSpecificWidgets.clear();

        if(config == null) {
            return;
        }

        if(parent == null) {
            return;
        }

        EntityHandle selected = SelectionContext.getInstance().getSelectedEntity();
        if(selected == null) {
            return;
        }
        
        if(selected.getEntityView() == null || selected.getEntityView() != parent) {
            return;
        }

        // The lookup uses the selected entity's type together with the config's name, not the
        // config's own entity type.
        BrowserConfig config2 = Application.instance().getTypeConfigurationLoader().getBrowserConfig(selected.getEntity().getType(), config.getName(), "type-iconbar");
        if(config2 == null || !config2.getConfigNode().hasChild("type-iconbar")) {
            return;
        }

        for (CfgNode child : config2.getConfigNode().getChild("type-iconbar").getChildren()) {
            processToolbarChildNode(parent, dataForTypeSpecificButtons, child, typeSpecificWidgets, typeSpecificComponents);
        }
    }

    @Override
    public boolean hasExplicitBrowserSpecificCommandButtons() {
        return hasExplicitBrowserSpecificButtons;
    }
    
    @Override
    public boolean hasExplicitTypeSpecificCommandButtons() {
        return hasExplicitTypeSpecificButtons;
    }

    @Override
    public void adjustToSize(Component component) {
    }
    
    /**
     * Transparent fixed-size panel that draws a 1-pixel line through its middle, fading from the
     * background colour to gray at the centre and back to the background colour.
     */
    private static class GradientSeparator extends JPanel {
        public static final int VERTICAL = 1;
        public static final int HORIZONTAL = 0;

        private final boolean vertical;
        
        private GradientSeparator(int width, int height, int orientation) {
            super();

            Dimension dimension = new Dimension(width, height);
            this.setPreferredSize(dimension);
            this.setSize(dimension);
            this.setMaximumSize(dimension);
            this.setOpaque(false);

            // Any orientation other than VERTICAL (1) gives a horizontal line.
            this.vertical = orientation == VERTICAL;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Color background = this.getBackground();

            Graphics2D g2d = (Graphics2D)g;

            // A vertical line lies at half the width. For a height of 14 the first gradient runs
            // from the background colour at 0 to gray at 7, and the second from gray at 7 back to
            // the background colour at 14.
            if(vertical) {
                GradientPaint bgBackgroundToLightGray = new GradientPaint(0, 0, background, 0, getHeight()/2f, Color.GRAY);
                GradientPaint bgLightGrayBackground = new GradientPaint(0, getHeight()/2f, Color.GRAY, 0, getHeight(), background);

                // The panel itself is painted first, so the two line halves are drawn on top of
                // it.
                super.paintComponent(g);
                g2d.setPaint(bgBackgroundToLightGray);
                g2d.draw(new Line2D.Float(getWidth()/2f, 0, getWidth()/2f, getHeight()/2f));

                g2d.setPaint(bgLightGrayBackground);
                g2d.draw(new Line2D.Float(getWidth()/2f, getHeight()/2f, getWidth()/2f, getHeight()));
            } else {
                GradientPaint bgBackgroundToLightGray = new GradientPaint(0, 0, background, getWidth()/2f, 0, Color.GRAY);
                GradientPaint bgLightGrayBackground = new GradientPaint(getWidth()/2f, 0, Color.GRAY, getWidth(), 0, background);
                
                super.paintComponent(g);

                g2d.setPaint(bgBackgroundToLightGray);
                g2d.draw(new Line2D.Float(0, getHeight()/2f, getWidth()/2f, getHeight()/2f));

                g2d.setPaint(bgLightGrayBackground);
                g2d.draw(new Line2D.Float(getWidth()/2f, getHeight()/2f, getWidth(), getHeight()/2f));
            }
        }
    }
}
