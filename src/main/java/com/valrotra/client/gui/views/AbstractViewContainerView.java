/*
 * Base for a view that holds child views in a Views collection and routes lookup, showing, removal
 * and activation through them. Lookup is depth-first: the container first matches itself, then
 * asks each child whether the description lies anywhere in its subtree. Children are built from
 * non-floating configuration nodes by the perspective's view factory and added with a computed
 * description and icon. Subclasses supply removeContent and getViewsToActivate. Dismissal runs
 * this container's own hooks, then dismisses and clears the children, then defers to the
 * superclass.
 */
package com.valrotra.client.gui.views;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.LayoutManager;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.log4j.Logger;

public abstract class AbstractViewContainerView extends AbstractView implements IViewContainerView {

	protected final static String PROPAGATE_ACTIVATION_FOR_DELAYED_SELECTION_EVENT = "propagateActivationForDelayedSelectionEvent";
	/**
	 * Modes returned by getDelayedSelectionEventMode and compared in propagateActivationEvent.
	 */
	protected final static int DELAYED_SELECTION_EVENT_OFF = 0;
	protected final static int DELAYED_SELECTION_EVENT_STATIC = 1;
	protected final static int DELAYED_SELECTION_EVENT_ALL = 2;
	
	private static Logger log = Logger.getLogger(AbstractViewContainerView.class);

	protected Views containedViews = new Views();
	/**
	 * Raw mode text handed to propagateActivationEvent on each activation; null selects the static
	 * mode.
	 */
	protected String delayedSelectionEvent;

	

	public AbstractViewContainerView(ViewDescription description) {
		super(description);
	}

	public AbstractViewContainerView(LayoutManager layout, ViewDescription description) {
		super(layout, description);
	}

	public AbstractViewContainerView(IView parent, ViewDescription description) {
		super(parent, description);
	}

	public AbstractViewContainerView(IView parent, LayoutManager layout, ViewDescription description) {
		super(parent, layout, description);
	}



	/**
	 * Returns this container when its own description matches. Otherwise it delegates to the first
	 * child, in collection order, whose subtree contains the description, and returns null if none
	 * does.
	 */
	public IView get(ViewDescription viewDesc) {
		if (getDescription().matches(viewDesc)) {
			return this;
		}
		Collection<IView> views = collectContainedViews();
		for (IView view : views) {
			if (view.contains(viewDesc)) {
				return view.get(viewDesc);
			}
		}
		return null;
	}

	public boolean contains(ViewDescription viewDesc) {
		if (getDescription().matches(viewDesc)) {
			return true;
		}
		Collection<IView> views = collectContainedViews();
		for (IView view : views) {
			if (view.contains(viewDesc)) {
				return true;
			}
		}
		return false;
	}

	protected Views getViews() {
		return containedViews;
	}

	protected Collection<IView> collectContainedViews() {
		return containedViews.getViews();
	}

	public IView[] getContainedViews() {
		Collection<IView> views = collectContainedViews();
		return views.toArray(new IView[0]);
	}

	/**
	 * Must run on the Swing thread. Each child whose subtree contains the description is brought
	 * forward, handleFirstShow runs, and then the child is asked to show the description itself.
	 */
	public void show(ViewDescription viewDesc) {
		ViewUtils.checkSwingThread(this);
		
		Collection<IView> views = collectContainedViews();
		for (IView view : views) {
			if (view.contains(viewDesc)) {
				showContainedView(view);
				handleFirstShow();
				view.show(viewDesc);
			}
		}
	}

	public void add(IView view) {
		// Passes the child's display text, small icon and the description from getDescription to
		// the four-argument add.
		String description = getDescription(view);
		add(view, view.getDisplay(), getIcon(view), description);
	}

	public void remove(IView view) {
		ViewUtils.checkSwingThread(this);
		
		dismissChildView(view);
	}

	/**
	 * Falls back to the display text when the child has no configuration node or no description
	 * attribute. Otherwise it translates the attribute, using the node text as warning context,
	 * and marks the result through ViewUtils while the child's context is under construction.
	 */
	protected String getDescription(IView child) {
		CfgNode node = child.getCfgNode();
		String display = child.getDisplay();

		if (node == null) {
			return display;
		}
		if (!node.hasAttribute("description")) {
			return display;
		}
		String description = getTranslations().translateWithWarning(node.getAttribute("description"), "multi view child" + node);
		return child.getContext().isUnderConstruction() ? ViewUtils.getUnderConstructionDescription(description) : description;

	}

	protected Icon getIcon(IView child) {
		return child.getSmallIcon();
	}

