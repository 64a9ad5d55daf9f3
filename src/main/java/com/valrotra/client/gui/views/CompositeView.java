/*
 * Holds child views and arranges them through a DockableViewManager on an inner panel. configure
 * builds the children from the non-floating child nodes via the perspective's view factory and
 * creates the manager last. Activation, deactivation and dismissal are passed on to the children,
 * with the perspective recording which views are active. Lookups such as get, contains and show
 * search down the child tree. The docking layout can be saved to or loaded from a local file,
 * loaded from a bundled resource, or stored in, loaded from and deleted from a server config item
 * of type "CompositeLayout". Server items and resources are keyed by "<perspective>.<layout
 * name>".
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.kernel.ConfigItemUpdateHandler;
import com.valrotra.client.Application;
import com.valrotra.client.commands.StorePerspectiveLayout;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.FileUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DefaultDockingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;
import java.util.Collection;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Un composite view est une vue contenant d'autres vues.
 * 
 * Elle est responsable de gerer le layout de ses contenues via le DockingManager.
 */
class CompositeView extends AbstractView implements ICompositeView
{
	private static final Logger log = Logger.getLogger(CompositeView.class);

	/**
	 * Null until configure runs, and set back to null by dismiss.
	 */
	private DockableViewManager manager;
	protected Views containedViews = new Views();
	private boolean persistLayout = false;

	public CompositeView(String name)
	{
		this(null, name);
	}

	public CompositeView(IView parent, String name)
	{
		super(parent, new ViewDescription("composite", name));
	}

	/**
	 * The order matters: the parent's configuration comes first, colors and font apply only to a
	 * top-level view, and the manager is created after all children exist so it receives the full
	 * list.
	 */
	public void configure(CfgNode node) throws CfgException
	{
		super.configure(node);

		persistLayout = Getter.getBooleanAttribute(node, "persistLayout", false);

		if(getParent()==null)
	      ComponentFactory.configureColorsAndFont(getContent(),this,getLocal(),getManager().getCategory("desktop"));

		IPerspective perspective = getPerspective();
		IViewFactory viewFactory = perspective.getViewFactory();
		CfgNode[] children = node.getChildren(viewFactory.getViewDefinitionManager().NON_FLOATING_VIEW_NODE_FILTER);

      context.setDisplay(Translations.getTranslator().translateWithWarning(node.getAttribute("display", getDescription().getName()), "composite view "+getDescription()+" display"));

		for(CfgNode child : children)
      {
         IView childView = viewFactory.get(perspective, this, child);
         containedViews.add(childView);
      }

		// An empty composite is rejected unless the node sets allowEmpty="true".
		if(containedViews.size() == 0 && !Getter.getBooleanAttribute(node, "allowEmpty", false))
			throw new CfgException(node, Translations.get("configuration.floating_view.missing_view.exception"));
      
		JPanel panel = new JPanel(new BorderLayout());
		getContent().add("Center", panel);
		manager = new DockableViewManager(this, viewFactory, panel, containedViews);
	}

	/**
	 * A composite view cannot show a title bar, be maximized or be hidden.
	 */
	protected void initContext() throws CfgException
	{
		super.initContext();

		// A composite view does not have a titlebar
      context.setShowTitleBar(false);
      context.setMaximizable(false);
      context.setHidable(false);
	}

	@Override
	public boolean isShowViewTitleBar() 
	{
		// A configuration key starting with "perspective" never shows a view title bar.
		if( getCfgNode().getKey().startsWith("perspective") )
			return false; // Special case
		else
			return super.isShowViewTitleBar();
	}

	/**
	 * Runs the dismiss hook, then dismisses the children, then the base view, then the docking
	 * manager.
	 */
	public void dismiss()
	{
		executeOnDismiss();
		dismissChildViews();
		
		super.dismiss();
		if(manager != null)
		{
			manager.dismiss();
			manager = null;
		}
	}

	public synchronized void executeOnActivate()
	{
		super.executeOnActivate();
		
		// A top-level composite returns here without activating its children.
		if(getParent()==null) return; // le perspective est traite autrement
		
		activateChildren();
	}

	protected void addOutlineContent()
	{
	}

	public void collectViews(Views views, IViewFilter filter)
	{
		super.collectViews(views, filter);
		containedViews.collectViews(views, filter);
	}

	private void dismissChildViews()
	{
		Collection<IView> views = containedViews.getViews();
		for(IView view : views)
		{
			view.dismiss();
			containedViews.remove(view);
		}
		containedViews.clear();
	}

	/**
	 * A direct child is made visible directly. Otherwise the first child whose subtree contains
	 * the view is made visible, which reveals the branch that holds a nested view.
	 */
	private void showContainedView(final IView view)
	{
		if(containedViews.contains(view.getDescription(),false))
		{
			getDockableViewManager().ensureVisibility(view);
		}
		else
		{
			Collection<IView> views = containedViews.getViews();
			for(IView contained : views)
			{
				if(contained.contains(view.getDescription()))
				{
					getDockableViewManager().ensureVisibility(contained);
					return;
				}
			}
		}
	}

