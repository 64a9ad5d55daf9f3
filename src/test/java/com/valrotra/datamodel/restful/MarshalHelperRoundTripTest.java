/*
 * Checks that results, dialogs, attributes, errors and service parameters survive being written to
 * JSON and read back. Most tests use roundTrip, which writes a result with toJson under invocation
 * id 42 and reads it back from UTF-8 bytes through unmarshalResultStream, the same stream path a
 * service answer takes. Other tests use the string forms toJson and unmarshalResult, or the
 * helper's Gson instance directly for single attributes and for V2 output. issue() builds the
 * small entities that the tests compare, each with a client id and a BASE Title.
 */
package com.valrotra.datamodel.restful;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.client.webservice.EntityInvalidException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.RelationResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.restful.v2.MarshalHelperV2;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * What a server writes with MarshalHelper, the client reads back with MarshalHelper: the same
 * envelope the client streams from a service answer, or parses from an error body.
 */
class MarshalHelperRoundTripTest {

	/**
	 * One helper, built with a null argument, serves every test in the instance.
	 */
	private final MarshalHelper helper = new MarshalHelper(null);

	/**
	 * The id 42 written with the result is passed again when reading; the cast is unchecked and
	 * relies on resultClass matching the type that was written.
	 */
	private <T extends Result> T roundTrip(Class<T> resultClass, Result result) {
		StringBuilder json = new StringBuilder();
		helper.toJson(result, json, "42");
		return (T) helper.unmarshalResultStream(resultClass, new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8)), "42");
	}

	/**
	 * Entity made from the given client id text, with a single Title in the BASE system.
	 */
	private static Entity issue(String id, String title) {
		Entity entity = new Entity(new ClientIDAttribute(id));
		entity.addAttribute(new Attribute("Title", "BASE", title));
		return entity;
	}

	@Test
	void entityKeepsIdAttributesAndRelationCounts() {
		// The values cover a string, a date with 123 milliseconds, an int, a list and a relation
		// count; each must come back as the same Java type and value.
		Entity entity = issue("BASE*Issue*3***7", "Printer jams");
		Date created = new Date(1700000000123L);
		entity.addAttribute(new Attribute("Created", "BASE", created));
		entity.addAttribute(new Attribute("Priority", "BASE", 2));
		entity.addAttribute(new Attribute("Tags", "BASE", List.of("a", "b")));
		entity.setAvailableRelation("Attachments", 4);

		Entity read = roundTrip(EntityResult.class, new EntityResult(entity)).getValue();

		assertEquals("BASE*Issue*3***7", read.getID().getShortRepresentation());
		assertEquals("Printer jams", read.getAttribute("Title", "BASE").getValue());
		// Date equality includes milliseconds, so the written form has to keep the trailing 123.
		assertEquals(created, read.getAttribute("Created", "BASE").getValue());
		assertEquals(2, read.getAttribute("Priority", "BASE").getValue());
		assertEquals(List.of("a", "b"), read.getAttribute("Tags", "BASE").getValue());
		assertEquals(4, read.getAvailableRelations().get("Attachments"));
	}

	@Test
	void relationKeepsRoleEntitiesAndChildren() {
		// The relation entity and the right node, plus a child relation that has no relation
		// entity of its own.
		Relation relation = new Relation(issue("BASE*Link*1***20", "link"), issue("BASE*Issue*1***8", "right"), "Attachments");
		relation.setRelationName("HasAttachment");
		relation.addRelation(new Relation(null, issue("BASE*Issue*1***9", "grandchild"), "Sub"));

		Relation[] read = roundTrip(RelationListResult.class, new RelationListResult(new Relation[] { relation })).getValue();

		assertEquals(1, read.length);
		assertEquals("Attachments", read[0].getRoleName());
		assertEquals("HasAttachment", read[0].getRelationName());
		assertEquals("BASE*Link*1***20", read[0].getRelation().getID().getShortRepresentation());
		assertEquals("right", read[0].getRightNode().getAttribute("Title", "BASE").getValue());
		// The child's null relation entity stays null after reading, rather than becoming an empty
		// entity.
		assertNull(read[0].getChildren()[0].getRelation());
		assertEquals("BASE*Issue*1***9", read[0].getChildren()[0].getRightNode().getID().getShortRepresentation());
		// The same relation written on its own as a RelationResult must also read back.
		assertEquals("right", roundTrip(RelationResult.class, new RelationResult(relation)).getValue().getRightNode().getAttribute("Title", "BASE").getValue());
	}

	@Test
	void relationKeepsItsDialogs() {
		// The two dialogs have different entity types and different attributes, so the test can
		// tell them apart after reading.
		Relation relation = new Relation(issue("BASE*Link*1***20", "link"), issue("BASE*Issue*1***8", "right"), "Attachments");
		relation.setRelationDialog(new Dialog(EntityType.getInstance("BASE", "Link")));
		relation.getRelationDialog().addAttribute(new Attribute("Note", "BASE", "on the link"));
		relation.setRightDialog(new Dialog(EntityType.getInstance("BASE", "Issue")));
		relation.getRightDialog().addAttribute(new Attribute("Title", "BASE", "on the issue"));

		Relation read = roundTrip(RelationListResult.class, new RelationListResult(new Relation[] { relation })).getValue()[0];

		assertEquals("on the link", read.getRelationDialog().getAttribute("Note", "BASE").getValue());
		assertEquals(EntityType.getInstance("BASE", "Issue"), read.getRightDialog().getType());
		assertEquals("on the issue", read.getRightDialog().getAttribute("Title", "BASE").getValue());
		assertEquals("on the issue", roundTrip(RelationResult.class, new RelationResult(relation)).getValue().getRightDialog().getAttribute("Title", "BASE").getValue());
	}

	@Test
	void dialogKeepsTypeOrderedAttributesAndAttributeTypes() {
		Dialog dialog = new Dialog(EntityType.getInstance("BASE", "Issue"));
		// The fourth argument differs between Title and Due; after reading, Due must still report
		// isModified false.
		dialog.addAttribute(new Attribute("Title", "BASE", "foo", true));
		dialog.addAttribute(new Attribute("Due", "BASE", new ShortDate(2024, 3, 5), false));
		dialog.addAttribute(new Attribute("Open", "BASE", Boolean.TRUE));
		AttributeType titleType = new AttributeType("Title");
		titleType.setRequired(true);
		dialog.addAttributeType(AttributeKey.getInstance("Title", "BASE"), titleType);

		Dialog read = roundTrip(DialogResult.class, new DialogResult(dialog)).getValue();

		assertEquals(EntityType.getInstance("BASE", "Issue"), read.getType());
		// Reading keeps the insertion order Title, Due, Open rather than sorting the names.
		assertEquals(List.of("Title", "Due", "Open"), read.getAttributeList().stream().map(Attribute::getName).toList());
		assertEquals(new ShortDate(2024, 3, 5), read.getAttribute("Due", "BASE").getValue());
		assertFalse(read.getAttribute("Due", "BASE").isModified());
		assertEquals(Boolean.TRUE, read.getAttribute("Open", "BASE").getValue());
		assertEquals(true, read.getAttributeTypes().get(AttributeKey.getInstance("Title", "BASE")).isRequired());
	}

	@Test
	void dialogWithAttributesOfSeveralSystemsIsWritten() {
		Dialog dialog = new Dialog(EntityType.getInstance("BASE", "Issue"));
		// Title has a null system and Owner is in CORE, while the helper below is built for BASE.
		dialog.addAttribute(new Attribute(AttributeKey.getInstance("Title", null), "foo"));
		dialog.addAttribute(new Attribute("Owner", "CORE", "alice"));

		String json = new MarshalHelperV2("BASE").getGson().toJson(dialog, Dialog.class);

		// Attributes of another system are written into a member named after that system with
		// underscores around it, here _CORE_.
		assertEquals("alice", com.google.gson.JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("_CORE_").get("Owner").getAsString());
	}

	@Test
	void proceedHintsKeepModifiedAndInvalidEntities() {
		// One listed entity, plus a modified entity, an invalid id and a hint that carries a
		// Boolean.
		EntityListResult result = new EntityListResult(new Entity[] { issue("BASE*Issue*1***1", "one") });
		result.addModifiedEntity(issue("BASE*Issue*2***2", "changed"));
		result.addInvalidEntity(new ClientIDAttribute("BASE*Issue*1***3"));
		result.addProceedHint(new ProceedHint("MORE_ITEMS_FOUND_HINT", Boolean.TRUE));

		EntityListResult read = roundTrip(EntityListResult.class, result);

		assertEquals("one", read.getValue()[0].getAttribute("Title", "BASE").getValue());
		assertEquals("changed", read.getModifiedEntities()[0].getAttribute("Title", "BASE").getValue());
		assertEquals("BASE*Issue*1***3", read.getInvalidEntities()[0].getShortRepresentation());
		assertEquals(Boolean.TRUE, read.getProceedHint("MORE_ITEMS_FOUND_HINT").getParameter().getValue());
		// The invocation id is never set on the result; it comes from the 42 given to toJson and
		// to unmarshalResultStream.
		assertEquals("42", read.getServerInvocationID());
	}

	@Test
	void errorResultKeepsExceptionKindAndItsSubject() {
		EntityInvalidException invalid = new EntityInvalidException("gone");
		invalid.setClientID(new ClientIDAttribute("BASE*Issue*1***5"));
		// Each exception carries a different subject: a client id for the invalid entity and an
		// attribute key for the validation failure.
		ErrorResult validation = new ErrorResult(new AttributeValidationException("bad", null, AttributeKey.getInstance("Title", "BASE")));

		// Errors go through the string form, the way an error body is parsed, and must come back
		// as the same exception subclass.
		ErrorResult readInvalid = helper.unmarshalResult(ErrorResult.class, helper.toJson(new ErrorResult(invalid)));
		ErrorResult readValidation = helper.unmarshalResult(ErrorResult.class, helper.toJson(validation));

		EntityInvalidException exception = assertInstanceOf(EntityInvalidException.class, readInvalid.getAdapterException());
		assertEquals("gone", exception.getMessage());
		assertEquals("BASE*Issue*1***5", exception.getClientID().getShortRepresentation());
		AttributeValidationException failed = assertInstanceOf(AttributeValidationException.class, readValidation.getAdapterException());
		assertEquals(AttributeKey.getInstance("Title", "BASE"), failed.getAttribute());
	}

	@Test
	void setOfPlainValuesIsReadAsSet() {
		// A JSON value tagged SET that contains a duplicate x must read back as a Set of two
		// values.
		RAttribute read = helper.getGson().fromJson("{\"_t\":\"SET\",\"value\":[\"x\",\"y\",\"x\"]}", RAttribute.class);

		assertEquals(Set.of("x", "y"), read.getValue());
	}

	@Test
	void fileValueIsReadAsFile() {
		java.io.File file = new java.io.File("reports", "issues.pdf");

		// The File is written and read through RAttribute; File equality compares paths, so the
		// same parent and name must come back.
		RAttribute read = helper.getGson().fromJson(helper.getGson().toJson(new RAttribute(file), RAttribute.class), RAttribute.class);

		assertEquals(file, read.getValue());
	}

	@Test
	void serviceParametersKeepTheirTypes() {
		// Four parameters in order: the entity type passed to the constructor at index 0, then a
		// string, an id array and a map, added through chained calls.
		RParameterList parameters = new RParameterList(EntityType.getInstance("BASE", "Issue"));
		parameters.add("Query").add(new ClientIDAttribute[] { new ClientIDAttribute("BASE*Issue*1***5") }).add(Map.of("k", 1L));
		// Session data holds raw JSON values, keyed here by the ${user} text.
		parameters.getClientsessiondata().put("${user}", new com.google.gson.JsonPrimitive("alice"));

		RParameterList read = helper.unmarshalParameter(helper.toJson(parameters));

		assertEquals(EntityType.getInstance("BASE", "Issue"), read.getParameter().get(0).getValue());
		assertEquals("Query", read.getParameter().get(1).getValue());
		assertArrayEquals(new String[] { "BASE*Issue*1***5" }, java.util.Arrays.stream((ClientIDAttribute[]) read.getParameter().get(2).getValue()).map(ClientIDAttribute::getShortRepresentation).toArray());
		// 1L must come back as a Long inside the map, because map equality compares values with
		// equals and an Integer 1 would not match.
		assertEquals(Map.of("k", 1L), read.getParameter().get(3).getValue());
		assertEquals("alice", read.getClientsessiondata().get("${user}").getAsString());
	}
}
