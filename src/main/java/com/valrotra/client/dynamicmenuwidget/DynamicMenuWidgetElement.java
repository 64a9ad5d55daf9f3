/*
 * Holds the settings and the built Swing parts for one entry of a dynamic menu bar, created around
 * its configuration node. Fields are filled through setters, and the visual parts are attached
 * afterwards: a HoverButton for non-widget types, an IWidget for WIDGET, and separator components.
 * The layout queries read whichever of these parts matches the type. Separator nodes become
 * components only when createSeparators runs, and the separator query methods read flags that this
 * call stores on those components. An element may also carry nested elements.
 */
package com.valrotra.client.dynamicmenuwidget;

import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.tools.SeparatorPanel;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DynamicMenuWidgetElement
{
    private DynamicMenuWidgetElementType type; 
    private ElementVisibility visibility;
    private boolean showText;
    private boolean showIcon;
    private boolean textBelowIcon;
    private String buttonText; 
    private String buttonShortText; 
    private String icon; 
    private String extraIcon; 
    private Command command;
    private IWidget widget;
    private HoverButton button;
    /**
     * This is null until set, and hasSeparator treats null and empty alike. The separators list
     * stays null until createSeparators builds one component per node.
     */
    private List<CfgNode> separatorNodes = null;
    private List<JComponent> separators = null;
    /**
     * Null means no nested elements; containsElements also reports false for an empty list.
     */
    private List<DynamicMenuWidgetElement> containedElements = null;
    private int maxWidth;
    private int minWidth;
    private CfgNode node;
    
    public DynamicMenuWidgetElement(CfgNode node)
    {
        this.node = node;
    }
    
    public String getIcon()
    {
        return icon;
    }

    
    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    
    public String getExtraIcon()
    {
        return extraIcon;
    }

    
    public void setExtraIcon(String extraIcon)
    {
        this.extraIcon = extraIcon;
    }

    
    public HoverButton getButton()
    {
        return button;
    }

    
    public void setButton(HoverButton button)
    {
        this.button = button;
    }

    
    public void setType(DynamicMenuWidgetElementType type)
    {
        this.type = type;
    }

    
    public DynamicMenuWidgetElementType getType()
    {
        return type;
    }

    
    public String getButtonText()
    {
        return buttonText;
    }
    
    public void setButtonText(String buttonText)
    {
        this.buttonText = buttonText;
    }
    
    public String getButtonShortText()
    {
        return buttonShortText;
    }

    
    public void setButtonShortText(String buttonShortText)
    {
        this.buttonShortText = buttonShortText;
    }

    /**
     * Returns true when the command's iconbar parameter evaluates true, with showText passed as
     * the second argument of that lookup, or when showText itself is true. Without a command, only
     * showText counts.
     */
    public boolean isShowText()
    {
        // If the command has displayIconAndTextInIconbar=true, the text is shown
        if( (command != null && command.getParameter().getBooleanParameter( "displayIconAndTextInIconbar", showText )))
            return true;
        
        return showText;
    }

    
    public void setShowText(boolean showText)
    {
        this.showText = showText;
    }

    public boolean isTextBelowIcon()
    {
        return textBelowIcon;
    }

    
    public void setTextBelowIcon(boolean textBelowIcon)
    {
        this.textBelowIcon = textBelowIcon;
    }

    
    public ElementVisibility getVisibility()
    {
        return visibility;
    }

    
    public void setVisibility(ElementVisibility visibility)
    {
        this.visibility = visibility;
    }

    
    public Command getCommand()
    {
        return command;
    }


    
    public void setCommand(Command commands)
    {
        this.command = commands;
    }


    
    public int getMaxWidth()
    {
        return maxWidth;
    }


    
    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }


    
    public int getMinWidth()
    {
        return minWidth;
    }


    
    public void setMinWidth(int minWidth)
    {
        this.minWidth = minWidth;
    }


    public boolean isShowIcon()
    {
        return showIcon;
    }

    
    public void setShowIcon(boolean showIcon)
    {
        this.showIcon = showIcon;
    }
    
    public boolean hasSeparator()
    {
        return separatorNodes != null && !separatorNodes.isEmpty();
    }
    
    public List<JComponent> getSeparators()
    {
        return separators;
    }
    
    /**
     * Builds the components in the same order as separatorNodes and replaces any earlier list.
     * When there are no nodes it returns at once and leaves separators untouched.
     */
    public void createSeparators(int maxHeight, Color background, Color defaultSeparatorColor) throws CfgException
    {
        if (!hasSeparator())
        {
            return;
        }

        separators = new ArrayList<>(separatorNodes.size());
        for (CfgNode separatorNode : separatorNodes)
        {
            JComponent separatorComponent;
            String type = separatorNode.getAttribute("type", (String) null);
            // A node without a type falls back to its visible flag: visible=true gives a line, and
            // false or absent gives empty space.
            if (type == null)
            {
                type = Getter.getBooleanAttribute(separatorNode, "visible", false) ? "line" : "empty";
            }
            
            switch (type)
            {
            case "line":
                separatorComponent = createLineSeparator(maxHeight, background, defaultSeparatorColor, false);
                break;
            case "gradientline":
                separatorComponent = createLineSeparator(maxHeight, background, defaultSeparatorColor, true);
                break;
            case "empty":
                // An empty separator is a transparent panel of the given width (8 when unset) and
                // the full bar height. For example, a width of 12 with maxHeight 40 gives a 12x40
                // gap.
                int width = Getter.getIntAttribute(separatorNode, "width", 8);
                JPanel panel = new JPanel();
                panel.setSize(width, maxHeight);
                panel.setPreferredSize(new Dimension(width, maxHeight));
                panel.setOpaque(false);
                separatorComponent = panel;
                break;
            default:
                // An unknown type aborts the whole call, and separators then holds only the
                // components built before that node.
                throw new CfgException(separatorNode,"invalid separator type");
            }
            
            // The flags are stored as client properties so that isFirstSeparatorGenerated and
            // hasSeparatorVisibleOnlyInOverflow can read them from the components without the
            // nodes.
            separatorComponent.putClientProperty("grow", Getter.getBooleanAttribute(separatorNode, "grow", false));
            separatorComponent.putClientProperty("generated", Getter.getBooleanAttribute(separatorNode, "generated", false));
            separatorComponent.putClientProperty("showInOverflowOnly", Getter.getBooleanAttribute(separatorNode, "showInOverflowOnly", false));
            
            separators.add(separatorComponent);
        }
    }
    
    protected JComponent createLineSeparator(int maxHeight, Color background, Color defaultSeparatorColor, boolean gradient)
    {
        // Uses insets of 5 above and below and 1 at the sides. The gradient flag is the only
        // difference between the line and gradientline types.
        SeparatorPanel separator = new SeparatorPanel(new Insets(5, 1, 5, 1), maxHeight, true);
        separator.setBackground(background);
        separator.setForeground(defaultSeparatorColor);
        separator.setGradient(gradient);
        return separator;
    }

    public List<CfgNode> getSeparatorNodes()
    {
        return separatorNodes;
    }

    public void setSeparatorNodes(List<CfgNode> separatorNodes)
    {
        this.separatorNodes = separatorNodes;
    }

    public IWidget getWidget()
    {
        return widget;
    }

    
    public void setWidget(IWidget widget)
    {
        this.widget = widget;
    }
    
    public JComponent getLayoutComponent()
    {
        // A widget element lays out its widget's component; every other type lays out the button,
        // which is null until setButton is called.
        if (type==DynamicMenuWidgetElementType.WIDGET)
        {
            return widget == null ? null : widget.getComponent();
        } else {
            return button;
        }
    }
    
    public int getPreferredWidth()
    {
        // Returns 0 when the matching component is not built yet, so an unbuilt element counts as
        // zero width.
        if (type==DynamicMenuWidgetElementType.WIDGET)
        {
            return widget==null ? 0 : widget.getComponent().getPreferredSize().width;
        } else {
            return button==null ? 0 : button.getPreferredSize().width;
        }
    }

    public CfgNode getNode()
    {
        return node;
    }

    public boolean containsElements()
    {
        return containedElements != null && !containedElements.isEmpty();
    }

    public void setContainedElements(List<DynamicMenuWidgetElement> containedElements)
    {
        this.containedElements = containedElements;
    }

    public List<DynamicMenuWidgetElement> getContainedElements()
    {
        return containedElements;
    }
    
    /**
     * The checks run in this order. A hidden icon gives 0. Otherwise a built button's icon decides
     * the height. Otherwise the icon resource is loaded at configuredIconHeight, and with no icon
     * name the result is 0. The configured height therefore matters only before a button exists.
     */
    public int getIconHeight(int configuredIconHeight)
    {
        if (!showIcon)
        {
            return 0;
        }
        
        if (button != null && button.getIcon() != null)
        {
            return button.getIcon().getIconHeight();
        }
        
        return icon != null ? ResourceLoader.getInstance().loadImageIcon(icon, configuredIconHeight).getIconHeight() : 0;
    }

    /**
     * Needs createSeparators to have run, because it reads the generated flag of the first built
     * component while hasSeparator checks only the nodes.
     */
    public boolean isFirstSeparatorGenerated()
    {
        return hasSeparator() && GuiTools.getBooleanClientProperty((JComponent) getSeparators().get(0), "generated", false);
    }
    
    /**
     * Returns true once any built separator carries showInOverflowOnly. Like
     * isFirstSeparatorGenerated, it reads the components, so createSeparators must have run first.
     */
    public boolean hasSeparatorVisibleOnlyInOverflow()
    {
        if (!hasSeparator())
        {
            return false;
        }

        for (JComponent separator : separators)
        {
            if (GuiTools.getBooleanClientProperty(separator, "showInOverflowOnly", false))
            {
                return true;
            }
        }
        return false;
    }
}
