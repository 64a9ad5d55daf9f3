/*
 * Keeps a per-field history of entered values in java.util.prefs, under a history node split by
 * attribute key, context and language, plus a separate last-value store per key and name. Each
 * history node is a ring buffer of up to max slots named entryN, with an index key pointing at the
 * newest slot. Writers go through storeHistoryValueForAttribute, which rewrites the node
 * newest-first and drops case-insensitive duplicates. lookup and lookupValidValues read the node
 * back through getAttributeDictionary and filter by the typed prefix. getValidValueItems walks
 * every key/context/language node, and parseToString and generatePrefKeyForAttributeKey convert
 * between attribute keys and node names.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.tools.FieldHistoryStoreEntiry;
import com.valrotra.client.tools.FlushingPreferences;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.DefaultPersistenceDelegates;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.XMLDecoderTool;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Field History Store
 * 
 * Stores the last {@value #max} validValueObjects added to the field for the given key and context.
 * 
 * 
 */
public class FieldHistoryStore
{

    private static Logger log = Logger.getLogger(FieldHistoryStore.class);
    /**
     * Language node name used when no language is given, so values without a language share one
     * node.
     */
    private static final String ALL_LANGUAGES = "all_languages";

    /**
     * Context node name used when the context is null or blank, so both cases share one node.
     */
    private static final String DEFAULT_CONTEXT = "default_context";

    /**
     * Number of slots in each ring buffer; every read loop visits exactly this many slots and
     * wraps negative positions by adding it.
     */
    private int max = 50;

    /**
     * Returns the shared instance created when the class loads. The public constructor still
     * allows separate instances, and they all reach the same preference nodes because getPrefs is
     * static.
     */
    public static FieldHistoryStore getInstance()
    {
        return instance;
    }

    private static FieldHistoryStore instance = new FieldHistoryStore();

    public FieldHistoryStore()
    {}

    /**
     * lookup
     * 
     * Lookup matching entries in history.
     * 
     * @param key
     * @param text
     * @return
     */
    public String[] lookup(AttributeKey key, String text, String context, String language)
    {
        // A non-empty text asks for alphabetical order. An empty text keeps newest-first order
        // and, since every string starts with the empty string, returns the whole history.
        List<ValidValueObject> tailSet = getAttributeDictionary(key, !text.isEmpty(), context, language);
        List<String> result = new ArrayList<String>();
        for (ValidValueObject validValueObject : tailSet)
        {
            String displayedValue = validValueObject.getDisplayedValue();
            // The prefix match ignores case using English rules, so typing "ab" matches "Abc" but
            // not "xab".
            if (displayedValue.toLowerCase(Locale.ENGLISH).startsWith(text.toLowerCase(Locale.ENGLISH)))
            {
                result.add(displayedValue);
            }
        }
        return result.toArray(new String[] {});
    }

    /**
     * lookupValidValues() 
     * 
     * @param key
     * @param text
     * @return Array of ValidValueObject objects containing the historical field values. 
     */
    public ValidValueObject[] lookupValidValues(AttributeKey key, String text, String context, String language)
    {
        // Applies the same filter as lookup, but returns the decoded objects so callers keep more
        // than the displayed text.
        List<ValidValueObject> tailSet = getAttributeDictionary(key, !text.isEmpty(), context, language);
        List<ValidValueObject> result = new ArrayList<ValidValueObject>();
        for (ValidValueObject validValueObject : tailSet)
        {
            String displayedValue = validValueObject.getDisplayedValue();
            if (displayedValue.toLowerCase(Locale.ENGLISH).startsWith(text.toLowerCase(Locale.ENGLISH)))
            {
                result.add(validValueObject);
            }
        }
        return result.toArray(new ValidValueObject[] {});
    }

