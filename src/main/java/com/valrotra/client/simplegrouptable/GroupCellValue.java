/*
 * Formats the text of a group header cell: an optional column label prefix, the wrapped value, and
 * an optional count of rows under the group, with both options read from the group's column
 * parameters.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;

public class GroupCellValue extends TableCellValue
{

    GroupRowWrapper wrapper;

    public GroupCellValue(GroupRowWrapper wrapper, AttributeType type, Attribute attr, AttributeKey property,
            EntityTreeNode node, String key, ColumnConfig columnConfig)
    {
        super(type, attr, property, node, key, columnConfig);
        this.wrapper = wrapper;
    }

    @Override
    public String getStringValue()
    {
        String originalValue = super.getStringValue();
        // Only the literal "false" turns an option off, and a missing parameter counts as "true".
        // For label Status, value Open and 3 grouped rows the result is "Status: Open (3)".
        boolean showCount = !"false".equals(wrapper.getGroup().getParameter("grouping.showcount", "true"));
        boolean showType = !"false".equals(wrapper.getGroup().getParameter("grouping.showtype", "true"));
        String value = "";
        if (showType)
        {
            value += wrapper.getBrowserConfig().getColumnDisplay(wrapper.getGroup()) + ": ";
        }
        value += originalValue;
        if (showCount)
        {
            value += " (" + wrapper.getGroupedRowsCount() + ")";
        }
        return value;
    }

}
