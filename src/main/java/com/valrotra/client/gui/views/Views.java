package com.valrotra.client.gui.views;

import com.valrotra.client.gui.perspectives.GenericPerspective;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A class for storing a number of views keyed by their description. It keeps
 * the views both in a table keyed by description and in the order they were added.
 */
public class Views {
    
    /** table containing the views with their descriptor as key */ 
    private final Hashtable<ViewDescription, IView> components = new Hashtable<ViewDescription, IView> ();
    
    /** helper array to contain the views in the order they were added */
    private final ArrayList<IView> content = new ArrayList<IView>();
    
    /**
     * Returns the view described by <code>componentDesc</code> 
     * or <code>null</code> if this view is not contained.
     * 
     * @param componentDesc The description of the view to return
     * @return The view described by <code>componentDesc</code> 
     * or <code>null</code> if this view is not contained.
     */
    public IView get (ViewDescription componentDesc) {
        return get (componentDesc, false);
    }

    /**
     * Returns the view described by <code>componentDesc</code> 
     * or <code>null</code> if this view is not contained.
     * 
     * @param componentDesc The description of the view to return
     * @param diveDown Whether to also search the child Views for the 
     * component
     * @return The view described by <code>componentDesc</code> 
     * or <code>null</code> if this view is not contained.
     */
    public IView get (ViewDescription componentDesc, boolean diveDown) {
        IView result = null;
        
        // With diveDown each stored view is asked first, and the first one that reports containing
        // the description answers; because Hashtable enumeration order is unspecified, the winner
        // among several matches is not fixed.
        if (diveDown) {
            Enumeration<IView> views = components.elements();
            while (views.hasMoreElements()) {
                IView view = views.nextElement();
                
                if (view.contains(componentDesc)) {
                    result = view.get(componentDesc);
                    break;
                }
            }
        }
        
        // Falls back to the direct table lookup when no child matched or diveDown is false; a
        // child that matches but returns null also ends up here.
        if (result == null) {
            result = components.get(componentDesc);
        }
        
        return result;
    }

    /**
     * Returns whether a view described by <code>componentDesc</code>
     * is contained within this {@link Views} instance.
     * 
     * @param componentDesc The view description to search for
     * @return Whether a view described by <code>componentDesc</code>
     * is contained within this {@link Views} instance.
     */
    public boolean contains (ViewDescription componentDesc) {
        return contains (componentDesc, false);
    }

    /**
     * Returns whether a view described by <code>componentDesc</code>
     * is contained within this {@link Views} instance.
     * 
     * @param componentDesc The view description to search for
     * @param diveDown Whether to also search the child Views for the 
     * component
     * @return Whether a view described by <code>componentDesc</code>
     * is contained within this {@link Views} instance.
     */
    public boolean contains(ViewDescription componentDesc, boolean diveDown) {
        boolean found = false;
        
        // Mirrors get(ViewDescription, boolean): child views are checked before the direct keys,
        // so both methods agree on what diveDown finds.
        if (diveDown) {
            Enumeration<IView> views = components.elements();
            while (views.hasMoreElements()) {
                IView view = views.nextElement();
                
                if (view.contains(componentDesc)) {
                    found = true;
                    break;
                }
            }
        }
        
        if (! found) {
            found = components.containsKey(componentDesc);
        }
        
        return found;
    }
    
    /**
     * Shows the component described by <code>componentDesc</code>
     * 
     * @param componentDesc The description of the view to show 
     */
    public void show(ViewDescription componentDesc) {
        // Every stored view containing the description is told to show it, not only the first one,
        // and a description stored directly in this table is never shown here.
        Enumeration<IView> views = components.elements();
        while (views.hasMoreElements()) {
            IView view = views.nextElement();
            
            if (view.contains(componentDesc)) {
                view.show(componentDesc);
            }
        }
    }

    /**
     * Removes <code>component</code> from this {@link Views} instance.
     * 
     * @param component The view to be removed from this {@link Views} instance
     */
    public void remove (IView component) {
        // The description is the key, so a different view object with an equal description also
        // passes this check, and removing from the list then misses it while the table entry goes.
        if (contains (component.getDescription())) {
            components.remove (component.getDescription());
            content.remove(component);
        }
    }
    
    /**
     * Adds <code>component</code> to this {@link Views} instance if it
     * is not yet contained.
     * 
     * @param component The view to add.
     */
    public void add (IView component) {
        // Duplicates by description are ignored silently, keeping the table and the ordered list
        // the same size.
        if (! contains (component.getDescription())) {
            components.put (component.getDescription(), component);
            content.add (component);
        }
    }

    /**
     * Return all the views contained by this {@link Views} instance.
     * 
     * @return All the views contained by this {@link Views} instance.
     */
    public Collection<IView> getViews () {
        // Returns a copy, so callers can add or remove views while iterating the result.
        return new ArrayList<IView> (content);
    }

    /**
     * Clears the views contained by this {@link Views} instance.
     */
    public void clear() {
        components.clear();
        content.clear();
    }
    
    /**
     * Dismisses all views contained in this instance.
     */
    public void dismiss() {
        // Iterates the table rather than the list, so views are dismissed in no guaranteed order.
        Collection<IView> views = components.values();
        for (IView view : views) {
            view.dismiss ();
        }
    }
    
    /**
     * The size of this {@link Views} instance.
     * 
     * @return The size of this {@link Views} instance.
     */
    public int size() {
        // Counts the ordered list, which matches the table as long as add and remove keep them in
        // step.
        return content.size();
    }

    /**
     * Returns all views contained within this instance and transitively also
     * all component views contained further down (in the child views). 
     * 
     * @param views The views instance to which the views are added
     * @param filter An optional filter for adding only some views to the <code>views</code>
     */
    public void collectViews(Views views, IViewFilter filter) {
        // Takes an array snapshot so that child views adding to this instance during collection
        // cannot break the iteration.
        IView[] containedViews = content.toArray (new IView[0]);
        for (IView view : containedViews) {
            view.collectViews (views, filter);
        }
    }
    
    public void setViewCursor(final Cursor cursor) {
        // Iterate over a copy, the list may be modified meanwhile
        List<IView> contentCopy = new ArrayList<IView>(content);
        for (IView view : contentCopy) {
            // Identity comparison works because getPredefinedCursor hands back a shared instance;
            // any other cursor, including a separately made wait cursor, stops the wait cursor.
            if (cursor == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) 
               GenericPerspective.startWaitCursor(view.getContent (), cursor);
            else
               GenericPerspective.stopWaitCursor(view.getContent (), cursor);
        }
    }
    
    /**
     * Index follows insertion order; an out-of-range index throws IndexOutOfBoundsException.
     */
    public IView get (int index) {
        return content.get (index);
    }
}
