/*
 * Builds the menus for switching perspectives: a desktop JMenu that rebuilds its items each time
 * it is opened, and a static helper that fills a ContextMenu with the same entries. Both list a
 * ChangeToLastPerspective command, a separator, and then the current role's visible perspectives
 * sorted by PERSPECTIVE_NAME_COMPARATOR. A perspective entry is disabled when it is the current
 * perspective or the role cannot access it. Choosing an entry runs the ChangePerspective command
 * with the perspective's name as its perspective parameter. The Application singleton supplies the
 * current role, perspective and PerspectiveManager at the moment the entries are built.
 */
package com.valrotra.client.gui;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.HtmlAbleMenuItem;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.log4j.Logger;

public class PerspectivesMenu extends JMenu
{
	private final static Logger log = Logger.getLogger(PerspectivesMenu.class);
    private final ILocal local;
	private final IGuiContext context;
    
    /**
     * Reacts only to selection, so the item list is rebuilt just before the menu shows; cancel and
     * deselect need no action.
     */
    private class PerspectivesMenuListener implements MenuListener
    {
        @Override
        public void menuCanceled(MenuEvent e)
        {
            // ignore
        }
        
        @Override
        public void menuDeselected(MenuEvent e)
        {
            // ignore
        }

        @Override
        public void menuSelected(MenuEvent e)
        {
            PerspectivesMenu.this.menuSelected();
        }
    }
    
	public PerspectivesMenu(IGuiContext c, CfgNode menuCfg)
	{
		super(Translations.get("menu.perspectives")); //$NON-NLS-1$
		this.context = c;
        // The local settings loaded from menuCfg are reused for every item and separator created
        // later.
        local = context.getManager().loadLocal(menuCfg);
        ComponentFactory.MENU.configureForDesktop(this, context, local);
        
        // Without this listener the menu stays empty, because items are added only in
        // menuSelected.
        addMenuListener(new PerspectivesMenuListener());
	}
	
	private void menuSelected()
	{
		// Clears the previous build so items never pile up across openings and always reflect the
		// current role and perspective.
		removeAll();
        IPerspective currentPerspective = getCurrentPerspective();
        
        addCommandItem("ChangeToLastPerspective"); //$NON-NLS-1$

        // add separator
        add(ComponentFactory.MENU.createDesktopMenuSeparator(context, local));
        
        // Sorting happens in place, so entries appear in comparator order regardless of the order
        // the manager returns.
        List<IPerspective> perspectives = getPerspectiveManager().getVisiblePerspectivesForRole(Application.instance().getCurrentRole());
        Collections.sort(perspectives, IPerspective.PERSPECTIVE_NAME_COMPARATOR);
        
        for(IPerspective p : perspectives)
        {
            addIfNotCurrent(this, currentPerspective, p);
        }
	}
	
    private void addCommandItem(String name)
    {
        Command c = CommandFactory.getInstance().get(name);
        // The item is built around the command's own Action, and its enabled flag is then set from
        // isAvailable.
        HtmlAbleMenuItem item = ComponentFactory.MENU.createDesktopMenuItem(context, local, c.getAction());
        // Insets are top 3, left 2, bottom 3 and right 2 pixels, the same as the perspective
        // items.
        Insets insets = new Insets(3, 2, 3, 2);
        item.setMargin(insets );
        item.setEnabled(c.isAvailable());
        add(item);
    }
	
    private void addIfNotCurrent(JMenu menu, IPerspective currentPerspective, IPerspective perspective)
    {
        // The current perspective is compared by reference, so only that same IPerspective
        // instance is disabled as current.
        JMenuItem item = getMenuItem(perspective);
        // only enabled if not current and accessible for the role
    	item.setEnabled(perspective != currentPerspective && Application.instance().getCurrentRole().isAccessible(perspective.getPerspectiveName()));
        menu.add(item);
    }
	
