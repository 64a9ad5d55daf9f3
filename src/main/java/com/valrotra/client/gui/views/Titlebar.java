/*
 * Builds a title strip from a configuration node. A left panel holds a static label and a category
 * label. A right panel holds any configured fields plus a 2x2 grid of user and perspective icons
 * and names. An optional row of widgets sits centered in the middle. configure creates all labels,
 * so setUsername, setPerspectiveName, setCategoryDisplay and setStaticDisplay need configure to
 * have run first, and configure returns before creating them for an outline view. Category text or
 * icon fixed by the configuration is kept against setCategoryDisplay unless the caller asks to
 * overwrite it.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.toolbar.WidgetGroupBuilder;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.gui.widgets.Widgets;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * View object that contains a title element.
 */
@SuppressWarnings("serial")
class Titlebar extends AbstractSimpleView implements ITitlebar
{

//----------------------------------------------------------------------------
// Class Attributes
//----------------------------------------------------------------------------

    /**
     * Log object for this class.
     */
    private static Logger log = Logger.getLogger(Titlebar.class);

//----------------------------------------------------------------------------
// Instance Attributes
//----------------------------------------------------------------------------

    private JLabel perspectiveLabel;
    private JLabel usernameLabel;
    private JLabel categoryLabel;
    private JLabel staticLabel;

    // set when the category text or icon is fixed by the configuration
    private boolean staticCategoryDisplay = false;
    private boolean staticCategoryIcon = false;

    /**
     * Fields created by addField, in configuration order, kept so dismiss can release each one.
     */
    private Vector<IViewField> fields = new Vector<IViewField>();

    /**
     * Stays null unless the configuration has a "widgets" child; dismiss and updateComponentTreeUI
     * check for that.
     */
    private Widgets widgets;

//----------------------------------------------------------------------------
//Construction
//----------------------------------------------------------------------------

    /**
     * Creates a new titlebar.
     *
     * @param id
     *            the id of the titlebar
     */
    public Titlebar(String id)
    {
        this(null, id);
    }

    /**
     * Creates a new titlebar.
     *
     * @param parent
     *            the parent view
     * @param id
     *            the id of the titlebar
     */
    public Titlebar(IView parent, String id)
    {
        super(parent, new ViewDescription("titlebar", id));
    }

    /**
     * Sets the displayed user name to the given parameter.
     *
     * @param user
     *            the name of the user
     */
    @Override
    public void setUsername(String user)
    {
        // Null, empty or whitespace-only names clear the label, while any other name is shown
        // untrimmed, so " admin " keeps its spaces.
        if (user != null && !"".equals(user.trim()))
        {
            usernameLabel.setText(user);
        }
        else
        {
            usernameLabel.setText("");
        }
    }

    /**
     * Sets the perspective name to the given parameter.
     *
     * @param perspective
     *            the name of the perspective
     */
    @Override
    public void setPerspectiveName(String perspective)
    {
        // Same rule as setUsername: null or blank clears the label, anything else is shown as
        // given.
        if (perspective != null && !"".equals(perspective.trim()))
        {
            perspectiveLabel.setText(perspective);
        }
        else
        {
            perspectiveLabel.setText("");
        }
    }

    /**
     * Sets the category display to the given parameters.
     *
     * @param category
     *            the title of the category
     * @param categoryIcon
     *            the icon of the category
     * @param overwriteStaticCategoryDisplay
     *            whether to replace a statically configured category display
     */
    @Override
    public void setCategoryDisplay(String category, Icon categoryIcon, boolean overwriteStaticCategoryDisplay) {
        // A non-null category sets the text and also the icon, even a null icon, while a null
        // category clears both. Text and icon are guarded separately, so with only the icon
        // configured and overwrite false, "Orders" replaces the text and the icon stays.
        if (category != null) {
            if (!staticCategoryDisplay || overwriteStaticCategoryDisplay) {
                categoryLabel.setText(category);
            }

            if (!staticCategoryIcon || overwriteStaticCategoryDisplay) {
                categoryLabel.setIcon(categoryIcon);
            }
        } else {
            if (!staticCategoryDisplay || overwriteStaticCategoryDisplay) {
                categoryLabel.setText("");
            }

            if (!staticCategoryIcon || overwriteStaticCategoryDisplay) {
                categoryLabel.setIcon(null);
            }
        }
    }


    @Override
    public void setStaticDisplay(String newstaticDisplay, Icon newstaticIcon) {
            // Replaces text and icon with no static check, unlike setCategoryDisplay.
            staticLabel.setText(newstaticDisplay);
            staticLabel.setIcon(newstaticIcon);
    }