	public void add(IView view)
	{
		containedViews.add(view);
		getDockableViewManager().add(view);
	}

	public void remove(IView view)
	{
		// The child is dismissed before its frame is removed from the docking manager.
		view.dismiss();
		getDockableViewManager().removeViewFrame(view);
		containedViews.remove(view);
	}

	public DockableViewManager getDockableViewManager()
	{
		return manager;
	}

	/**
	 * An unreadable file gives false without an exception; the stream is closed in finally even
	 * when loading throws.
	 */
	@Override
	public boolean loadLayout(File layoutFile) throws IOException
	{
		if( !FileUtils.isReadableFile(layoutFile) )
		{
			log.warn("unable to load layout for " + this + " from file " + layoutFile + ", file not found/readable");
			return false;
		}
		FileInputStream stream = new FileInputStream(layoutFile);
		boolean loaded = false;
		try
		{
		   loaded = getDockableViewManager().getDockingManager().loadLayoutFrom(stream);
		}
		finally
		{
		   stream.close();
		}
		if( loaded  )
		{
			if( log.isDebugEnabled() )
				log.debug("successfully loaded layout for " + this + " from file " + layoutFile);
		}
		else
		{
			log.warn("unable to load layout for " + this + " from file " + layoutFile);
		}
		return loaded;
	}

	/**
	 * Returns "" for a root view and the floating parent's name under a floating view. Otherwise
	 * names are joined along enclosing composites: if "left" lies in "tools", which lies directly
	 * in the perspective's composite, the result is "tools.left". It returns null when there is no
	 * enclosing composite.
	 */
	public String getLayoutName()
	{
		if(getParent()==null)
			return "";
		
		if(getParent() instanceof IFloatingView)
			return ((IFloatingView)getParent()).getDescription().getName();
		else
		{
			ICompositeView compositeView = ViewUtils.getEnclosingCompositeView(this);
			if(compositeView!=null)
				if(compositeView==getPerspective().getComposite())
					return getDescription().getName();
				else
					return compositeView.getLayoutName() + "." + getDescription().getName();
			else
				return null;
		}
	}

	/**
	 * Visible children are collected first, then each child the perspective does not already mark
	 * as active is activated and flagged.
	 */
	public void activateChildren()
	{
		// generate set to keep order
		Views visible = new Views();
		for(IView view : containedViews.getViews())
			if(view.isVisibleForUser())
				visible.add(view);
		
		for(IView view : visible.getViews())
		{
			if(getPerspective().isViewActivated(view))
				continue;
			view.executeOnActivate();
			getPerspective().setViewActivated(view, true);
		}
	}

	/**
	 * Only clears activation flags and goes into composite children that were marked active; no
	 * deactivation hook is run on the children.
	 */
	public void deactivateChildren()
   {
		for(IView view : containedViews.getViews())
		{
			if(view == null) 
				continue;
			
			if(getPerspective().isViewActivated(view))
			{
				getPerspective().setViewActivated(view,false);
				if(view instanceof ICompositeView)
					((ICompositeView)view).deactivateChildren();
			}
		}
   }

	public void show(ViewDescription viewDesc)
	{
		// Must run on the Swing thread; every child containing the description is revealed and
		// asked to show it.
		ViewUtils.checkSwingThread(this);
		Collection<IView> views = containedViews.getViews();
		for(IView view : views)
		{
			if(view.contains(viewDesc))
			{
				showContainedView(view);
				view.show(viewDesc);
			}
		}
	}

	public IView[] getContainedViews()
   {
      Collection<IView> views = containedViews.getViews();
      return (IView[]) views.toArray(new IView[0]);
   }

	/**
	 * The result comes from the first child whose subtree contains the description, or null if
	 * none does.
	 */
	public IView get(ViewDescription viewDesc)
	{
		if(getDescription().matches(viewDesc))
			return this;

		Collection<IView> views = collectContainedViews();
		for(IView view : views)
		{
			if(view.contains(viewDesc))
				return view.get(viewDesc);
		}
		return null;
	}

	public boolean contains(ViewDescription viewDesc)
	{
		if(getDescription().matches(viewDesc))
			return true;

		Collection<IView> views = collectContainedViews();
		for(IView view : views)
		{
			if(view.contains(viewDesc))
				return true;
		}
		return false;
	}

	/**
	 * Retourne l'ensemble des vues contenues dans cette vue.
	 * 
	 * @return un ensemble de vues.
	 */
	protected Collection<IView> collectContainedViews()
	{
		return containedViews.getViews();
	}
	
	public boolean isPersistLayout()
   {
		return persistLayout;
   }
	
