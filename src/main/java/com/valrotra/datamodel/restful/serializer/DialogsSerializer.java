/*
 * Gson adapter that turns a Dialog into an RDialog with RDialog.marshalDialog before writing, and
 * back with unmarshal after reading. The JSON layout comes from the adapter the context has for
 * RDialog.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.restful.RDialog;

import java.lang.reflect.Type;

/**
 * A Dialog travels as its RDialog.
 */
public class DialogsSerializer implements JsonSerializer<Dialog>, JsonDeserializer<Dialog> {

	@Override
	public JsonElement serialize(Dialog dialog, Type type, JsonSerializationContext context) {
		// The declared type RDialog.class selects the adapter for the transfer object, not the one
		// for Dialog.
		return context.serialize(RDialog.marshalDialog(dialog), RDialog.class);
	}

	@Override
	public Dialog deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		RDialog dialog = context.deserialize(json, RDialog.class);
		return dialog.unmarshal();
	}
}
