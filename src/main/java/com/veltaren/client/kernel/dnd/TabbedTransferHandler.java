/*
 * Handles drag-and-drop onto a tabbed pane and routes each drop to the view under the pointer.
 * During dragOver it records the pointer in oldPoint and lastDNDPoint, draws the ghost image and
 * resolves the target view. The drag is rejected when that view offers no drop commands, and the
 * hovered tab is brought forward. The import methods later reuse oldPoint to resolve the view
 * again, falling back to the handler's own view, and pass the drop to that view's entity, file or
 * string handling. The pane never exports a selection of its own.
 */
package com.veltaren.client.kernel.dnd;

import com.valrotra.client.Application;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.dnd.DNDIconProvider;
import com.valrotra.client.kernel.dnd.EntitySelectionTransferable;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.client.tools.SwingThreadRunner;
import com.jidesoft.docking.DockableFrame;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class TabbedTransferHandler extends EntityTransferHandler
{
    private static Logger log = Logger.getLogger( TabbedTransferHandler.class );
    private JTabbedPane tabs;
    /**
     * Last view resolved in showTab, used only to log when the hovered view changes.
     */
    private IView lastView;

    /**
     * Last drag position from dragOver, in the drop target component's coordinates; the import
     * methods use it instead of their own point argument, so they depend on dragOver having run
     * first.
     */
    Point oldPoint;

    public TabbedTransferHandler( JTabbedPane tabs, IView executingView )
    {
        super( executingView );

        this.tabs = tabs;
    }

    @Override
    protected EntitySelection exportSelection( JComponent c )
    {
        // Returning null means nothing is dragged out of the tabs.
        return null;
    }

    @Override
    protected void importSelection( JComponent component, EntitySelectionTransferable selection, Point point )
    {
        if( log.isDebugEnabled() )
        {
            log.debug( "importSelection" );
        }
        // Resolves the target from the last dragOver position; when no view is found, the
        // handler's executing view takes the drop.
        IView droppedView = getDropView( oldPoint, component );

        if( droppedView == null )
            droppedView = getView();

        droppedView.executeOnDrop( selection.getSelection( droppedView.getPerspective() ), null, oldPoint, component );

        tabs.repaint();
    }

    private IView getDropView( Point point, Component source )
    {
        // Finds the innermost component under the point, which is the starting point for locating
        // the owning view.
        Component comp = SwingUtilities.getDeepestComponentAt( source, point.x, point.y );

        IView view = wasDroppedInView( comp, source, point );

        // When the resolved view defers drag-and-drop to its parent, the parent view becomes the
        // target instead.
        return view != null && view.isDndHandledByParent() ? view.getParent() : view;
    }

    private IView wasDroppedInView( Component comp, Component source, Point point )
    {

        // Over a tab strip the content of the hit tab is looked up; a point outside every tab
        // gives index -1 and no view.
        if( comp instanceof JTabbedPane )
        {
            JTabbedPane tabbed = ( JTabbedPane ) comp;

            Point p2 = SwingUtilities.convertPoint( source, point, tabbed );

            int index = tabbed.indexAtLocation( p2.x, p2.y );

            if( index == -1 )
                return null;

            Component innerComp = tabbed.getComponentAt( index );

            IView view = Application.instance().getPerspectiveManager().get( innerComp );

            if( view != null )
                return view;

            // Content wrapped in a JViewport is not registered itself, so the viewport's parent is
            // tried instead.
            if( innerComp instanceof JViewport )
            {
                view = Application.instance().getPerspectiveManager().get( innerComp.getParent() );

                if( view != null )
                    return view;
            }
        }
        else
        {
            // Otherwise the ancestors of the component are walked upward and the first one
            // registered as a view wins; the component itself is not checked.
            Component parent = comp.getParent();

            while( parent != null )
            {
                IView view = Application.instance().getPerspectiveManager().get( parent );

                if( view != null )
                    return view;

                parent = parent.getParent();
            }
        }

        return null;
    }

    @Override
    protected void cleanup( JComponent c, boolean remove )
    {
        if( log.isDebugEnabled() )
        {
            log.debug( "cleanup" );
        }
        tabs.repaint();

    }

    @Override
    public void dragOver( DropTargetDragEvent dtde )
    {
        lastDNDPoint = dtde.getLocation();
        oldPoint = dtde.getLocation();
        DNDIconProvider.drawGhostImage( tabs, oldPoint );

        IView droppedView = getDropView( dtde.getLocation(), dtde.getDropTargetContext().getComponent() );

        EntitySelection selection = getSelectionTransferable( dtde, droppedView );

        // Rejects the drag when no view is resolved or the view has no entity, file or string drop
        // commands; because && binds tighter than ||, the three emptiness checks are combined
        // first.
        if( droppedView == null || droppedView.getOnDropCommands( selection ).length == 0 && droppedView.getOnFileDropCommands().length == 0 && droppedView.getOnStringDropFileDropCommands().length == 0 )
        {
            dtde.rejectDrag();
        }

        Point point = dtde.getLocation();
        Point converted = SwingUtilities.convertPoint( dtde.getDropTargetContext().getComponent(), point, tabs );
        // Tab index under the pointer after conversion into the tabs' coordinates, or -1 when the
        // pointer is off the tabs.
        int index = tabs.indexAtLocation( converted.x, converted.y );

        showTab( droppedView, index );

        dtde.getLocation().x = oldPoint.x;
        dtde.getLocation().y = oldPoint.y;
    }

    private void showTab( final IView view, final int index )
    {
        boolean changed = lastView != view;
        lastView = view;

        if( log.isDebugEnabled() && changed )
        {
            log.debug( "showTab ::: " + view + " ::: " + index + " ::: " + tabs.getSelectedIndex() + " ::: " + SwingUtilities.isEventDispatchThread() );
        }

        // Nothing is switched when the pointer is off the tabs or over the tab that is already
        // selected.
        if( index == -1 || index == tabs.getSelectedIndex() )
            return;

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Views in a dockable frame are shown through their docking manager; other views
                // are shown by selecting the tab directly, queued through SwingThreadRunner.
                DockableFrame frame = view == null ? null : view.getDockableFrame();
                if( frame == null )
                {
                    tabs.setSelectedIndex( index );
                }
                else
                {
                    frame.getDockingManager().showFrame( frame.getKey() );
                }
            }
        };

        SwingThreadRunner.invokeLater( runnable );
    }

    @Override
    public void importFiles( JComponent c, List<File> files )
    {
        IView droppedView = getDropView( oldPoint, c );
        if( droppedView == null )
            droppedView = getView();

        // Passes lastDNDPoint, the position recorded during dragOver, rather than a point from the
        // drop itself.
        droppedView.executeOnFileDrop( c, files, lastDNDPoint );

    }

    @Override
    public void importString( JComponent c, String droppedText, Point dndPoint )
    {
        IView droppedView = getDropView( oldPoint, c );
        if( droppedView == null )
            droppedView = getView();

        // Ignores the dndPoint argument and uses lastDNDPoint from dragOver, like importFiles.
        droppedView.executeOnStringDrop( c, droppedText, lastDNDPoint );

    }

    /**
     * Public access to the same view resolution used for drops, including the deferral to parent
     * views.
     */
    public IView getView( Point point, Component source )
    {
        return getDropView( point, source );
    }

}
