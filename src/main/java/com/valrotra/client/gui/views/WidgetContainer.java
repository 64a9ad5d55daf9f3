/*
 * Hosts exactly one configured widget inside a view. Configuration picks out the single child node
 * that the manager's widget factory recognises as a widget, builds it, and places its component in
 * a scroll pane at the centre of the view content. Dismissal and look-and-feel updates go to that
 * widget first and then to the inherited handling.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.NodeFilter;
import com.jidesoft.swing.SimpleScrollPane;

import org.apache.log4j.Logger;

class WidgetContainer extends AbstractSimpleView {
    private static Logger log = Logger.getLogger(WidgetContainer.class);
    
    protected IWidget widget;
    
    public WidgetContainer(String name) {
        this(null, name);
    }

    public WidgetContainer(IView parent, String name) {
        super(parent, new ViewDescription("widgetcontainer", name));
    }
    
    public WidgetContainer(IView parent, ViewDescription description) {
        super(parent, description);
    }
    
    @Override
    public void configure(CfgNode node) throws CfgException {
        super.configure(node);
        // In outline mode no widget is built, so widget stays null; the null checks in dismiss and
        // updateComponentTreeUI cover that case.
        if( isOutline() ) return;
        
        CfgNode[] widgets = cfgNode.getChildren(new NodeFilter() {
            @Override
            public boolean accepts(CfgNode node) {
                return getManager().getWidgetFactory().isWidget(node);
            }
        });
        // Both zero and several widget children fail here, and the message includes the whole
        // configuration node to show what was found.
        if(widgets.length != 1) {
            throw new CfgException(
                "Must have exactly one root widet:\n" + CfgTools.toString(cfgNode));
        }
        widget = WidgetFactory.instance().create(this, widgets[0]);
        
        SimpleScrollPane scroller = ComponentFactory.PANEL.createSimpleScrollPane(
                this, 
                getLocal(), 
                widget.getComponent());
        getContent().add(
                scroller, 
            "Center");
    }

    @Override
    public void dismiss() {
        executeOnDismiss();
        // widget is null when configure returned early or was never run.
        if (widget != null) {
            widget.dismiss();
        }
        super.dismiss();
    }
    
    @Override
    public void updateComponentTreeUI() {
        if (widget != null) {
            widget.updateComponentTreeUI();
        }
        super.updateComponentTreeUI();
    }
}
