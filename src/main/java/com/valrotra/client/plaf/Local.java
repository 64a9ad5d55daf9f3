/*
 * Holds settings read from one configuration node without a theme, plus redirections from one
 * setting name to another. load builds an instance through the inherited loadSettings and turns
 * its checked CfgException into an unchecked CfgRuntimeException. The loadSetting override records
 * a setting whose value is written in square brackets as a mapping instead of a value, and hands
 * every other value to the inherited handling.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import java.util.HashMap;

class Local extends AbstractSettingStore implements ILocal {
    private HashMap<String, String> mappings = new HashMap<>();

    /**
     * Passes null as the theme argument.
     */
    static Local load(final GuiManager manager, CfgNode node, boolean duplicateOverride) {
        Local local = new Local();
        try {
            local.loadSettings(manager, null, node, duplicateOverride);
            return local;
        } catch (CfgException e) {
            throw new CfgRuntimeException(e);
        }
    }

    @Override
    protected void loadSetting(GuiManager manager, ITheme theme, CfgNode child, boolean duplicateOverride) throws CfgException {
        String settingName = child.getKey();
        ISetting setting = manager.toSetting(settingName);
        // Keys the manager does not recognise as settings are skipped without an error.
        if (setting == null) {
            return;
        }
        checkInternal(setting.getEntry(), child);
        String value = child.getAttribute("value", null);
        if (value != null && value.startsWith("[") && value.endsWith("]")) {
            // A second definition of the same setting, whether as a value or as a mapping, is an
            // error unless duplicateOverride is set, in which case the new mapping is stored.
            if (contains(setting) && !duplicateOverride) {
                throw new CfgException("Setting already contained: " + setting);
            }
            if (hasMapping(setting) && !duplicateOverride) {
                throw new CfgException("Setting already mapped: " + setting);
            }
            // Strips the brackets: a value "[a-b]" yields the target name "a-b".
            String mappedToName = value.substring(1, value.length() - 1);
            ISetting mappedTo = manager.toSetting(mappedToName);
            // The target must itself be a known setting, but only its name is stored, so
            // getMapping returns that name rather than a setting.
            if (mappedTo != null) {
                this.mappings.put(settingName, mappedToName);
                return;
            }
            throw new CfgException(child, "Unable to create mapping.");
        }
        super.loadSetting(manager, theme, child, duplicateOverride);
    }

    @Override
    public String getMapping(ISetting entry) {
        return this.mappings.get(entry.getKey());
    }

    @Override
    public boolean hasMapping(ISetting entry) {
        return this.mappings.containsKey(entry.getKey());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Both maps are copied by the HashMap copy constructor, so the clone can gain or lose
        // entries independently while the stored values are shared.
        Local clone = new Local();
        clone.settings = new HashMap<>(this.settings);
        clone.mappings = new HashMap<>(this.mappings);
        return clone;
    }

    @Override
    public String toString() {
        return "Local[" + contentToString() + "]";
    }
}
