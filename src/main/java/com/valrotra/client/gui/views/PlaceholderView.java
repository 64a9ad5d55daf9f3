/*
 * Holds at most one embedded view in a Views list and shows that view's content panel inside its
 * own. setView dismisses any previous view, records the new one and swaps the Swing children later
 * on the Swing thread. clearView also drops the on-activate commands and empties the panel.
 * Lookups, contained-view queries, activation and background colours are forwarded to the embedded
 * view when there is one.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.GuiContext;
import com.valrotra.client.plaf.IFace;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Color;

import javax.swing.JPanel;

class PlaceholderView
		extends AbstractSimpleView
		implements IPlaceholderView {
	/**
	 * Model of the embedded view; it holds at most one entry because setView clears before adding.
	 */
	private Views content = new Views();


	public PlaceholderView(IView parent, String name) {
		super(parent, new ViewDescription("placeholder", name));
	}


	@Override
	public void configure(final CfgNode node) throws CfgException {
		// configure does not call super.configure; it sets only the node, the GUI context, the
		// panel styling and the cached colours.
		cfgNode = node;
		initGuiContext(node);
		ComponentFactory.PANEL.configure(getContent(), this, getLocal());
		cacheColors();
        
	}
    
	@Override
	protected IFace getViewFace() {
		// The face is looked up under the key relation for the current perspective.
		return GuiContext.getFace(getManager(), "relation", getPerspective().getPerspectiveName(), this);
	}
    

	public PlaceholderView(String name) {
		this(null, name);
	}


	// IPlaceholderView

	@Override
	public void clearView() {
		doClear(true);
	}


	/**
	 * Returns early when no view is held. A full clear also resets the commands and schedules
	 * removal of the Swing children. A partial clear, as used by setView, leaves the panel for the
	 * coming swap. In both cases the old view is dismissed before content is emptied.
	 */
	private void doClear(boolean fullClear) {
		if (!containsView())
			return;
		if (fullClear) {
			setOnActivateCommands(new Command[0]);
			clearContent();
		}

		IView view = getView();
		view.dismiss();
		content.clear();
	}


	private void clearContent() {
		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
            public void run() {
				getContent().removeAll();
				getContent().revalidate();
			}
		});
	}


	@Override
	public void setView(final IView newView) {
		// The model changes at once, but the panel swap runs later on the Swing thread. In
		// between, getView already returns the new view while the old panel is still shown.
		doClear(false);
		if (newView != null) {
			content.add(newView);
			
			// The enclosing tabbed view, if there is one, is repainted later on the Swing thread.
			final ITabbedView tabbedParent = ViewUtils.getEnclosingTabbedView(this);
			if (tabbedParent != null) {
				SwingThreadRunner.invokeLater(new Runnable() {
					@Override
					public void run() {
						tabbedParent.getContent().repaint();
					}
				});
				
			}
		}
		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
            public void run() {
				if (newView != null) {
					getContent().removeAll();
					JPanel panel = newView.getContent();
					getContent().add(panel);
					getContent().revalidate();
				}
			}
		});
	}


	@Override
	public void setOnActivateCommands(Command[] commands) {
		super.setOnActivateCommands(commands);
	}


	@Override
	public IView getView() {
		return containsView() ? content.get(0) : null;
	}


	@Override
	public IView get(ViewDescription viewDesc) {
		if (getDescription().matches(viewDesc))
			return this;
		// Checks this view's own description first, otherwise delegates to content, passing true.
		return content.get(viewDesc, true);
	}


	@Override
	public boolean contains(ViewDescription viewDesc) {
		if (getDescription().matches(viewDesc))
			return true;
		return content.contains(viewDesc, true);
	}


	@Override
	public void dismiss() {
		executeOnDismiss();
		clearView();
		// Called directly because clearView does nothing when no view is held.
		clearContent();
		super.dismiss();
	}


	@Override
	public IView[] getContainedViews() {
		return containsView() ? new IView[] { getView() } : NO_VIEWS;
	}


	@Override
	public void collectViews(Views views, IViewFilter filter) {
		super.collectViews(views, filter);
		content.collectViews(views, filter);
	}


	boolean containsView() {
		return content.size() != 0;
	}


	@Override
	public synchronized void executeOnActivate() {
		super.executeOnActivate();
		// Forwarding to the embedded view is skipped when isInActivate reports true after the
		// superclass call.
		if (isInActivate())
			return;
		if (containsView()) {
			getView().executeOnActivate();
		}
	}

	// background color

	private Color topBackgroundDocking = null;
	private Color bottomBackgroundDocking = null;
	private Color topBackgroundTabbed = null;
	private Color bottomBackgroundTabbed = null;
	
	/**
	 * Colours are cached separately for docking and tabbed mode. A colour from the embedded view
	 * is stored and reused, even after a different view is set. A null colour is not cached, so
	 * the view is asked again next time. Without a view, the superclass value is returned
	 * uncached.
	 */
	@Override
	public Color getTopBackground(boolean docking) {
		if (isTopBackgroundInitialized(docking))
			return docking ? topBackgroundDocking : topBackgroundTabbed;
		if (containsView()) {
			Color topBackground = getView().getTopBackground(docking);
			if (docking) {
				topBackgroundDocking = topBackground;
			} else {
				topBackgroundTabbed = topBackground;
			}
			return topBackground;
		} else {
			// own settings
			return super.getTopBackground(docking);
		}
	}

	/**
	 * Uses the same caching rule as getTopBackground, for the bottom colour.
	 */
	@Override
	public Color getBottomBackground(boolean docking) {
		if (isBottomBackgroundInitialized(docking))
			return docking ? bottomBackgroundDocking : bottomBackgroundTabbed;
		if (containsView()) {
			Color bottomBackground = getView().getBottomBackground(docking);
			if (docking) {
				bottomBackgroundDocking = bottomBackground;
			} else {
				bottomBackgroundTabbed = bottomBackground;
			}
			return bottomBackground;
		} else {
			// own settings
			return super.getBottomBackground(docking);
		}
	}

	@Override
	public boolean isTopBackgroundInitialized(boolean docking) {
		return (docking ? topBackgroundDocking : topBackgroundTabbed) != null;
	}

	@Override
	public boolean isBottomBackgroundInitialized(boolean docking) {
		return (docking ? bottomBackgroundDocking : bottomBackgroundTabbed) != null;
	}
}
