/*
 * Wraps a docking frame event together with the view of the listener that received it and the time
 * the wrapper was made. Getters expose the event, view and timestamp, and toString renders the
 * event type name, frame title, view and timestamp for logging.
 */
package com.valrotra.client.gui.views;

import com.jidesoft.docking.event.DockableFrameEvent;

class DockableViewEvent {
    private final DockableFrameEvent event;
    private final IView view;
    /**
     * Milliseconds since the epoch, taken when this wrapper is constructed, not when the docking
     * event was fired.
     */
    private final long timestamp;

    public DockableViewEvent(DockableFrameEvent event, ViewDockableFrameListener listener) {
        this.event = event;
        // The view is read from the listener once, at construction.
        this.view = listener.getView();
        this.timestamp = System.currentTimeMillis();
    }
    
    public DockableFrameEvent getDockableFrameEvent() {
        return event;
    }
    
    public IView getView() {
        return view;
    }
    
    /**
     * True only for the SHOWN event ID; activation or tab showing do not count.
     */
    public boolean isFrameShown() {
        return getEventID() == DockableFrameEvent.DOCKABLE_FRAME_SHOWN;
    }
    
    /**
     * Maps the event ID to its constant name for readable output; any ID not listed gives
     * "<UNKNOWN>".
     */
    private String getEventType() {
        switch(getEventID()) {
            case DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED:
                return "DOCKABLE_FRAME_ACTIVATED";
            case DockableFrameEvent.DOCKABLE_FRAME_ADDED:
                return "DOCKABLE_FRAME_ADDED";
            case DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDDEN:
                return "DOCKABLE_FRAME_AUTOHIDDEN";
            case DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDESHOWING:
                return "DOCKABLE_FRAME_AUTOHIDESHOWING";
            case DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED:
                return "DOCKABLE_FRAME_DEACTIVATED";
            case DockableFrameEvent.DOCKABLE_FRAME_DOCKED:
                return "DOCKABLE_FRAME_DOCKED";
            case DockableFrameEvent.DOCKABLE_FRAME_FLOATING:
                return "DOCKABLE_FRAME_FLOATING";
            case DockableFrameEvent.DOCKABLE_FRAME_HIDDEN:
                return "DOCKABLE_FRAME_HIDDEN";
            case DockableFrameEvent.DOCKABLE_FRAME_MAXIMIZED:
                return "DOCKABLE_FRAME_MAXIMIZED";
            case DockableFrameEvent.DOCKABLE_FRAME_MOVED:
                return "DOCKABLE_FRAME_MOVED";
            case DockableFrameEvent.DOCKABLE_FRAME_REMOVED:
                return "DOCKABLE_FRAME_REMOVED";
            case DockableFrameEvent.DOCKABLE_FRAME_RESTORED:
                return "DOCKABLE_FRAME_RESTORED";
            case DockableFrameEvent.DOCKABLE_FRAME_SHOWN:
                return "DOCKABLE_FRAME_SHOWN";
            case DockableFrameEvent.DOCKABLE_FRAME_TABHIDDEN:
                return "DOCKABLE_FRAME_TABHIDDEN";
            case DockableFrameEvent.DOCKABLE_FRAME_TABSHOWN:
                return "DOCKABLE_FRAME_TABSHOWN";
            case DockableFrameEvent.DOCKABLE_FRAME_TRANSFERRED:
                return "DOCKABLE_FRAME_TRANSFERRED";
        }
        return "<UNKNOWN>";
    }

    private int getEventID() {
        return event.getID();
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    @Override
    public String toString() {
        // Fields are joined with " ::: ", in the form TYPE ::: frame title ::: view ::: timestamp.
        return getEventType() + " ::: " + event.getDockableFrame().getTitle() + " ::: " + view + " ::: " + timestamp;
    }
}
