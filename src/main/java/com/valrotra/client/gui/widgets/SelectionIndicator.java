/*
 * Shows a status label with the primary selected entity's icon, optionally annotated by overlay
 * providers, and text describing the selection, repeated as the tooltip. configure registers with
 * SelectionContext and the server client and attaches a mouse handler. dismiss removes all three,
 * so it must follow configure. Every selection or entity event rebuilds the label from the current
 * selection through SwingThreadRunner.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.IOverlayProvider;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.treetable.IBrowserInformation;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewBackgroundMouseHandler;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ISelectionListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SelectionIndicator extends AbstractWidget implements ISelectionListener,
        IEntityListener
{
    public static final String WIDTH = "width";

    private JPanel panel;

    private JLabel selectionLabel;

    private ViewBackgroundMouseHandler mouseHandler;

    @Override
    public void configure(IView view, CfgNode node) throws CfgException
    {
        super.configure(view, node);

        ILocal local = getMergedLocal(node);

        panel = ComponentFactory.PANEL.create(view, local, new BorderLayout());

        selectionLabel = ComponentFactory.LABEL.create(view, local);
        // No icon and the empty-selection text are shown until the first event.
        updateSelectionIndicator(null, Translations.get("view.statusbar.selection.empty"));

        initSizes(node);

        selectionLabel.setBorder(new EmptyBorder(0, 5, 0, 5));

        panel.add(selectionLabel, BorderLayout.CENTER);

        // The handler instance is kept in a field so dismiss can remove the same listener from the
        // label.
        mouseHandler = new ViewBackgroundMouseHandler(view);
        selectionLabel.addMouseListener(mouseHandler);

        SelectionContext.getInstance().addSelectionChangedListener(this);
        ServerApi.getClient().addEntityChangedListener(this);
    }

    private void initSizes(CfgNode node)
    {
        // Without a width attribute the label keeps its own sizing. With one, only the width of a
        // copy of the preferred size is replaced, so the height is kept.
        if (!node.hasAttribute(WIDTH))
        {
            return;
        }

        Dimension d = (Dimension) selectionLabel.getPreferredSize().clone();

        d.width = Getter.getIntAttribute(node, WIDTH, 150);

        selectionLabel.setMinimumSize(d);
        selectionLabel.setPreferredSize(d);
    }

    @Override
    public void dismiss()
    {
        selectionLabel.removeMouseListener(mouseHandler);
        SelectionContext.getInstance().removeSelectionChangedListener(this);
        ServerApi.getClient().removeEntityChangedListener(this);
        super.dismiss();
    }

    @Override
    public JComponent getComponent()
    {
        return panel;
    }

    /**
     * Entity events ignore their argument and re-read the selection held by SelectionContext.
     */
    public void entityRemoved(Entity entity)
    {
        updateSelection(SelectionContext.getInstance().getSelection());
    }

    public void stateChanged(Entity[] entity)
    {
        updateSelection(SelectionContext.getInstance().getSelection());
    }

    public void structureChanged(Entity[] entity)
    {
        stateChanged(entity);
    }

    @Override
    public void selectionChanged(EntitySelection entitySelection)
    {
        updateSelection(entitySelection);
    }

    /**
     * One handle shows its own text. Several pass the primary handle's text and the count of the
     * others to the "view.statusbar.selection.multi" translation, so three handles give the
     * primary text and "2".
     */
    static String getText(EntitySelection handles, BrowserConfig browserConfig)
    {
        if (handles.getMultiSelection().length == 1)
        {
            return getText(handles.getSelection(), browserConfig);
        }

        return Translations.get("view.statusbar.selection.multi",
                getText(handles.getSelection(), browserConfig),
                Integer.toString(handles.getMultiSelection().length - 1));
    }

    /**
     * The selection-indicator attribute from the browser config is preferred. The entity's display
     * text is used when there is no config or the handle lacks that attribute.
     */
    private static String getText(EntityHandle handle, BrowserConfig browserConfig)
    {
        if (browserConfig == null)
        {
            return handle.getEntity().getDisplay();
        }

        AttributeKey selectionIndicator = browserConfig.getSelectionIndicator();

        if (!handle.hasAttribute(selectionIndicator))
        {
            return handle.getEntity().getDisplay();
        }

        return handle.getAttribute(selectionIndicator).getStringValue();
    }

    /**
     * get the browser config for the browser where the entity is displayed
     */
    static BrowserConfig getBrowserConfig(EntityHandle handle, String configElementName)
    {
        // "default" is used as the view name unless the handle's view is an IBrowserInformation
        // returning a config, whose name then selects the browser config for the entity type.
        IView view = handle.getEntityView();
        String browserView = "default";

        if (view instanceof IBrowserInformation)
        {
            BrowserConfig browserConfigForHandle = ((IBrowserInformation) view).getBrowserConfigForHandle(handle);

            if (browserConfigForHandle != null)
            {
                browserView = browserConfigForHandle.getName();
            }
        }

        return Application.instance().getTypeConfigurationLoader()
                .getBrowserConfig(handle.getEntity().getType(), browserView, configElementName);
    }

    /**
     * Starts from the first handle's entity icon at the label's font. When a root config is given
     * and an "overlayicon" config exists for that type under the root config's name, each overlay
     * provider annotates the icon in order, receiving the previous provider's result.
     */
    private ImageIcon getIcon(EntityHandle[] handles, BrowserConfig rootConfig)
    {
        ImageIcon i = handles[0].getEntity().getIcon().getIcon(ResourceLoader.getInstance(),
                selectionLabel.getFont());

        if (rootConfig == null)
        {
            return i;
        }

        BrowserConfig config = Application.instance().getTypeConfigurationLoader()
                .getBrowserConfig(handles[0].getEntity().getType(), rootConfig.getName(), "overlayicon");

        if (config != null)
        {
            IOverlayProvider[] provider = config.getOverlayConfig();
            for (IOverlayProvider iOverlayProvider : provider)
            {
                i = iOverlayProvider.annotateIcon(i, handles[0]);
            }
        }

        return i;
    }

    private void updateSelection(final EntitySelection selection)
    {
        SwingThreadRunner.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                EntityHandle[] handles = selection.getMultiSelection();

                // A null array, an empty array or a null first handle is treated as no selection.
                boolean empty = handles == null || handles.length == 0 || handles[0] == null;

                if (empty)
                {
                    updateSelectionIndicator(null, Translations.get("view.statusbar.selection.empty"));
                } else
                {
                    IView view = selection.getSelection().getEntityView();

                    // A view without a parent leaves the previous icon and text unchanged.
                    if (view.getParent() == null)
                    {
                        // view's already been closed
                        return;
                    }

                    // The icon uses the "overlayicon" browser config and the text uses
                    // "selection-indicator", both resolved from the primary handle.
                    updateSelectionIndicator(
                            getIcon(handles, getBrowserConfig(selection.getSelection(), "overlayicon")),
                            getSelectionDisplay(selection));
                }
            }
        });
    }

    public static String getSelectionDisplay(EntitySelection selection)
    {
        if (selection == null || selection.isEmpty())
        {
            return "";
        }

        String text = getText(selection, getBrowserConfig(selection.getSelection(), "selection-indicator"));
        return text;
    }

    private void updateSelectionIndicator(final Icon icon, final String text)
    {
        // Ignored until configure has created the label.
        if (selectionLabel == null)
        {
            return;
        }

        SwingThreadRunner.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // A null icon clears the label's icon, so an empty selection shows text only.
                selectionLabel.setIcon(icon);
                selectionLabel.setText(text);
                ComponentFactory.setToolTip(text, selectionLabel);
            }
        });
    }

}
