package com.valrotra.client.gui.views;

import com.veltaren.client.gui.tools.FlexibleCardLayout;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.tools.AnimationSupport;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.Color;
import java.awt.Point;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Stacks child views in a card layout so that one child, current, is visible at a time. configure
 * reads two flags, installs the layout on the content and then loads the children; add,
 * showContainedView and remove keep containedViews, the cards and current in step, queueing most
 * Swing changes through SwingThreadRunner. With useCurrentChildDisplay the stack takes its display
 * text and icons from the current child, and its background colors and maximize button follow that
 * child. Drops are turned into a context menu of drop commands unless dndHandlerForChildren is
 * off.
 */
class StackedView extends AbstractMultipleView implements IStackedView
{
	private static Logger log = Logger.getLogger(StackedView.class);
	
	/**
	 * Created in configure; show and dismiss depend on it.
	 */
	private FlexibleCardLayout layout;
	/**
	 * The visible child, or null when no child has been added yet or all were removed.
	 */
	private IView current = null;
	private boolean useCurrentChildDisplay = false;
	/**
	 * When true, this stack builds the drop menu itself instead of using the inherited drop
	 * handling.
	 */
	private boolean dndHandlerForChildren = true;
	
	protected StackedView(IView parent, ViewDescription description)
    {
	    super(parent, description);
    }

	public StackedView(String name)
    {
	    this(null, name);
    }

	public StackedView(IView parent, String name)
    {
	    this(parent, new ViewDescription("stacked", name));
    }

    @Override
	public void configure(final CfgNode node) throws CfgException
	{
		super.configure(node);
		useCurrentChildDisplay = Getter.getBooleanAttribute(node, "useCurrentChildDisplay", useCurrentChildDisplay);
		dndHandlerForChildren = Getter.getBooleanAttribute(node, "dndHandlerForChildren", dndHandlerForChildren);
		// The layout is set before loadContent, so children added during loading are registered as
		// cards under their names.
		layout = AnimationSupport.createFlexibleCardLayout(node, true);
		getContent().setLayout(layout);
		loadContent(node);
	}

	private void adjustDisplay()
	{
		if (!useCurrentChildDisplay)
		{
			return;
		}
		
		Runnable runnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				// current is read when the Runnable runs, so the latest child is mirrored even if
				// it changed after scheduling.
				setDisplay(current == null ? null : current.getDisplay());
				setIcon(current == null ? null : current.getIcon());
				setSmallIcon( (current == null) ?  null : current.getSmallIcon() );
			}
		};

		SwingThreadRunner.invokeLater(runnable);
	}

	@Override
	public void removeContent(IView view)
	{
		getContent().remove(view.getContent());
	}

	@Override
	public void showContainedView(final IView view)
	{
		// Reference comparison: showing the current child again does nothing, so its
		// executeOnActivate is not repeated.
		if (current == view)
		{
			return;
		}
		
		Runnable runnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				// The card name is the child's description name, the same constraint add uses;
				// executeOnActivate runs after the switch so delayed work in the child happens
				// once it is shown.
				layout.show(getContent(), view.getDescription().getName());
				current = view;
				current.executeOnActivate();
				adjustDisplay();
				updateCommandBar();
			}
		};

		SwingThreadRunner.invokeLater(runnable);
	}

	@Override
	public void add(final IView view, String name, Icon icon, String description)
	{
		// Duplicates are detected by description, not identity, and are logged and skipped.
		if (getViews().contains(view.getDescription()))
		{
			// hopefully never happen
			log.error(view.getDescription() + " already contained");
			return;
		}

		// containedViews changes at once while the card is added later on the Swing thread.
		containedViews.add(view);
		
		Runnable runnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				getContent().add(view.getContent(), view.getDescription().getName());				
				// The first child added becomes current without executeOnActivate being called.
				if (current == null)
				{
					current = view;
					adjustDisplay();
				}
			}
		};

		SwingThreadRunner.invokeLater(runnable);
	}

	@Override
	public IView getCurrentView()
	{
		return current;
	}

	@Override
	public void remove(IView view)
	{
		ViewUtils.checkSwingThread(this);
		removeContent(view);
		containedViews.remove(view);
		// Removing the current child shows the first remaining one, or clears current and the
		// mirrored display when none is left.
		if (view == current)
		{
			if (containedViews.size() == 0)
			{
				current = null;
				adjustDisplay();
			}
			else
			{
				showContainedView(containedViews.get(0));
			}
		}
	}

	@Override
	public void updateDisplay(final IView child)
	{
		// Unlike adjustDisplay this updates directly, and only for the current child.
		if(child == current && useCurrentChildDisplay){
			setDisplay(child.getDisplay());
			setIcon(child.getIcon());
			setSmallIcon(child.getSmallIcon());
		}
	}

	@Override
	public boolean isDndHandlerForChildren()
	{
		return dndHandlerForChildren;
	}

	@Override
	public void executeOnDrop(EntitySelection selected, EntityHandle destination, final Point location, JComponent dropComponent)
	{
		if (isOutline())
		{
			// no commands
			return;
		}
		
		if (!isDndHandlerForChildren())
		{
			super.executeOnDrop(selected, destination, location, dropComponent);
			return;
		}

		Command[] commands = getOnDropCommands(selected);
		final ContextMenu contextMenu = ContextMenu.get(this, commands,
		                                                getPerspective().getPerspectiveName(), selected, destination,
		                                                new CfgNode[0], null, true, "Available drop commands");
		
		List<Command> allCommands = contextMenu.getAllCommands();
		for (Command command : allCommands)
		{
			// Each command gets this view as destination when none is set, and its target or form
			// is forced to show disabled when this view's description matches it.
			CommandElementLoader.setDestinationIfNotSet(new Command[] {command}, getDescription());
			command.getConfiguration().setForceShowTargetDisabled(getDescription().matches(command.getConfiguration().getTargetDescription()));
			command.getConfiguration().setForceShowFormDisabled(getDescription().matches(command.getConfiguration().getFormDescription()));
		}		

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				contextMenu.display(getContent().getParent(), location.x, location.y, true);
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
		// Besides the inherited dismiss, only the current child is dismissed here.
		if(current != null) {
			current.dismiss();
		}
		if (layout != null)
		{
			layout.dismiss();
		}
	}
	
	@Override
	public boolean isShowViewTitleBar()
	{
		return false;
	}
	
	@Override
	public Color getTopBackground(boolean docking)
	{
		if (current != null)
		{
			// Background colors come from the current child when there is one.
			return current.getTopBackground(docking);
		}
		return super.getTopBackground(docking);
	}
	
	@Override
	public Color getBottomBackground(boolean docking)
	{
		if (current != null)
		{
			return current.getBottomBackground(docking);
		}
		return super.getBottomBackground(docking);
	}
	
	@Override
	protected void updateToggleMaximizeButton ()
	{
		super.updateToggleMaximizeButton();
		
		// The current child's button is refreshed too, with a cast to AbstractView.
		if(getCurrentView() != null)
		{
			((AbstractView)getCurrentView()).updateToggleMaximizeButton();
		}	
	}	

}
