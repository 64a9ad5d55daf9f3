/*
 * Shows and edits the docking options of whichever top-level view is active in the current
 * perspective. Each ViewMenu registers itself in a weak static set, and the static
 * updateEnabledState refreshes every registered menu. Opening any menu triggers that refresh, so
 * the title, icon, enabled flag and check marks of all copies are read again from the active view.
 * Toggle items read and write a DockableFrame property and take their enabled flag from the view
 * context. A second, static path builds the same options inside a ContextMenu, wiring each
 * checkbox to a command that applies an IToggleOption to a frame.
 */
package com.valrotra.client.gui;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewContext;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockableFrame;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

public class ViewMenu extends JMenu {

    /**
     * The weak keys act as a registry of live menus: a menu no longer referenced elsewhere drops
     * out, so the static refresh walks only menus that still exist. Only the key set is ever read.
     */
    private static final WeakHashMap<ViewMenu, String> instances = new WeakHashMap<ViewMenu, String>();

    
    /**
     * May return null once the view passed to the constructor has been garbage collected, since
     * only a weak reference is kept.
     */
    private IView getView() {
        return (IView)weakView.get();
    }
    
    /**
     * Each of these toggles maps one DockableFrame flag to a checkbox. getState feeds the check
     * mark, setState applies the user's choice, and getEnabledState lets the view context forbid
     * changing it.
     */
    private final ViewMenuToggleItem hidable = new ViewMenuToggleItem("menu.view.hidable") {
        protected boolean getState(final DockableFrame frame) {
            return frame.isHidable();
        }
        protected void setState(final DockableFrame frame, final boolean state) {
            frame.setHidable(state);
        }
        protected boolean getEnabledState(final IView view) {
            return view.getContext().isHidable();
        }
    };

    private final ViewMenuToggleItem autoHidable = new ViewMenuToggleItem("menu.view.autoHidable") {
        protected boolean getState(final DockableFrame frame) {
            return frame.isAutohidable();
        }
        protected void setState(final DockableFrame frame, final boolean state) {
            frame.setAutohidable(state);
        }
        protected boolean getEnabledState(final IView view) {
            return view.getContext().isAutoHidable();
        }
    };

    private final ViewMenuToggleItem dockable = new ViewMenuToggleItem("menu.view.dockable") {
        protected boolean getState(final DockableFrame frame) {
            return frame.isDockable();
        }
        protected void setState(final DockableFrame frame, final boolean state) {
            frame.setDockable(state);
        }
        protected boolean getEnabledState(final IView view) {
            return view.getContext().isDockable();
        }
    };
    
    private final ViewMenuToggleItem floatable = new ViewMenuToggleItem("menu.view.floatable") {
        protected boolean getState(final DockableFrame frame) {
            return frame.isFloatable();
        }
        protected void setState(final DockableFrame frame, final boolean state) {
            frame.setFloatable(state);
        }
        protected boolean getEnabledState(final IView view) {
            return view.getContext().isFloatable();
        }
    };
    
    private final ViewMenuToggleItem maximizable = new ViewMenuToggleItem("menu.view.maximizable") {
        protected boolean getState(final DockableFrame frame) {
            return frame.isMaximizable();
        }
        protected void setState(final DockableFrame frame, final boolean state) {
            frame.setMaximizable(state);
        }
        protected boolean getEnabledState(final IView view) {
            return view.getContext().isMaximizable();
        }
    };
    
    /**
     * The title bar setting is read from the view context, not from the frame, so updateState and
     * actionPerformed are replaced and the frame-based hooks do nothing. This updateState never
     * calls setEnabled, so the item keeps whatever enabled flag it already has.
     */
    private final ViewMenuToggleItem showTitleBar = new ViewMenuToggleItem("menu.view.showTitleBar") {
        protected boolean getState(final DockableFrame frame) {
            return false;
        }
        protected void setState(final DockableFrame frame, final boolean state) {

        }
        @Override
        public void updateState() {
            if(activeTopLevelView == null)
                return;
            this.setSelected(activeTopLevelView.getContext().isShowTitleBar());
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            if(activeTopLevelView == null)
                return;
            IViewContext ctx = activeTopLevelView.getContext();
            ctx.setShowTitleBar(isSelected());
            // Setting the opposite value first makes the next call a real change, so the frame
            // reacts even when it already held the selected value. configureTitlebar then rebuilds
            // the title bar from the context.
            ctx.getDockableFrame().setShowTitleBar(!isSelected());
            ctx.getDockableFrame().setShowTitleBar(isSelected());
            ctx.configureTitlebar();
        }
        protected boolean getEnabledState(final IView view) {
            return true;
        }
    };
    
