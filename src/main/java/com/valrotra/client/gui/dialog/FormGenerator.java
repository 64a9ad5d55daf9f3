/*
 * Static helpers that assemble dialog forms in Swing with JGoodies FormLayout. buildFormPanel
 * stacks the grids of a tab description in a single column, letting each grid lay itself out.
 * attachExtension loads an extension class named in the attribute's configuration. When that
 * extension is available, a hover-bordered ButtonInvoker is placed beside the field and hands
 * clicks to the extension's handler. Further helpers build styled collapsible panes, titled
 * separators and a centered read-only header field for info dialogs, which Header returns together
 * with its panel.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.extension.IExtension;
import com.valrotra.client.gui.dialog.extension.IExtensionHandler;
import com.valrotra.client.gui.dialog.extension.IExtensionInvoker;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.TextFieldField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.HeaderComponent;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.client.gui.dialog.model.grid.GridComponent;
import com.valrotra.client.gui.dialog.model.grid.ILayouter;
import com.valrotra.client.gui.tools.IUiUpdateListener;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.pane.CollapsiblePane;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.Constructor;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class FormGenerator
{
    private static Logger log = Logger.getLogger(FormGenerator.class);

    /**
     * Generates the contained GridComponents in the given TabComponent
     * 
     * @param tabDescriptionComponent
     * @param tabPanel
     * @param formPanel
     */
    public static void buildFormPanel(TabComponent tabDescriptionComponent, JPanel tabPanel, final IDialogProvider formPanel)
    {
        // The default column spec is one column at its preferred width but at least 200, growing
        // with the panel.
        buildFormPanel(tabDescriptionComponent, tabPanel, formPanel, "max(pref;200):grow");
    }

    /**
     * Generates the contained GridComponents in the given TabComponent
     * 
     * @param tabDescriptionComponent
     * @param tabPanel
     * @param formPanel
     */
    public static void buildFormPanel(TabComponent tabDescriptionComponent, JPanel tabPanel, IDialogProvider formPanel, String columnLayoutSpezification)
    {
        List<GridComponent> panelComponents = tabDescriptionComponent.getGrids();
        // Collects one row spec per grid. Grid i is later placed in row i+1, so the two line up
        // only when each getRowLayout result describes one row.
        String[] tabRowspecsAry = new String[panelComponents.size()];
        for (int i = 0; i < panelComponents.size(); i++)
        {
            ILayouter layouter = panelComponents.get(i);
            String rowLayout = layouter.getRowLayout();
            tabRowspecsAry[i] = rowLayout;
        }

        // The row specs are joined with ", " through StringUtils.getReadableList into the layout's
        // row spec; the column spec comes from the caller.
        FormLayout tabLayout = new FormLayout(columnLayoutSpezification, StringUtils.getReadableList(tabRowspecsAry, ", "));

        DefaultFormBuilder formBuilder = new DefaultFormBuilder(tabLayout, tabPanel);
        formBuilder.setDefaultDialogBorder();
        // This empty border of 3, 7, 5, 7 (top, left, bottom, right) replaces the default dialog
        // border set on the line before.
        formBuilder.setBorder(BorderFactory.createEmptyBorder(3, 7, 5, 7));
        CellConstraints cc = new CellConstraints();
        for (int i = 0; i < panelComponents.size(); i++)
        {
            ILayouter layouter = panelComponents.get(i);
            IDialogProvider dialogForm = formPanel;
            // Each grid builds its own Swing component from the tab description and the dialog
            // provider, and goes into column 1 of its row.
            JComponent gridComponent = layouter.layout(tabDescriptionComponent, dialogForm, tabPanel);
            formBuilder.add(gridComponent, cc.xy(1, i + 1));
        }
    }

    /**
     * Wraps the component together with an invoker button if the attribute defines an available extension.
     * 
     * @param dialogForm
     * @param attributeComponent
     * @param component
     * @param rowAligment
     * @return the wrapper panel, or the given component if no extension is attached
     */
    public static JComponent attachExtension(IDialogProvider dialogForm, final AttributeComponent attributeComponent,
            JComponent component,
            String rowAligment)
    {
        // Each early return hands back the component untouched. This covers no extension node, a
        // missing or empty class attribute, a class that could not be created, and an extension
        // that reports itself unavailable.
        CfgNode extensionNode = attributeComponent.getExtensionNode();
        if (extensionNode == null)
        {
            return component;
        }
        String extensionClassName = extensionNode.getAttribute("class", null);
        if (extensionClassName == null || extensionClassName.equals(""))
        {
            return component;
        }
        IExtension extension = getExtension(extensionClassName, extensionNode);
        if (extension == null)
        {
            return component;
        }
        boolean available = extension.isAvailable(dialogForm, attributeComponent);
        if (!available)
        {
            return component;
        }
        // The handler is fetched for this dialog and attribute and bound to the button, which
        // calls it on click.
        IExtensionHandler handler = extension.getExtensionHandler(dialogForm, attributeComponent);
        JComponent invoker = createInvoker(dialogForm, attributeComponent, extension, handler);
        return getWrapperPanel(component, invoker, rowAligment);
    }

    private static JPanel getWrapperPanel(JComponent c1, JComponent c2, String rowAligment)
    {
        JPanel wrapperPanel = new JPanel();
        // Transparent so the parent's background shows around the field and button.
        wrapperPanel.setOpaque(false);
        // Two columns at preferred width in one row: the field on the left, the invoker on the
        // right.
        DefaultFormBuilder b2 = new DefaultFormBuilder(new FormLayout("pref, pref", "pref"),
                wrapperPanel);
        CellConstraints cc = new CellConstraints();
        if (c1 != null)
        {
            // The field gets the default horizontal alignment and the caller's vertical alignment;
            // a null component leaves its cell empty.
            b2.add(c1, cc.xy(1, 1, "d, " + rowAligment));
        }
        if (c2 != null)
        {
            b2.add(c2, cc.xy(2, 1));
        }

        return wrapperPanel;
    }

    public static JComponent createInvoker(IDialogProvider dialogForm, AttributeComponent attributeComponent,
            IExtension extension, final IExtensionHandler handler)
    {
        // The button starts without an icon. The icon is set only after colors and font are
        // configured, because the button's font is passed to the icon loader.
        JButton button = new ButtonInvoker(handler, null);
        IGuiContext context = dialogForm.getGuiContext();
        // Styling uses local settings loaded for the attribute's node and the "view" category of
        // the GUI manager.
        ILocal local = context.getManager().loadLocal(attributeComponent.getNode());

        ComponentFactory.configureColorsAndFont(button, context, local,
                context.getManager().getCategory("view"));
        button.setIcon(ResourceLoader.getInstance().loadImageIcon(extension.getIconPath(), button.getFont()));
        return button;
    }

    public static IExtension getExtension(String extensionClassName, CfgNode extensionNode)
    {
        IExtension extension = null;
        try
        {
            // Loaded by name through ResourceLoader, created with its public no-argument
            // constructor, then configured from the extension node.
            Class extensionClass = ResourceLoader.getInstance().classForName(extensionClassName);
            Constructor constructor = extensionClass.getConstructor(new Class[] {});
            extension = (IExtension) constructor.newInstance();
            extension.configure(extensionNode);
        }
        catch (Exception e)
        {
            // Any exception is only logged. A failure before the instance exists returns null,
            // which attachExtension treats as no extension; a failure in configure still returns
            // the created instance.
            log.error(e.getMessage(), e);
        }
        return extension;
    }

    public static CollapsiblePane createCollapsiblePane(IGuiContext context, ILocal local, JComponent content, String title,
            String icon, boolean collapsed, IUiUpdateListener handler)
    {
        // The pane comes from the shared panel factory, with the update listener passed through.
        CollapsiblePane collaps = ComponentFactory.PANEL.createCollapsible(context, local, handler);

        collaps.setStyle(1);
        collaps.setTitle(title);
        collaps.setCollapsible(true);
        collaps.setContentPane(content);
        collaps.setEmphasized(true);
        collaps.setIcon(ResourceLoader.getInstance().loadImageIcon(icon, collaps.getFont()));
        try
        {
            // setCollapsed may be vetoed by a listener; the veto is only logged and the pane is
            // still returned.
            collaps.setCollapsed(collapsed);
        }
        catch (PropertyVetoException e)
        {
            log.error(e);
        }

        return collaps;
    }

    public static JComponent createSeparator(IGuiContext context, ILocal local, String title)
    {
        // Creates a left-aligned titled separator with JGoodies, then applies the dialog styling
        // from ComponentFactory.
        JComponent separator = DefaultComponentFactory.getInstance().createSeparator(title, SwingConstants.LEFT);
        ComponentFactory.configureJGoodiesSeparatorForDialog(context, local, separator);
        return separator;
    }

    /**
     * Result of getHeader: the panel to place, the value field inside it and the header
     * description it was built from.
     */
    static class Header
    {
        private JPanel panel;
        private HeaderComponent component;
        private IValueField field;

        public Header(JPanel panel, IValueField field, HeaderComponent component)
        {
            this.field = field;
            this.panel = panel;
            this.component = component;
        }

        public JPanel getPanel()
        {
            return panel;
        }

        public IValueField getField()
        {
            return field;
        }

        public HeaderComponent getComponent()
        {
            return component;
        }

    }

    public static Header getHeader(IDialogProvider dialogProvider, HeaderComponent headerComponent)
    {
        // Callers get null when there is no header component, when it has no attribute type, or
        // when the dialog is not an info dialog.
        if (headerComponent == null || headerComponent.getAttributeType() == null)
        {
            return null;
        }
        if (!dialogProvider.isForInfo())
        {
            return null;
        }

        IGuiContext context = dialogProvider.getGuiContext();
        ILocal local = context.getManager().loadLocal(headerComponent.getNode());

        // Requested as a text field through the component factory. The field may still be of
        // another type, which is why the TextFieldField branch checks.
        IValueField field = dialogProvider.getComponentFactory().createAttributeField(headerComponent,
                true, false, dialogProvider.getDialogInfo(), dialogProvider.getParentView(), context, "textfield");

        JComponent component = field.getComponent();
        component.setFont(GuiGetter.getFont(context, local, "dialog-formheader-font"));
        component.setForeground(GuiGetter.getColor(context, local, "dialog-formheader-foreground"));
        // No border and no opaque background, so the header text sits directly on the header
        // panel.
        component.setBorder(BorderFactory.createEmptyBorder());
        component.setOpaque(false);
        if (field instanceof TextFieldField)
        {
            field.setEditable(false);
            JTextField textField = ((TextFieldField) field).getTextField();
            // Zero columns lets the preferred width follow the text instead of a fixed column
            // count.
            textField.setColumns(0);
            textField.setHorizontalAlignment(SwingConstants.CENTER);
            ((TextFieldField) field).updateDefaultFontSettings();
        }

        JPanel header = ComponentFactory.PANEL.create(context, local);
        header.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        // One centered column that grows, so the field stays centered across the panel width.
        DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("c:p:g", "p"), header);
        b.add(component, new CellConstraints().xy(1, 1));

        return new Header(header, field, headerComponent);
    }

    /**
     * A flat button used as the extension invoker: no margin, not focusable, with its border drawn
     * only while the mouse is over it.
     */
    public static class ButtonInvoker extends JButton implements IExtensionInvoker
    {
        public ButtonInvoker(final IExtensionHandler handler, Icon icon)
        {
            super(icon);
            setBorderPainted(false);
            setFocusable(false);
            setFocusPainted(false);
            setMargin(new Insets(0, 0, 0, 0));
            addMouseListener(new MouseAdapter()
            {
                /*
                 * (non-Javadoc)
                 * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
                 */
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    setBorderPainted(true);
                }

                /*
                 * (non-Javadoc)
                 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
                 */
                @Override
                public void mouseExited(MouseEvent e)
                {
                    setBorderPainted(false);
                }
            });

            this.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Each click passes this button to the handler as the invoker.
                    handler.handleExtension(ButtonInvoker.this);
                }
            });
        }

        @Override
        public JComponent getComponent()
        {
            // The button serves as its own component for the invoker interface.
            return this;
        }

    }

}
