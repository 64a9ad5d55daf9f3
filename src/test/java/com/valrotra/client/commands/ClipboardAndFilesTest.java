/*
 * Checks the private server clipboard, showing a clipboard row in the main browser, and adding,
 * downloading and checking in the files of issues, with commands bound to selections built by
 * command(). The client is started once as "user" for every test in the class. Choices a command
 * asks for, such as the file chooser of AddFile, are made by a background thread from
 * ExportImportPdfReportTest.answer that is started before the command runs. Rows are awaited with
 * LoginAndAccountTest.waitFor, and popup menus are driven through StructureAndBrowserTest.popup.
 */
package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.simpletree.SimpleTreeTable;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server clipboard and the files of objects, through the commands of the shipped
 * configuration against the server stand-in.
 */
class ClipboardAndFilesTest {

	/**
	 * The type the tests create and attach files to.
	 */
	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");
	/**
	 * The type of the attached file objects, used to fetch a file's info after checkout.
	 */
	static final EntityType FILE = EntityType.getInstance("BASE", "File");

	@BeforeAll
	static void startClient() throws Exception {
		ClientFixture.start("user");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	/**
	 * The command as the menu runs it on the selected objects.
	 */
	static Command command(String name, Entity... entities) {
		// The first handle becomes the focus of the selection, so at least one entity must be
		// given.
		EntityHandle[] handles = EntityHandle.createHandle(entities);
		Command command = CommandFactory.getInstance().get(name, "BASE", "", "");
		// Called for its effect of binding the whole selection to the command.
		command.getMultiSelectionParameter(new EntitySelection(handles, handles[0]));
		return command;
	}

	static Entity create(EntityType type, String attribute, String value) throws Exception {
		return ServerApi.getClient().create(type, new Dialog().setAttribute(attribute, "BASE", value)).getValue();
	}

	static byte[] download(Entity entity) throws Exception {
		// Download returns a local File whose bytes are those the server holds for the entity.
		return Files.readAllBytes(((File) ClientFixture.run(command("Download", entity))).toPath());
	}

	@Test
	void clipboardKeepsCopiedObjectsOverLoginAndClears() throws Exception {
		Entity first = create(ISSUE, "Title", "clipped first");
		Entity second = create(ISSUE, "Title", "clipped second");
		// Both issues are copied to the clipboard in one command on a two-object selection.
		ClientFixture.run(command("CopyToClipboard", first, second));

		// Logging out and in again shows that the clipboard survives on the server and not only in
		// the client.
		ClientFixture.run(CommandFactory.getInstance().get("Logout"));
		Command login = CommandFactory.getInstance().get("Login");
		login.getParameter().setParameter("login", "user");
		login.getParameter().setParameter("passwd", "user");
		login.getParameter().setParameter("language", "en");
		ClientFixture.run(login);
		// RestoreClipboard loads the server's clipboard back into ClipboardManager.
		ClientFixture.run(CommandFactory.getInstance().get("RestoreClipboard"));
		Relation[] content = ClipboardManager.getClipboardContent("private");
		assertEquals(2, content.length);
		// Compared as sets, since the order of the restored rows is not asserted.
		assertEquals(Set.of("clipped first", "clipped second"), Set.of(content[0].getRightNode().getDisplay(), content[1].getRightNode().getDisplay()));

		ClientFixture.run(CommandFactory.getInstance().get("ClearClipboard"));
		assertEquals(0, ClipboardManager.getClipboardContent("private").length);
		// Clearing empties both the client's copy and the server's.
		assertEquals(0, ServerApi.getClient().getClipboard("private").getValue().length);
	}

	@Test
	void clipboardRowIsShownInTheMainBrowserFromItsPopup() throws Exception {
		Entity clipped = create(ISSUE, "Title", "clipped to show");
		// Empties the main browser first, so the count of handles later reflects only
		// AddToBrowser.
		ClientFixture.run(CommandFactory.getInstance().get("ClearBrowser"));
		ClientFixture.run(command("CopyToClipboard", clipped));
		ViewDescription clipboard = new ViewDescription("clipboard", "clipboard");
		EventQueue.invokeAndWait(() -> Application.instance().getCurrentPerspective().show(clipboard));
		// The rows of the clipboard view are read from the header table of its tree table.
		JTable rows = ((SimpleTreeTable) Application.instance().getCurrentPerspective().get(clipboard)).frame.getHeaderTable();
		// Only this issue may be in the clipboard; the test clears it again at its end so later
		// tests also start empty.
		LoginAndAccountTest.waitFor(() -> rows.getRowCount() == 1);
		// Opens the row's popup on its first cell and picks the AddToBrowser entry of
		// menu.browser.
		StructureAndBrowserTest.popup(rows, rows.getCellRect(0, 0, false), "menu.browser", "command.AddToBrowser.display");
		LoginAndAccountTest.waitFor(() -> StructureAndBrowserTest.main().getHandlesForEntity(clipped).length == 1);
		ClientFixture.run(CommandFactory.getInstance().get("ClearClipboard"));
	}

	@Test
	void addedFileComesBackAndCheckinReplacesIt(@TempDir Path dir) throws Exception {
		// Two payloads of different sizes, filled from fixed seeds so every run writes the same
		// bytes.
		byte[] first = new byte[70000];
		byte[] second = new byte[30000];
		new Random(1).nextBytes(first);
		new Random(2).nextBytes(second);
		Entity issue = create(ISSUE, "Title", "with report");
		File report = Files.write(dir.resolve("report.bin"), first).toFile();
		// peek schedules the choice only for the first chooser found, because findFirst stops the
		// stream there; the thread is started before AddFile shows the chooser.
		ExportImportPdfReportTest.answer(window -> ExportImportPdfReportTest.all(window, JFileChooser.class).stream().peek(chooser -> EventQueue.invokeLater(() -> {
			chooser.setSelectedFiles(new File[] { report });
			chooser.approveSelection();
		})).findFirst().isPresent());
		ClientFixture.run(command("AddFile", issue));
		Relation[] attached = ServerApi.getClient().getRelations(null, ISSUE, issue, "Attachments", null, new Dialog()).getValue();
		assertEquals(1, attached.length);
		Entity file = attached[0].getRightNode();
		// The file object is displayed by the name of the file it was added from.
		assertEquals("report.bin", file.getDisplay());
		assertArrayEquals(first, download(file));

		// checked out to a file that now holds the new version
		Path next = Files.write(dir.resolve("report-2.bin"), second);
		// Marks the file as checked out on this host to report-2.bin straight in the server's
		// store, so Checkin picks up the new bytes from there.
		ClientFixture.server.getStore().update(ClientFixture.server.getStore().get(file.getID()),
				Map.of("CheckOutHostname", Application.getLocalHostName(), "CheckOutFileName", next.toString()));
		// Fetched again so the entity carries the checkout attributes just written.
		Entity checkedOut = ServerApi.getClient().getInfo(FILE, file.getID()).getValue();
		Command checkin = command("Checkin", checkedOut);
		// An empty dialogValues parameter is given as the check-in values.
		checkin.getParameter().setParameter("dialogValues", new Dialog());
		ClientFixture.run(checkin);
		assertArrayEquals(second, download(file));
	}

	@Test
	void objectWithoutFileHasNoFileToOpenOrDownload() throws Exception {
		Entity entity = create(ISSUE, "Title", "no file");
		Future<?> result = command("OpenAttachedFile", entity).execute();
		// OpenAttachedFile finishes without an exception and reports the missing file through the
		// Future's message.
		result.getValue();
		assertEquals("No file is attached.", result.getMessage().getMessage());
		// Download fails instead, with the same text in the cause.
		FailedException failed = assertThrows(FailedException.class, () -> download(entity));
		assertEquals("No file is attached.", failed.getCause().getMessage());
	}
}