	@Override
	public void saveLayout(File layoutFile) throws IOException
	{
		// Overwrites the file; closing the buffered stream flushes it and closes the file stream.
		FileOutputStream stream = new FileOutputStream(layoutFile);
		BufferedOutputStream outputBuffer = new BufferedOutputStream(stream);
		try
		{
			if(log.isDebugEnabled())
				log.debug("storing layout for " + this + " in " + layoutFile);
			getDockableViewManager().saveLayoutTo(outputBuffer);
		}
		finally
		{
			outputBuffer.close();
		}
	}

	public void deleteLayoutOnServer() throws CommandException
	{
		String viewName = getFullLayoutName();
		if(log.isDebugEnabled())
			log.debug("deleting layout on server for " + this);
		// Deletes the server item under the full layout name, then removes the same name from the
		// profiles.
		ServerApi.getClient().deleteClientConfig("CompositeLayout",viewName);
		// Also remove from profiles
		ConfigItemUpdateHandler.deleteLayoutFromProfiles(viewName,false);			
	}
	
	@Override
	public void resetLayout()
	{
		if(log.isDebugEnabled())
			log.debug("resetting layout for " + this);

		DefaultDockingManager dockingManager = getDockableViewManager().getDockingManager();
		// first disable 
		dockingManager.setUseFrameBounds(false);
		dockingManager.setUseFrameState(false);
		dockingManager.resetToDefault();
	}
	
	@Override
	public boolean loadLayoutFromServer()
	{
		Entity layout = getLayoutEntity();
		if(layout == null)
		{
			if(log.isDebugEnabled())
				log.debug("unable to load layout for " + this + " from server, no config item found");
			return false;
		}
		else
		{
			// The "Data" attribute holds the layout as Base64, which is decoded into a stream for
			// the docking manager.
			String value = layout.getStringAttribute("Data");
			ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(value.getBytes()));
			boolean loaded = getDockableViewManager().getDockingManager().loadLayoutFrom(in);
			if( loaded )
			{
				if( log.isDebugEnabled() )
					log.debug("successfully loaded layout for " + this + " from server");
			}
			else
			{
				log.warn("unable to load layout for " + this + " from server");
			}
			return loaded;
		}
	}
	
	private Entity getLayoutEntity()
   {
		String viewLayoutName = getFullLayoutName();
		Entity[] compositeLayouts = (Entity[]) Application.instance().getStartupConfigurationProfiles().get("CompositeLayout");
		Entity layout = null;
		// Linear scan of the startup profiles' CompositeLayout items; the first whose Name matches
		// wins, and the result is null if none matches.
		for(Entity entity : compositeLayouts)
		{
			if(entity.getStringAttribute("Name").equals(viewLayoutName))
			{
				layout = entity;
				break;
			}
		}
	   return layout;
   }

	private String getFullLayoutName()
   {
	   return getPerspective().getPerspectiveName()+"."+getLayoutName();
   }

	@Override
	public void storeLayoutOnServer() throws IOException, CommandException
	{
		String viewLayoutName = getFullLayoutName();
		// Store that in the persisted data
		if(log.isDebugEnabled())
			log.debug("storing layout for " + this + " on server as " + viewLayoutName);
		StorePerspectiveLayout.storeLayoutOnServer(getDockableViewManager().getDockingManager(),viewLayoutName,viewLayoutName,false);
	}
	
	@Override
	public boolean loadLayout()
	{
		// The resource name is the full layout name plus ".layout", for example
		// "main.tools.left.layout"; an IOException while opening it returns false.
		String layoutFileName = getFullLayoutName() + ".layout";
		try
		{
			URL resourceUrl = getResourceLoader().getResourceUrl(layoutFileName);
			if(resourceUrl == null)
			{
				log.warn("unable to load layout for " + this + " from " + layoutFileName + " (cause: resourceUrl == null)");
				return false;
			}
			else
			{
				boolean loaded = getDockableViewManager().getDockingManager().loadLayoutFrom(resourceUrl.openStream());
				if( loaded )
				{
					if( log.isDebugEnabled() )
						log.debug("successfully loaded layout for " + this + " from " + resourceUrl);
				}
				else
				{
					log.warn("unable to load layout for " + this + " from " + resourceUrl);
				}
				return loaded;
			}
		}
		catch(IOException e)
		{
			log.error("Unable to load layout for " + this + " from " + layoutFileName);
			return false;
		}
	}
	
    private IView getFirst(){    	
    	// Null when there are no children, so the color getters fall back to the base view.
    	if(this.containedViews == null || this.containedViews.size() == 0)
    		return null;    	
    	return this.containedViews.get(0);
    }
    
    @Override
    public Color getTopBackground(boolean docking)
    {
    	// Takes the first child's colors so the composite matches its leading view.
    	if(this.getFirst() != null)
    		return this.getFirst().getTopBackground(docking);
        return super.getTopBackground(docking);
    }
    
    @Override
    public Color getBottomBackground(boolean docking)
    {
    	if(this.getFirst() != null)
    		return this.getFirst().getBottomBackground(docking);
        return super.getBottomBackground(docking);
    }
}