    private interface ViewMenuItem {
        public void configure();
        public void updateState();
        public JMenuItem getItem();
    }
    
    /**
     * Base for checkbox items bound to the active top-level view. The item listens to its own
     * action events, so a click reaches actionPerformed after Swing has already flipped the
     * selection.
     */
    private abstract class ViewMenuToggleItem extends JCheckBoxMenuItem implements ViewMenuItem, ActionListener {
        protected ViewMenuToggleItem(final String text) {
            super(Translations.get(text));
            addActionListener(this);
        }

        @Override
        public JMenuItem getItem() {
            return this;
        }

        @Override
        public void configure() {
            // Reads the weak view, which the constructor sets before addViewMenuItem calls this.
            // It is not called from the field initializers, where weakView and local are still
            // unset.
            IView view = getView();
            ComponentFactory.MENU.configureForDesktop(this, view, local);
        }

        @Override
        public void updateState() {
            // activeTopLevelView is null until the first refresh and whenever no view is active;
            // the item then keeps its last state.
            if(activeTopLevelView == null)
                return;
            setSelected(getState(activeTopLevelView.getDockableFrame()));
            setEnabled(getEnabledState(activeTopLevelView));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if(activeTopLevelView == null)
                return;
            // isSelected already holds the new value; for example, unticking the dockable item
            // passes false to frame.setDockable.
            setState(activeTopLevelView.getDockableFrame(), isSelected());
        }
        
        protected abstract boolean getState(DockableFrame frame);
        protected abstract void setState(DockableFrame frame, boolean state);
        protected abstract boolean getEnabledState(IView view);
    }
    
    private final ILocal local;

    private final ArrayList<ViewMenuItem> items = new ArrayList<ViewMenuItem>();
    /**
     * Set by the delayed refresh runnable. Every item reads this field instead of looking the view
     * up again, so all items reflect the view seen at the last refresh.
     */
    private IView activeTopLevelView;
    
    private class ViewMenuListener implements MenuListener {

        @Override
        public void menuCanceled(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuSelected(MenuEvent e) {
            ViewMenu.this.menuSelected();
        }

    }

    /**
     * Weak so that the menu does not keep its owning view alive.
     */
    protected WeakReference weakView;

    public ViewMenu(final IView view, final CfgNode node) {
        super(Translations.get("menu.view"));

        weakView = new WeakReference(view);
        // local must be loaded before any item is added, because each item's configure passes it
        // to ComponentFactory.
        local = view.getManager().loadLocal(node);
        ComponentFactory.MENU.configureForDesktop(this, view, local);
        addMenuListener(new ViewMenuListener());
        // The order of these calls fixes the menu layout: the title bar option, a separator, then
        // the five frame flags.
        addViewMenuItem(this.showTitleBar);
        add(ComponentFactory.MENU.createDesktopMenuSeparator(view, local));
        
        addViewMenuItem(this.hidable);
        addViewMenuItem(this.autoHidable);
        addViewMenuItem(this.dockable);
        addViewMenuItem(this.floatable);
        addViewMenuItem(this.maximizable);

        // Stays disabled until a call to the static updateEnabledState finds an active top-level
        // view.
        setEnabled(false);
        instances.put(this, "");
    }
    private void menuSelected() {
        // Refreshes every registered menu, not only this one, so all copies agree with the view
        // that is active when any of them opens.
        updateEnabledState();        
    }
    
    private void addViewMenuItem(final ViewMenuItem item) {
        // configure styles the item for the desktop; adding it to items lets
        // updateEnabledStateInternal refresh it later.
        item.configure();
        items.add(item);
        JMenuItem menuItem = item.getItem();
        menuItem.setMargin(new Insets(3,2,3,2));
        add(menuItem);
    }
    
    public static void updateEnabledState() {

        Iterator<ViewMenu> iterator = instances.keySet().iterator();
        while(iterator.hasNext()) {
            ViewMenu menu = iterator.next();
            menu.updateEnabledStateInternal();
        }
        
    }
    
