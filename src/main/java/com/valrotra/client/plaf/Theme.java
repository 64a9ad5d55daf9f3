/*
 * Named store of settings and mappings that also owns the faces declared inside it. load first
 * reads the inherited content and then maps the theme-dark entry of every other category onto the
 * dark setting of the theme category. It finishes by loading any faces element. Faces are kept by
 * name and added in document order, so a subface can find a parent face declared earlier in the
 * same theme.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.HashMap;

import org.apache.log4j.Logger;

class Theme extends AbstractMappingSettingStore implements ITheme {
    private static Logger log = Logger.getLogger(Theme.class);
    private String name;

    static Theme load(final GuiManager manager, CfgNode node, String name) throws CfgException {
        Theme theme = new Theme(get(node, "name", name));
        theme.load(manager, theme, node);
        return theme;
    }

    /**
     * Face name to face; add keeps both names and face objects unique.
     */
    private HashMap<String, IFace> faces = new HashMap<>();

    public Theme(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean hasFace(String name) {
        return this.faces.containsKey(name);
    }

    @Override
    public IFace getFace(String name) {
        return this.faces.get(name);
    }

    /**
     * Rejects null, a name already taken and a face object already stored; containsValue scans all
     * faces, so that check grows with their number.
     */
    void add(IFace face) {
        if (face == null) {
            throw new IllegalArgumentException("face may not be null");
        }
        if (this.faces.containsKey(face.getName())) {
            throw new IllegalArgumentException("face with name " + face.getName() + " already registered");
        }
        if (this.faces.containsValue(face)) {
            throw new IllegalArgumentException(face + " already registered");
        }
        this.faces.put(face.getName(), face);
    }

    @Override
    protected void load(GuiManager manager, ITheme theme, CfgNode node) throws CfgException {
        super.load(manager, theme, node);
        ICategory themeCategory = manager.getCategory("theme");
        ISetting darkThemeSetting = manager.toSetting(themeCategory, "dark");
        ICategory[] categories = manager.getCategories();
        for (ICategory category : categories) {
            // The theme category itself is skipped, so its own entries are never mapped by this
            // loop.
            if (!themeCategory.equals(category)) {
                if (!category.hasEntry("theme-dark")) {
                    log.debug("no theme-dark in " + category);
                } else {
                    ISetting setting = manager.toSetting(category, "theme-dark");
                    // Each category that has a theme-dark entry gets that setting mapped to the
                    // key of the theme category's dark setting.
                    map(setting, darkThemeSetting.getKey());
                }
            }
        }
        CfgNode faces = getUniqueChildNode(node, "faces");
        if (faces != null) {
            loadFaces(manager, faces);
        }
    }

    protected void loadFaces(GuiManager manager, CfgNode node) throws CfgException {
        CfgNode[] children = node.getChildren("face");
        for (CfgNode child : children) {
            String name = child.getAttribute("name");
            String perspective = child.getAttribute("perspective", null);
            // A perspective attribute selects a Subface layered on the named face, and its name
            // carries the perspective suffix; without one a plain Face is loaded.
            Face face = perspective == null ? Face.load(manager, this, child, name) : Subface.load(manager, this, child, name, perspective);
            // Checked here before add so that a duplicate name is reported as a CfgException tied
            // to the node, not as add's IllegalArgumentException.
            if (hasFace(face.getName())) {
                throw new CfgException(child, "face " + face.getName() + " already contained in theme " + this);
            }
            add(face);
        }
    }

    @Override
    public String toString() {
        return "Theme[" + this.name + ": " + contentToString() + "]";
    }
}
