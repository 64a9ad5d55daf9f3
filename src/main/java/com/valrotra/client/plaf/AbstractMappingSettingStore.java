/*
 * Extends the setting store with a second table that maps a setting key onto another setting key.
 * Through put and map, a key holds either a stored value or a mapping, never both: put drops the
 * mapping and map drops the value. Loading reads a node's optional, unique colors, fonts and
 * settings children in that order. Each settings child is either a plain value or a mapping group.
 * A group's node names the target setting, and its children name the source settings mapped onto
 * that target.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

abstract class AbstractMappingSettingStore
        extends AbstractSettingStore
{

    private static Logger log = Logger.getLogger(AbstractMappingSettingStore.class);

    /**
     * Keyed by setting key strings, unlike the value table, which is keyed by ISetting instances.
     */
    protected HashMap<String, String> mappings = new HashMap<String, String>();

    public AbstractMappingSettingStore()
    {
    }

    public String getMapping(ISetting setting)
    {
        return mappings.get(setting.getKey());
    }

    public boolean hasMapping(ISetting setting)
    {
        return mappings.containsKey(setting.getKey());
    }

    @Override
    public void put(ISetting setting, Object value, boolean duplicateOverride)
    {
        // A stored value replaces any mapping for the same key, keeping value and mapping
        // exclusive.
        if (hasMapping(setting)) {
            log.debug(setting + " already mapped to " + getMapping(setting) + ", replace with setting to " + value +
                    " in " + this);
            mappings.remove(setting.getKey());
        }
        super.put(setting, value, duplicateOverride);
    }

    public void map(ISetting setting, String mapping)
    {
        if (setting == null) {
            throw new IllegalArgumentException("setting may not be null");
        }
        if (mapping == null) {
            throw new IllegalArgumentException("mapping may not be null");
        }
        // Mirrors put: any stored value is removed before the mapping is recorded.
        if (contains(setting)) {
            log.debug(setting + " already set to " + get(setting) + ", replacing with mapping to " + mapping + " in " +
                    this);
            remove(setting);
        }
        if (setting.getKey().equals(mapping)) {
            throw new IllegalStateException(setting + " may not be mapped on itself");
        }
        if (log.isDebugEnabled()) {
            log.trace("mapping " + setting + " to " + mapping + " in " + this);
        }
        mappings.put(setting.getKey(), mapping);
    }

    public void unmap(ISetting setting)
    {
        if (setting == null) {
            throw new IllegalArgumentException("setting may not be null");
        }
        // Unmapping only succeeds when the setting has a mapping.
        if (!hasMapping(setting)) {
            throw new IllegalStateException(setting + " is not mapped in " + this);
        }
        mappings.remove(setting.getKey());
    }

    @Override
    protected void loadSetting(final GuiManager manager, final ITheme theme, final CfgNode child, boolean duplicateOverride)
            throws CfgException
    {
        // Leaf nodes are always plain values; only nodes with children need the group-or-NODE
        // decision below.
        if (child.getChildCount() == 0) {
            loadSimpleSetting(manager, theme, child, duplicateOverride);
            return;
        }
        ISetting setting = manager.toSetting(child.getKey());
        // A key that names no known setting but has children is read as a mapping group.
        if (setting == null) {
            loadMappedSettingGroup(manager, theme, child);
            return;
        }
        // NODE-typed settings keep their children and take the simple path; any other known
        // setting with children starts a mapping group.
        if (setting.getEntry().getType() == EntryType.NODE) {
            loadSimpleSetting(manager, theme, child, duplicateOverride);
        } else {
            loadMappedSettingGroup(manager, theme, child);
        }
    }

    private void loadMappedSettingGroup(final GuiManager manager, final ITheme theme, final CfgNode child)
            throws CfgException
    {
        // A null result from Setting.load skips the whole group without error.
        ISetting mapTo = Setting.load(manager, child);
        if (mapTo != null) {
            boolean containsMapping = contains(mapTo);
            if (containsMapping) {
                log.warn(mapTo + " already contained in " + this + ", adding mappings");
            }

            // The target's category is added to the manager, or merged into the category already
            // registered there under that name.
            ICategory category = mapTo.getCategory();
            if (manager.hasCategory(category.getName())) {
                manager.getCategory(category.getName()).mergeEntries(category);
            } else {
                manager.add(category);
            }

            // The group's own value attribute becomes the target's value. This put passes no
            // override, so if the target already holds a value, put throws IllegalStateException.
            if (child.hasAttribute("value")) {
                put(mapTo, mapTo.getEntry().getType().valueOf(manager, theme, child), false);
            }

            Collection<CfgNode> children = child.getChildren();
            ISetting mapFrom;
            // Each child key names a source setting mapped onto the target. An unknown key aborts
            // with CfgException, but sources mapped earlier in this loop stay mapped.
            for (CfgNode mappingSource : children) {
                String key = mappingSource.getKey();
                mapFrom = manager.toSetting(key);
                if (mapFrom == null) {
                    throw new CfgException(mappingSource, key + " is no valid setting");
                }
                map(mapFrom, mapTo.getKey());
            }
        }
    }

    protected void loadSimpleSetting(final GuiManager manager, final ITheme theme, final CfgNode child, boolean duplicateOverride)
            throws CfgException
    {
        ISetting setting = manager.toSetting(child.getKey());
        if (setting != null) {
            checkInternal(setting.getEntry(), child);

            // Without override, a repeated setting is reported as a CfgException tied to the node,
            // before put's own check could throw.
            if (contains(setting)) {
                if (!duplicateOverride) {
                    throw new CfgException(child, setting + " already contained in " + this);
                } else {
                    log.trace("overriding " + setting);
                }
            }

            // A mapped FONT setting without its own value is parsed from a copy of the node whose
            // value is the mapped key in brackets; for mapping x the copy gets value [x]. The
            // parsed node itself is left unchanged, and the following put then clears the mapping.
            if (hasMapping(setting) && setting.getEntry().getType() == EntryType.FONT && !child.hasAttribute("value")) {
                CfgNode childCopy = child.copy(null);
                childCopy.setAttribute("value", "[" + getMapping(setting) + "]");
                put(setting, setting.getEntry().getType().valueOf(manager, theme, childCopy), duplicateOverride);
            } else {
                put(setting, setting.getEntry().getType().valueOf(manager, theme, child), duplicateOverride);
            }
        } else {
            throw new CfgException(child, "unknown setting: " + child.getKey());
        }
    }

    /**
     * Returns the single child with the given key, null when there is none, and a CfgException
     * when there are two or more.
     */
    protected CfgNode getUniqueChildNode(CfgNode node, String childKey)
            throws CfgException
    {
        CfgNode[] children = node.getChildren(childKey);
        switch (children.length) {
            case 0:
                return null;
            case 1:
                return children[0];
            default:
                throw new CfgException(node, "Only one <" + childKey + "> node supported: " + this);
        }
    }

    protected void load(GuiManager manager, ITheme theme, CfgNode node)
            throws CfgException
    {
        // Colors and fonts go into the manager before this store's settings are parsed. Each
        // section is optional but may appear at most once.
        CfgNode colors = getUniqueChildNode(node, "colors");
        if (colors != null) {
            manager.loadColors(colors);
        }
        CfgNode fonts = getUniqueChildNode(node, "fonts");
        if (fonts != null) {
            manager.loadFonts(fonts);
        }
        CfgNode settings = getUniqueChildNode(node, "settings");
        if (settings != null) {
            // This overload passes duplicateOverride as true, so a later entry for the same
            // setting replaces an earlier one.
            this.loadSettings(manager, theme, settings);
        }
    }

    /**
     * Prefers the explicit value and reads the node attribute only when value is null; for
     * example, get(node, "name", null) returns the name attribute.
     */
    protected static String get(CfgNode node, String attribute, String value)
    {
        return value == null ? node.getAttribute(attribute) : value;
    }

}
