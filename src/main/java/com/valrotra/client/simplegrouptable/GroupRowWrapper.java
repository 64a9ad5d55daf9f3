/*
 * Turns a placeholder tree node into a synthetic group row for a grouped table. The constructor
 * fills the node's entity with a random ID, a display name, a type and an icon, then binds the
 * handle to this wrapper so the row renders like an entity. Its first column shows a
 * GroupCellValue and every other column stays blank. Row counts recurse through nested groups, and
 * removing the last row prunes empty groups upward.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.client.simpletree.RowWrapper;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class GroupRowWrapper extends RowWrapper
{
    private static Logger log = Logger.getLogger(GroupRowWrapper.class);

    /**
     * Entity type stamped on every group row's ID and on the column configs built in getValueAt.
     */
    public static final EntityType ENTITY_GROUP_TYPE = EntityType.getInstance("CORE", "ArtificialGroupType");

    private ColumnConfig group;

    private AttributeKey attribute;

    private AttributeType type;

    private PlaceholderTreeNode node;

    /**
     * Sort key taken from the node text before the displayed value loses its comparable.
     */
    Comparable groupComparable;

    public GroupRowWrapper(ColumnConfig group, AttributeKey attribute, AttributeType type, PlaceholderTreeNode node,
            BrowserConfig config, JIDETableManager man)
    {
        super(node, config, man);
        this.group = group;
        this.attribute = attribute;
        this.type = type;
        this.node = node;
        // A fresh random UUID per wrapper keeps group rows distinct even when two groups show the
        // same value.
        ClientIDAttribute id = new ClientIDAttribute(false, UUID.randomUUID().toString());
        id.setType(ENTITY_GROUP_TYPE);
        node.getEntityHandle().getEntity().setID(id);
        ValidValueObject value = node.getText();
        // The comparable is saved here before withCompareable swaps it out in the value stored as
        // DisplayedName, so sorting still works from groupComparable.
        groupComparable = node.getText().getComparable();
        value = value.withCompareable("");
        node.getEntityHandle().getEntity().addAttribute(new Attribute("DisplayedName", "CORE", value));
        node.getEntityHandle().getEntity().addAttribute(new Attribute("Type", "CORE", type.getType()));
        // Uses the value's own image when it has one, else the group icon key.
        if (value.getImage() != null)
        {
            node.getEntityHandle().getEntity().addAttribute(new Attribute("Icon", "CORE", value.getImage()));
        }
        else
        {
            node.getEntityHandle().getEntity()
                    .addAttribute(new Attribute("Icon", "CORE", "core.GroupRowWrapper.icon"));
        }
        node.getEntityHandle().setViewObject(this);
        node.getEntityHandle().setEntityView(man.getParentView());
    }

    public ValidValueObject getGroupValue()
    {
        return node.getText();
    }

    @Override
    public boolean hasChildren()
    {
        return true;
    }

    @Override
    public Object getValueAt(int i)
    {
        TableCellValue value;
        // Column 0, and any non-positive index, gets the group label cell; every later column gets
        // a blank placeholder cell.
        if (i > 0)
        {
            value = new TableCellValue(new AttributeType("test"), new Attribute("EmptyPlaceholder", "CORE", ""),
                    AttributeKey.getInstance("EmptyPlaceholder", "CORE"), getTreeNode(), "EmptyPlaceholder",
                    new ColumnConfig(100, "EmptyPlaceholder", "EmptyPlaceholder", AttributeKey.getInstance(
                            "EmptyPlaceholder", "CORE"), ENTITY_GROUP_TYPE, false, false, new AttributeType(
                            "EmptyPlaceholder"), ""));
        }
        else
        {
            value = new GroupCellValue(
                    this,
                    new AttributeType("test"),
                    getTreeNode().getEntityHandle().getEntity()
                            .getAttribute(AttributeKey.getInstance("DisplayedName", "CORE")),
                    AttributeKey.getInstance("DisplayedName", "CORE"), getTreeNode(), "DisplayedName", new ColumnConfig(
                            100, "DisplayedName", "DisplayedName", AttributeKey.getInstance("DisplayedName", "CORE"),
                            ENTITY_GROUP_TYPE, false, false, new AttributeType("test"), "")

            );
        }
        return value;
    }

    public List<GroupRowWrapper> getGroupChildren()
    {
        List<GroupRowWrapper> groupChildren = new ArrayList<GroupRowWrapper>();
        for (Object o : getChildren())
        {
            if (o instanceof GroupRowWrapper)
            {
                groupChildren.add((GroupRowWrapper) o);
            }
        }
        return groupChildren;
    }

    public AttributeType getType()
    {
        return type;
    }

    public AttributeKey getAttribute()
    {
        return attribute;
    }

    /**
     * Counts leaf rows, not subgroups: with nested groups it sums their counts, otherwise it
     * returns the number of direct children. A group whose subgroups hold 2 and 3 rows yields 5.
     */
    public int getGroupedRowsCount()
    {
        if (getChildren().isEmpty())
            return 0;
        List<GroupRowWrapper> children = getGroupChildren();
        if (!children.isEmpty())
        {
            int content = 0;
            for (GroupRowWrapper o : children)
            {
                content += o.getGroupedRowsCount();
            }
            return content;
        }
        else
        {
            return getChildren().size();
        }

    }

    public Comparable getGroupComparable()
    {
        return groupComparable;
    }

    public ColumnConfig getGroup()
    {
        return group;
    }

    @Override
    public boolean removeChild(Object o)
    {
        boolean result = super.removeChild(o);
        // An emptied group detaches itself from its parent; if that parent is also a
        // GroupRowWrapper, its own removeChild repeats the check, so a chain of empty groups is
        // pruned upward.
        if (getGroupedRowsCount() == 0 && getParent() != null)
        {
            getParent().removeChild(this);
        }
        return result;
    }
}
