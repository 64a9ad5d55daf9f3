/*
 * Lists the hidden views of the current perspective so the user can show them again. A ViewsMenu
 * rebuilds its items each time it opens: one entry per hidden view, then a separator and its own
 * unhide-all item. Instances sit in a weak static registry, and the static updateEnabledState
 * enables each one only while the perspective has hidden views. addHiddenViewsMenu builds the same
 * choices inside a ContextMenu from commands, where ShowViewCommand and ShowAllCommand ask each
 * frame's docking manager to show it by key.
 */
package com.valrotra.client.gui;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockableFrame;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ViewsMenu extends JMenu {
    
    /**
     * The weak keys let menus that are no longer referenced leave the registry, so
     * updateEnabledState visits only live ones. Only the keys are read.
     */
    private static final WeakHashMap<ViewsMenu, String> instances = new WeakHashMap<ViewsMenu, String>();
    
    /**
     * Created once and reused: menuSelected removes it along with everything else, then adds it
     * back at the end.
     */
    private final JMenuItem showAll = new JMenuItem(Translations.get("menu.hidden.views.unhideAll"));
    
    private IView getView() {
        return (IView)weakView.get();
    }
    
    private class ViewsMenuListener implements MenuListener {

        @Override
        public void menuCanceled(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuSelected(MenuEvent e) {
            ViewsMenu.this.menuSelected();
        }

    }

    private final ILocal local;

    protected WeakReference weakView;
    
    public ViewsMenu(final IView view, final CfgNode node) {
        super(Translations.get("menu.hidden.views"));
        // The mnemonic is optional. When it is translated it must be exactly one character: "h"
        // becomes mnemonic 'H', while "hv" fails with CfgRuntimeException.
        if(Translations.getTranslator().hasTranslation("menu.hidden.views.mnemonic")) {
            final String mnemonic = Translations.get("menu.hidden.views.mnemonic");
            if(mnemonic.length() != 1)
                throw new CfgRuntimeException("mnemonic needs to be a one character key");
            this.setMnemonic(Character.toUpperCase(mnemonic.charAt(0)));
        }
        weakView = new WeakReference(view);
        this.local = view.getManager().loadLocal(node);
        
        showAll.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The hidden list is read at click time, not when the menu was built, so views
                // hidden or shown in between are handled.
                IPerspective perspective = Application.instance().getCurrentPerspective();
                if(perspective == null)
                    return;
                Collection<IView> hiddenViews = ViewUtils.getHiddenViewsForViewsMenu(perspective).getViews();
                for(IView view : hiddenViews) {
                    DockableFrame frame = view.getDockableFrame();
                    frame.getDockingManager().showFrame(frame.getKey());
                }
            }
        });
        ComponentFactory.MENU.configureForDesktop(this, view, this.local);
        ComponentFactory.MENU.configureForDesktop(showAll, view, this.local);
        showAll.setMargin(new Insets(3,2,3,2));
        addMenuListener(new ViewsMenuListener());
        this.setEnabled(false);
        // The menu registers before updateEnabledState so that it is refreshed too. That call runs
        // at once and checks every registered menu again.
        instances.put(this, "");
        updateEnabledState();
    }

    private void menuSelected() {
        // Clearing first stops items from piling up across openings. With no perspective or no
        // hidden views, the menu is left empty.
        removeAll();
        IPerspective perspective = Application.instance().getCurrentPerspective();
        if(perspective == null) {
            return;
        }
        Collection<IView> hiddenViews = ViewUtils.getHiddenViewsForViewsMenu(perspective).getViews();
        if(hiddenViews.isEmpty())
            return;
        for(IView view : hiddenViews) {
            final DockableFrame frame = view.getDockableFrame();
            // Each action captures its own frame, so it shows that view even if the hidden list
            // changes before the click.
            Action showViewAction = new AbstractAction(view.getDisplay(), view.getSmallIcon()) {
 
                @Override
                public void actionPerformed(ActionEvent e) {
                    frame.getDockingManager().showFrame(frame.getKey());
                }
            };
            JMenuItem showView = ComponentFactory.MENU.createDesktopMenuItem(getView(), local, showViewAction);
            showView.setMargin(new Insets(3,2,3,2));
            add(showView);
        }
        add(ComponentFactory.MENU.createDesktopMenuSeparator(getView(), local));
        add(showAll);
    }
    
    public static void updateEnabledState() {
        Iterator<ViewsMenu> iterator = instances.keySet().iterator();
        while(iterator.hasNext()) {
            ViewsMenu menu = iterator.next();
            menu.updateEnabledStateInternal();
        }
        
    }
    
    private void updateEnabledStateInternal() {
        boolean b = getEnabledState();
        // setEnabled is called only when the value actually changes.
        if(isEnabled() != b)
            setEnabled(b);
    }
    
    private boolean getEnabledState() {
        IPerspective perspective = Application.instance().getCurrentPerspective();
        if(perspective == null) {
            return false;
        }
        Collection<IView> hiddenViews = ViewUtils.getHiddenViewsForViewsMenu(perspective).getViews();
        return !hiddenViews.isEmpty();
    }
    
    public static void addHiddenViewsMenu(final ContextMenu menu, final CfgNode uiNode) {
        JMenu viewMenu = menu.addSubmenu(Translations.get("menu.hidden.views"), null, uiNode);
        viewMenu.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png", viewMenu.getFont(), ComponentFactory.isDarkTheme(viewMenu)));
        
        // Unlike the instance path, an empty list still yields a submenu holding just the
        // unhide-all command.
        Collection<IView> hiddenViews = ViewUtils.getHiddenViewsForViewsMenu(Application.instance().getCurrentPerspective()).getViews();
        if(hiddenViews.isEmpty())
        {
            Command menuCommand = CommandFactory.createCommand(Translations.get("menu.hidden.views.unhideAll"), new ShowAllCommand());
            menu.addCommand(uiNode, menuCommand, viewMenu);
            return;
        }
        for(IView view : hiddenViews) {
            DockableFrame frame = view.getDockableFrame();
            Command menuCommand = CommandFactory.createCommand(view.getDisplay(), new ShowViewCommand(frame));
            CfgNode viewConfig = view.getCfgNode();
            // When the view's configuration has an "icon" attribute, that path becomes the
            // command's icon.
            if(viewConfig.hasAttribute("icon"))
            {
                String iconPath = viewConfig.getAttribute("icon");
                menuCommand.getConfiguration().setIconPath(iconPath);
            }
            menu.addCommand(uiNode, menuCommand, viewMenu);
        }
        Command menuCommand = CommandFactory.createCommand(Translations.get("menu.hidden.views.unhideAll"), new ShowAllCommand());
        menu.addCommand(uiNode, menuCommand, viewMenu);
    }
    
    /**
     * Shows a single frame by its key through the frame's own docking manager, then signals
     * completion.
     */
    public static class ShowViewCommand extends DefaultExecutable {

        private final DockableFrame frame;
        
        public ShowViewCommand(DockableFrame frame) {
            this.frame = frame;
        }
        
        @Override
        public void performAction(Command command, CommandContext context) throws CommandException {

            frame.getDockingManager().showFrame(frame.getKey());
           
            context.commandFinished();
        }
        
    }
    
    public static class ShowAllCommand extends DefaultExecutable {
        
        @Override
        public void performAction(Command command, CommandContext context) throws CommandException {

            IPerspective perspective = Application.instance().getCurrentPerspective();
            if(perspective == null) {
                return;
            }
            // Same logic as the showAll listener, run as a command; the hidden list is read when
            // the command executes.
            Collection<IView> hiddenViews = ViewUtils.getHiddenViewsForViewsMenu(perspective).getViews();
            for(IView view : hiddenViews) {
                DockableFrame frame = view.getDockableFrame();
                frame.getDockingManager().showFrame(frame.getKey());
            }
            
            context.commandFinished();
        }
        
    }

}
