/*
 * Lays out child widgets in a grid whose rows, columns and spacings come from node attributes,
 * leaving construction, look-and-feel updates and dismissal to a WidgetGrid.
 */
package com.valrotra.client.gui.widgets;

import com.veltaren.client.gui.widgets.WidgetGrid;
import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.JComponent;

public class GridWidget extends AbstractWidget {
    public static final String OUTER_SPACING = "outerSpacing";
    public static final String HORIZONTAL_SPACING = "horizontalSpacing";
    public static final String VERTICAL_SPACING = "verticalSpacing";
    
    protected IWidgetFactory factory;
    
    private WidgetGrid grid;
    
    public void configure(IView view, CfgNode node) throws CfgException {
        super.configure(view, node);
        
        // Each spacing attribute falls back to getDefaultSpacing, which subclasses may override.
        String outerSpacing = node.getAttribute(OUTER_SPACING, getDefaultSpacing());
        // Horizontal and vertical spacings are wrapped in separators, so the default "4dlu"
        // becomes ", 4dlu, ", while the outer spacing is passed without them.
        String horizontalSpacing = ", " + node.getAttribute(HORIZONTAL_SPACING, getDefaultSpacing()) + ", ";
        String verticalSpacing = ", " + node.getAttribute(VERTICAL_SPACING, getDefaultSpacing()) + ", ";
        
        // Rows and columns have no default and are passed on exactly as getAttribute returns them.
        String rows = node.getAttribute("rows");
        String columns = node.getAttribute("columns");
        
        // factory is passed as currently set; this class never assigns it.
        grid = new WidgetGrid(view, 
                node, 
                rows, columns, 
                verticalSpacing, horizontalSpacing, 
                outerSpacing,
                factory);
    }
    
    protected String getDefaultSpacing() {
        return "4dlu";
    }

    @Override
    public JComponent getComponent() {
        return grid;
    }

    public void updateComponentTreeUI() {
        grid.updateComponentTreeUI();
        super.updateComponentTreeUI();
    }

    public void dismiss() {
        grid.dismiss();
        super.dismiss();
    }

    
}
