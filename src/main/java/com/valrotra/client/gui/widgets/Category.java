/*
 * Shows the session parameter stored under the perspective's category key, using a category's icon
 * and display text and clearing the icon when no value is set.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.ICategory;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.tools.configuration.CfgNode;

public class Category extends SessionParameter {

    protected String getKey(IGuiContext context, CfgNode node, String perspectiveName) {
        // For a perspective named "sales" the key is "sales.category".
        return perspectiveName + ".category"; 
    }

    protected void doUpdateNull() {
        super.doUpdateNull();
        content.setIcon(null);
    }

    @Override
    protected void doUpdateNotSet() {
        super.doUpdateNotSet();
        content.setIcon(null);
    }
    
    protected void doUpdate( Object value, String iconValue ) {
        if( value instanceof ICategory ) {
            ICategory category = (ICategory) value;
            content.setIcon(category.getIcon());
            content.setText(category.getDisplay());
        } else {
            // Values that are not categories use the inherited rendering.
            super.doUpdate(value, iconValue);
        }
    }
}