    private void updateEnabledStateInternal() {
        
        // All Swing state is changed inside this runnable. It is handed to
        // SwingThreadRunner.invokeDelayed rather than run here, so the menu's fields change only
        // when that runner executes it.
        Runnable runnable = new Runnable() {
            public void run() {
                // Doing the lookup inside the runnable means the lookup and the updates that
                // follow it see the same view.
                activeTopLevelView = getActiveTopLevelView();
                boolean enabled = activeTopLevelView != null;
                setEnabled(enabled);
                if(enabled)
                {
                    setText(activeTopLevelView.getDisplay());   
                    Icon icon = activeTopLevelView.getSmallIcon();
                    setIcon(icon);
                }
                else
                {
                    // With no active view, the menu shows the generic translated label and the
                    // empty 16x16 icon, loaded for the current light or dark theme.
                    setText(Translations.get("menu.view"));
                    ImageIcon icon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png", getFont(), ComponentFactory.isDarkTheme(ViewMenu.this));
                    setIcon(icon);
                }

                // Items are updated only after activeTopLevelView is assigned, because each one
                // reads that field; with a null view they return early.
                for(ViewMenuItem item : items) {
                    item.updateState();
                }
            }
            
        };
        SwingThreadRunner.invokeDelayed(runnable);
    }
    
    
    
    /**
     * Returns null when there is no current perspective, or when it has no active top-level view.
     */
    private IView getActiveTopLevelView() {
        IPerspective perspective = Application.instance().getCurrentPerspective();
        if(perspective == null)
            return null;
        IView view = ViewUtils.getActiveTopLevelView(perspective);
        return view;
    }
    
    /**
     * Builds the options as a submenu of a ContextMenu instead of a standalone ViewMenu. With no
     * perspective or no active view, it adds only an empty labelled submenu. Otherwise it adds the
     * title bar checkbox, a separator and the five frame flags, with the view's display name as
     * the tooltip.
     */
    public static void addActiveViewMenu(final ContextMenu menu, final CfgNode uiNode, final ILocal local) {
        if(Application.instance().getCurrentPerspective() == null) {
            JMenu viewMenu = menu.addSubmenu(Translations.get("menu.view"), null, uiNode);
            viewMenu.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png", viewMenu.getFont(), ComponentFactory.isDarkTheme(viewMenu)));
            return;
        }
        IView activeTopLevelView = ViewUtils.getActiveTopLevelView(Application.instance().getCurrentPerspective());
        if(activeTopLevelView == null) {
            JMenu viewMenu = menu.addSubmenu(Translations.get("menu.view"), null, uiNode);
            viewMenu.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png", viewMenu.getFont(), ComponentFactory.isDarkTheme(viewMenu)));
            return;
        }
        JMenu viewMenu = menu.addSubmenu(Translations.get("menu.view"), null, uiNode);
        viewMenu.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png", viewMenu.getFont(), ComponentFactory.isDarkTheme(viewMenu)));
        viewMenu.setToolTipText(activeTopLevelView.getDisplay());
        viewMenu.add(createMenuItem(menu, uiNode, new ToggleshowTitleBar(), "menu.view.showTitleBar"));
        
        menu.addContextMenuSeparator(viewMenu, uiNode);
        viewMenu.add(createMenuItem(menu, uiNode, new ToggleHideable(), "menu.view.hidable"));
        viewMenu.add(createMenuItem(menu, uiNode, new ToggleAutoHidable(), "menu.view.autoHidable"));
        viewMenu.add(createMenuItem(menu, uiNode, new ToggleDockable(), "menu.view.dockable"));
        viewMenu.add(createMenuItem(menu, uiNode, new ToggleFloatable(), "menu.view.floatable"));
        viewMenu.add(createMenuItem(menu, uiNode, new ToggleMaximizable(), "menu.view.maximizable"));
        
        
    }

    interface IToggleOption {
        public boolean getState(DockableFrame frame);
        public void setState(DockableFrame frame, boolean state);
        public boolean getEnabledState(IView view);
    }
    
    /**
     * Precondition: a current perspective with an active top-level view, as addActiveViewMenu
     * checks; the view is looked up again here. The command is bound to that view's frame now. The
     * checkbox is stored as the "menu" parameter so the command can read its state. setState and
     * setEnabled come after setAction because setAction copies properties such as enabled from the
     * action.
     */
    static JCheckBoxMenuItem createMenuItem(final ContextMenu menu, final CfgNode uiNode, final IToggleOption option, final String name) {
        IView activeTopLevelView = ViewUtils.getActiveTopLevelView(Application.instance().getCurrentPerspective());
        JCheckBoxMenuItem menuItem = menu.createCheckBox(Translations.get(name), null, uiNode);
        Command menuCommand = CommandFactory.createCommand(Translations.get(name), new ToggleHideableCommand(activeTopLevelView.getDockableFrame(), option));
        menuCommand.getCommandContext().getCommandParameter().setParameter("menu", menuItem);
        menuItem.setUI(new StayOpenCheckBoxMenuItemUI());
        menuItem.setAction(menuCommand.getAction());
        menuItem.setState(option.getState(activeTopLevelView.getDockableFrame()));
        menuItem.setEnabled(option.getEnabledState(activeTopLevelView));
        return menuItem;
    }
    
