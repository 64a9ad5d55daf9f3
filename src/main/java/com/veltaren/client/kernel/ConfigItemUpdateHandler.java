/*
 * Keeps client-side configuration in step when config items are removed. As an entity listener it
 * reacts only to removals of CORE ConfigItem entities and dispatches on their ConfigType. Browser
 * configs are restored by a key parsed from the item's Data, form configs by name, and dialog
 * presets by reloading form defaults; perspective or composite layouts are dropped from the
 * application's startup configuration profiles. The static helpers edit that shared profile map,
 * whose arrays are keyed by config type, matching entries by their Name attribute. Removing a
 * perspective layout also removes that perspective's cloned views, both locally and on the server.
 */
package com.veltaren.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.configuration.TypeConfigurationLoader;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ConfigItemUpdateHandler listens for removed config items and restores the affected browser, form and dialog
 * configurations, or removes the stored perspective and composite view layouts from the application profiles.
 */
public class ConfigItemUpdateHandler implements IEntityListener
{
    private static Logger log = Logger.getLogger( ConfigItemUpdateHandler.class );
    /**
     * Rebuilds browser and form configurations after a removal; supplied by the caller.
     */
    TypeConfigurationLoader loader;

    public ConfigItemUpdateHandler( TypeConfigurationLoader loader )
    {
        this.loader = loader;
    }

    /**
     * State and structure changes are ignored; only removals trigger any work.
     */
    @Override
    public void stateChanged( Entity[] entity )
    {
    }

    @Override
    public void structureChanged( Entity[] entity )
    {
    }

    @Override
    public void entityRemoved( Entity entity )
    {
        // Get the browser key from the removed config item and reload the configurations for the
        // browser.
        if( entity.getType().equals( EntityType.getInstance( "CORE", "ConfigItem" ) ) )
        {
            String configType = entity.getStringAttribute( "ConfigType" );
            if( configType.equals( "Browser" ) )
            {
                CfgNode node;
                try
                {
                    // Data holds the browser configuration as text; if it cannot be parsed, the
                    // error is logged and nothing is restored.
                    node = CfgTools.fromString( entity.getStringAttribute( "Data" ) );
                }
                catch( CfgException e )
                {
                    log.error( e.getMessage(), e );
                    return;
                }
                // The browser key is derived from the parsed configuration, so only the browser it
                // identifies is restored.
                BrowserKey key = BrowserKey.get( node );
                loader.restoreBrowserConfig( key );
            }
            else if( configType.equals( "Form" ) )
            {
                // Delete configurations related to forms and general dialogs (which are also
                // configured using Form config items)
                String path = entity.getStringAttribute( "Name" );
                loader.restoreFormConfiguration( path );
            }
            else if( configType.equals( "DialogPreset" ) )
            {
                // Removing any dialog preset reloads all form defaults rather than a single form.
                loader.reloadFormDefaults();
            }
            else if( configType.equals( "PerspectiveLayout" ) )
            {
                // true selects the PerspectiveLayout profile array and also triggers cloned-view
                // removal; the CompositeLayout branch below passes false.
                deleteLayoutFromProfiles( entity.getStringAttribute( "Name" ), true );
            }
            else if( configType.equals( "CompositeLayout" ) )
            {
                deleteLayoutFromProfiles( entity.getStringAttribute( "Name" ), false );
            }
        }
    }

