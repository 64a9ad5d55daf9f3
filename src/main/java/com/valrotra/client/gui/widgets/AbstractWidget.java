package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Abstract base implementation for an {@link IWidget}. 
 */
public abstract class AbstractWidget implements IWidget {
    private static Logger log = Logger.getLogger(AbstractWidget.class);
    
    /**
     * Weak reference so the widget does not keep its view alive; it is unset until configure runs,
     * so getView throws before that.
     */
    private WeakReference<IView> view;
    
    protected CfgNode menuNode;
    private MenuElementHelper mouseInputListener = null;
    
    public void configure(IView view, CfgNode node) throws CfgException {
        this.view = new WeakReference<IView>(view);
        
        CfgNode menuNode = CfgTools.getChild(node, "popupmenu");
        
        if(menuNode != null) {
            // keep a private copy of the menu node for this widget instance
            this.menuNode = menuNode.copy(null);
        }
    }
    
    /**
     * The view this widget has been configured with.
     * The reference to the view is a {@link WeakReference}, hence, the result
     * may be null.
     * 
     * @return The view this widget has been configured with
     */
    protected IView getView() {
        return view.get();
    }

    public void updateComponentTreeUI () {
        SwingUtilities.updateComponentTreeUI (getComponent ());
    } 

    /**
     * Issues a call to <code>doUpdate()</code> on the Swing UI Thread
     * Simple wrapper for SwingThreadRunner.invokeLater(final Runnable runnable )
     */
    protected void update() {
    		// Calls from any thread are routed to the Swing thread, so doUpdate always runs there
    		// and may touch components.
    		SwingThreadRunner.invokeLater(new Runnable() {
    			public void run() {
    				doUpdate();
    			}
    		});
    }
    
    /**
     * The actual update method to be implemented by subclasses. This method is called
     * by the framework when appropriate.
     */
    protected void doUpdate() {
        // do nothing
    }
    
    /**
     * Returns the name of the perspective this widget is placed within
     * 
     * @return The name of the perspective this widget is placed within or an empty String if no
     * view associated with this widget.
     */
    protected String getPerspectiveName() {
        IView view = getView();
        // An empty name is returned once the view has been garbage-collected.
        return (view == null) ? "" : view.getPerspective().getPerspectiveName(); 
    }
    
    /**
     * Returns the local information of the view associated with this
     * widget as loaded by the localization service of the framework.
     * This is merged with the local information specified in <code>cfgNode</code>.
     * 
     * @param node The configuration node from which to extract the local 
     * information.
     * 
     * @return The local information of the view associated with this
     * widget or <code>null</code> if no view is associated with this widget.
     */
    protected ILocal getMergedLocal( CfgNode node ) {
        IView view = getView();
        return (view == null) ? null : view.getManager().loadLocal( view.getLocal(), node );
    }

    public void dismiss() {
        uninstallMenuMouseListeners();
    }

    public Command customize(Command command) {
        return command;
    }

    /**
     * Installs a MouseInputListener for the popup menu of this widget
     */
    public void installMenuMouseListeners(){
    	mouseInputListener = MenuElementHelper.install(getComponent());
    }
    
    /**
     * Checks it the listener is installed, and calls the dismiss method
     */
    public void uninstallMenuMouseListeners(){
    	// Safe to call repeatedly; the null reset stops a second dismiss of the helper.
    	if(mouseInputListener != null){
    		mouseInputListener.dismiss();
    		mouseInputListener = null;
    	}
    }
}
