/*
 * Relays the docking events this listener overrides for one view's JIDE dockable frame. Each
 * handler wraps the event as a DockableViewEvent and dispatches it through the DockableViewManager
 * of the view's enclosing composite, then asks DockableViewManager to refresh the frame's
 * presentation. Dispatch only happens for non-outline views that belong to the application's
 * current perspective, but the presentation refresh runs for every handled event. The shown,
 * hidden, activated and deactivated events also recompute the enabled state of ViewsMenu or
 * ViewMenu. The view is held through a weak reference, so the listener does not keep it reachable.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.ViewMenu;
import com.valrotra.client.gui.ViewsMenu;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.Getter;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

/**
 * This is the DockableFrameListener associated with all views. It forwards the events to the
 * application after capsulation as DockableViewEvent.
 *
 */
class ViewDockableFrameListener extends DockableFrameAdapter {
	/**
	 * Used only by notifyEvent, and only when docking-event logging is switched on.
	 */
	private static Logger log = Logger.getLogger(ViewDockableFrameListener.class);

	/**
	 * The attached view
	 */
	private WeakReference<IView> view;

	public ViewDockableFrameListener(IView view) {
		// Only a weak reference is stored, so the caller must keep its own strong reference to the
		// view for this listener to keep reaching it.
		setView(view);
	}

	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameAdded(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameAdded(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
	}


	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameRemoved(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameRemoved(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
	}
	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameShown(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameShown(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
		// Outline views never change the views menu, so their frames leave its enabled state as it
		// is.
		if(!getView().isOutline()) {
			ViewsMenu.updateEnabledState();
		}
	}

	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameHidden(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameHidden(final DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
		// the follow-up work runs in a separate thread, which hands its Swing work to the Swing
		// thread
		new Thread() {
			@Override
			public void run() {
				// The view is looked up from the frame on this background thread, and the local
				// variable gives the queued Runnable its own strong reference instead of going
				// through the weak field.
				IView view = DockableViewManager.get(dockableFrameEvent.getDockableFrame());
				SwingThreadRunner.invokeLater(new Runnable() {
					@Override
					public void run() {
						// A view whose configuration sets removeOnClose to true is taken out of
						// its enclosing composite when its frame is hidden; with the default false
						// it stays in the composite.
						if (Getter.getBooleanAttribute(view.getCfgNode(), "removeOnClose", false)) {
							ICompositeView composite = ViewUtils.getEnclosingCompositeView(view);
							composite.remove(view);
						}
						if(view.isFloating()) {
							ViewUtils.abortAllForms(view);
						}
						if(!view.isOutline()) {
							ViewsMenu.updateEnabledState();
						}
					}
				});
			}
		}.start();

	}

	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameDocked(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameDocked(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
	}


	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameFloating(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameFloating(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
	}


	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameAutohidden(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameAutohidden(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
	}
	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameAutohideShowing(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameAutohideShowing(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
	}
	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameActivated(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameActivated(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
		// Outline views are skipped here, matching the filter that notifyEvent applies before
		// dispatching.
		if(!getView().isOutline()) {
			ViewMenu.updateEnabledState();
		}
	}

	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameDeactivated(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameDeactivated(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
		if(!getView().isOutline()) {
			ViewMenu.updateEnabledState();
		}
	}


	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameTabShown(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameTabShown(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		DockingManager dockingManager = dockableFrameEvent.getDockableFrame().getDockingManager();
		updatePresentation(dockingManager);
	}
	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameTabHidden(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameTabHidden(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		DockingManager dockingManager = dockableFrameEvent.getDockableFrame().getDockingManager();
		updatePresentation(dockingManager);
	}
	/**
	 * @return The view this listener is attached to.
	 */
	public IView getView() {
		// May return null once the weakly referenced view has been collected.
		return view.get();
	}
	/**
	 * @param view the view to set
	 */
	private void setView(IView view) {
		this.view = new WeakReference<>(view);
	}
	/**
	 * Passes the event to the application after converting.
	 * @param dockableFrameEvent
	 */
	private void notifyEvent(DockableFrameEvent dockableFrameEvent) {
		// Events from outline views, and from views whose perspective is not the current one, stop
		// here and never reach a DockableViewManager; the caller still runs updatePresentation
		// afterwards.
		if (!couldExecuteOnActivate(getView())) {
			return;
		}
		DockableViewEvent event = new DockableViewEvent(dockableFrameEvent, this);
		// Logging needs the docking-event setting plus either a debug-enabled logger or
		// development mode. The level is debug when that is enabled, otherwise info, so in
		// development mode events are logged even with debug turned off.
		if (GuiSettings.isLogDockingEvents() && (log.isDebugEnabled() || Application.isDevelopment())) {
			if (log.isDebugEnabled()) {
				log.debug(event);
			}else{
				log.info(event);
			}
		}
		IView view = getView();
		// Dispatch is skipped when the enclosing composite has no DockableViewManager.
		if (view != null) {
			DockableViewManager dockableViewManager = ViewUtils.getEnclosingCompositeView(view).getDockableViewManager();
			if (dockableViewManager != null) {
				dockableViewManager.dispatch(event);
			}
		}
	}

	/**
	 * Returns null when no Application instance exists, in which case the perspective comparison
	 * in couldExecuteOnActivate receives null as its argument.
	 */
	private static IPerspective getCurrentPerspective() {
		Application application = Application.instance();
		if (application == null) {
			return null;
		}else{
			return application.getCurrentPerspective();
		}
	}

	private boolean couldExecuteOnActivate(IView view) {
		// equals is called on the view's perspective, so a null current perspective is only passed
		// in as the argument and is never dereferenced.
		return !view.isOutline() && (view.getPerspective().equals(getCurrentPerspective()));
	}
	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameMaximized(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameMaximized(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
	}
	/**
	 * @see com.jidesoft.docking.event.DockableFrameAdapter#dockableFrameRestored(com.jidesoft.docking.event.DockableFrameEvent)
	 */
	@Override
	public void dockableFrameRestored(DockableFrameEvent dockableFrameEvent) {
		notifyEvent(dockableFrameEvent);
		updatePresentation(dockableFrameEvent.getDockableFrame().getDockingManager());
	}

	private void updatePresentation(DockingManager manager) {
		// Passes the frame's docking manager and the attached view to the static
		// DockableViewManager.updatePresentation; the view may be null once it has been collected.
		DockableViewManager.updatePresentation(manager, getView());
	}
}
