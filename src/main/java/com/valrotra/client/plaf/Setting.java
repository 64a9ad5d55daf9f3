/*
 * Identifies one configurable value by a category name and an entry name, which are joined with a
 * hyphen into a key that alone decides equality and hashing. load parses a configuration node with
 * such a key and builds a fresh Category holding a new Entry. The entry takes the node's type, its
 * internal flag and an optional default, and is checked against any entry the manager already
 * knows under the same names. The constructor requires the category to contain the entry already,
 * so load adds the entry before constructing.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import org.apache.log4j.Logger;

class Setting implements ISetting {
    private static final Logger log = Logger.getLogger(Setting.class);
    private ICategory category;
    private IEntry entry;
    private final String key;

    static Setting load(GuiManager manager, CfgNode node) throws CfgException {
        String name = node.getKey();
        if (name == null) {
            throw new IllegalArgumentException("name may not be null");
        }
        // A key without a hyphen is not a setting, and null is returned instead of an error.
        if (!name.contains("-")) {
            return null;
        }
        String categoryName = StringUtils.getFirstComponent(name, "-");
        String entryName = StringUtils.getButFirstComponent(name, "-");
        IEntry original = null;
        if (manager.hasCategory(categoryName)) {
            ICategory category = manager.getCategory(categoryName);
            if (category.hasEntry(entryName)) {
                original = category.getEntry(entryName);
            }
        }
        String type = node.getAttribute("type");
        EntryType entryType = EntryType.get(type);
        if (entryType == null) {
            throw new CfgException(node, type + " does not refer to a valid setting type");
        }
        Entry entry = new Entry(entryType, entryName, Getter.getBooleanAttribute(node, "internal", false));
        // A new Category object is built even when the manager already has one with this name; the
        // manager's existing entry is used only for the checks below.
        Category category = new Category(categoryName);
        if (node.hasAttribute("default")) {
            entry.setDefault(entry.getType().defaultValueOf(manager, node));
        }
        // An existing declaration fixes the type and the internal flag. A redeclaration must keep
        // the type and may not drop internal, while adding internal where the original lacks it is
        // only logged.
        if (original != null) {
            if (!entryType.equals(original.getType())) {
                throw new CfgException(node, entryType + " is not original type: " + original.getType());
            }
            if (original.isInternal() && !entry.isInternal()) {
                throw new CfgException(node, "may not omit internal flag");
            }
            if (!original.isInternal() && entry.isInternal()) {
                log.info("declaration of internal has no effect here");
            }
        }
        category.add(entry);
        return new Setting(category, entry);
    }

    public Setting(ICategory category, IEntry entry) {
        if (category == null) {
            throw new IllegalArgumentException("category may not be null");
        }
        if (entry == null) {
            throw new IllegalArgumentException("entry may not be null");
        }
        // Rejects an entry the category cannot find by name, so every Setting's entry is reachable
        // through its category.
        if (!category.hasEntry(entry.getName())) {
            throw new IllegalStateException(category + " is not aware of " + entry);
        }
        this.category = category;
        this.entry = entry;
        // Category "theme" with entry "dark" gives the key "theme-dark".
        this.key = category.getName() + "-" + entry.getName();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Setting setting = (Setting) o;
        // Only keys are compared, so separately built instances with the same names are equal even
        // if their category and entry objects differ.
        return this.key.equals(setting.key);
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public ICategory getCategory() {
        return this.category;
    }

    @Override
    public IEntry getEntry() {
        return this.entry;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public String toString() {
        return "Setting[" + this.key + "]";
    }
}