	/**
	 * Returns false and changes nothing when mayDismiss rejects the child. Otherwise the subclass
	 * removes the child's content first, then the child is dismissed, and finally it is dropped
	 * from containedViews.
	 */
	protected boolean dismissChildView(IView view) {
		if (!mayDismiss(view)) {
			return false;
		}
		removeContent(view);
		view.dismiss();
		containedViews.remove(view);
		return true;
	}

	protected abstract void removeContent(IView view);

	protected void loadContent(CfgNode node) throws CfgException {

		IViewFactory viewFactory = getPerspective().getViewFactory();
		// Only nodes passing the non-floating filter become children; each is built by the factory
		// with this container as parent, in node order.
		CfgNode[] children = node.getChildren(viewFactory.getViewDefinitionManager().NON_FLOATING_VIEW_NODE_FILTER);

		for (CfgNode child : children) {
			loadChildView(viewFactory, child);
		}
	}
	protected void loadChildView(IViewFactory viewFactory, CfgNode child) throws CfgException{
		this.add(viewFactory.get(getPerspective(), this, child));
	}

	/**
	 * The closing clear leaves the collection empty, including entries for children that
	 * mayDismiss rejected.
	 */
	protected void dismissChildViews() {
		Collection<IView> views = containedViews.getViews();
		for (IView view : views) {
			dismissChildView(view);
		}
		containedViews.clear();
	}

	/**
	 * Order matters: own dismiss hooks run first, the children next, and the superclass last.
	 */
	public void dismiss() {
		executeOnDismiss();
		dismissChildViews();
		super.dismiss();
	}
	
	/**
	 * Matches case-insensitively, so "ALL" gives DELAYED_SELECTION_EVENT_ALL. Null yields static
	 * without a message; any other unknown text logs a warning and also yields static.
	 */
	protected int getDelayedSelectionEventMode(String delayedSelectionEvent) {
		if( (delayedSelectionEvent != null) ){
			if("off".equalsIgnoreCase(delayedSelectionEvent)){
				return DELAYED_SELECTION_EVENT_OFF;
			} else if("static".equalsIgnoreCase(delayedSelectionEvent)){
				return DELAYED_SELECTION_EVENT_STATIC;
			} else if("all".equalsIgnoreCase(delayedSelectionEvent)){
				return DELAYED_SELECTION_EVENT_ALL;
			}
			log.warn(delayedSelectionEvent + " is no valid delayedSelectionEventMode, using default: static");
		}
		return DELAYED_SELECTION_EVENT_STATIC;
	}
	
	protected abstract IView[] getViewsToActivate();
	
	/**
	 * Returns early when mayExecuteOnActivate refuses. The delayed flag is read before
	 * super.executeOnActivate, so it reflects the handler's state as it was when activation began.
	 */
	public synchronized void executeOnActivate() {
		if(!mayExecuteOnActivate()){
			return;
		}
		boolean isDelayedSelectionEvent = selectionChangeHandler != null 
				&& selectionChangeHandler.isSelectionChangedSinceLastActivate()
				&& selectionChangeHandler.isDelayUnseenChangesToActivation();

		super.executeOnActivate();
		propagateActivationEvent(isDelayedSelectionEvent, delayedSelectionEvent);
	}

	protected void propagateActivationEvent(boolean isDelayedSelectionEvent, String delayedSelectionEvent) {
		int delayedSelectionEventMode = getDelayedSelectionEventMode(delayedSelectionEvent);
		// For a delayed event in mode off, no child is activated at all.
		if(!(isDelayedSelectionEvent
			 && (delayedSelectionEventMode == DELAYED_SELECTION_EVENT_OFF))){
			IView[] viewsToActivate = getViewsToActivate(); 
			for (IView view : viewsToActivate) {
				// Each non-null child is activated if the event is not delayed. For a delayed
				// event, mode all activates every child, and mode static activates only those that
				// isDynamic rejects. Example: a delayed event in static mode with the default
				// isDynamic activates every non-null child.
				if ((view != null)
					&&(!isDelayedSelectionEvent
							|| (delayedSelectionEventMode == DELAYED_SELECTION_EVENT_ALL)
							|| ((delayedSelectionEventMode == DELAYED_SELECTION_EVENT_STATIC) 
								&& !isDynamic(view)))) {
					view.executeOnActivate();
				}
			}
		}
	}


	/*
	 * check view if it may be dismissed
	 */
	protected boolean mayDismiss(IView child) {
		// Looks the child up by its description; a child that is not found is logged as an error
		// and rejected.
		boolean contained = getViews().contains(child.getDescription());
		if (!contained) {
			log.error("mayDismiss ==> not containing view:" + child.getDescription());
		}
		return contained;
	}

	/**
	 * Default treats no view as dynamic; an override excludes children from activation on delayed
	 * events in static mode.
	 */
	protected boolean isDynamic(IView view){
		return false;
	}
	
}
