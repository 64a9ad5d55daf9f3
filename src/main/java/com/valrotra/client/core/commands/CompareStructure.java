package com.valrotra.client.core.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.core.plugins.IStructureComparisonDataProvider;
import com.valrotra.client.gui.tools.StructureComparisonTools;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewFilter;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.simpletree.IStructureComparisonAttributeCellRenderer;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.SimpleTreeTable;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.tools.IStructureComparisonConfiguration;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.StructureComparisonResult;
import com.valrotra.datamodel.structurecomparison.StructureComparisonData;
import com.jidesoft.docking.DockableFrame;

import java.util.Collection;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * Compare two structures and visualize the result in the target browser view (hide the other browser views)
 * 1.Set the perspective
 * 2.Clear the target browser view
 * 3.Get the configuration from the plugin
 * 4.Calculate the result on the server
 * 5.Get the browserconfig for the browser view
 * 6.Show the result in the browser
 * 
 */
public class CompareStructure extends DefaultExecutable
{
    private static Logger log = Logger.getLogger( CompareStructure.class );
    
    public static final ViewDescription DESC_BROWSER_ORIGINALS = new ViewDescription( "browser", "originals" );
    
    @CommandPlugin( required = true )
    public IStructureComparisonDataProvider plugin;

    /** {@inheritDoc} */
    @Override
    public boolean isAvailable( Command command, CommandContext context )
    {
        return super.isAvailable( command, context ) && plugin.isAvailable( context );
    }

    /** {@inheritDoc} */
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
    	// Order matters: the configuration is checked, then the perspective is adjusted and the
    	// browser cleared, then the server comparison runs and the result is shown.
    	Entity left = plugin.getLeftSide( context );
        Entity right = plugin.getRightSide( context );
        
    	EntityType type = left.getType();

        IStructureComparisonConfiguration configuration = plugin.getConfiguration( context );
        if ( configuration == null )
        {
            throw new CommandException( "Error determining command configuration" );
        }
        // Both entity types must match the configuration, otherwise nothing in the UI is changed.
        if ( !configuration.matches( left.getType(), right.getType() ) )
        {
            throw new CommandException( "Configuration does not match selection" );
        }
        
        adjustPerspective( context );
        clearTargetBrowser( context );
        
        // Use the configuration to create the selected dialog       
        Dialog dialog = plugin.getComparisonDialog( context, configuration );  
       
        // The left entity's type is the type passed to the server comparison.
        StructureComparisonResult result = performComparisonOnServer( command, context, left, right, type, dialog );
        showComparisonResult( context, left, right, configuration, result );
        context.commandFinished( result.getValue() );
    }

    protected void showComparisonResult( CommandContext context, Entity left, Entity right, IStructureComparisonConfiguration configuration, final StructureComparisonResult result )
    {
        // Get the browserview type and the browserviewconfig
        String browserViewName = configuration.getBrowserViewName();
        // Both the view name and the view type fall back to values from the context when the
        // configuration leaves them null.
        if ( browserViewName == null )
            browserViewName = context.getBrowserViewName();
        EntityType browserViewType = configuration.getBrowserViewType();
        if ( browserViewType == null )
            browserViewType = context.getResultType( left.getType() );
      
        IBrowser browser = context.getTargetBrowser( true );
        BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(
            browserViewType, browserViewName );
        
        // store the configuration, so the user can look it up later
        ClientContextInfo configurationInfo = ClientContextInfo.get( 
            "IStructureComparisonConfiguration", browser );
        // The configuration is stored on this browser's client context info, wrapped as a
        // "configuration" attribute of a Dialog, so it can be looked up later.
        Dialog configurationDialog = new Dialog();
        configurationDialog.addAttribute( new Attribute( "configuration", "CORE", configuration ) );
        ClientContextManager.set( configurationInfo, configurationDialog );

        // Show the comparison data
        StructureComparisonTools.showComparisonResultInBrowser( result, browser, browserConfig, left != right );
        
        // Runs after the result is shown, because the renderers belong to the tables that are
        // filled with it.
        setNewerSideInRenderers(browser, result);
    }

    /**
     * Set in all table cell renderers of all JIDETables that
     * are used in a SimpleTreeTable instance displayed in 
     * the specified IBrowser view, which of the both sides of a structure comparison was more recently modified
     * for the relevant attribute
     * 
     * @param browser Browser view for which the newer side information for renderers 
     * of JIDETables shall be set
     * @param result <code>StructureComparisonResult</code> whose instance variable
     * <code>leftSideNewer</code> shall be used for setting the value
     */
    public static void setNewerSideInRenderers( final IBrowser browser, final StructureComparisonResult result )
    {
        // Table renderers are Swing objects, so they are changed on the event thread.
        SwingThreadRunner.invokeLater( new Runnable() 
        {
            @Override
            public void run()
            {
                if ( browser instanceof SimpleTreeTable )
                {
                    JIDETable jideTable = ((SimpleTreeTable)browser).frame;
                    adjustRenderer( jideTable.getMainTable(), result.getValue().getLeftSideNewer() );
                    adjustRenderer( jideTable.getHeaderTable(), result.getValue().getLeftSideNewer() );
                }
            }
        } );
    }

    private static void adjustRenderer( JTable table, boolean leftSideNewer )
    {
        // Only the first column's renderer is updated, and tables with no columns are skipped.
        if ( table != null && table.getColumnCount() > 0 )
        {
            TableCellRenderer renderer = table.getColumnModel().getColumn( 
                0 ).getCellRenderer();
            if ( renderer instanceof IStructureComparisonAttributeCellRenderer )
            {
                ((IStructureComparisonAttributeCellRenderer)renderer).setLeftSideNewer( leftSideNewer );
            }
        }
    }

    protected StructureComparisonResult performComparisonOnServer( Command command, CommandContext context,
        Entity left, Entity right, EntityType type, Dialog dialog ) throws CommandException
    {
        StructureComparisonResult result = ServerApi.getClient().compareStructure( type, left, right, 
            StructureComparisonData.fromDialog( dialog ) );
        
        return result;
    }

    protected void clearTargetBrowser( CommandContext context )
    {
        // clear the existing result
        IBrowser browser = context.getTargetBrowser( true );
        browser.clear();
        browser.getContent().requestFocus();
        SwingThreadRunner.waitForSwingUpdate();
    }

    protected void adjustPerspective( CommandContext context )
    {
        //          Hide all other browsers, but keep the view descriptions in the layout
        //          Clear the originals view
        ViewDescription viewDescription = new ViewDescription( "browser", "[any]" );
        final IBrowser browser = context.getTargetBrowser( false );
        Collection<IView> otherBrowsers = context.getPerspective().collectViews( new IViewFilter() {
            public boolean accepts( IView view )
            {
                return view.getDescription().matches( viewDescription ) && view != browser;
            }
        } ).getViews();
        for ( IView view : otherBrowsers )
        {
            DockableFrame frame = view.getDockableFrame();
            if ( frame != null )
            {
                frame.getDockingManager().hideFrame( frame.getKey() );
            }
        }

        // The originals browser is cleared only if it already exists, because false is passed and
        // no view is created.
        IBrowser originals = ( IBrowser ) context.getView( DESC_BROWSER_ORIGINALS, false );
        if ( originals != null )
            originals.clear();
    }
}