    /**
     * Despite its name, it applies any IToggleOption, not only the hidable flag.
     */
    public static class ToggleHideableCommand extends DefaultExecutable {
    
        DockableFrame frame;
        IToggleOption option;
        
        public ToggleHideableCommand(DockableFrame frame, IToggleOption option) {
            this.frame = frame;
            this.option = option;
        }
        
        @Override
        public void performAction(Command command, CommandContext context) throws CommandException {
            final JCheckBoxMenuItem toggle = (JCheckBoxMenuItem) context.getCommandParameter().getParameter("menu");
            // The option is applied later on the Swing thread, while commandFinished is signalled
            // at once. The command therefore counts as finished before the frame changes.
            SwingThreadRunner.invokeLater(new Runnable() {
                public void run() {
                    option.setState(frame, toggle.getState());    
                }
            });
            context.commandFinished();
        }
        
    }
    
    /**
     * BasicMenuItemUI's doClick also clears the selected menu path, which closes the menu. Calling
     * the item's doClick directly fires the action but leaves the menu open, so several options
     * can be ticked in a row.
     */
    public static class StayOpenCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI {
        @Override
        protected void doClick(MenuSelectionManager msm) {
            //just do menuItem.doClick(0) instead of menuItem.doClick(msm);
            menuItem.doClick(0);
        }
    }
    
    /**
     * Stateless adapters for the context-menu path, one per frame flag, mirroring the anonymous
     * toggles of the standalone menu.
     */
    public static class ToggleHideable implements IToggleOption {
        public boolean getState(final DockableFrame frame) {
            return frame.isHidable();
        }
        public void setState(final DockableFrame frame, final boolean state) {
            frame.setHidable(state);
        }
        public boolean getEnabledState(final IView view) {
            return view.getContext().isHidable();
        }
    }
    
    public static class ToggleAutoHidable implements IToggleOption {
        public boolean getState(final DockableFrame frame) {
            return frame.isAutohidable();
        }
        public void setState(final DockableFrame frame, final boolean state) {
            frame.setAutohidable(state);
        }
        public boolean getEnabledState(final IView view) {
            return view.getContext().isAutoHidable();
        }
    }
    
    public static class ToggleDockable implements IToggleOption {
        public boolean getState(final DockableFrame frame) {
            return frame.isDockable();
        }
        public void setState(final DockableFrame frame, final boolean state) {
            frame.setDockable(state);
        }
        public boolean getEnabledState(final IView view) {
            return view.getContext().isDockable();
        }
    }
    
    public static class ToggleFloatable implements IToggleOption {
        public boolean getState(final DockableFrame frame) {
            return frame.isFloatable();
        }
        public void setState(final DockableFrame frame, final boolean state) {
            frame.setFloatable(state);
        }
        public boolean getEnabledState(final IView view) {
            return view.getContext().isFloatable();
        }
    }
    
    public static class ToggleMaximizable implements IToggleOption {
        public boolean getState(final DockableFrame frame) {
            return frame.isMaximizable();
        }
        public void setState(final DockableFrame frame, final boolean state) {
            frame.setMaximizable(state);
        }
        public boolean getEnabledState(final IView view) {
            return view.getContext().isMaximizable();
        }
    }
    
    /**
     * Ignores the frame argument and works on the active top-level view found at call time,
     * because the title bar flag is kept in the view context.
     */
    public static class ToggleshowTitleBar implements IToggleOption {

        public boolean getState(final DockableFrame arg) {
            IView activeTopLevelView = ViewUtils.getActiveTopLevelView(Application.instance().getCurrentPerspective());
            if(activeTopLevelView == null)
                return false;
            return activeTopLevelView.getContext().isShowTitleBar();
        }

        public void setState(final DockableFrame arg, final boolean state) {
            IPerspective perspective = Application.instance().getCurrentPerspective();
            if(perspective == null)
                return;
            IView activeTopLevelView = ViewUtils.getActiveTopLevelView(perspective);
            if(activeTopLevelView == null)
                return;
            IViewContext ctx = activeTopLevelView.getContext();
            ctx.setShowTitleBar(state);
            // Uses the same off-then-on sequence as the standalone title bar item, so the frame
            // sees a change before configureTitlebar runs.
            ctx.getDockableFrame().setShowTitleBar(!state);
            ctx.getDockableFrame().setShowTitleBar(state);
            ctx.configureTitlebar();
        }

        public boolean getEnabledState(final IView view) {
            return true;
        }
        
    }
    
}
