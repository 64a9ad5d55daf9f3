/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.TableAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.AttributeTypeListResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The forms of the stand-in: the values and attribute types a form starts with
 * (getDialogValues|&lt;command&gt;), the values of selection lists and auto-suggest.
 */
public class FormServices implements ServiceHandler
{
	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("EAService.getDialogValues", this::getDialogValues); //$NON-NLS-1$
		registry.add("EAService.getAttributeListValues", this::getAttributeListValues); //$NON-NLS-1$
		registry.add("EAService.getTableCellListValues", this::getTableCellListValues); //$NON-NLS-1$
		registry.add("EAService.queryAutoSuggest", this::queryAutoSuggest); //$NON-NLS-1$
	}

	/**
	 * Parameters: command, ID or null, the dialog the client configured. The form of the command
	 * for the type: each attribute with its type and its value, taken from the object when an ID
	 * is given, else from the client's dialog, else (create forms) the model's default. The
	 * BatchUpdate form takes a list of IDs and answers one dialog per ID.
	 */
	private Result getDialogValues(ServiceRequest request)
	{
		String command = request.getSuffix() != null ? request.getSuffix() : request.getString(0);
		if ("BatchUpdate".equals(command)) //$NON-NLS-1$
		{
			Map<ClientIDAttribute, Dialog> dialogs = new LinkedHashMap<>();
			for (Object id : request.getList(1))
			{
				Store.StoredObject o = request.getStore().get((ClientIDAttribute) id);
				dialogs.put((ClientIDAttribute) id, buildForm(request, o.getType(), "Update", o, new Dialog())); //$NON-NLS-1$
			}
			return new MapResult<>(dialogs);
		}
		ClientIDAttribute id = request.get(1, ClientIDAttribute.class);
		Store.StoredObject o = id == null ? null : request.getStore().find(id);
		// the relation form is for the relation class; the ID is the object related to
		EntityType formType = request.getType();
		if (o != null && !request.getModel().isSubType(formType, o.getType()))
		{
			o = null;
		}
		return new DialogResult(buildForm(request, formType, command, o, request.getDialog()));
	}

	static Dialog buildForm(ServiceRequest request, EntityType type, String command, Store.StoredObject o, Dialog clientDialog)
	{
		Dialog dialog = new Dialog(type.getSystem());
		StandinModel model = request.getModel();
		for (String name : model.getForm(type, command))
		{
			StandinModel.Attr attr = model.getAttribute(type, name);
			AttributeKey key = AttributeKey.getInstance(name, type.getSystem());
			Object value;
			if (o != null)
			{
				value = o.get(name);
			}
			else if (clientDialog.getAttribute(key) != null && !Values.isBlank(clientDialog.getAttribute(key).getValue()))
			{
				value = clientDialog.getAttribute(key).getValue();
			}
			else if ("Create".equals(command) && attr != null) //$NON-NLS-1$
			{
				value = Values.resolveDefault(attr.getDefaultValue(), attr.getType(), request);
			}
			else
			{
				value = null;
			}
			Attribute attribute = new Attribute(key, value, false);
			// a reference shows the name of the object, as the object's own attributes do
			Store.StoredObject referenced = request.getStore().referenced(value);
			if (referenced != null)
			{
				attribute.setDisplayedValue(request.getStore().getDisplay(referenced));
			}
			dialog.addAttribute(attribute);
			if (attr != null)
			{
				AttributeType attributeType = attr.toAttributeType();
				// the place of the attribute in the form: one column, in the order of the form
				attributeType.setDialogRow(dialog.getAttributeList().size());
				attributeType.setDialogColumn(1);
				if (attr.getReference() != null)
				{
					attributeType.setValidValues(listValues(request, type, attr).toArray(new ValidValueObject[0]));
				}
				dialog.addAttributeType(key, attributeType);
			}
		}
		return dialog;
	}

	/**
	 * Parameters: command, attribute key, ID or null, dialog. The attribute type with the values
	 * the attribute can take.
	 */
	private Result getAttributeListValues(ServiceRequest request)
	{
		AttributeKey key = request.get(1, AttributeKey.class);
		return new AttributeTypeListResult(new AttributeType[] {listType(request, request.getType(), key.getName())});
	}

	/**
	 * Parameters: command, attribute key, column name, row, ID or null, dialog. The values of the
	 * column's attribute; for a column that is no attribute of the type, the values the column
	 * holds in the tables of the objects of the type.
	 */
	private Result getTableCellListValues(ServiceRequest request)
	{
		String column = request.getString(2);
		if (request.getModel().getAttribute(request.getType(), column) != null)
		{
			return new AttributeTypeListResult(new AttributeType[] {listType(request, request.getType(), column)});
		}
		String table = request.get(1, AttributeKey.class).getName();
		Set<String> values = new LinkedHashSet<>();
		for (Store.StoredObject o : request.getStore().query(request.getType(), x -> x.get(table) != null))
		{
			TableAttribute cells = new Attribute(o.get(table)).getTableAttributeValue();
			int c = Arrays.asList(cells.getHeader()).indexOf(column);
			for (int row = 0; c >= 0 && row < cells.getRowCount(); row++)
			{
				if (!Values.isBlank(cells.getStringAt(c, row)))
				{
					values.add(cells.getStringAt(c, row));
				}
			}
		}
		AttributeType attributeType = new AttributeType(column);
		attributeType.setSelectionList(true);
		attributeType.setValidValues(values.toArray(new String[0]));
		return new AttributeTypeListResult(new AttributeType[] {attributeType});
	}

	static AttributeType listType(ServiceRequest request, EntityType type, String name)
	{
		StandinModel.Attr attr = request.getModel().getAttribute(type, name);
		AttributeType attributeType = attr != null ? attr.toAttributeType() : new AttributeType(name);
		attributeType.setSelectionList(true);
		attributeType.setValidValues(listValues(request, type, attr != null ? attr : new StandinModel.Attr(name, "string")).toArray(new ValidValueObject[0])); //$NON-NLS-1$
		return attributeType;
	}

	/**
	 * The values of a selection list: the model's fixed values, the objects of a referenced type,
	 * else the values the objects of the type hold.
	 */
	static List<ValidValueObject<?>> listValues(ServiceRequest request, EntityType type, StandinModel.Attr attr)
	{
		List<ValidValueObject<?>> result = new ArrayList<>();
		if (attr.getValidValues() != null)
		{
			for (String value : attr.getValidValues())
			{
				result.add(new ValidValueObject<>(value, value));
			}
		}
		else if (attr.getReference() != null)
		{
			Store store = request.getStore();
			for (Store.StoredObject o : store.query(EntityType.getInstance(type.getSystem(), attr.getReference()), x -> true))
			{
				result.add(new ValidValueObject<>(store.getDisplay(o), o.getId()));
			}
		}
		else
		{
			for (String value : storedValues(request, type, attr.getName(), null))
			{
				result.add(new ValidValueObject<>(value, value));
			}
		}
		return result;
	}

	private static Set<String> storedValues(ServiceRequest request, EntityType type, String name, String containing)
	{
		Set<String> values = new LinkedHashSet<>();
		for (Store.StoredObject o : request.getStore().query(type, x -> x.get(name) != null))
		{
			String value = Values.text(o.get(name));
			if (containing == null || value.toLowerCase(Locale.ROOT).contains(containing.toLowerCase(Locale.ROOT)))
			{
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Parameters: dialog, attribute name, typed text, number of values. The values of the
	 * attribute held by objects of the type that contain the text.
	 */
	private Result queryAutoSuggest(ServiceRequest request)
	{
		int size = request.getInt(3, 10);
		List<ValidValueObject<String>> result = new ArrayList<>();
		for (String value : storedValues(request, request.getType(), request.getString(1), request.getString(2) == null ? "" : request.getString(2))) //$NON-NLS-1$
		{
			if (result.size() >= size)
			{
				break;
			}
			result.add(new ValidValueObject<>(value, value));
		}
		return new ObjectResult(result);
	}
}
