/*
 * Gives a view a placeholder outline made of a single label showing the view's debug description.
 * update reads the view's merged "ui" configuration, sets the dockable frame title through the
 * perspective's translations, then applies size and panel styling to the label and its parent.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class DefaultViewOutline implements IViewOutline {
    private static Logger log = Logger.getLogger(DefaultViewOutline.class);
    private JLabel label;
    private final IView view;

    public DefaultViewOutline(IView view) {
        this.view = view;
        // The label text is set once here; update later changes only styling and the frame title.
        label = ComponentFactory.LABEL.create(view, view.getLocal(), view.getDebugDescription());
        
    }
    
    @Override
    public JComponent getComponent() {
        return label;
    }

	
    @Override
    public void update() throws CfgException {
    	if(log.isDebugEnabled()) {
	      log.debug("update with following cfgnode: ");
    	}
        // The "ui" settings are merged into one node, then loaded into a local used for styling.
        CfgNode uiNode = CfgTools.getMergedNode(view.getCfgNode(), "ui");
        ILocal local = view.getManager().loadLocal(uiNode);

        Translations translations = view.getPerspective().getViewFactory().getTranslations();

        // The title comes from "display" if present, else from "name", both translated; otherwise
        // a fixed marker text is shown.
        if(view.getCfgNode().hasAttribute("display"))
            view.getDockableFrame().setTitle(translations.translate(view.getCfgNode().getAttribute("display")));
        else if(view.getCfgNode().hasAttribute("name"))
            view.getDockableFrame().setTitle(translations.translate(view.getCfgNode().getAttribute("name")));
        else
            view.getDockableFrame().setTitle(">>no display/name<<");

        // update assumes the label has already been added to a JComponent container, which
        // receives the configured size.
        JComponent parent = (JComponent) label.getParent();

        ComponentFactory.configureSize(uiNode, parent);
        ComponentFactory.PANEL.configure(parent, view, local);
        ComponentFactory.PANEL.configure(label, view, local);
    }
}
