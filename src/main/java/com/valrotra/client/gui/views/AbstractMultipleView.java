package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.Icon;

import org.apache.log4j.Logger;

public abstract class AbstractMultipleView extends AbstractViewContainerView implements IMultipleView
{
    /**
     * popup menu attribute: integrate the current view's popup menu into this view's one.
     */
    public static final String INTEGRATE_POPUP_FOR_CHILD = "integratePopupForChild";
    /**
     * popup menu attribute: use the popup menu of the current view.
     */
    public static final String HANDLE_POPUP_FOR_CHILD = "handlePopupForChild";

    private static Logger log = Logger.getLogger(AbstractMultipleView.class);

    protected CfgNode popupMenuNode;

    /**
     * create a multiple view with the given parent view and layout manager
     * 
     * @param parent
     *            the parent view
     * @param layout
     *            the layout manager for this view
     * @param description
     *            the view's description
     */
    public AbstractMultipleView(IView parent, LayoutManager layout, ViewDescription description)
    {
        super(parent, layout, description);
    }

    /**
     * create a multiple view without a parent view and with the given layout manager
     * 
     * @param layout
     *            the layout manager for this view
     * @param description
     *            the view's description
     */
    public AbstractMultipleView(LayoutManager layout, ViewDescription description)
    {
        super(layout, description);
    }

    /**
     * create a multiple view with the given parent view and the default layout manager.
     * 
     * @param parent
     *            the parent view
     * @param description
     *            the view's description
     */
    public AbstractMultipleView(IView parent, ViewDescription description)
    {
        super(parent, description);
    }

    /**
     * create a multiple view with the default layout manager and without a parent view.
     * 
     * @param description
     *            the view's description
     */
    public AbstractMultipleView(ViewDescription description)
    {
        super(description);
    }

    protected IView getView(Component panel)
    {
        // Matches by identity of the content component, not by equality; null if no contained view
        // owns the panel.
        Collection<IView> containedViews = collectContainedViews();
        for (IView view : containedViews)
        {
            if (view.getContent() == panel)
            {
                return view;
            }
        }

        return null;
    }

    @Override
    public void collectViews(Views views, IViewFilter filter)
    {
        super.collectViews(views, filter);
        // Contained views add their own views after this one, so the result lists the container
        // before its children.
        for (IView view : collectContainedViews())
        {
            view.collectViews(views, filter);
        }
    }

    public void addView(IView view)
    {
        containedViews.add(view);
    }

    @Override
    public void configure(final CfgNode node) throws CfgException
    {
        super.configure(node);

        // Kept as null when the attribute is missing.
        delayedSelectionEvent = node.getAttribute("propagateActivationForDelayedSelectionEvent", null);

        // Without a "popupmenu" child, getContextMenu returns null whatever the parent class
        // offers.
        popupMenuNode = CfgTools.getChild(node, "popupmenu");
    }

    /**
     * delivers the current view as a singleton to get the eventual selection changed commands activated.
     */
    @Override
    protected IView[] getViewsToActivate()
    {
        // Only the visible child is activated; with no current view an empty array is returned.
        return getCurrentView() == null ? NO_VIEWS : new IView[] {getCurrentView()};
    }

    /**
     * if the view has changed, execute the onActivate for this one.
     */
    protected void fireCurrentViewChanged()
    {
        IView currentView = getCurrentView();

        if (currentView != null)
        {
            currentView.executeOnActivate();
        }
    }

    protected ContextMenu getCurrentViewContextMenu()
    {
        IView currentView = getCurrentView();

        return currentView == null ? null : currentView.getContextMenu();
    }

    /**
     * delivers the current view's menu, the super class's menu, or an integrated version of this view's and the current view's menus,
     * depending on the popup menu configuration.
     */
    @Override
    public ContextMenu getContextMenu()
    {
        if (popupMenuNode == null)
        {
            return null;
        }

        // handlePopupForChild wins over integratePopupForChild when both are set.
        if (Getter.getBooleanAttribute(popupMenuNode, HANDLE_POPUP_FOR_CHILD, false))
        {
            return getCurrentViewContextMenu();
        }

        if (!Getter.getBooleanAttribute(popupMenuNode, INTEGRATE_POPUP_FOR_CHILD, false))
        {
            return super.getContextMenu();
        }

        HashMap<String, Object> additionalParameters = new HashMap<>();
        additionalParameters.put("target", this);
        // The additionalParameters map is kept by reference, so later changes to its "target"
        // entry can reach the menu.
        ContextMenu contextMenu = new ContextMenu(this, new Command[0], getPerspective().getPerspectiveName(), SelectionContext
                .getInstance().getSelection(), null, additionalParameters, true);
        contextMenu.addFromNodeChildren(popupMenuNode);

        IView currentView = getCurrentView();

        if (currentView == null)
        {
            return contextMenu;
        }

        CfgNode currentViewmenuNode = CfgTools.getChild(currentView.getCfgNode(), "popupmenu");
        if (currentViewmenuNode != null)
        {
            // A separator is added only if this view's own entries produced any content.
            if (contextMenu.hasContent())
            {
                contextMenu.addSeparator();
            }

            // The child's menu node is copied so that setting name and icon does not change the
            // child's configuration.
            CfgNode copiedMenu = currentViewmenuNode.copy(null);
            copiedMenu.setAttribute("name", currentView.getDisplay());

            Icon icon = currentView.getSmallIcon();
            if (icon != null)
            {
                copiedMenu.setAttribute("icon", icon.toString());
            }

            // Retargets the shared parameters so the submenu's commands act on the current child
            // instead of this container.
            additionalParameters.put("target", currentView);
            contextMenu.addSubmenu(copiedMenu);
        }

        return contextMenu;
    }

}
