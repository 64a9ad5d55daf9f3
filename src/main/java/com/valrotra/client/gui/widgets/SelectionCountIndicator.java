/*
 * Shows a centred label whose text reads "selected count / browser row count" and whose tooltip
 * describes the selection. configure registers with the global SelectionContext and the server
 * client, and dismiss unregisters from both, so the two calls must pair up. Selection changes,
 * entity removals and state or structure changes all rebuild the label from the current selection
 * through SwingThreadRunner.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.treetable.IBrowserInformation;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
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
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SelectionCountIndicator extends AbstractWidget implements ISelectionListener,
        IEntityListener
{
    public static final String WIDTH = "width";

    private JPanel panel;

    private JLabel selectionLabel;

    @Override
    public void configure(IView view, CfgNode node) throws CfgException
    {
        super.configure(view, node);

        ILocal local = getMergedLocal(node);

        panel = ComponentFactory.PANEL.create(view, local, new BorderLayout());

        selectionLabel = ComponentFactory.LABEL.create(view, local);
        selectionLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        selectionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Starts with empty text and the empty-selection tooltip until a selection event arrives.
        updateSelectionIndicator("", Translations.get("view.statusbar.selection.empty"));

        initSizes(node);

        selectionLabel.setBorder(new EmptyBorder(0, 5, 0, 5));

        panel.add(selectionLabel, BorderLayout.CENTER);

        SelectionContext.getInstance().addSelectionChangedListener(this);
        ServerApi.getClient().addEntityChangedListener(this);
    }

    private void initSizes(CfgNode node)
    {
        // Without a width attribute the label keeps its own sizing. With one, only the width
        // changes and the preferred height is kept.
        if (!node.hasAttribute(WIDTH))
        {
            return;
        }

        // Cloned so the width change is made on a separate Dimension passed to both setters.
        Dimension d = (Dimension) selectionLabel.getPreferredSize().clone();

        d.width = Getter.getIntAttribute(node, WIDTH, 150);

        selectionLabel.setMinimumSize(d);
        selectionLabel.setPreferredSize(d);
    }

    @Override
    public void dismiss()
    {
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
     * Entity events ignore their argument and re-read the current selection from SelectionContext.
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
     * One selected handle shows its own text. More handles show the primary handle's text followed
     * by "[...]", so three selected orders might read "Order 7[...]".
     */
    static String getText(EntitySelection handles, BrowserConfig browserConfig)
    {
        if (handles.getMultiSelection().length == 1)
        {
            return getText(handles.getSelection(), browserConfig);
        }

        return getText(handles.getSelection(), browserConfig) + "[...]";
    }

    /**
     * Uses the browser config's selection-indicator attribute when the handle has it. Otherwise,
     * or when no config was found, it uses the entity's display text.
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
        // The view name stays "default" unless the handle's view is an IBrowserInformation that
        // returns a config for it. The lookup then goes by entity type, view name and element
        // name.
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
     * Yields the row count of the handle's view when it is an IBrowser and "*" otherwise, so the
     * label reads "3 / 42" or "3 / *".
     */
    static String getBrowserSize(EntityHandle handle)
    {
        IView view = handle.getEntityView();

        if (view instanceof IBrowser)
        {
            int rowCount = ((IBrowser) view).getRowCount();

            return rowCount + "";
        }
        return "*";
    }

    private void updateSelection(final EntitySelection selection)
    {
        SwingThreadRunner.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                EntityHandle[] handles = selection.getMultiSelection();

                // A null array, an empty array or a null first handle all count as an empty
                // selection.
                boolean empty = handles == null || handles.length == 0 || handles[0] == null;

                if (empty)
                {
                    updateSelectionIndicator("", Translations.get("view.statusbar.selection.empty"));
                } else
                {
                    IView view = selection.getSelection().getEntityView();

                    // Returns early when the primary handle's view has no parent, leaving the
                    // previous text and tooltip in place.
                    if (view.getParent() == null)
                    {
                        // view's already been closed
                        return;
                    }

                    // The count uses the full multi-selection length, while the row count and
                    // tooltip come from the primary handle.
                    updateSelectionIndicator(selection.getMultiSelection().length + " / "
                            + getBrowserSize(selection.getSelection()),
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

    private void updateSelectionIndicator(final String message, final String tooltip)
    {
        // Calls made before configure has created the label are ignored.
        if (selectionLabel == null)
        {
            return;
        }

        SwingThreadRunner.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                selectionLabel.setText(message);
                ComponentFactory.setToolTip(tooltip, selectionLabel);
            }
        });
    }

}
