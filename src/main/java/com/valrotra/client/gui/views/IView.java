/*
 * Declares the base contract for views, inheriting configuration, GUI context, category display
 * and tab colors from its super-interfaces. A view sits in a tree with a parent, contained views
 * and a perspective, and can be found and shown by ViewDescription. It holds command arrays for
 * activation, one-time execution, drops, selection changes and clears. It can be placed in a JIDE
 * DockableFrame, create an outline, and save and restore its state. Listeners for its display,
 * icon and small icon properties can be added and removed.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.IConfigurable;
import com.jidesoft.docking.DockableFrame;

import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Defines general functionality for a view.
 * 
 */
public interface IView extends IConfigurable, IGuiContext, ICategory, ITabColorProvider
{
	public static final String PROPERTY_DISPLAY = "display";
	public static final String PROPERTY_ICON = "icon";
	public static final String PROPERTY_SMALLICON = "smallicon";
	/**
	 * Marker string; IStatusbar.ANY passes it as the second argument of its ViewDescription.
	 */
	public static final String ANY = "[any]";
	
	public ViewDescription getDescription();

	public void dismiss();
	
	public boolean isDismissed();

	public IPerspective getPerspective();

	public void setPerspective( IPerspective perspective );

	public IView getParent();

	/**
	 * Lookup, membership test and showing all identify the target view by ViewDescription rather
	 * than by reference.
	 */
	public IView get( ViewDescription description );

	public boolean contains( ViewDescription description );

	public void show( ViewDescription description );

	public Command[] getViewContextCommands();

	/**
	 * Declared without public, but interface members are implicitly public, so it is as visible as
	 * its siblings.
	 */
	Command[] getOnActivateCommands();

	public Command[] getExecuteOnceCommands();

	/**
	 * Unlike the other command getters, this one depends on the dropped selection passed in.
	 */
	public Command[] getOnDropCommands( EntitySelection payload );

	public Command[] getOnSelectionChangeCommands();

	public Command[] getOnClearCommands();

	public void setViewContextCommands( Command[] commands );

	public void executeOnActivate();

	public void restoreState( IViewState state );

	public boolean containsHandle( EntityHandle handle );

	public IView[] getContainedViews();

	public String getDebugDescription();

	/**
	 * Fills the supplied Views collection instead of returning one, and the filter's accepts
	 * method judges each view.
	 */
	public void collectViews( Views views, IViewFilter filter );

	public boolean isVisibleForUser();

	public JPanel getContent();

	public void setDockableFrame( DockableFrame frame );

	public DockableFrame getDockableFrame();

	/**
	 * Receives the dropped selection, the target entity, the drop point and the Swing component
	 * involved in the drag.
	 */
	public void executeOnDrop( EntitySelection selection, EntityHandle target, Point point, JComponent dndComponent );

	public IViewContext getContext();

	public boolean isOutline();
	
	public void setOutline( boolean outline );
	
	public IViewOutline createOutline();
	
	/**
	 * These getters are redeclared from the super-interfaces and paired here with setters, so a
	 * view's display text and icons can be changed.
	 */
	@Override
	public String getDisplay();
	
	public void setDisplay( String display );
	
	@Override
	public Icon getIcon();
	
	@Override
	public Icon getSmallIcon();
	
	public void setIcon( Icon icon );
	
	public void setSmallIcon( Icon smallIcon );

	public void updateComponentTreeUI();
	
	public IViewState getState();
	
	public boolean isDndHandledByParent();
	
	public boolean isShowViewTitleBar();
	
	public ILocal getLocal();
	
	public void updateCommandBar();
	
	public ContextMenu getContextMenu();
	
	public CfgNode getContextMenuNode();
	
	public boolean isFloating();
	
	public void setOnActivateCommands( Command[] commands );
	
	public void setOnActivateOnceCommands( Command[] commands );
	
	/**
	 * File drops and string drops have their own entry points and command getters, separate from
	 * the entity-selection drops handled by executeOnDrop.
	 */
	public void executeOnFileDrop( JComponent dndComponent, List<File> files, Point point );
	
	public Command[] getOnFileDropCommands();
	
	public void executeOnStringDrop( JComponent dndComponent, String string, Point point );
	
	public Command[] getOnStringDropFileDropCommands();
	
	public void abortCommandExternal();
	
	public boolean showInViewsMenuIfHidden();
	
	/**
	 * Takes a command array together with the drop payload and the selected entity, and returns a
	 * command array.
	 */
	public Command[] getCommandsToExecute( Command[] commands, EntitySelection payload, EntityHandle selectedEntity );
	
	public void addPropertyChangeListener( PropertyChangeListener listener );
	
	public void removePropertyChangeListener( PropertyChangeListener listener );
	
	public void updatePresentation();
	
	public boolean hasTitleViewBar();
	
	/**
	 * Pairs with hasTitleViewBar; detaching hands the title bar out as an IViewBar.
	 */
	public IViewBar detachTitleViewBar();
	
	public SelectionContext getSelectionContext();
}