    /**
     * getAttributeDictionary
     * 
     * Get a dictionary of last {@value #max} validValueObjects added to a field.
     * 
     * @param key
     * @param sort
     * @return List of valid value objects where, unless sorted, the first entry is the most recently added and the last one is the oldest entry.
     */
    private synchronized List<ValidValueObject> getAttributeDictionary(AttributeKey key, boolean sort, String context, String language)
    {
        // Synchronized with the store methods so a read does not see a node while
        // storeHistoryValueForAttribute is clearing and rewriting it.
        Preferences prefs = getHistoryPreferenceNode(key, context, language);
        // Holds the lower-cased identifiers already taken. The first, newest occurrence of an
        // identifier wins, and older ones with the same identifier in any case are skipped.
        Set<String> toLowerCase = new HashSet<String>();
        List<ValidValueObject> list = new ArrayList<ValidValueObject>();
        // A missing index reads as 0, so an empty node starts at slot 0.
        int startIndex = prefs.getInt("index", 0);
        for (int i = 0; i < max; i++)
        {
            // Walks backwards from the newest slot and wraps: with index 3 and max 50 the order is
            // 3, 2, 1, 0, 49, 48, … 4.
            int index = startIndex - i;
            if (index < 0)
            {
                index = index + max;
            }
            // Empty or missing slots, including ones blanked by removeAttributeValue, are skipped.
            if (!prefs.get("entry" + index, "").isEmpty())
            {
                ValidValueObject extractValue = FieldHistoryStoreEntiry.extractValue(prefs.get("entry" + index, ""));
                String extractIdentifier = FieldHistoryStoreEntiry.extractIdentifier(extractValue);
                if (!toLowerCase.contains(extractIdentifier.toLowerCase(Locale.ENGLISH)))
                {
                    list.add(extractValue);
                    toLowerCase.add(extractIdentifier.toLowerCase(Locale.ENGLISH));
                }
            }
        }
        if (sort)
        {

            Collections.sort(list, new Comparator<ValidValueObject>()
            {

                public int compare(ValidValueObject o1, ValidValueObject o2)
                {
                    // If either displayed value is null the pair is treated as equal instead of
                    // calling compareTo on null.
                    if (o1.getDisplayedValue() == null)
                    {
                        return 0;
                    }
                    if (o2.getDisplayedValue() == null)
                    {
                        return 0;
                    }
                    // Uses case-sensitive natural String order, so "Zed" sorts before "abc".
                    return o1.getDisplayedValue().compareTo(o2.getDisplayedValue());
                }

            });
        }
        return list;
    }

    /**
     * Resolves history/<attribute key>/<context>/<language>, creating missing nodes as
     * Preferences.node does; a blank context or language falls back to the placeholder names.
     */
    private Preferences getHistoryPreferenceNode(AttributeKey key, String context, String language)
    {
        String keyName = generatePrefKeyForAttributeKey(key);
        Preferences node = getPrefs().node(keyName);
        if (context == null || context.trim().isEmpty())
        {
            context = DEFAULT_CONTEXT;
        }
        node = node.node(context);
        if (language == null || language.trim().isEmpty())
        {
            language = ALL_LANGUAGES;
        }
        node = node.node(language);
        return node;
    }

    /**
     * Serializes the object as XML wrapped in FieldHistoryStoreEntiry, behind a marker prefix. A
     * slot can therefore hold either this tagged form or the plain text written by the other
     * overload, and both are passed to FieldHistoryStoreEntiry.extractValue when read.
     */
    public synchronized void storeAttributeValue(AttributeKey key, ValidValueObject entry,
    		String context, String language)
    {
        String value1 = "ValidValueObject:"
                + XMLDecoderTool.toXmlString(new FieldHistoryStoreEntiry(entry),
                        DefaultPersistenceDelegates.getDelegates());
        storeHistoryValueForAttribute(key, value1, context, language);
    }

    /**
     * Stores the raw text as it is, without the prefix used for objects.
     */
    public synchronized void storeAttributeValue(AttributeKey key, String text, String context, String language)
    {
        storeHistoryValueForAttribute(key, text, context, language);
    }

    // writes the value to the next slot of the ring buffer
    private void storeHistoryValueForAttribute(Preferences prefs, String value)
    {
        // This is a plain ring-buffer write: it moves the index one forward, wraps from max-1 back
        // to 0 and overwrites that slot, with no duplicate check. On a node without an index the
        // first value lands in entry1, because the missing index reads as 0 and is advanced first.
        int index = prefs.getInt("index", 0);
        if (index < max - 1)
        {
            index = index + 1;
        }
        else
        {
            index = 0;
        }
        prefs.put("entry" + index, value);
        prefs.putInt("index", index);
    }

