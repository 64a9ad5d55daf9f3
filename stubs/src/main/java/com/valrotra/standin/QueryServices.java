/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Searching: the query forms (getDialogValues|Query), and the full-text search:
 * FullTextQuery.query finds the objects of a type one of whose text values holds every word
 * searched for; MetadataFullTextQuery.reindex builds the index of the type's objects anew. The
 * index keeps the words of each object and version; an object changed since it was indexed is
 * indexed again when a search reaches it.
 */
public class QueryServices implements ServiceHandler
{
	/** The words of an object at the version they were taken from. */
	private static class Indexed
	{
		final int version;
		final Set<String> words;

		Indexed(int version, Set<String> words)
		{
			this.version = version;
			this.words = words;
		}
	}

	/** The index: system and ID of an object to its words. */
	private final Map<String, Indexed> index = new HashMap<>();

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("FullTextQuery.query", this::query); //$NON-NLS-1$
		registry.add("MetadataFullTextQuery.reindex", this::reindex); //$NON-NLS-1$
		registry.add("EAService.getDialogValues|FullTextQuery", this::searchForm); //$NON-NLS-1$
		registry.add("EAService.getDialogValues|Query", this::queryForm); //$NON-NLS-1$
	}

	/**
	 * Parameters: command, ID or null, dialog. The query form of the type: the attributes of its
	 * form, each one a filter that may be left empty, read-only ones included.
	 */
	private Result queryForm(ServiceRequest request)
	{
		Dialog form = FormServices.buildForm(request, request.getType(), "Query", null, request.getDialog()); //$NON-NLS-1$
		for (AttributeType type : form.getAttributeTypes().values())
		{
			type.setRequired(false);
			type.setEditable(true);
		}
		return new DialogResult(form);
	}

	/**
	 * Parameter: dialog with Text (the words, * and ? as wildcards), Dialog.maxItems and
	 * SearchDefinition. The objects of the type and its subtypes having every word in one of
	 * their text values; at most maxItems of them, with the hint that more were found.
	 */
	private Result query(ServiceRequest request)
	{
		Dialog dialog = request.getDialog();
		Attribute text = dialog.getAttribute("Text"); //$NON-NLS-1$
		String[] terms = text == null || Values.isBlank(text.getValue()) ? new String[0] : text.getStringValue().trim().toLowerCase(Locale.ROOT).split("\\s+"); //$NON-NLS-1$
		List<Store.StoredObject> found = new ArrayList<>();
		for (Store.StoredObject o : request.getStore().query(request.getType(), x -> true))
		{
			if (terms.length > 0 && matches(words(o), terms))
			{
				found.add(o);
			}
		}
		int max = ObjectServices.maxItems(dialog);
		EntityListResult result = new EntityListResult(ObjectServices.toEntities(request.getStore(), max >= 0 && found.size() > max ? found.subList(0, max) : found));
		if (max >= 0 && found.size() > max)
		{
			result.addProceedHint(new ProceedHint(ObjectServices.MORE_ITEMS_FOUND_HINT, Integer.valueOf(found.size())));
		}
		return result;
	}

	private static boolean matches(Set<String> words, String[] terms)
	{
		for (String term : terms)
		{
			boolean wildcard = term.contains("*") || term.contains("?"); //$NON-NLS-1$ //$NON-NLS-2$
			if (wildcard ? words.stream().noneMatch(w -> Values.wildcard(term).matcher(w).matches()) : !words.contains(term))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The words of the object's text values, from the index while the object has not changed.
	 */
	private synchronized Set<String> words(Store.StoredObject o)
	{
		String key = o.type.getSystem() + "*" + o.id; //$NON-NLS-1$
		Indexed indexed = index.get(key);
		if (indexed == null || indexed.version != o.version)
		{
			Set<String> words = new LinkedHashSet<>();
			for (Object value : o.values.values())
			{
				if (value instanceof String)
				{
					for (String word : ((String) value).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) //$NON-NLS-1$
					{
						if (!word.isEmpty())
						{
							words.add(word);
						}
					}
				}
			}
			indexed = new Indexed(o.version, words);
			index.put(key, indexed);
		}
		return indexed.words;
	}

	/**
	 * Parameter: dialog. Drops the index of the type's system and indexes the objects of the
	 * type and its subtypes; answers how many were indexed.
	 */
	private Result reindex(ServiceRequest request)
	{
		List<Store.StoredObject> objects = request.getStore().query(request.getType(), x -> true);
		synchronized (this)
		{
			index.keySet().removeIf(key -> key.startsWith(request.getType().getSystem() + "*")); //$NON-NLS-1$
			for (Store.StoredObject o : objects)
			{
				words(o);
			}
		}
		return new StringResult(Integer.toString(objects.size()));
	}

	/**
	 * The search form: the text to search for and the most objects to find, typed.
	 */
	private Result searchForm(ServiceRequest request)
	{
		String system = request.getType().getSystem();
		Dialog form = new Dialog(system);
		AttributeKey text = AttributeKey.getInstance("Text", system); //$NON-NLS-1$
		AttributeKey maxItems = AttributeKey.getInstance("Dialog.maxItems", system); //$NON-NLS-1$
		Dialog sent = request.getDialog();
		form.addAttribute(new Attribute(text, sent.getAttribute(text) == null ? null : sent.getAttribute(text).getValue(), false));
		form.addAttribute(new Attribute(maxItems, sent.getAttribute(maxItems) == null ? null : sent.getAttribute(maxItems).getValue(), false));
		form.addAttributeType(text, new AttributeType("Text", "string", "Text", "200", false, true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		form.addAttributeType(maxItems, new AttributeType("Dialog.maxItems", "integer", "Dialog.maxItems", "10", false, false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return new DialogResult(form);
	}
}