    public static void deleteLayoutFromProfiles( String name, boolean isPerspectiveLayout )
    {
        // key selects the profile array; type only shapes the debug messages.
        String key = isPerspectiveLayout ? "PerspectiveLayout" : "CompositeLayout";
        String type = isPerspectiveLayout ? "perspective" : "composite view";

        Map<String, Entity[]> profiles = Application.instance().getStartupConfigurationProfiles();
        Entity[] currentLayouts = profiles.get( key );

        // With no stored layouts there is nothing to remove, so the profiles stay untouched.
        if( currentLayouts.length == 0 )
        {
            if( log.isDebugEnabled() )
            {
                log.debug( "unable to delete stored layout for " + type + " '" + name + "', no " + type + " layouts stored in application profiles" );
            }
            return;
        }

        boolean layoutRemoved = false;
        // Holds exactly one fewer entry, because a match is required before this array is stored.
        // Trace: for [A, B, C] and name B, A goes to slot 0, B sets layoutRemoved, and C goes to
        // slot 2-1=1, giving [A, C].
        Entity[] remainingLayouts = new Entity[currentLayouts.length - 1];
        for( int i = 0; i < currentLayouts.length; i++ )
        {
            Entity layoutEntity = currentLayouts[i];

            if( layoutEntity.getStringAttribute( "Name" ).equals( name ) )
                layoutRemoved = true;
            else
            {
                // if we've parsed all of the currentLayouts and we haven't found the current layout, its not stored
                if( ( i == currentLayouts.length - 1 ) && ( !layoutRemoved ) )
                {
                    if( log.isDebugEnabled() )
                    {
                        log.debug( "unable to delete stored layout for " + type + " '" + name + "', layout is not stored in application profiles" );
                    }
                    return;
                }

                // for example, if layout removed, and this is currentLayouts element 1, we want to put it in 1-1
                remainingLayouts[i - ( layoutRemoved ? 1 : 0)] = layoutEntity;
            }
        }

        // Reached only when a matching layout was found, because the not-found path has already
        // returned.
        if( isPerspectiveLayout )
            removeClonedViewsForPerspective( profiles, name );

        // Replaces the array in the shared map, so later readers of the profiles no longer see the
        // removed layout.
        profiles.put( key, remainingLayouts );
    }

    private static void removeClonedViewsForPerspective( Map<String, Entity[]> profiles, String name )
    {
        // Cloned-view entries carry their perspective in the Name attribute; each match is dropped
        // locally and deleted on the server, and a server error is logged without keeping the
        // local entry.
        Entity[] storedClones = profiles.get( "ClonedViews" );
        // Copied into a LinkedList because the list from Arrays.asList is fixed-size and cannot
        // remove elements.
        Collection<Entity> storedCloneList = new LinkedList<Entity>( Arrays.asList( storedClones ) );
        for( Entity storedClone : storedClones )
        {
            String perspective = storedClone.getStringAttribute( "Name" );
            if( name.equals( perspective ) )
            {
                storedCloneList.remove( storedClone );
                try
                {
                    ServerApi.getClient().deleteClientConfig( "ClonedViews", perspective );
                }
                catch( CommandException e )
                {
                    log.error( e.getMessage(), e );
                }
            }

        }
        // Writes back the filtered list as a new array, which is empty when every entry matched.
        profiles.put( "ClonedViews", storedCloneList.toArray( new Entity[0] ) );
    }

    public static void storeLayoutInProfiles( Entity newLayout, boolean isPerspectiveLayout )
    {
        String configType = isPerspectiveLayout ? "PerspectiveLayout" : "CompositeLayout";
        // Storing a layout reuses the replace-or-append logic under the matching profile key.
        updateStartupConfigurationProfile( configType, newLayout );
    }

    private static void updateStartupConfigurationProfile( String configType, Entity configItem )
    {
        // Replaces in place the entry with the same Name, or else appends; for example, three
        // layouts without a match become four, with configItem last.
        String name = configItem.getStringAttribute( "Name" );

        Map<String, Entity[]> profiles = Application.instance().getStartupConfigurationProfiles();
        Entity[] currentLayouts = profiles.get( configType );
        for( int i = 0; i < currentLayouts.length; i++ )
        {
            Entity layoutEntity = currentLayouts[i];

            if( layoutEntity.getStringAttribute( "Name" ).equals( name ) )
            {
                // Assigning into the array already held by the map updates the profile directly,
                // so no put is needed on this path.
                currentLayouts[i] = configItem;
                return;
            }
        }

        Entity[] newLayouts = new Entity[currentLayouts.length + 1];

        java.lang.System.arraycopy( currentLayouts, 0, newLayouts, 0, currentLayouts.length );
        newLayouts[currentLayouts.length] = configItem;

        // A new, longer array must be put back because Java arrays cannot grow in place.
        profiles.put( configType, newLayouts );
    }

    public static void storeClonedViewsInProfiles( Entity newClonedViews )
    {
        // Cloned views follow the same replace-or-append rule under the ClonedViews key.
        updateStartupConfigurationProfile( "ClonedViews", newClonedViews );
    }
}