    // stores the value as newest entry and rewrites the history without duplicates
    private void storeHistoryValueForAttribute(AttributeKey key, String value, String context, String language)
    {
        Preferences prefs = getHistoryPreferenceNode(key, context, language);
        // Reading the index with a default of -1 tells a fresh node apart; the first value then
        // takes the plain write path.
        int lastIndex = prefs.getInt("index", -1);
        if (lastIndex == -1)
        {
            storeHistoryValueForAttribute(prefs, value);
            return;
        }
        Set<String> dictionary = new HashSet<String>(max);
        List<ValidValueObject> list = new ArrayList<ValidValueObject>(max);
        List<String> stringList = new ArrayList<String>(max);
        // The new value goes first in the rebuilt list, so it replaces any older entry with the
        // same identifier, compared ignoring case.
        ValidValueObject newEntry = FieldHistoryStoreEntiry.extractValue(value);
        String extractIdentifier = FieldHistoryStoreEntiry.extractIdentifier(newEntry);
        list.add(newEntry);
        stringList.add(value);
        dictionary.add(extractIdentifier.toLowerCase(Locale.ENGLISH));
        int startIndex = lastIndex;
        // Existing slots are visited newest to oldest, as in getAttributeDictionary, so the kept
        // copies stay in recency order.
        for (int i = 0; i < max; i++)
        {
            int index = startIndex - i;
            if (index < 0)
            {
                index = index + max;
            }
            String property = prefs.get("entry" + index, "");
            if (!property.isEmpty())
            {
                ValidValueObject validValueObject = FieldHistoryStoreEntiry.extractValue(property);
                String extractIdentifier2 = FieldHistoryStoreEntiry.extractIdentifier(validValueObject);
                if (!dictionary.contains(extractIdentifier2.toLowerCase(Locale.ENGLISH)))
                {
                    list.add(validValueObject);
                    stringList.add(property);
                    dictionary.add(extractIdentifier2.toLowerCase(Locale.ENGLISH));
                }
            }
        }
        try
        {
            // Clears the whole node, index key included, before rewriting, so no stale slot
            // survives beyond the new size.
            prefs.clear();
        }
        catch (BackingStoreException e)
        {
            log.error(e.getMessage(), e);
            // If clearing fails, the value is still recorded with the plain ring write, but
            // duplicates are not removed.
            storeHistoryValueForAttribute(prefs, value);
            return;
        }
        int size = stringList.size();
        if (size == 0)
        {
            return;
        }
        // The list can hold max+1 items: the new value plus max old ones. Clamping drops the
        // oldest, so with 51 unique items only the first 50 are written.
        size = Math.min(size, max);
        for (int i = 0; i < size; i++)
        {
            // Writes in reverse so the oldest kept value is entry0 and the newest is
            // entry(size-1); [new, b, c] gives entry0=c, entry1=b, entry2=new.
            prefs.put("entry" + i, stringList.get(size - i - 1));
        }
        // The index points at the newest slot, so the next plain write goes to entry(size) and the
        // next read starts from the new value.
        prefs.putInt("index", size - 1);
    }