    private JMenuItem getMenuItem(final IPerspective perspective)
    {
    	// Created without an action first, so its font and theme are known when the icon is loaded
    	// below.
    	HtmlAbleMenuItem item = ComponentFactory.MENU.createDesktopMenuItem(context, local, null);
        // The anonymous action captures the perspective, so each item switches to the perspective
        // it was built for.
        Action a = new AbstractAction(perspective.getDisplayName(), ResourceLoader.getInstance().loadImageIcon(perspective.getIcon(), item.getFont(), ComponentFactory.isDarkTheme(item)))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Command c = CommandFactory.getInstance().get("ChangePerspective"); //$NON-NLS-1$
                    c.getParameter().setParameter("perspective", perspective.getPerspectiveName()); //$NON-NLS-1$
                    c.execute();
                }
            };
        item.setAction(a);
        Insets insets = new Insets(3, 2, 3, 2);
        item.setMargin(insets);
        
        // In development mode the tooltip shows both names; for example, display name Sales and
        // name sales give "Sales ::: sales".
        if( Application.isDevelopment() )
            item.setToolTipText(perspective.getDisplayName() + " ::: " + perspective.getPerspectiveName()); //$NON-NLS-1$
        
        return item;
    }
    
    private static IPerspective getCurrentPerspective()
    {
        return Application.instance().getCurrentPerspective();
    }
    
    private static PerspectiveManager getPerspectiveManager()
    {
        return Application.instance().getPerspectiveManager();
    }
    
    /**
     * Same as the four-argument form with isDarkTheme set to false.
     */
    public static void addPerspectivesMenu(ContextMenu menu, CfgNode uiCtx, boolean flat)
    {
    	addPerspectivesMenu(menu, uiCtx, flat, false);
    }
    
    public static void addPerspectivesMenu(ContextMenu menu, CfgNode uiCtx, boolean flat, boolean isDarkTheme)
    {
    	JMenu submenu = null;
    	// When flat is true, submenu stays null, and that null is passed to every addCommand and
    	// separator call below.
    	if(!flat)
    	{
    		submenu = menu.addSubmenu(Translations.get("menu.perspectives"), null, uiCtx); //$NON-NLS-1$
    		submenu.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png", submenu.getFont(), isDarkTheme)); //$NON-NLS-1$
    	}
    	
    	menu.addCommand(uiCtx, CommandFactory.getInstance().get("ChangeToLastPerspective"), submenu); //$NON-NLS-1$
    	menu.addContextMenuSeparator(submenu, uiCtx);
    	List<IPerspective> perspectives = getPerspectiveManager().getVisiblePerspectivesForRole(Application.instance().getCurrentRole());
    	Collections.sort(perspectives, IPerspective.PERSPECTIVE_NAME_COMPARATOR);
    	
    	for(IPerspective p : perspectives)
    	{
            // A fresh command per perspective, named by its display name, wraps a
            // ChangePerspectiveMenuAction.
            Command menuCommand = CommandFactory.createCommand(p.getDisplayName(), new ChangePerspectiveMenuAction(p));
            HtmlAbleMenuItem menuItem = menu.addCommand(uiCtx, menuCommand, submenu);
            // The icon is set after the item exists because loading it uses the item's font.
            menuCommand.getAction().putValue(Action.SMALL_ICON, ResourceLoader.getInstance().loadImageIcon(p.getIcon(), menuItem.getFont(), isDarkTheme));
            // only enabled if not current and accessible for the role
            menuItem.setEnabled(p != Application.instance().getCurrentPerspective() && Application.instance().getCurrentRole().isAccessible(p.getPerspectiveName()));
    	}
    }

    /**
     * Executable for context-menu entries: it runs ChangePerspective for the held perspective,
     * then tells the context the command finished.
     */
    public static class ChangePerspectiveMenuAction extends DefaultExecutable
    {
    	IPerspective perspective;
    	
		public ChangePerspectiveMenuAction(IPerspective perspective) {
			this.perspective = perspective;
		}
		
		@Override
		public void performAction(Command cmd, CommandContext ctx)
				throws CommandException {
            Command c = CommandFactory.getInstance().get("ChangePerspective"); //$NON-NLS-1$
            c.getParameter().setParameter("perspective", perspective.getPerspectiveName()); //$NON-NLS-1$
            c.execute();
            // Reached only when execute returns normally.
            ctx.commandFinished();
		}
    }

}
