/*
 * Builds a Swing action whose popup menu lists the commands configured under a menu element's
 * configuration node, and labels the action from the element's short and long button texts. The
 * constructor first stores the command-bar flag and builds a customizer, then creates the
 * ContextMenu, which receives that customizer. Callers reach the built menu through getPopup.
 */
package com.valrotra.client.dynamicmenuwidget;

import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;

/** 
 * An action to show a menu with a set of commands from a command list. 
 */
public class CommandListAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(CommandListAction.class);    
    
    private ContextMenu contextMenu;
    private boolean useCommandBarAction;
    /**
     * Passed to the ContextMenu. Each customize call fills a missing target description with the
     * view's description and, when command-bar mode is on, adds an ownerView parameter with that
     * same description.
     */
    private final ContextMenu.ICustomizer customizer;

    public CommandListAction(DynamicMenuWidgetElement element, final IView view, ILocal local, final boolean useCommandBarAction) {
        this.useCommandBarAction = useCommandBarAction;
        customizer = new ContextMenu.ICustomizer() { 
            @Override
            public Command customize(Command command) {
                // An existing target description is kept; only a null one is replaced.
                if( command.getConfiguration().getTargetDescription() == null )
                    command.getConfiguration().setTargetDescription(view.getDescription());
                if (useCommandBarAction) {
                    command.getParameter().setParameter("ownerView", view.getDescription());
                }
                return command;
            } 
        };
        
        // This must come after the flag and the customizer are assigned, because createContextMenu
        // reads both fields. If the menu were built earlier, it would get a null customizer.
        contextMenu = createContextMenu(view, local, element);

        String titleMask = element.getButtonShortText();
        String toolTipMask = element.getButtonText();
        // The Name comes from the short text, or else from the long text. For example, a null
        // short text and a long text of "Print all" gives the Name "Print all", while a short text
        // of "Print" wins over any long text. When both are null, no Name is set.
        if( titleMask == null )
        {
            if( toolTipMask != null )
                this.putValue("Name", toolTipMask);
        }
        else
        {
            this.putValue("Name", titleMask);
        }
        // The tooltip always uses the long text, whichever text became the Name.
        if( toolTipMask != null )
            this.putValue("ShortDescription", toolTipMask);
    }
    
    public ContextMenu createContextMenu(IView view, ILocal local, DynamicMenuWidgetElement element)
    {
        // The menu starts with an empty command array; its entries are added below from the
        // configuration children.
        ContextMenu menu = new ContextMenu(view, new Command[0], view.getPerspective().getPerspectiveName(), null, null, null, true, false, customizer);
        menu.setLocal(local);
        menu.setUseCommandBarAction(useCommandBarAction);
        menu.setOriginView(view);
        menu.setRegisterForContextChange(true);
        // A null child collection leaves the menu with no configured entries, but addViewContext
        // still runs.
        Collection<CfgNode> children = element.getNode().getChildren();
        if (null != children) {
            for (CfgNode ch : children) {
                menu.createFromNode(ch, null);
            }
        }
        menu.addViewContext();
        return menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
    
    /**
     * Returns the single menu built in the constructor, so every call gets the same instance.
     */
    public ContextMenu getPopup()
    {
        return contextMenu;
    }


}
