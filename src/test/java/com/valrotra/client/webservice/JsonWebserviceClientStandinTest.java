package com.valrotra.client.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.standin.StandinServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's web service classes against the server stand-in on localhost.
 */
class JsonWebserviceClientStandinTest
{
	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");
	static StandinServer server;
	static JsonWebserviceClient client;

	@BeforeAll
	static void start() throws Exception
	{
		server = new StandinServer(0);
		server.start();
		client = login("admin", "admin");
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	static JsonWebserviceClient login(String user, String password) throws CommandException
	{
		JsonWebserviceClient c = new JsonWebserviceClient("CORE", server.getBaseUrl() + "/CORE", null);
		c.login(user, password, "*", "en");
		c.addSecondaryAdapter("BASE", server.getBaseUrl() + "/BASE", null);
		c.setUrlProvider(name -> "filetransfer".equals(name) ? server.getBaseUrl() + StandinServer.FILETRANSFER : null);
		return c;
	}

	static Entity create(String title) throws CommandException
	{
		return client.create(ISSUE, new Dialog().setAttribute("Title", "BASE", title)).getValue();
	}

	@Test
	void loginGivesUnexpiredTokenAndRoles()
	{
		assertFalse(client.isPrimaryTokenExpired());
		assertEquals(List.of("Administrator", "User", "TIM"), client.getAllRoles());
	}

	@Test
	void wrongPasswordIsRefused()
	{
		CommandException e = assertThrows(CommandException.class, () -> login("admin", "wrong"));
		assertEquals("Login not successful", e.getMessage());
	}

	@Test
	void createdIssueIsFoundByWildcardQueryAndInfo() throws Exception
	{
		Entity created = create("Printer jams");
		Entity[] found = client.query(ExpandAttributes.EMPTY, ISSUE, new Dialog().setAttribute("Title", "BASE", "printer*")).getValue();
		assertEquals(List.of(created.getID()), Arrays.stream(found).map(Entity::getID).toList());
		Entity info = client.getInfo(ISSUE, created.getID()).getValue();
		assertEquals(List.of("admin", "New"), List.of(info.getStringAttribute("Creator"), info.getStringAttribute("Status")));
	}

	@Test
	void missingRequiredValueNamesTheField()
	{
		ArgumentValidationFailed e = assertThrows(ArgumentValidationFailed.class, () -> client.create(ISSUE, new Dialog()));
		assertEquals(AttributeKey.getInstance("Title", "BASE"), e.getAttributeKey());
	}

	@Test
	void updateSetsOnlyModifiedValues() throws Exception
	{
		Entity created = create("Old title");
		Dialog changes = new Dialog(new Attribute[] {new Attribute("Title", "BASE", "New title", true), new Attribute("Priority", "BASE", "High", false)});
		Entity updated = client.update(ISSUE, created, changes).getValue();
		assertEquals(List.of("New title", "Normal", "2"), List.of(updated.getStringAttribute("Title"), updated.getStringAttribute("Priority"), updated.getID().getVersionStamp()));
	}

	@Test
	void deletedIssueIsInvalid() throws Exception
	{
		Entity created = create("Short lived");
		client.delete(ISSUE, created, new Dialog());
		CommandException e = assertThrows(CommandException.class, () -> client.getInfo(ISSUE, created.getID()));
		assertInstanceOf(EntityInvalidException.class, e.getResult().getAdapterException());
	}

	@Test
	void relationIsSeenFromBothSides() throws Exception
	{
		Entity left = create("Left");
		Entity right = create("Right");
		Relation relation = client.createRelation(ISSUE, left, right.getID(), "RelatedIssues", "IssueRelation", new Dialog().setAttribute("Comment", "BASE", "same cause")).getValue()[0];
		assertEquals("same cause", relation.getRelation().getStringAttribute("Comment"));
		Relation[] back = client.getRelations(ExpandAttributes.EMPTY, ISSUE, right, "RelatedIssues", null, new Dialog()).getValue();
		assertEquals(left.getID(), back[0].getRightNode().getID());
	}

	@Test
	void attachedFileDownloadsWithItsContent(@TempDir File dir) throws Exception
	{
		Entity issue = create("With file");
		File source = new File(dir, "note.txt");
		Files.writeString(source.toPath(), "stand-in content");
		TransferableFile uploaded = client.uploadFile(source, null);
		Entity file = client.addFile(ISSUE, issue, uploaded, new Dialog()).getValue();
		TransferableFile[] files = client.downloadFile(file.getType(), file).getValue();
		File target = new File(dir, "back.txt");
		client.createFileTransferClient().download(files[0], target);
		assertEquals("stand-in content", Files.readString(target.toPath()));
	}
}
