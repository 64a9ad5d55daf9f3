/*
 * Keeps a static list of clipboards addressed by name; several may share a name, and adding,
 * removing, emptying and showing act on every clipboard with that name, while reading content uses
 * the first match. showClipboard marks a name as initialized and records the result type and
 * browser view name, which getBrowserConfig(IClipboard, String) later uses to rebuild the browser
 * config. reset clears the list and replaces the maps.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.IEntityIdentity;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClipboardManager
{


static ArrayList<IClipboard> clipboards = new ArrayList<IClipboard>();
/**
 * Per clipboard name: initialized is set by showing, and refreshType and refreshBrowserViewName
 * record the last showClipboard call.
 */
static HashMap<String,Boolean> initialized = new HashMap<String,Boolean>();
static HashMap<String,EntityType> refreshType = new HashMap<String,EntityType>();
static HashMap<String,String> refreshBrowserViewName = new HashMap<String,String>();

/**
 * The list is cleared in place, while the three maps are replaced with new empty maps.
 */
public static void reset() {
    clipboards.clear();
    initialized = new HashMap<String,Boolean>();
    refreshType = new HashMap<String,EntityType>();
    refreshBrowserViewName = new HashMap<String,String>();
}

public static void addClipboard(IClipboard obj) {
    clipboards.add(obj);
}

/**
 * For each clipboard with the name, the handles are copied. When an IEntityIdentity plugin exists
 * for the entity's type, a handle similar to the right node of any relation already on that
 * clipboard is skipped; without a plugin it is always added. The browser config uses the common
 * root type and the clipboard's default view name.
 */
public static void addToClipboards(EntityHandle[] handles,String clipboardName) {
    for(IClipboard clipboard : clipboards) {
        if(!clipboard.getClipboardName().equals(clipboardName)) continue;
        List<EntityHandle> handleToAdd = new ArrayList<EntityHandle>();
        for(EntityHandle handle : handles) {
            IEntityIdentity entityIdentifyPlugin = CommandFactory.getInstance().getPlugin(IEntityIdentity.class,handle.getEntity().getType());
            if (entityIdentifyPlugin == null) {
            	handleToAdd.add(new EntityHandle(handle));
            } else {
	            boolean isDuplicate = false;
	            for(Relation rel : clipboard.getEntities()) {
	                if (entityIdentifyPlugin.isSimilar(handle.getEntity(),rel.getRightNode())) {
	                	isDuplicate=true;
	                }
	            }
	            if (!isDuplicate) {
	        		handleToAdd.add(new EntityHandle(handle));
	            }
            }
        }
        
        clipboard.addToClipboard(
                handleToAdd.toArray(new EntityHandle[0]),
                Application.instance().getTypeConfigurationLoader().getBrowserConfig(
                        CommonModelTypes.COMMON_ROOT_TYPE,
                        clipboard.getDefaultBrowserViewName()));
                
    }
}

public static void addToClipboards(EntityHandle handle,String clipboardName) {
    addToClipboards(new EntityHandle[] {handle},clipboardName);
}

public static void removeFromClipboards(EntityHandle handle,String clipboardName) {
    for(IClipboard clipboard : clipboards) {
        if(!clipboard.getClipboardName().equals(clipboardName)) continue;
        clipboard.removeFromClipboard(handle);
    }
}

/**
 * Every matching clipboard gets its own copy of the results, with a browser config built from the
 * given view name or, if that is null, the clipboard's default. The name is marked initialized
 * even when no clipboard matches.
 */
static void showClipboards(Relation[] results,EntityType commandEntityType,String defaultBrowserViewName,String clipboardName) {
    for(IClipboard clipboard : clipboards) {
      if(!clipboard.getClipboardName().equals(clipboardName)) continue;
      clipboard.show(
              Relation.copy(results),
              getBrowserConfig(getBrowserViewName(defaultBrowserViewName, clipboard), commandEntityType, clipboard),
              true,true);
    }
    initialized.put(clipboardName,true);
}

/**
 * The config is looked up through the type configuration loader by type and view name.
 */
public static BrowserConfig getBrowserConfig(String defaultBrowserViewName, EntityType defaultType, IClipboard clipboard) {
    return Application.instance().getTypeConfigurationLoader().getBrowserConfig(defaultType,defaultBrowserViewName);
}

/** 
 * Derive an appropriate browser view name. If no name specified, use the clipboard default 
 */
private static String getBrowserViewName(String browserViewName, IClipboard clipboard)
{
    if (browserViewName == null) {
        browserViewName = clipboard.getDefaultBrowserViewName();
    }
    return browserViewName;
}

public static boolean isInitalized(String clipboardName) {
    // Checking containsKey first avoids unboxing a null for a name that was never shown.
    return ClipboardManager.initialized.containsKey(clipboardName) && ClipboardManager.initialized.get(clipboardName);
}

public static void remove(IClipboard o)
{
    clipboards.remove(o);
}

public static void emptyClipboard(String clipboardName) {
    for(IClipboard clipboard : clipboards) {
        if(!clipboard.getClipboardName().equals(clipboardName)) continue;
        clipboard.clearClipboard();
    }
}


/**
 * Marks the name initialized, replaces an invalid type with the common root type, and empties
 * every clipboard of that name so the results replace the old content. It then maps the type
 * through the command context and records it, together with the browserview parameter or null, for
 * later calls to getBrowserConfig.
 */
public static void showClipboard(
        Relation[] handles,
        EntityType commandEntityType,
        CommandContext commandContext,
        String clipboardName)
{
    initialized.put(clipboardName,true);
    if(!commandEntityType.isValid()) {
        commandEntityType=CommonModelTypes.COMMON_ROOT_TYPE;
    }
    emptyClipboard(clipboardName);
    commandEntityType = commandContext.getResultType(commandEntityType);
    refreshType.put(clipboardName,commandEntityType);
    String browserViewName = commandContext.getParameter("browserview", null);
    refreshBrowserViewName.put(clipboardName,browserViewName);
    showClipboards(handles, commandEntityType, browserViewName, clipboardName);
}

/**
 * Returns the first clipboard with the name, or null if none is registered.
 */
private static IClipboard getClipboard(String clipboardName) {
	for (IClipboard clipboard : clipboards) {
		if (clipboard.getClipboardName().equals(clipboardName)) {
			return clipboard;
		}
	}
	return null;
}

/**
 * Returns an empty array when the name was never initialized or no clipboard has it.
 */
public static Relation[] getClipboardContent(String clipboardName) {
    if(!isInitalized(clipboardName)) { 
    	return new Relation[0]; 
    }
    IClipboard clipboard = getClipboard(clipboardName);
    return (clipboard == null) ? new Relation[0] : clipboard.getEntities();
}

/**
 * Uses the type recorded by the last showClipboard, falling back to the common root type when the
 * name is not initialized or no clipboards are registered. The view name falls back to the
 * clipboard's default when none was recorded.
 */
public static BrowserConfig getBrowserConfig(IClipboard clipboard, String clipboardName) {
	EntityType type = refreshType.get(clipboardName);
	// the type field may be null if the registration callback happens later, but
	// it should be the common root type unless we're updating the results
	if (!isInitalized(clipboardName)) {
	    type = CommonModelTypes.COMMON_ROOT_TYPE;
	}
	// similarly if the clipboard list is empty
	if (clipboards.isEmpty()) {
		type = CommonModelTypes.COMMON_ROOT_TYPE;
	}
	return getBrowserConfig(getBrowserViewName(refreshBrowserViewName.get(clipboardName), clipboard), type, clipboard);
}

}
