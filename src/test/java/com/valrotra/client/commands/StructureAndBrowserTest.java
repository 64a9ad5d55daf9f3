/*
 * Starts one logged-in client for the whole class and drives relation, structure and browser
 * commands of the main browser, the tree view and a group table. Issues and relations are made
 * through the server API, then shown in the main browser with the default configuration of their
 * type; the tests run commands from CommandFactory for the current perspective and read back the
 * rows. Drops are built as the drop popup would build them, from the on-drop commands of the
 * target type, and popup entries are picked by right-clicks and translated texts. Reads and
 * changes of Swing components go through the Swing thread.
 */
package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.core.commands.genericformexport.GenericWizzard;
import com.valrotra.client.customfilter.StringFilterFactory;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.simplegrouptable.SimpleGroupTable;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.SimpleTreeTable;
import com.valrotra.client.treeview.Tree;
import com.valrotra.client.treeview.TreeNode;
import com.valrotra.client.treeview.TreeView;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.filter.Filter;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Relations made by dropping objects on others, structures expanded, stored and loaded, the
 * content of the main browser and the layout of browser tables kept over a new login, through
 * the commands of the shipped configuration against the server stand-in.
 */
class StructureAndBrowserTest {

	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");

	@BeforeAll
	static void startClient() throws Exception {
		// One client, logged in as "user", serves all tests, so rows and issues of earlier tests
		// may still be there.
		ClientFixture.start("user");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	static Entity issue(String title) throws Exception {
		// Issues made this way do not show in any browser until a test shows them.
		return ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", title)).getValue();
	}

	static IBrowser main() {
		return (IBrowser) Application.instance().getCurrentPerspective().get(new ViewDescription("browser", "main"));
	}

	static Command command(String name, EntityType type) {
		return CommandFactory.getInstance().get(name, type, Application.instance().getCurrentPerspectiveName());
	}

	static void show(Entity... entities) throws Exception {
		BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(ISSUE, "default");
		// Clearing first makes the browser hold only the given entities, in the given order.
		EventQueue.invokeAndWait(() -> {
			main().clear();
			main().show(EntityHandle.createHandle(entities), config, false);
		});
	}

	static EntityHandle handle(Entity entity) {
		// An entity can have several rows, e.g. a child shown at the top and under its parent; the
		// last handle the browser returns is used.
		EntityHandle[] handles = main().getHandlesForEntity(entity);
		return handles[handles.length - 1];
	}

	/**
	 * Drops the source (its row below a parent, if it has one) on the target in the main browser
	 * and runs the drop command of the given name, as picked from the popup of the drop.
	 */
	static Object drop(Entity source, Entity target, String name) throws Exception {
		return ClientFixture.run(dropCommand(source, target, name));
	}

	static Command dropCommand(Entity source, Entity target, String name) {
		EntityHandle destination = handle(target);
		// The "ondrop" browser configuration holds the commands a drop of the source type on the
		// target type offers.
		BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(target.getType(), "default", "ondrop");
		Command[] commands = config.getOnDropCommands(target.getType(), source.getType(), Application.instance().getCurrentPerspectiveName());
		// Commands that name no destination view get the main browser, where the drop happens.
		CommandElementLoader.setDestinationIfNotSet(commands, main().getDescription());
		// get throws when the configuration offers no command of that name for these types.
		Command drop = Arrays.stream(commands).filter(c -> c.getCommandKey().getCommandName().equals(name)).findFirst().get();
		drop.getParameter().setDestinationHandle(destination);
		// A row under a parent is preferred, so MoveItem moves that relation; without one the
		// entity's own row is used.
		EntityHandle related = Arrays.stream(main().getHandlesForEntity(source)).filter(h -> h.getRelation() != null).findFirst().orElse(handle(source));
		drop.getParameter().setSourceHandles(new EntitySelection(related));
		return drop;
	}

	/** The rows the main browser shows, by their first column. */
	static List<String> rows() throws Exception {
		// Unlike tree, this reads the table rows flat, without depth marks.
		JIDETable table = ((SimpleTreeTable) main()).frame;
		List<String> rows = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			// The table is read on the Swing thread so its row count cannot change while the rows
			// are read.
			for (int row = 0; row < table.getRowCount(); row++) {
				rows.add(String.valueOf(table.getValueAt(row, 0)));
			}
		});
		return rows;
	}

	/**
	 * Right-clicks the component in the middle of the area, as a user does, and clicks the entry of
	 * the popup that shows, by the translation keys of its path.
	 */
	static void popup(JComponent component, Rectangle area, String... path) throws Exception {
		// A button-3 press with the popup flag set at the middle of the area opens the popup as a
		// right-click does.
		EventQueue.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, area.x + area.width / 2, area.y + area.height / 2, 1, true, MouseEvent.BUTTON3)));
		EventQueue.invokeAndWait(() -> {
			// The first element of the selected path is the popup that opened.
			MenuElement entry = MenuSelectionManager.defaultManager().getSelectedPath()[0];
			for (String key : path) {
				// A menu is searched through its popup; the first entry is searched as it is.
				MenuElement menu = entry instanceof JMenu ? ((JMenu) entry).getPopupMenu() : entry;
				// Each key is translated and compared with the item text; get throws when no entry
				// matches.
				entry = Arrays.stream(menu.getSubElements()).filter(e -> Translations.get(key).equals(((JMenuItem) e).getText())).findFirst().get();
			}
			// A disabled entry fails the test with the last key as message.
			assertTrue(((JMenuItem) entry).isEnabled(), path[path.length - 1]);
			((JMenuItem) entry).doClick();
		});
	}

	/** The rows of the main browser as depth and title, in tree order. */
	static List<String> tree() throws Exception {
		List<String> rows = new ArrayList<>();
		// The root itself is not listed, only the nodes below it.
		EventQueue.invokeAndWait(() -> collect(main().getEntityModel().getRoot(), "", rows));
		return rows;
	}

	private static void collect(EntityTreeNode node, String indent, List<String> rows) {
		for (int i = 0; i < node.getChildCount(); i++) {
			EntityTreeNode child = (EntityTreeNode) node.getChildAt(i);
			rows.add(indent + child.getEntityHandle().getEntity().getDisplay());
			// Each level adds one "-", e.g. "top", "-middle", "--bottom".
			collect(child, indent + "-", rows);
		}
	}

	/** The rows once they stopped changing (a row opened loads its children in the background). */
	static List<String> settledTree() throws Exception {
		List<String> last = null;
		// The tree is read again until two reads 300 ms apart are equal, at most 50 times, about
		// 15 seconds; the first pass always runs since last is null.
		for (int i = 0; i < 50 && !tree().equals(last); i++) {
			last = tree();
			Thread.sleep(300);
		}
		return last;
	}

	@Test
	void droppingRelatesAndMovesWhatTheModelAllows() throws Exception {
		Entity parent = issue("parent"), child = issue("child"), other = issue("other");
		// The first user the server returns gives a row of a type other than Issue.
		Entity user = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "BaseUser"), new Dialog()).getValue()[0];
		show(parent, child, other, user);
		// CreateRelation puts child below parent and keeps child's own row at the top.
		drop(child, parent, "CreateRelation");
		EventQueue.invokeAndWait(() -> main().expandRow(handle(parent), true));
		// After expanding parent, child shows both below parent and at the top.
		assertEquals(List.of("parent", "-child", "child", "other", user.getDisplay()), settledTree());

		// Dropping a user on an issue must fail with FailedException.
		assertThrows(FailedException.class, () -> drop(user, parent, "CreateRelation"));
		// dropCommand picks the row of child below parent, so the move takes that relation to
		// other.
		drop(child, other, "MoveItem");
		assertEquals(List.of("parent", "child", "other", "-child", user.getDisplay()), tree());
		// After the move parent keeps no SubIssues relation on the server.
		assertEquals(0, ServerApi.getClient().getRelations(ExpandAttributes.EMPTY, ISSUE, parent, "SubIssues", "IssueRelation", new Dialog()).getValue().length);
	}

	@Test
	void queryAndRelateStartedOutsideABrowserEndsWhenCanceled() throws Exception {
		EntityHandle origin = new EntityHandle(issue("relate origin"));
		// With the form as its view, the handle starts QueryAndRelate outside a browser.
		origin.setEntityView(Application.instance().getCurrentPerspective().get(new ViewDescription("form", "form")));
		Command relate = command("QueryAndRelate", ISSUE);
		relate.getParameter().setSourceHandles(new EntitySelection(origin));
		Future<?> relating = relate.execute();
		JButton cancel = null;
		// The loop looks for a showing Cancel button up to ten seconds and keeps the first one
		// found.
		for (int i = 0; i < 100 && cancel == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				cancel = cancel == null && window.isShowing() ? PushAboutWebAndInspectTest.find(window, JButton.class,
						b -> b.isShowing() && Translations.get("Cancel").equals(b.getText())) : cancel;
			}
		}
		EventQueue.invokeAndWait(cancel::doClick);
		// The loop waits up to ten seconds until the command has stopped and the button is hidden.
		for (int i = 0; i < 100 && (relating.isRunning() || cancel.isShowing()); i++) {
			Thread.sleep(100);
		}
		assertTrue(!relating.isRunning());
	}

	@Test
	void threeLevelStructureExpandsAndLoadsBackAsStored() throws Exception {
		Entity top = issue("top"), middle = issue("middle"), bottom = issue("bottom");
		// Relations made on the server give three levels: top, middle, bottom.
		ServerApi.getClient().createRelation(ISSUE, top, middle.getID(), "SubIssues", "IssueRelation", new Dialog());
		ServerApi.getClient().createRelation(ISSUE, middle, bottom.getID(), "SubIssues", "IssueRelation", new Dialog());
		show(top);
		Command expand = command("ExpandRelationTreeInBrowser", ISSUE);
		expand.getParameter(handle(top));
		ClientFixture.run(expand);
		// One command opens every level below top.
		assertEquals(List.of("top", "-middle", "--bottom"), tree());

		Command store = command("StoreStructure", ISSUE);
		// With "noninteractive" the name comes from the dialog and no form is shown.
		store.getParameter(handle(top)).setParameter("noninteractive", "true");
		store.getParameter().setParameter("dialog", new Dialog().setAttribute("Name", "CORE", "three levels"));
		ClientFixture.run(store);
		// Clearing the browser shows that the next view comes from the stored structure, not the
		// old rows.
		ClientFixture.run(command("ClearBrowser", EntityType.NULL_TYPE));
		assertEquals(List.of(), tree());

		EntityType structure = EntityType.getInstance("CORE", "StoredStructure");
		// The stored structure is found by its name.
		Entity stored = ServerApi.getClient().query(ExpandAttributes.EMPTY, structure, new Dialog().setAttribute("Name", "CORE", "three levels")).getValue()[0];
		Command load = command("ShowStructureSequence", structure);
		load.getParameter(new EntityHandle(stored));
		ClientFixture.run(load);
		// The structure itself is the root row, shown by its name, with the three stored levels
		// one level deeper.
		assertEquals(List.of("three levels", "-top", "--middle", "---bottom"), tree());
	}

	@Test
	void expandAllInTheTreeViewShowsEveryLevel() throws Exception {
		Entity top = issue("tree top"), middle = issue("tree middle"), bottom = issue("tree bottom");
		ServerApi.getClient().createRelation(ISSUE, top, middle.getID(), "SubIssues", "IssueRelation", new Dialog());
		ServerApi.getClient().createRelation(ISSUE, middle, bottom.getID(), "SubIssues", "IssueRelation", new Dialog());
		TreeView view = (TreeView) Application.instance().getCurrentPerspective().get(new ViewDescription("treeview", "tree"));
		Tree tree = view.getTree();
		// as a right click on the collapsed root does
		EventQueue.invokeAndWait(() -> tree.collapsePath(new TreePath(view.getRootNode(tree).getPath())));
		view.expandAll(view.getRootNode(tree));
		ClientFixture.waitFor(() -> {
			boolean[] shown = { false };
			EventQueue.invokeAndWait(() -> {
				for (int i = 0; i < tree.getRowCount(); i++) {
					TreePath path = tree.getPathForRow(i);
					// A path of four nodes ending at bottom means bottom shows three levels below
					// the first node of the path; the array lets the lambda set the result.
					shown[0] |= path.getPathCount() == 4 && bottom.getID().equals(((TreeNode) path.getLastPathComponent()).getEntityHandle().getEntity().getID());
				}
			});
			// Null keeps the wait going until bottom is found.
			return shown[0] ? Boolean.TRUE : null;
		});
		// the expanded nodes load their children again in the background
		CommandFactory.waitUntilAllCommandThreadsFinished();
	}

	@Test
	void browserRowsAreAddedMovedAndRemoved() throws Exception {
		Entity first = issue("first"), second = issue("second");
		// the commands change the rows of the shown table on the Swing thread only
		List<String> offSwingThread = new ArrayList<>();
		((SimpleTreeTable) main()).frame.getExtendedTreeTableModel().addTableModelListener(e -> {
			// Any model event off the Swing thread is recorded by thread name and fails the test
			// at the end.
			if (!EventQueue.isDispatchThread()) {
				offSwingThread.add(Thread.currentThread().getName());
			}
		});
		ClientFixture.run(command("ClearBrowser", EntityType.NULL_TYPE));
		Command add = command("AddToBrowser", ISSUE);
		EntityHandle[] both = { new EntityHandle(first), new EntityHandle(second) };
		// Both issues are added with the first as the selected one.
		add.getParameter().setSourceHandles(new EntitySelection(both, both[0]));
		ClientFixture.run(add);
		// A clone runs the same addition again; the rows stay two, so an issue already shown is
		// not added twice.
		ClientFixture.run(add.cloneCommand(false));
		assertEquals(List.of("first", "second"), tree());

		Command down = command("MoveInBrowser", ISSUE);
		down.getParameter(handle(first));
		// Moving first down puts it after second.
		ClientFixture.run(down);
		assertEquals(List.of("second", "first"), tree());

		Command remove = command("RemoveFromBrowser", ISSUE);
		remove.getParameter(handle(second));
		ClientFixture.run(remove);
		assertEquals(List.of("first"), tree());
		// The list stays empty only if every table change ran on the Swing thread.
		assertEquals(List.of(), offSwingThread);
	}

	@Test
	void hiddenColumnAndGroupingComeBackAfterANewLogin() throws Exception {
		issue("alpha");
		issue("beta");
		Command query = command("Query", ISSUE);
		query.getParameter().setParameter("noninteractive", "true");
		query.getParameter().setParameter("dialog", new Dialog());
		ClientFixture.run(query);
		JIDETable table = ((SimpleTreeTable) main()).frame;
		// Row count with all issues, to compare with after the filter is switched off.
		int all = table.getRowCount();
		ColumnConfig[] columns = table.getManager().getBrowserConfiguration().getVisibleColums();
		// The stored layout keeps all visible columns but the last one.
		ClientFixture.run(table.getManager().getStoreCommand(Arrays.copyOf(columns, columns.length - 1)));
		Command filter = command("FilterableTableHeader", EntityType.NULL_TYPE);
		filter.getParameter().setParameter("view", table);
		ClientFixture.run(filter);
		// Titles containing "alp" leave only the "alpha" row.
		EventQueue.invokeAndWait(() -> table.setFilters(Map.of(AttributeKey.getInstance("Title", "BASE"),
				new Filter[] { new StringFilterFactory("string contains").createFilter("alp") })));
		assertEquals(1, table.getRowCount());
		// the filter row of the header popup off and on again, the lines between rows off
		popup(table.getHeaderTable().getTableHeader(), new Rectangle(0, 0, 20, 10), "command.FilterableTableHeader.display");
		LoginAndAccountTest.waitFor(() -> table.getRowCount() == all);
		popup(table.getHeaderTable().getTableHeader(), new Rectangle(0, 0, 20, 10), "command.FilterableTableHeader.display");
		LoginAndAccountTest.waitFor(() -> table.getRowCount() == 1);
		// This entry turns the lines between rows off.
		popup(table.getHeaderTable().getTableHeader(), new Rectangle(0, 0, 20, 10), "command.BrowserLines.display");
		LoginAndAccountTest.waitFor(() -> !table.isDrawLines());

		SimpleGroupTable groups = groupTable();
		Command group = command("AddGroupColumnToSimpleGroupTable", EntityType.NULL_TYPE);
		group.getParameter().setParameter("view", groups);
		// Grouping uses the second visible column.
		group.getParameter().setParameter("column", groups.getRootBrowserConfig().getVisibleColums()[1]);
		ClientFixture.run(group);
		// All issues fall into one group, shown as e.g. "Status: New (12)" with the count of its
		// rows.
		assertEquals("Status: New (" + groups.getEntityModel().getRoot().getChildCount() + ")", String.valueOf(groups.frame.getValueAt(0, 0)));
		int rows = groups.frame.getRowCount();
		Command collapse = command("ExpandOrCollapseGroupsInBrowser", ISSUE);
		collapse.getParameter(groups.getEntityModel().getAllHandles().get(0));
		// Without "expand" the command collapses, leaving the group row alone.
		ClientFixture.run(collapse);
		assertEquals(1, groups.frame.getRowCount());
		Command expand = command("ExpandOrCollapseGroupsInBrowser", ISSUE);
		// "expand" set to "true" opens the group again, so the row count is back to what it was.
		expand.getParameter(groups.getEntityModel().getAllHandles().get(0)).setParameter("expand", "true");
		ClientFixture.run(expand);
		assertEquals(rows, groups.frame.getRowCount());

		ClientFixture.run(command("Logout", EntityType.NULL_TYPE));
		Command login = command("Login", EntityType.NULL_TYPE);
		login.getParameter().setParameter("login", "user");
		login.getParameter().setParameter("passwd", "user");
		login.getParameter().setParameter("language", "en");
		ClientFixture.run(login);
		// The empty task waits for the Swing updates of the login to run.
		EventQueue.invokeAndWait(() -> { });
		BrowserConfig restored = Application.instance().getTypeConfigurationLoader().getBrowserConfig(ISSUE, "default");
		// One column fewer and the grouping flag show the stored layout came back after login.
		assertEquals(columns.length - 1, restored.getVisibleColums().length);
		assertEquals("1", restored.getVisibleColums()[1].getParameter("grouping", null));

		// Loading the defaults brings back every column of the shipped configuration.
		ClientFixture.run(command("LoadClientConfigurationDefaults", EntityType.NULL_TYPE));
		assertEquals(columns.length, Application.instance().getTypeConfigurationLoader().getBrowserConfig(ISSUE, "default").getVisibleColums().length);
	}

	@Test
	void structureWithAttachmentsShowsEveryLevelAndAHandleMadeAnewFindsItsRow() throws Exception {
		Entity top = issue("top"), middle = issue("middle"), bottom = issue("bottom"), other = issue("other");
		ServerApi.getClient().createRelation(ISSUE, top, middle.getID(), "SubIssues", "IssueRelation", new Dialog());
		ServerApi.getClient().createRelation(ISSUE, middle, bottom.getID(), "SubIssues", "IssueRelation", new Dialog());
		show(top);
		Command expand = command("MultiExpand", ISSUE);
		expand.getParameter(handle(top));
		ClientFixture.run(expand);
		// MultiExpand shows all three levels; rows lists them flat.
		assertEquals(List.of("top", "middle", "bottom"), rows());

		// The parent handle is made anew from middle's handle and must still find the row of
		// middle.
		EventQueue.invokeAndWait(() -> main().append(new EntityHandle(handle(middle)), new EntityHandle(other), null, "default"));
		// other shows below middle, at the same depth as bottom.
		assertEquals(List.of("top", "-middle", "--bottom", "--other"), tree());
	}

	@Test
	void backAfterShowingSubIssuesShowsTheQueriedRows() throws Exception {
		Entity parent = issue("back parent"), child = issue("back child");
		ServerApi.getClient().createRelation(ISSUE, parent, child.getID(), "SubIssues", "IssueRelation", new Dialog());
		Command query = command("Query", ISSUE);
		query.getParameter().setParameter("noninteractive", "true");
		query.getParameter().setParameter("dialog", new Dialog());
		ClientFixture.run(query);
		// The rows of the full query are kept to compare after going back.
		List<String> queried = tree();
		Command expand = command("ExpandRelation", ISSUE);
		expand.getParameter(handle(parent));
		ClientFixture.run(expand);
		// Expanding the relation replaces the rows with parent and its child.
		assertEquals(List.of("back parent", "-back child"), tree());

		// ViewBack returns the browser to the query result shown before.
		ClientFixture.run(command("ViewBack", EntityType.NULL_TYPE));
		assertEquals(queried, tree());
	}

	@Test
	void relationFormOfADropIsWrittenToTheChosenFile() throws Exception {
		Entity parent = issue("form parent"), child = issue("form child");
		show(parent, child);
		File target = new File(Files.createTempDirectory("relation-form").toFile(), "relation.xml");
		Future wizard = dropCommand(child, parent, "GenericOndropRelationCreateWizzard").execute();
		// The OK button must belong to the role input dialog of the wizard, not to another window.
		JButton ok = LoginAndAccountTest.waitFor(() -> showing(JButton.class, b -> Translations.get("OK").equals(b.getText())
				&& SwingUtilities.getWindowAncestor(b) instanceof GenericWizzard.RoleInputDialog));
		EventQueue.invokeAndWait(ok::doClick);
		// After OK the wizard asks for a file to write.
		JFileChooser chooser = LoginAndAccountTest.waitFor(() -> showing(JFileChooser.class, c -> true));
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		wizard.getValue();
		// The file is read as ISO-8859-1 and must hold the Create dialog.
		assertTrue(Files.readString(target.toPath(), StandardCharsets.ISO_8859_1).contains("<dialog name=\"Create\""));
	}

	@Test
	void editRelationOfTheStructureMenuEndsOnceTheRelationIsSaved() throws Exception {
		Entity parent = issue("edit parent"), child = issue("edit child");
		ServerApi.getClient().createRelation(ISSUE, parent, child.getID(), "SubIssues", "IssueRelation", new Dialog());
		show(parent);
		Command expand = command("ExpandRelation", ISSUE);
		expand.getParameter(handle(parent));
		ClientFixture.run(expand);
		Command edit = command("ExecuteCommandWithSelectedRelation", ISSUE);
		// The child row below parent selects the relation between them.
		edit.getParameter(handle(child));
		Future<?> editing = edit.execute();
		ObjectCommandsTest.type("Comment", "edited");
		ObjectCommandsTest.press("OK");
		ClientFixture.waitFor(() -> editing.isRunning() ? null : Boolean.TRUE);
		editing.getValue();
		// The comment typed in the form must be on the first SubIssues relation of parent.
		assertEquals("edited", ObjectCommandsTest.relations(parent, "SubIssues")[0].getRelation().getStringAttribute("Comment"));
	}

	@Test
	void copyCellToColumnFromThePopupCopiesTheRightClickedCell() throws Exception {
		issue("copy first");
		Entity second = issue("copy second");
		Command query = command("Query", ISSUE);
		query.getParameter().setParameter("noninteractive", "true");
		query.getParameter().setParameter("dialog", new Dialog().setAttribute("Title", "BASE", "copy*"));
		ClientFixture.run(query);
		IBrowser browser = main();
		JIDETable table = ((SimpleTreeTable) browser).frame;
		List<ColumnConfig> columns = Arrays.asList(table.getManager().getBrowserConfiguration().getVisibleColums());
		// Priority's index counts in the configured order of the visible columns.
		int priority = columns.indexOf(columns.stream().filter(c -> c.getAttribute().getName().equals("Priority")).findFirst().get());
		// The table must be in edit mode before cells take values.
		ClientFixture.run(command("StartEditTreetable", ISSUE));
		EventQueue.invokeAndWait(() -> browser.setValueAt("High", 0, priority));
		JTable cells = table.getMainTable();
		// convertColumnIndexToView gives where the table shows that column now, so the right-click
		// lands on the edited cell.
		popup(cells, cells.getCellRect(0, cells.convertColumnIndexToView(priority), false), "menu.edittable",
				"command.CopyCellValueToEditableCellsInColumn.display");
		// Copying to the column sets row 1 to the value of the right-clicked cell.
		LoginAndAccountTest.waitFor(() -> "High".equals(String.valueOf(browser.getValueAt(1, priority))));
		// Saving the edits writes them to the server, where the second issue must now have "High".
		ClientFixture.run(command("SaveEditTable", ISSUE));
		assertEquals("High", ServerApi.getClient().getInfo(ISSUE, second.getID()).getValue().getStringAttribute("Priority"));
	}

	@Test
	void defaultOfAnEditedColumnReachesTheEntityDialogAsItsValue() throws Exception {
		// A column configured with default "High" on Priority.
		ColumnConfig column = ColumnConfig.load(CfgTools.fromString("<attribute name='Priority' system='BASE' size='10' default='High'/>"), ISSUE, ServerApi.getClient());
		AttributeType dialogType = ServerApi.getClient().getAttributeType(ISSUE, AttributeKey.getInstance("Priority", "BASE"));
		// as StartEditTreetable copies the changes of the visible columns into the entity dialogs
		assertEquals("High", column.getColumnAttributeType().copyChangesToType(dialogType).getDefaultValue().getValue());
	}

	/** The first component of the type and match in a showing window besides the main frame. */
	static <T> T showing(Class<T> type, Predicate<T> match) {
		for (Window window : Window.getWindows()) {
			// The main frame is skipped, so only dialogs and other windows are searched.
			T found = window.isShowing() && window != Application.instance().getFrame() ? PushAboutWebAndInspectTest.find(window, type, match) : null;
			if (found != null) {
				return found;
			}
		}
		// Null when nothing matches yet, so a polling wait goes on.
		return null;
	}

	static SimpleGroupTable groupTable() throws Exception {
		// All issues on the server fill the group table.
		Entity[] issues = ServerApi.getClient().query(ExpandAttributes.EMPTY, ISSUE, new Dialog()).getValue();
		// The list carries the view built on the Swing thread out of the lambda.
		List<SimpleGroupTable> views = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			SimpleGroupTable view = new SimpleGroupTable(null, "groups");
			// The view is built outside any perspective layout and only given the current
			// perspective.
			view.setPerspective(Application.instance().getCurrentPerspective());
			ListNode node = new ListNode("grouptable");
			node.setAttribute("browserview", "default");
			try {
				view.configure(node);
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions, so the failure is wrapped.
				throw new IllegalStateException(e);
			}
			view.show(EntityHandle.createHandle(issues), Application.instance().getTypeConfigurationLoader().getBrowserConfig(ISSUE, "default"), true);
			views.add(view);
		});
		return views.get(0);
	}
}
