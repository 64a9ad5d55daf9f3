/*
 * Represents a tabbed view by a single label whose text is "[TVO]" followed by the view's debug
 * description. update reads the view's merged "ui" configuration node and applies title, size and
 * look to the dockable frame, the label's parent panel and the label.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class TabbedViewOutline implements IViewOutline
{

    /**
     * Log object for this class.
     */
    private static Logger log = Logger.getLogger(TabbedViewOutline.class);

    private IView view;
    private LinkedList tabContents;
    private JLabel label;

    public TabbedViewOutline(IView view)
    {
        this.view = view;
        // The label exists from construction, so getComponent can be called before any update.
        label = ComponentFactory.LABEL.create(view, view.getLocal(), "[TVO]" + view.getDebugDescription());
    }

    @Override
    public JComponent getComponent()
    {
        return label;
    }

    @Override
    public void update() throws CfgException
    {
        if (log.isDebugEnabled()) {
            log.debug("update of tabbedViewOutline with following cfgnode: ");
        }
        CfgNode uiNode = CfgTools.getMergedNode(view.getCfgNode(), "ui");

        ILocal local = view.getManager().loadLocal(uiNode);
        Translations translations = view.getPerspective().getViewFactory().getTranslations();
        // The frame title comes from the view's own "display" attribute, translated, not from the
        // merged "ui" node.
        view.getDockableFrame().setTitle(translations.translate(view.getCfgNode().getAttribute("display")));
        // The parent is read at update time, so the label must already sit in a JComponent
        // container; any other container type makes this cast fail.
        JComponent parent = (JComponent) label.getParent();
        ComponentFactory.configureSize(uiNode, parent);
        ComponentFactory.PANEL.configure(parent, view, local);
        ComponentFactory.LABEL.configure(label, view, local);
    }

}
