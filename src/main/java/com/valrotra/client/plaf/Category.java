/*
 * Holds a named set of entry definitions keyed by entry name and builds them from configuration
 * nodes. load reads each entry child and applies its default when one is given. It then adds a
 * boolean dark flag unless the configuration already declared one. mergeEntries folds in the
 * definitions of another category, as the mapping store does when the manager already knows the
 * category name. Equality and hashing cover both the name and the entry table.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

class Category
        implements ICategory
{

    private static Logger log = Logger.getLogger(Category.class);

    private String name;
    /**
     * Entry name to entry; add keeps names unique.
     */
    private HashMap<String, IEntry> knownEntries = new HashMap<String, IEntry>();

    public static Category load(GuiManager manager, CfgNode node)
            throws CfgException
    {
        Category category = new Category(node.getAttribute("name"));
        CfgNode[] children = node.getChildren("entry");
        for (CfgNode child : children) {
            Entry entry = Entry.load(child);
            // Without a default attribute, the entry keeps whatever default Entry.load gave it.
            if (child.hasAttribute("default")) {
                entry.setDefault(entry.getType().defaultValueOf(manager, child));
            }
            category.add(entry);
        }

        // A category named theme gets an entry called dark; a category named colors gets
        // theme-dark.
        String name = "theme".equals(category.getName()) ? "dark" : "theme-dark";
        Entry entry = new Entry(EntryType.BOOLEAN, name, false);
        entry.setDefault(false);
        // A configuration that already declares this name keeps its own entry and default.
        if (!category.hasEntry(entry.getName())) {
            log.debug("added " + entry + " to " + category);
            category.add(entry);
        }

        return category;
    }

    public Category(String name)
    {
        if (name == null) {
            throw new IllegalArgumentException("name may not be null");
        }
        // The name is stored trimmed, so "  x " becomes "x"; a blank name is rejected.
        String trimmedName = name.trim();
        if (trimmedName.isEmpty()) {
            throw new IllegalArgumentException("name may not be empty");
        }
        this.name = trimmedName;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean hasEntry(String name)
    {
        return knownEntries.containsKey(name);
    }

    @Override
    public void mergeEntries(ICategory category)
    {
        IEntry[] entries = category.getEntries();
        for (IEntry entryToMergeIn : entries) {
            String entryName = entryToMergeIn.getName();
            // Unknown names are added as a fresh Entry carrying the incoming default.
            if (!hasEntry(entryName)) {
                Entry entry = new Entry(entryToMergeIn.getType(), entryName, false);
                entry.setDefault(entryToMergeIn.getDefault());
                add(entry);
            } else {
                IEntry currentEntry = getEntry(entryName);
                // A name already known must keep its type; a mismatch throws
                // IllegalStateException.
                if (currentEntry.getType() != entryToMergeIn.getType()) {
                    throw new IllegalStateException(entryToMergeIn + " has type other than " + currentEntry.getType());
                }

                // A non-null incoming default replaces the existing entry with a fresh one, while
                // a null default leaves the current entry untouched. The direct table write
                // bypasses add, which would refuse the existing name.
                if (entryToMergeIn.getDefault() != null) {
                    Entry entry = new Entry(entryToMergeIn.getType(), entryName, false);
                    entry.setDefault(entryToMergeIn.getDefault());
                    knownEntries.put(entryName, entry);
                }
            }
        }
    }

    @Override
    public IEntry[] getEntries()
    {
        // Returns a new array in unspecified HashMap order.
        Collection<IEntry> entries = knownEntries.values();
        return entries.toArray(new IEntry[0]);
    }

    @Override
    public IEntry getEntry(String name)
    {
        return knownEntries.get(name);
    }

    void add(IEntry entry)
    {
        if (entry == null) {
            throw new IllegalArgumentException("entry may not be null");
        }
        // Rejects the same or an equal entry first, then any other entry that shares its name.
        if (knownEntries.containsValue(entry)) {
            throw new IllegalStateException(entry + " already registered in " + this);
        }
        if (knownEntries.containsKey(entry.getName())) {
            throw new IllegalStateException(
                    "entry with name " + entry.getName() + " already registered in " + this);
        }
        knownEntries.put(entry.getName(), entry);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Category that = (Category) o;

        if (!knownEntries.equals(that.knownEntries)) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = name.hashCode();
        // Combines the name hash and the table hash, matching equals, which compares both.
        result = 29 * result + knownEntries.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "Category[" + name + ": " + settingsToString() + "]";
    }

    private String settingsToString()
    {
        return StringUtils.getReadableList(knownEntries.values(), ", ", element -> {
            IEntry entry = (IEntry) element;
            return entry.getName() + "=" + entry.getType();
        });
    }

}
