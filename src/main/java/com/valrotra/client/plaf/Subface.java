/*
 * A face layered over a parent face, whose lookups consult its own settings and mappings first and
 * then fall back to the parent. load resolves the parent by name, first in the given theme and
 * then in the manager, and registers a new Face with the manager when neither has one. Duplicate
 * checks call the superclass methods, which ignore the parent, so a value or mapping here may
 * shadow one the parent provides.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import org.apache.log4j.Logger;

class Subface extends Face {
    private static Logger log = Logger.getLogger(Subface.class);
    private IFace parent;

    static Face load(final GuiManager manager, Theme theme, CfgNode node, String name, String perspective) throws CfgException {
        String resultingFaceName = get(node, "name", name);
        IFace parent = getParentFace(manager, theme, resultingFaceName);
        if (parent == null) {
            throw new CfgException("Unknown parent face: " + resultingFaceName);
        }
        // Parent "main" with perspective "small" gives the face name "main.small".
        Subface subface = new Subface(parent, get(node, "perspective", perspective));
        subface.load(manager, theme, node);
        return subface;
    }

    private static IFace getParentFace(GuiManager manager, Theme theme, String resultingFaceName) {
        // The theme's face wins when the theme defines one with this name; otherwise a face built
        // from the name alone is added to the manager, so load's null check cannot fail after this
        // call.
        IFace parent = getFace(manager, theme, resultingFaceName);
        if (parent == null) {
            parent = new Face(resultingFaceName);
            manager.add(parent);
        }
        return parent;
    }

    @Override
    protected void loadSimpleSetting(GuiManager manager, ITheme theme, CfgNode child, boolean duplicateOverride) throws CfgException {
        ISetting setting = manager.toSetting(child.getKey());
        if (setting != null) {
            checkInternal(setting.getEntry(), child);
            // Only this face's own values count as duplicates; with duplicateOverride the old
            // value is logged at debug level and replaced.
            if (super.contains(setting)) {
                if (!duplicateOverride) {
                    throw new CfgException(child, setting + " already contained in " + this);
                }
                log.debug("overriding " + setting);
            }
            put(setting, setting.getEntry().getType().valueOf(manager, theme, child), duplicateOverride);
            return;
        }
        // Unlike Local, which skips unknown keys, this method rejects them.
        throw new CfgException(child, "unknown setting: " + child.getKey());
    }

    private static IFace getFace(GuiManager manager, Theme theme, String name) {
        return (theme == null || !theme.hasFace(name)) ? manager.getFace(name) : theme.getFace(name);
    }

    public Subface(IFace parent, String name) {
        super(parent.getName() + "." + name);
        this.parent = parent;
    }

    @Override
    public String getMapping(ISetting setting) {
        // Own mapping first; the parent's mapping only when this face has none of its own.
        return super.hasMapping(setting) ? super.getMapping(setting) : this.parent.getMapping(setting);
    }

    @Override
    public boolean hasMapping(ISetting setting) {
        return super.hasMapping(setting) || this.parent.hasMapping(setting);
    }

    @Override
    public boolean contains(ISetting setting) {
        return super.contains(setting) || this.parent.contains(setting);
    }

    @Override
    public Object get(ISetting setting) {
        // Falls back to the parent whenever this face holds no value, leaving the result to the
        // parent's get when the parent lacks one too.
        return super.contains(setting) ? super.get(setting) : this.parent.get(setting);
    }

    @Override
    public void put(ISetting setting, Object value, boolean duplicateOverride) {
        // The message uses the overridden get, which here returns this face's own current value.
        if (super.contains(setting) && !duplicateOverride) {
            throw new IllegalStateException(setting + " already contained: " + get(setting));
        }
        this.settings.put(setting, value);
    }

    @Override
    public void map(ISetting setting, String mapping) {
        if (setting == null) {
            throw new IllegalArgumentException("setting may not be null");
        }
        if (mapping == null) {
            throw new IllegalArgumentException("mapping may not be null");
        }
        // In this face a setting may hold a value or a mapping but not both; a value held only by
        // the parent does not block a mapping here.
        if (super.contains(setting)) {
            throw new IllegalStateException(setting + " already contained in " + this);
        }
        // Only a direct self-mapping is caught: mapping "a-b" to "a-b" fails, while longer cycles
        // through other names are not checked.
        if (setting.getKey().equals(mapping)) {
            throw new IllegalStateException(setting + " may not be mapped on itself");
        }
        log.debug("mapping " + setting + " to " + mapping + " in " + this);
        this.mappings.put(setting.getKey(), mapping);
    }
}
