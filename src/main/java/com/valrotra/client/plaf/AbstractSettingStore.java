/*
 * Keeps a table from settings to parsed values and fills it from configuration nodes. loadSettings
 * walks a node's children and passes each to loadSetting. loadSetting resolves the child key
 * through the manager, enforces the internal flag, converts the node with the entry type's valueOf
 * and stores the result through put. Subclasses override loadSetting and put to change that path.
 * A repeated setting is rejected unless duplicateOverride is set.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;

import java.awt.Font;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

abstract class AbstractSettingStore
{

    private static Logger log = Logger.getLogger(AbstractSettingStore.class);

    /**
     * Keyed by ISetting instances, so lookups depend on ISetting's equals and hashCode.
     */
    protected HashMap<ISetting, Object> settings = new HashMap<ISetting, Object>();

    public AbstractSettingStore()
    {
    }

    /**
     * Returns a new array whose order follows the HashMap and is therefore unspecified.
     */
    public ISetting[] getSettings()
    {
        Collection<ISetting> entries = settings.keySet();
        return entries.toArray(new ISetting[0]);
    }

    public void remove(ISetting setting)
    {
        // Removing a setting that is not stored throws instead of being ignored.
        if (!contains(setting)) {
            throw new IllegalStateException(setting + " not contained");
        }
        settings.remove(setting);
    }

    public void put(ISetting setting, Object value, boolean duplicateOverride)
    {
        // Overwrites only when duplicateOverride is true; otherwise a second put for the same
        // setting throws IllegalStateException.
        if (contains(setting) && !duplicateOverride) {
            throw new IllegalStateException(setting + " already contained: " + get(setting));
        }
        settings.put(setting, value);
    }

    public int size()
    {
        return settings.size();
    }

    public Object get(ISetting setting)
    {
        return settings.get(setting);
    }

    public boolean contains(ISetting setting)
    {
        return settings.containsKey(setting);
    }

    protected String contentToString()
    {
        // Each item prints as category-entry=value, with fonts shown as <Font> and missing values
        // as null.
        return StringUtils.getReadableList(getSettings(), ", ", element -> {
            ISetting setting = (ISetting) element;
            Object o = get(setting);
            return setting.getCategory().getName() + "-" + setting.getEntry().getName() + "=" +
                    (o instanceof Font ? "<Font>" : (o == null ? "null" : o.toString()));
        });
    }

    protected void loadSettings(GuiManager manager, ITheme theme, CfgNode node)
            throws CfgException
    {
        loadSettings(manager, theme, node, true);
    }

    protected void loadSettings(GuiManager manager, ITheme theme, CfgNode node, boolean duplicateOverride)
            throws CfgException
    {
        Collection<CfgNode> children = node.getChildren();
        for (CfgNode child : children) {
            loadSetting(manager, theme, child, duplicateOverride);
        }
    }

    protected void checkInternal(IEntry entry, CfgNode node)
            throws CfgException
    {
        // The internal attribute defaults to false. An internal entry must declare internal as
        // true, while declaring it on a non-internal entry only logs.
        boolean internal = Getter.getBooleanAttribute(node, "internal", false);
        if (entry.isInternal() && !internal) {
            throw new CfgException(node, "may not omit internal flag");
        } else if (!entry.isInternal() && internal) {
            log.info("declaration of internal has no effect here");
        }
    }

    protected void loadSetting(final GuiManager manager, final ITheme theme, final CfgNode child, boolean duplicateOverride)
            throws CfgException
    {
        // Keys that name no setting are skipped silently here, whereas the mapping store's simple
        // path throws for them.
        ISetting setting = manager.toSetting(child.getKey());
        if (setting != null) {
            checkInternal(setting.getEntry(), child);

            Object newValue = setting.getEntry().getType().valueOf(manager, theme, child);
            if (contains(setting)) {
                if (!duplicateOverride) {
                    throw new CfgRuntimeException(child, setting + " already contained in " + this);
                } else if (log.isDebugEnabled()) {
                    Object oldValue = get(setting);
                    log.debug(this + " ::: overriding " + setting + " ::: " + oldValue + " ==> " + newValue);
                }
            }
            put(setting, newValue, duplicateOverride);
        }

    }
}
