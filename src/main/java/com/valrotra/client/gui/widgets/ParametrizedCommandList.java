/*
 * Builds a panel holding a parameter component, a button component and a command list, all
 * configured against one pcl object created in configure. configure rejects legacy <command>
 * children, configures the three parts, loads the list entries, places the parts according to the
 * parameter's position, and then lets the pcl initialise from the node. dismiss requires configure
 * to have run, since pcl is only assigned there.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ParametrizedCommandList extends AbstractWidget
{
    private static Logger log = Logger.getLogger(ParametrizedCommandList.class);

    private IPCL pcl;

    protected JPanel panel;

    public static final String PARAMETER_ELEMENT   = "parameter";
    public static final String VERTICAL_SPACING    = "verticalSpacing";
    public static final String HORIZONTAL_SPACING    = "horizontalSpacing";

    @Override
    public void configure(IView view, CfgNode node) throws CfgException
    {
        super.configure(view, node);

        // Checked before anything is built, so a legacy configuration fails with a CfgException
        // before any panel or part exists.
        if (node.hasChild("command"))
        {
            throw new CfgException(node, "Usage of <command> elements to define list entries is no longer supported, use <entry> elements instead.");
        }

        pcl = new PCLImpl(view);

        panel = ComponentFactory.PANEL.create(view, view.getManager().loadLocal(view.getLocal(), node));

        // All three parts must be configured before layoutComponents, which reads each part's
        // component back from the pcl. getChildNode lets a missing child fall back to an empty
        // node.
        new PCLCommandButton().configure(view, getChildNode(node, "button"), pcl);
        new PCLCommandParameter().configure(view, getChildNode(node, "parameter"), pcl);
        new PCLCommandList().configure(view, new ListNode("commandlist"), pcl);

        // The list part already exists here, so it can receive the entries loaded from this node
        // with the current perspective name.
        pcl.getCommandList().setEntries(PCLEntry.loadEntries(node, view.getPerspective().getPerspectiveName()));

        layoutComponents(node);

        pcl.init(node);
    }

    /**
     * Supplies an empty node named after the element when the child is absent, so the part
     * configure methods never receive null.
     */
    private CfgNode getChildNode(CfgNode node, String element)
    {
        return node.hasChild(element) ? node.getChild(element) : new ListNode(element);
    }

    protected String getParameterPosition(CfgNode node)
    {
        String position = getStringAttributeFromChild(node, "parameter", "position", "east");

        if (position.equals("west")) { return "West"; }

        if (position.equals("east")) { return "East"; }

        if (position.equals("south")) { return "South"; }

        if (position.equals("north")) { return "North"; }

        log.warn("unknown position: " + position + ", using default: " + "east");

        return "East";
    }

    /**
     * Odd columns and even rows hold components, and the spacing strings fill the gap column(s)
     * and row. North puts parameter and button in row 2 with the list spanning columns 1 to 3 of
     * row 4. South swaps those rows. East places list, parameter and button in columns 1, 3 and 5.
     * The remaining case, West, uses the order parameter, button, list.
     */
    protected void layoutComponents(CfgNode node)
    {
        String position = getParameterPosition(node);

        String verticalSpacing = node.getAttribute(VERTICAL_SPACING, "2dlu");
        String horizontalSpacing = node.getAttribute(HORIZONTAL_SPACING, "2dlu");

        FormLayout layout = getFormLayout(position, verticalSpacing, horizontalSpacing);

        DefaultFormBuilder builder = new DefaultFormBuilder(layout, panel);

        CellConstraints cc = new CellConstraints();

        JComponent parameterComponent = pcl.getCommandParameter().getComponent();
        JComponent buttonComponent = pcl.getCommandButton().getComponent();
        JComponent listComponent = pcl.getCommandList().getComponent();

        if (position.equals("North"))
        {
            builder.add(parameterComponent, cc.xy(1, 2));
            builder.add(buttonComponent, cc.xy(3, 2));
            builder.add(listComponent, cc.xyw(1, 4, 3));
        } else if (position.equals("South"))
        {
            builder.add(listComponent, cc.xyw(1, 2, 3));
            builder.add(parameterComponent, cc.xy(1, 4));
            builder.add(buttonComponent, cc.xy(3, 4));
        } else if (position.equals("East"))
        {
            builder.add(listComponent, cc.xy(1, 2));
            builder.add(parameterComponent, cc.xy(3, 2));
            builder.add(buttonComponent, cc.xy(5, 2));
        } else
        {
            builder.add(parameterComponent, cc.xy(1, 2));
            builder.add(buttonComponent, cc.xy(3, 2));
            builder.add(listComponent, cc.xy(5, 2));
        }
    }

    /**
     * The first and last rows are empty pref:grow rows that share extra height around the
     * components. Spacing strings such as the default "2dlu" are spliced verbatim into the column
     * and row specs.
     */
    private FormLayout getFormLayout(String position, String verticalSpacing, String horizontalSpacing)
    {
        if (position.equals("North"))
        {
            return new FormLayout("pref:grow, " + horizontalSpacing + ", pref",
                    "pref:grow, fill:pref, " + verticalSpacing + ", pref, pref:grow");
        }
        if (position.equals("South"))
        {
            return new FormLayout("pref:grow, " + horizontalSpacing + ", pref",
                    "pref:grow, pref, " + verticalSpacing + ", fill:pref, pref:grow");
        }
        if (position.equals("East"))
        {
            return new FormLayout("pref:grow, " + horizontalSpacing + ", pref:grow, " + horizontalSpacing + ", pref",
                    "pref:grow, fill:pref, pref:grow");
        }
        return new FormLayout("pref:grow, " + horizontalSpacing + ", pref, " + horizontalSpacing + ", pref:grow", "pref:grow, fill:pref, pref:grow");
    }

    @Override
    public void dismiss()
    {
        pcl.dismiss();
        super.dismiss();
    }

    private static String getStringAttributeFromChild(CfgNode node, String key, String attribute,
            String defaultValue)
    {
        return node.hasChild(key) ? node.getChild(key).getAttribute(attribute, defaultValue)
                : defaultValue;
    }

    @Override
    public JComponent getComponent()
    {
        return panel;
    }
}