    private void addField(CfgNode node, JPanel panel) throws CfgException {

        // A field node without attributes becomes an empty horizontal Box, which still takes one
        // grid cell as a spacer.
        if (node.getAttributeNames().isEmpty()) {
            panel.add(new Box(BoxLayout.X_AXIS));
            return;
        }

        try {
            // Without a "class" attribute SessionParameterField is used. The named class is loaded
            // through ResourceLoader and needs a no-argument constructor for newInstance.
            String classname = node.getAttribute("class", SessionParameterField.class.getName()); //$NON-NLS-1$
            Class fieldClass = ResourceLoader.getInstance().classForName(classname);
            IViewField field = (IViewField) fieldClass.newInstance();
            // If configure, getComponent or panel.add throws, the field is not recorded in fields,
            // so dismiss will not reach it.
            field.configure(this, node);
            panel.add(field.getComponent());
            fields.add(field);
        } catch (Exception e) {
            // Any failure, including a missing class or one that is not an IViewField, becomes a
            // CfgException for this node and aborts the whole configure.
            throw new CfgException(node, "Unable to create instance of IViewField", e); //$NON-NLS-1$
        }
    }

    @Override
    public void configure(CfgNode cfgNode) throws CfgException
    {
        // Base configuration runs first; for an outline the method returns here and every label
        // field stays null.
        super.configure(cfgNode);

        if (isOutline())
        {
            return;
        }

        // Labels.
        JPanel panel = ComponentFactory.PANEL.create(this, getLocal(), new GridLayout(2, 2));

        perspectiveLabel = ComponentFactory.LABEL.create(this, getLocal(), "", null, SwingConstants.LEFT);
        usernameLabel = ComponentFactory.LABEL.create(this, getLocal(), "", null, SwingConstants.LEFT);

        // Title labels carry no text, only an icon with a 5-pixel right gap, so each acts as an
        // icon beside its value label.
        JLabel perspectiveTitle = ComponentFactory.LABEL.create(this, getLocal(), null, null, SwingConstants.RIGHT);



        Icon perspIcon;
        // With showPerspectiveIcon true, which defaults to false, the icon path comes from the
        // perspective; otherwise a fixed application-window icon is loaded.
        if (Getter.getBooleanAttribute(cfgNode, "showPerspectiveIcon", false)) {
            perspIcon = ResourceLoader.getInstance().loadImageIcon(getPerspective().getIcon(), perspectiveTitle.getFont());
        } else {
            perspIcon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/window_application.png", perspectiveTitle.getFont());
        }
        perspectiveTitle.setIcon(perspIcon);
        perspectiveTitle.setBorder(new EmptyBorder(0, 0, 0, 5));


        JLabel usernameTitle = ComponentFactory.LABEL.create(this, getLocal(), null, null, SwingConstants.RIGHT);
        Icon userIcon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/user1.png", usernameTitle.getFont());
        usernameTitle.setIcon(userIcon);
        usernameTitle.setBorder(new EmptyBorder(0, 0, 0, 5));


        // GridLayout(2, 2) fills row by row: user icon and user name on the first row, perspective
        // icon and perspective name on the second.
        panel.add(usernameTitle);
        panel.add(usernameLabel);
        panel.add(perspectiveTitle);
        panel.add(perspectiveLabel);

        JPanel rightPanel = ComponentFactory.PANEL.create(this, getLocal(), new FlowLayout(FlowLayout.RIGHT));
        // Fields go to the left of the 2x2 grid inside the right-aligned FlowLayout panel.
        if (cfgNode.hasChild("field")) {
            JPanel fieldsPanel = createFields();

            try {
                // The default of -1 keeps the panel's own preferred width. Any other value fixes
                // the width and keeps the computed height. Errors are only logged, and the panel
                // is still added.
                int width = Getter.getIntAttribute(cfgNode, "preferredFieldsWidth", -1);
                if (width != -1) {
                    fieldsPanel.setPreferredSize(new Dimension(width, fieldsPanel.getPreferredSize().height));
                }
            }
            catch (Exception ex) {
                log.error("Error extracting preferred width for fields panel", ex);
            }

            rightPanel.add(fieldsPanel);
        }
        rightPanel.add(panel);

        categoryLabel = ComponentFactory.LABEL.create(this,getLocal());

        // A configured icon or display text marks that part as static, so later setCategoryDisplay
        // calls without the overwrite flag leave it in place.
        if (cfgNode.hasChild("icon")) {
            String categoryIcon =  cfgNode.getChild("icon").getAttribute("value");

            categoryLabel.setIcon(ResourceLoader.getInstance().loadImageIcon(Translations.get(categoryIcon), categoryLabel.getFont()));
            staticCategoryIcon = true;
        }

        if (cfgNode.hasChild("display")) {
            String categoryText =  cfgNode.getChild("display").getAttribute("value");

            categoryLabel.setText(Translations.get(categoryText));
            staticCategoryDisplay = true;
        }

        if (cfgNode.hasChild("description")) {
            String tooltip =  cfgNode.getChild("description").getAttribute("value");

            ComponentFactory.setToolTip(Translations.get(tooltip), categoryLabel);
        }

        staticLabel = ComponentFactory.LABEL.create(this,getLocal());

        // Unlike the category label, the static label sets no flags, so setStaticDisplay always
        // replaces what is set here.
        if (cfgNode.hasChild("staticicon")) {
            String categoryIcon =  cfgNode.getChild("staticicon").getAttribute("value");

            staticLabel.setIcon(ResourceLoader.getInstance().loadImageIcon(Translations.get(categoryIcon), staticLabel.getFont()));
        }

        if (cfgNode.hasChild("staticdisplay")) {
            String categoryText =  cfgNode.getChild("staticdisplay").getAttribute("value");

            staticLabel.setText(Translations.get(categoryText));
        }

        JPanel leftPanel = ComponentFactory.PANEL.create(this, getLocal(), new FlowLayout(FlowLayout.LEFT));

        leftPanel.add(staticLabel);
        leftPanel.add(categoryLabel);

        getContent().add(leftPanel, BorderLayout.WEST);
        getContent().add(rightPanel, BorderLayout.EAST);

        //filler
        JPanel filler = ComponentFactory.PANEL.create(this, getLocal());


        if (cfgNode.hasChild("widgets")) {
            widgets = new Widgets();

            ArrayList<CfgNode> nodes = new ArrayList<CfgNode>();
            ArrayList<JComponent> items = new ArrayList<JComponent>();

            Collection<CfgNode> children = cfgNode.getChild("widgets").getChildren();
            for (CfgNode widgetNode : children) {
                // Children not recognised by WidgetFactory, and those for which create returns
                // null, are skipped, so nodes and items stay aligned index by index for
                // arrangeHorizontal.
                if (WidgetFactory.instance().isWidget(widgetNode)) {
                    IWidget widget = WidgetFactory.instance().create(this, widgetNode);
                    if (widget != null) {
                        widgets.add(widget);

                        items.add(widget.getComponent());
                        nodes.add(widgetNode);
                    }
                }
            }

            JPanel widgetsPanel = ComponentFactory.PANEL.create(this, getLocal());

            WidgetGroupBuilder.arrangeHorizontal(widgetsPanel, nodes, items);

            // Columns give 4dlu margins left and right with the widget panel filling the growing
            // middle column. Growing rows above and below center the widget row vertically in the
            // filler.
            new DefaultFormBuilder(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu:grow, pref, 4dlu:grow"), filler)
                        .add(widgetsPanel, new CellConstraints().xy(2, 2));
        }

        // The filler is added to the center even without widgets, so it fills the space between
        // the left and right panels.
        getContent().add(filler, BorderLayout.CENTER);
    }

    private JPanel createFields() throws CfgException {
        CfgNode[] fieldNodes = cfgNode.getChildren("field");

        int nodeCount = fieldNodes.length;
        // if nodecount is odd we need an even number of labels
        int necessaryFields = nodeCount % 2 == 1 ? nodeCount + 1 : nodeCount;

        // Two rows, with half the rounded-up field count as columns. For example, 5 fields give
        // necessaryFields 6 and GridLayout(2, 3), leaving one cell empty. Only called when at
        // least one "field" child exists.
        JPanel fieldPanel = ComponentFactory.PANEL.create(this, getLocal(), new GridLayout(2, necessaryFields / 2));

        for (CfgNode fieldNode : fieldNodes) {
            addField(fieldNode, fieldPanel);
        }

        return fieldPanel;
    }

//----------------------------------------------------------------------------
// Overridden Methods
//----------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initContext() throws CfgException
    {
        // The base context is set first and then overridden. Outside a subcomposite the titlebar
        // may be auto-hidden, docked and floated. In every case it cannot be maximized, tabbed or
        // show its own title bar.
        super.initContext();

        if (!ViewUtils.isInSubcomposite(this)) {
            context.setAutoHidable(true);
            context.setDockable(true);
            context.setFloatable(true);
        }

        context.setMaximizable(false);
        context.setShowTitleBar(false);
        context.setTabbable(false);

        context.setInitMode(4);
        context.setInitSide(4);
        context.setInitIndex(0);
    }


    @Override
    public void dismiss() {
        // Dismiss hooks run first, then each field and the widgets are released, and the base
        // dismiss runs last.
        executeOnDismiss();
        for (int i = 0; i < fields.size(); i++) {
            fields.elementAt(i).dismiss();
        }

        if (widgets != null) {
            widgets.dismiss();
        }

        super.dismiss();
    }


    @Override
    public void updateComponentTreeUI() {
        // Widgets get their own refresh before the base view's update; the null check covers
        // configurations without a "widgets" child.
        if (widgets != null) {
            widgets.updateComponentTreeUI();
        }
        super.updateComponentTreeUI();
    }

}