    /**
     * Clear history.
     */
    public void clearHistory()
    {
        try
        {
            // Removes the whole history node, including every key/context/language subtree and the
            // lastvalue_store subtree, then flushes through a node obtained again from getPrefs.
            getPrefs().removeNode();
            getPrefs().flush();
        }
        catch (BackingStoreException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    private static Preferences getPrefs()
    {
        // Builds a new wrapper on each call around userRoot/<storage key>/history, where the root
        // node name comes from the translation entry fieldhistory.storagekey.
        return new FlushingPreferences(Preferences.userRoot().node(Translations.get("fieldhistory.storagekey"))
                .node("history"));
    }

    /**
     * Returns the Attribute stored under the given name.
     * 
     * if no object is stored, the method returns an Attribute with a null value.
     * 
     * @param attributeKey
     * @param name
     */
    public Attribute getObject(AttributeKey attributeKey, String name)
    {
        // Last-value entries live under history/lastvalue_store/<attribute key>/<name>, apart from
        // the ring buffers.
        Preferences node = getPrefs().node("lastvalue_store/"
                + generatePrefKeyForAttributeKey(attributeKey) + "/" + name);
        String value = node.get("value", "");
        // No stored value yields an Attribute wrapping null rather than null itself.
        if ("".equals(value))
        {
            return new Attribute(null);
        }
        Object xmlDecoded = XMLDecoderTool.fromXmlString(value);
        // Values written by storeObject decode to FieldHistoryStoreEntiry and are rebuilt into an
        // Attribute with value, displayed text and image. Any other decoded object is wrapped as
        // the value directly.
        if (xmlDecoded instanceof FieldHistoryStoreEntiry)
        {
            try
            {
                Attribute attribute = new Attribute(((FieldHistoryStoreEntiry) xmlDecoded).getValue());
                // String concatenation turns a null display into the text "null".
                attribute.setDisplayedValue("" + ((FieldHistoryStoreEntiry) xmlDecoded).getDisplay());
                attribute.setImage(((FieldHistoryStoreEntiry) xmlDecoded).getImage());
                return attribute;
            }
            catch (Throwable e)
            {
                // Any failure while rebuilding, errors included, is logged as a warning and gives
                // an Attribute with a null value.
                log.warn(e.getMessage(), e);
                return new Attribute(null);
            }
        }
        return new Attribute(xmlDecoded);
    }

    /**
     * Store an Attribute.
     * 
     * @param attributeKey
     * @param name
     * @param attribute
     */
    public void storeObject(AttributeKey attributeKey, String name, Attribute attribute)
    {
        Preferences node = getPrefs().node("lastvalue_store/"
                + generatePrefKeyForAttributeKey(attributeKey) + "/" + name);

        // Stores the whole attribute as XML using the shared persistence delegates, replacing any
        // earlier value for this key and name.
        node.put("value", XMLDecoderTool.toXmlString(new FieldHistoryStoreEntiry(attribute),
                DefaultPersistenceDelegates.getDelegates()));

    }

    /**
     * Blanks every slot whose displayed value equals the given text ignoring case, leaving the
     * index and other slots in place. Readers skip blank slots, and the next rewrite by
     * storeHistoryValueForAttribute leaves them out.
     */
    public void removeAttributeValue(AttributeKey key, String valueToRemove, String context, String language)
    {
        Preferences prefs = getHistoryPreferenceNode(key, context, language);
        int startIndex = prefs.getInt("index", 0);
        for (int i = 0; i < max; i++)
        {
            int index = startIndex - i;
            if (index < 0)
            {
                index = index + max;
            }
            if (!prefs.get("entry" + index, "").isEmpty())
            {
                ValidValueObject extractIdentifier = FieldHistoryStoreEntiry
                        .extractValue(prefs.get("entry" + index, ""));
                if (extractIdentifier.getDisplayedValue().toLowerCase(Locale.ENGLISH)
                        .equals(valueToRemove.toLowerCase(Locale.ENGLISH)))
                {
                    prefs.put("entry" + index, "");
                }
            }
        }
    }

    public Preferences getHistoryPreferenceNode()
    {
        // Returns the history root node, as a new wrapper on each call.
        return getPrefs();
    }

    public List<FieldHistoryStoreEntry> getValidValueItems() throws BackingStoreException
    {
        ArrayList<FieldHistoryStoreEntry> entries = new ArrayList<FieldHistoryStoreEntry>();
        String[] childrenNames = getPrefs().childrenNames();
        for (String child : childrenNames)
        {
            // Only names holding the @@@ separator are attribute-key nodes, which leaves out
            // lastvalue_store.
            if (child.contains("@@@"))
            {
                AttributeKey key = parseToString(child);
                Preferences attributeNode = getPrefs().node(child);
                String[] contextNames = attributeNode.childrenNames();
                for (String contextName : contextNames)
                {
                    String context = contextName;
                    Preferences node = attributeNode.node(contextName);
                    String[] languageNames = node.childrenNames();
                    for (String languageName : languageNames)
                    {
                        String language = languageName;
                        Preferences valueNode = node.node(languageName);
                        // Reads slots in slot-number order rather than newest-first and removes no
                        // duplicates, so every non-empty slot is listed as stored.
                        for (int i = 0; i < max; i++)
                        {
                            String property = valueNode.get("entry" + i, "");
                            if (!property.equals(""))
                            {
                                ValidValueObject vvo = FieldHistoryStoreEntiry.extractValue(property);
                                entries.add(new FieldHistoryStoreEntry(key, context, vvo, language));
                            }
                        }
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Inverse of generatePrefKeyForAttributeKey: the parts split on @@@ are taken as system, name,
     * identifier and form, and the literal text "null" becomes a null identifier or form.
     */
    public static AttributeKey parseToString(String attributeKeyToString)
    {
        String form = null;
        String identifier = null;
        String name = null;
        String system = null;
        String[] split = attributeKeyToString.split("@@@");
        // Fewer than four parts gives AttributeKey.NULL_KEY. Since String.split drops trailing
        // empty strings, a key whose form is the empty string also ends here.
        if (split.length < 4)
        {
            return AttributeKey.NULL_KEY;
        }
        system = split[0];
        name = split[1];
        if (!split[2].equals("null"))
        {
            identifier = split[2];
        }
        if (!split[3].equals("null"))
        {
            form = split[3];
        }
        return AttributeKey.getInstance(name, system, identifier, form);

    }

    public static String generatePrefKeyForAttributeKey(AttributeKey key)
    {
        // With system "s", name "n", identifier null and form "f" this gives "s@@@n@@@null@@@f",
        // which parseToString reads back into the same parts.
        String result = key.getSystem() + "@@@" + key.getName();
        result += "@@@" + (key.getIdentifier() == null ? "null" : key.getIdentifier());
        result += "@@@" + (key.getForm() == null ? "null" : key.getForm());
        return result;
    }

}
