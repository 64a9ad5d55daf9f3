/*
 * Handles TransferableFile in JSON through RTransferableFile. Writing marshals the file into that
 * form first. Reading decodes that form and then unmarshals it, so the JSON shape is whatever
 * RTransferableFile's fields are.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.restful.RTransferableFile;

import java.lang.reflect.Type;

public class TransferableFileSerializer implements JsonSerializer<TransferableFile>, JsonDeserializer<TransferableFile> {

	@Override
	public JsonElement serialize(TransferableFile transferableFile, Type type, JsonSerializationContext jsonSerializationContext) {
		return jsonSerializationContext.serialize(RTransferableFile.marshalTransferableFile(transferableFile));
	}

	@Override
	public TransferableFile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// The same context is reused, so any adapters registered for RTransferableFile's own
		// fields also apply here.
		RTransferableFile rTransferableFile = context.deserialize(json, RTransferableFile.class);
		return rTransferableFile.unmarshal();
	}
}
