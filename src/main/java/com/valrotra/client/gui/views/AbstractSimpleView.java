package com.valrotra.client.gui.views;

import java.awt.LayoutManager;

import org.apache.log4j.Logger;

/**
 * the base class for simple views, i.e. views without child views.
 */
public abstract class AbstractSimpleView extends AbstractView
{
    private static Logger log = Logger.getLogger(AbstractSimpleView.class);

    public AbstractSimpleView(IView parent, LayoutManager layout, ViewDescription description)
    {
        super(parent, layout, description);
    }

    public AbstractSimpleView(LayoutManager layout, ViewDescription description)
    {
        super(layout, description);
    }

    public AbstractSimpleView(IView parent, ViewDescription description)
    {
        super(parent, description);
    }

    public AbstractSimpleView(ViewDescription description)
    {
        super(description);
    }

    /**
     * delivers this view, if the view description matches this view's one.
     * 
     * @see IView#get(ViewDescription)
     */
    @Override
    public IView get(ViewDescription viewDesc)
    {
        // A simple view holds no children, so lookup succeeds only on its own description.
        return getDescription().matches(viewDesc) ? this : null;
    }

    /**
     * delivers true if the given description matches this view's one.
     * 
     * @see IView#contains(ViewDescription)
     */
    @Override
    public boolean contains(ViewDescription viewDesc)
    {
        return getDescription().matches(viewDesc);
    }

    /**
     * simply handle the first show.
     * 
     * @see IView#show(ViewDescription)
     */
    @Override
    public void show(ViewDescription viewDesc)
    {
        handleFirstShow();
    }

    /**
     * removes any current selection listener, then dismiss itself.
     * 
     * @see IView#dismiss()
     */
    @Override
    public void dismiss()
    {
        // The selection handler is released and cleared before the base dismiss, so it is not used
        // by a dismissed view.
        if (selectionChangeHandler != null)
        {
            selectionChangeHandler.dismiss();
            selectionChangeHandler = null;
        }

        super.dismiss();
    }

    /**
     * a simple view has no child views.
     * 
     * @see IView#getContainedViews()
     */
    @Override
    public IView[] getContainedViews()
    {
        return NO_VIEWS;
    }

}
