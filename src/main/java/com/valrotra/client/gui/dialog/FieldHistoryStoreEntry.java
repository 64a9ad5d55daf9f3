/*
 * Holds one history slot as returned by FieldHistoryStore.getValidValueItems: the attribute key,
 * the context and language node names it was found under, and the decoded value. Values are set
 * only in the constructor and read through getters.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ValidValueObject;

public class FieldHistoryStoreEntry
{

    AttributeKey key;
    String context;
    ValidValueObject object;
    private String languageName;

	public FieldHistoryStoreEntry(AttributeKey key, String context, ValidValueObject object, String languageName)
    {
        this.key = key;
        this.context = context;
        this.object = object;
        this.languageName = languageName;
    }

    public AttributeKey getKey()
    {
        return key;
    }

    public String getContext()
    {
        return context;
    }

    public ValidValueObject getObject()
    {
        return object;
    }

    public String getLanguageName()
    {
        return languageName;
    }

}
