/*
 * Tests for JsonWebserviceClient against a StandinServer that runs on localhost. One server and
 * one logged-in client are set up once and shared by all the tests. The client gets the CORE
 * adapter, a secondary BASE adapter and a URL provider that resolves only "filetransfer". Tests
 * create issues, check the validation errors and round-trip files through upload, attach and
 * download, both directly and through a download pipe.
 */
package com.valrotra.client.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valrotra.client.fileserver.IPipedDownload;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.standin.StandinServer;

import java.io.File;
import java.nio.file.Files;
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
	/**
	 * Every test works on issues, whose Title is required.
	 */
	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");
	static StandinServer server;
	static JsonWebserviceClient client;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the system pick a free port, and getBaseUrl gives back the URL that is
		// actually used.
		server = new StandinServer(0);
		server.start();
		client = new JsonWebserviceClient("CORE", server.getBaseUrl() + "/CORE", null);
		client.login("admin", "admin", "*", "en");
		client.addSecondaryAdapter("BASE", server.getBaseUrl() + "/BASE", null);
		// Only the name "filetransfer" resolves to a URL; any other name gives null.
		client.setUrlProvider(name -> "filetransfer".equals(name) ? server.getBaseUrl() + StandinServer.FILETRANSFER : null);
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	@Test
	void loginGivesUnexpiredTokenAndRoles()
	{
		assertFalse(client.isPrimaryTokenExpired());
		// The roles that come with the admin login.
		assertEquals(List.of("Administrator", "User", "TIM"), client.getAllRoles());
	}

	@Test
	void missingRequiredValueNamesTheField()
	{
		// An empty dialog leaves the required Title out, and the failure names that field's key.
		ArgumentValidationFailed e = assertThrows(ArgumentValidationFailed.class, () -> client.create(ISSUE, new Dialog()));
		assertEquals(AttributeKey.getInstance("Title", "BASE"), e.getAttributeKey());
	}

	@Test
	void attachedFileDownloadsWithItsContent(@TempDir File dir) throws Exception
	{
		Entity issue = client.create(ISSUE, new Dialog().setAttribute("Title", "BASE", "With file")).getValue();
		File source = new File(dir, "note.txt");
		Files.writeString(source.toPath(), "stand-in content");
		// The file is uploaded first; the returned descriptor is then attached to the issue.
		TransferableFile uploaded = client.uploadFile(source, null);
		Entity file = client.addFile(ISSUE, issue, uploaded, new Dialog()).getValue();
		// Asking for the attached file gives its transfer descriptors, which the file transfer
		// client then downloads to a new file.
		TransferableFile[] files = client.downloadFile(file.getType(), file).getValue();
		File target = new File(dir, "back.txt");
		client.createFileTransferClient().download(files[0], target);
		assertEquals("stand-in content", Files.readString(target.toPath()));
	}

	@Test
	void pipedDownloadWithoutProgressListenerWritesTheFile(@TempDir File dir) throws Throwable
	{
		Entity issue = client.create(ISSUE, new Dialog().setAttribute("Title", "BASE", "With piped file")).getValue();
		File source = new File(dir, "piped.txt");
		Files.writeString(source.toPath(), "piped content");
		Entity file = client.addFile(ISSUE, issue, client.uploadFile(source, null), new Dialog()).getValue();
		File target = new File(dir, "piped-back.txt");
		// The pipe is opened under "pipe-1" before the server is told to send, so the data has a
		// pipe to go to; false is the progress flag named in the test.
		IPipedDownload piped = client.createFileTransferClient().openDownloadPipe(target, "pipe-1", false, client.getFileServerInfo());
		client.downloadPiped(file.getType(), file, "pipe-1", client.getFileServerInfo());
		// Waits for the download to finish before the file is read.
		piped.joinWithDownload();
		piped.getFile();
		assertEquals("piped content", Files.readString(target.toPath()));
	}
}
