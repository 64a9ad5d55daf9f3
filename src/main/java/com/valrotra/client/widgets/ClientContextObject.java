/*
 * Button widget that shows a named client context and accepts drag and drop of entity selections.
 * configure resolves the ClientContextInfo, either globally by name or for a target view and
 * perspective, takes its display key as the session key, and then lets SessionParameter build the
 * button. A drop is turned into the node's on-drop commands, each customized so it can carry the
 * target view and the context info, and these are offered in a popup. When useEntityIcon is set,
 * the button shows the context entity's icon, falling back to defaultIcon when the value is null
 * or not set.
 */
package com.valrotra.client.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.tools.ECSButtonUI;
import com.valrotra.client.gui.views.AbstractView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.widgets.SessionParameter;
import com.valrotra.client.gui.widgets.WidgetTools;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.dnd.DNDIconProvider;
import com.valrotra.client.kernel.dnd.EntitySelectionTransferable;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.client.kernel.dnd.EntityTransferable;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.lang.ref.WeakReference;
import java.util.TooManyListenersException;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class ClientContextObject extends SessionParameter
{
	private static Logger log = Logger.getLogger(ClientContextObject.class);

	@CommandPlugin(required = true)
	public String clientContextName = null;
	
	/**
	 * When true the context is looked up by name alone; when false it is bound to a view
	 * description and the perspective name.
	 */
	@CommandPlugin(required = false)
	public Boolean globalClientContext = true;
	
	@CommandPlugin(required = false)
	public Boolean useEntityIcon = false;

	/**
	 * Only matters together with useEntityIcon: if false, no default icon is loaded, so an unset
	 * or null value leaves the button with a null icon.
	 */
	@CommandPlugin(required = false)
	public Boolean useDefaultIconIfNoEntity = false;

	/**
	 * Both flags are applied in customize to commands from this widget, including the drop
	 * commands.
	 */
	@CommandPlugin(required = false)
	public Boolean setTargetInCommand = false;
	
	@CommandPlugin(required = false)
	public Boolean setInfoInCommand = true;
	
	
	private ClientContextInfo info;
	
	/**
	 * Held weakly so the widget does not keep the configuration tree alive; drag and drop handling
	 * stops once the node has been collected.
	 */
	private WeakReference<CfgNode> nodeRef;
	
	private IPerspective perspective;
	
	/**
	 * Session key taken from info and returned by getKey, so SessionParameter reads the context's
	 * value instead of a key named in the node.
	 */
	private String displayKey;
	
	protected Icon defaultIcon;
	
	private EntityTransferHandler handler;
	
	public void configure(IView view, CfgNode node) throws CfgException {

		this.nodeRef = new WeakReference<CfgNode>( node );
		this.perspective = view.getPerspective();
		
		if ( this.globalClientContext )
			info = ClientContextInfo.get(clientContextName);
		else
		{
			// A target child replaces the hosting view's description as the scope of a non-global
			// context.
			ViewDescription desc = node.hasChild("target") ? ViewDescription.load(node.getChild("target")) : view.getDescription();
			info = ClientContextInfo.get(clientContextName, desc, this.perspective.getPerspectiveName());
		}
		
		// Assigned before super.configure so getKey already has a value if the base class asks for
		// it.
		displayKey = info.getDisplayKey();
		
		super.configure( view, node);
		
		//	Set button UI
		content.setUI(new ECSButtonUI(view, view.getManager().loadLocal(view.getLocal(), node)));
		
		// Example: useEntityIcon true with useDefaultIconIfNoEntity false gives a null default
		// icon; every other combination loads the icon configured on the node.
		defaultIcon = useEntityIcon && !useDefaultIconIfNoEntity
					? null
					: WidgetTools.getIcon(
								view, 
								node, 
								Application.instance().getGuiManager().getDefaultFont(),
								ComponentFactory.isDarkTheme(content)
					);
		
		if ( Application.isDevelopment() )
			content.setToolTipText( info.toString() );
		
		// Drop handling only: exportSelection returns null, so nothing can be dragged out of the
		// button, and cleanup does nothing.
		handler = new EntityTransferHandler(null)
        {
            public Point oldPoint;

            /**
             * Import the selection from transfer object and offer the drop commands for it.
             */
            protected void importSelection(
                JComponent source, 
                EntitySelectionTransferable inputSelection, 
                Point point)
            {
            	EntitySelection selection = inputSelection.getSelection(perspective);

            	// The node is fetched from the weak reference at drop time; a collected node ends
            	// the drop without a popup.
            	CfgNode node = nodeRef.get();
            	if (node == null)
            		return;
            	
            	Command[] onDropCommands = getOnDropCommands(selection, node);            	
            	if ( onDropCommands == null || onDropCommands.length == 0 )
            		return;
            	// Matching commands are offered in a popup at the drop point instead of being run
            	// directly.
            	AbstractView.showCommandSelectionPopup(getView(), onDropCommands, true, point, content, selection, null);
            }

            protected EntitySelection exportSelection(JComponent source)
            {
                return null;
             }

            protected void cleanup(JComponent source, boolean remove)
            {
            }
            
            // Returns null for transfers without the entity selection flavour, for null data and
            // on any read error; dragOver treats each of these as a reason to reject.
            public EntitySelection getSelectionTransferable(DropTargetDragEvent dtde)
            {
                Transferable t = dtde.getTransferable();
            	
                if (! t.isDataFlavorSupported(EntityTransferable.ENTITY_SELECTION_FLAVOR))
                	return null;
                
                try
                {
                    EntitySelectionTransferable entities = (EntitySelectionTransferable)t.getTransferData(EntityTransferable.ENTITY_SELECTION_FLAVOR);
                    
                    if ( entities == null)
                    	return null;
                    
                    return entities.getSelection(perspective);
                }
        		catch (Exception e) {
        			log.error("Error accessing entity selection from transferable", e);
        			return null;
        		}
            }
            
            // Records the pointer and draws the drag ghost, then rejects the drag when the
            // selection is null, has more than one source handle, the node is gone or no on-drop
            // command matches; otherwise the drag stays acceptable.
            public void dragOver(DropTargetDragEvent dtde) {
        		
        		lastDNDPoint = dtde.getLocation();
        		
                oldPoint = dtde.getLocation();
                
                DNDIconProvider.drawGhostImage(content, oldPoint);
        		
        		EntitySelection selection = getSelectionTransferable(dtde);
        		
                if (selection == null || selection.hasMultipleSourceHandles()) {
                	dtde.rejectDrag();
                	return;
				}

        		CfgNode node = nodeRef.get();
        		if (node == null) {
        			dtde.rejectDrag();
        			return;
        		}

        		Command[] onDropCommands = getOnDropCommands(selection, node);
            	if ( onDropCommands == null || onDropCommands.length == 0 )
            		dtde.rejectDrag();	
            }

            // Customizes each loaded command in place and returns the same array.
            private Command[] getOnDropCommands(EntitySelection selection, CfgNode node)
            {
            	Command[] onDropCommands = CommandElementLoader.getOnDropCommands(node, selection, getPerspectiveName());
            	for (Command onDropCommand : onDropCommands)
            		customize(onDropCommand);
            	return onDropCommands;
            }
        };
		
        // The handler serves as the Swing transfer handler and is also added to the drop target as
        // a listener so that dragOver can reject early; a TooManyListenersException is only
        // logged.
        content.setTransferHandler( handler );
        
        try 
        {
        	content.getDropTarget().addDropTargetListener( handler );
		} 
		catch (TooManyListenersException e) 
		{
			log.error(e);
		}
		
		update();
	}
	
    @Override
    public void dismiss()
    {
    	// Removes the drop listener and clears icon, text and tooltip before the base class
    	// dismisses the widget.
    	content.getDropTarget().removeDropTargetListener( handler );
    	
    	content.setIcon(null);
    	content.setText(null);
    	content.setToolTipText(null);
    	super.dismiss();
    }

	
	/**
	 * Ignores its arguments and returns the display key taken from info.
	 */
	protected String getKey( 
			 IGuiContext context,
			 CfgNode node,
			 String perspectiveName )
	{
		return displayKey;
	}
	
	@Override
	protected void doUpdate(Object value, String iconValue) 
	{
		super.doUpdate(value, iconValue);
		
		// With useEntityIcon the text set by SessionParameter is kept, and the icon is replaced by
		// the icon of the entity ClientContextManager resolves for info, sized to the button font.
		if ( useEntityIcon )
			content.setIcon(
					ClientContextManager
							.getEntity(info)
							.getIcon()
							.getIcon(
										ResourceLoader.getInstance(),
										content.getFont(),
										ComponentFactory.isDarkTheme(content)
									)
		);
	}
	
	/**
	 * Both empty cases fall back to defaultIcon, which may be null.
	 */
	protected void doUpdateNotSet() 
	{
		super.doUpdateNotSet();
		
		if (useEntityIcon)
			content.setIcon(defaultIcon);
	}

	protected void doUpdateNull() 
	{
		super.doUpdateNull();
		
		if (useEntityIcon)
			content.setIcon(defaultIcon);
	}
	
	@Override
	public Command customize(Command command)
	{
		// setTargetInCommand makes the passed command target the hosting view; setInfoInCommand
		// adds info under clientContextInfo unless the command already has that parameter, in
		// which case the existing value is kept and an info line is logged.
		Command customized = super.customize( command );
		
		if ( this.setTargetInCommand )
		{
			IView view = getView();
			if ( view != null )
				command.getConfiguration().setTargetDescription( view.getDescription() );
		}
		
		// set the context info in the command parameter
		if ( this.setInfoInCommand )
		{
			if ( command.getParameter().hasParameter( "clientContextInfo" ) )
				log.info("clientContextInfo already set, no context will be injected");
			else
				command.getParameter().setParameter( "clientContextInfo", info );
		}
		
		return customized;
	}
	
	public ClientContextInfo getInfo()
	{
		return info;
	}
}
