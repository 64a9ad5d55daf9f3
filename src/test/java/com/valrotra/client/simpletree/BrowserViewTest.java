/*
 * Builds browser and group table views on the event thread from issues created on the server, then
 * reads the cell texts back to check sorting, selection, filtering, expanding and grouping. The
 * browser helper configures a view, lets the caller change a copy of its default configuration and
 * shows the entities with it. The titles helper reads the first column of each row on the event
 * thread. All tests share one client logged in as admin, and the printer query matches only the
 * titles the first test creates.
 */
package com.valrotra.client.simpletree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.customfilter.ShortDateFilterFactory;
import com.valrotra.client.customfilter.StringFilterFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.simplegrouptable.GroupingProvider;
import com.valrotra.client.simplegrouptable.SimpleGroupTable;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.filter.Filter;

import java.awt.EventQueue;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Browser views against the server stand-in: query results in the JIDETable of a browser, sorted
 * by a column, filtered, expanded and collapsed; and a group table grouping rows by date.
 */
class BrowserViewTest {

	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");
	static final AttributeKey TITLE = AttributeKey.getInstance("Title", "BASE");

	@BeforeAll
	static void startClient() throws Exception {
		ClientFixture.start("admin");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	void queryResultsAreSortedFilteredAndExpanded() throws Exception {
		// Created in the order b, c, a; the wildcard query returns them in that order, which the
		// table keeps until a column is sorted.
		for (String title : new String[] { "b printer", "c printer", "a printer" }) {
			ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", title));
		}
		Entity[] found = ServerApi.getClient().query(ExpandAttributes.EMPTY, ISSUE, new Dialog().setAttribute("Title", "BASE", "*printer"))
				.getValue();

		// A single Title column, so column 0 of the table is the title.
		JIDETable table = browser("results", found, config -> config.setColumns(new ColumnConfig[] { new ColumnConfig(150, "Title", "Title", TITLE,
				ISSUE, false, false, new AttributeType("Title"), "default") }));
		// An empty task on the event queue runs after those queued by show, so the rows are in
		// place before they are read.
		EventQueue.invokeAndWait(() -> { });
		assertEquals(List.of("b printer", "c printer", "a printer"), titles(table));

		EventQueue.invokeAndWait(() -> {
			// Handle 1 of the unsorted model is c printer; after the ascending sort it sits in row
			// 2, and the checks below show the selection moved with it.
			table.setSelection(new EntityHandle[] { table.getEntityModel().getAllHandles().get(1) });
			// a click on the column header of the tree table sorts both tables
			table.getHeaderTable().getRowSorter().toggleSortOrder(0);
		});
		assertEquals(List.of("a printer", "b printer", "c printer"), titles(table));
		assertEquals(2, table.getMainTable().getSelectedRow());
		assertEquals("c printer", table.getSelection().getSelection().getEntity().getStringAttribute("Title"));

		// "string contains" with "b " matches b printer only, since a printer and c printer have
		// no b followed by a space.
		EventQueue.invokeAndWait(() -> table.setFilters(
				Map.of(TITLE, new Filter[] { new StringFilterFactory("string contains").createFilter("b ") })));
		assertEquals(List.of("b printer"), titles(table));
		// A null map removes the filter again, and all three rows return.
		EventQueue.invokeAndWait(() -> table.setFilters(null));
		assertEquals(3, table.getRowCount());

		EventQueue.invokeAndWait(() -> {
			// Handle 0 of the model is b printer, the first one created; a printer from the query
			// becomes its child and shows right below it in the sorted view.
			EntityHandle parent = table.getEntityModel().getAllHandles().get(0);
			table.append(parent, new Relation[] { new Relation(null, found[2]) }, table.getRootBrowserConfig(), "default", true);
		});
		assertEquals(List.of("a printer", "b printer", "a printer", "c printer"), titles(table));
		// Row 1 of the header table is b printer; toggling it collapses its child row.
		EventQueue.invokeAndWait(() -> table.getHeaderTable().toggleRow(1));
		assertEquals(List.of("a printer", "b printer", "c printer"), titles(table));
		EventQueue.invokeAndWait(() -> assertFalse(table.isExpanded(table.getEntityModel().getAllHandles().get(0))));
		// Collapsing hides the row, but one entry of the browser content still holds the appended
		// child.
		assertTrue(table.getBrowserContent()[1].getChildren().length == 1);
	}

	@Test
	void onOrAfterFilterKeepsTheRowsOfTheChosenDay() throws Exception {
		// Two issues, one due today and one due the day before, shown in a browser with its own
		// key and a DueDate column of the shortdate type.
		LocalDate today = LocalDate.now();
		Entity onTheDay = ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", "due on the day")
				.setAttribute("DueDate", "BASE", new ShortDate(today))).getValue();
		Entity dayBefore = ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", "due the day before")
				.setAttribute("DueDate", "BASE", new ShortDate(today.minusDays(1)))).getValue();
		AttributeKey dueDate = AttributeKey.getInstance("DueDate", "BASE");

		JIDETable table = browser("due", new Entity[] { onTheDay, dayBefore }, config -> {
			// a key of its own keeps this filter out of the other tests' filter history
			config.setBrowserKey(new BrowserKey(ISSUE, "due"));
			config.setColumns(new ColumnConfig[] { new ColumnConfig(150, "Title", "Title", TITLE, ISSUE, false, false,
					new AttributeType("Title"), "default"), new ColumnConfig(150, "DueDate", "Due", dueDate, ISSUE, false, false,
					new AttributeType("DueDate", "shortdate", "", "100", false, false), "default") });
		});
		// the date is chosen at noon of the day; the rows of that day stay
		Date noon = Date.from(today.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
		EventQueue.invokeAndWait(() -> table.setFilters(
				Map.of(dueDate, new Filter[] { new ShortDateFilterFactory("date is on or after").createFilter(noon) })));
		// The day before falls outside the filter, so one row remains.
		assertEquals(List.of("due on the day"), titles(table));
	}

	@Test
	void groupTableGroupsByRelativeDueDate() throws Exception {
		// Three issues, due today, due tomorrow and without a date, are shown out of order to
		// check that grouping reorders them.
		LocalDate today = LocalDate.now();
		Entity dueToday = ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", "due today")
				.setAttribute("DueDate", "BASE", new ShortDate(today))).getValue();
		Entity dueTomorrow = ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", "due tomorrow")
				.setAttribute("DueDate", "BASE", new ShortDate(today.plusDays(1)))).getValue();
		Entity noDate = ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", "no date")).getValue();

		List<SimpleGroupTable> views = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			// Set up as in the browser helper, but as a group table configured from a grouptable
			// node.
			SimpleGroupTable view = new SimpleGroupTable(null, "groups");
			view.setPerspective(Application.instance().getCurrentPerspective());
			ListNode node = new ListNode("grouptable");
			node.setAttribute("browserview", "default");
			try {
				view.configure(node);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			ColumnConfig due = new ColumnConfig(150, "DueDate", "Due", AttributeKey.getInstance("DueDate", "BASE"), ISSUE, false,
					false, new AttributeType("DueDate", "shortdate", "", "100", false, false), "default");
			// Setting the grouping parameter on the due column groups the rows by its value.
			due.setParameter(GroupingProvider.GROUPING_PARAMETER, "1");
			BrowserConfig config = view.getDefaultConfiguration().getConfigCopy();
			config.setColumns(new ColumnConfig[] { new ColumnConfig(150, "Title", "Title", TITLE, ISSUE, false, false,
					new AttributeType("Title"), "default"), due });
			// Shown as tomorrow, no date, today; the expected order below does not follow this
			// input order.
			view.show(EntityHandle.createHandle(new Entity[] { dueTomorrow, noDate, dueToday }), config, true);
			views.add(view);
		});
		// Lets the rows queued by show be built before they are read. Each group adds a header row
		// made of the column title, the group label and its row count, such as Due: - (1) for the
		// group without a date.
		EventQueue.invokeAndWait(() -> { });
		// rows without a date come first, then the periods in time order
		assertEquals(List.of("Due: - (1)", "no date", "Due: " + Translations.get("text.grouptable.group.date.today") + " (1)",
				"due today", "Due: " + Translations.get("text.grouptable.group.date.tomorrow") + " (1)", "due tomorrow"),
				titles(views.get(0).frame));
	}

	/** A browser view of the entities, its default configuration set up by the caller. */
	private static JIDETable browser(String name, Entity[] entities, Consumer<BrowserConfig> setUp) throws Exception {
		// The view is made on the event thread, and the list carries it out of the lambda. The
		// checked exception from configure is rethrown unchecked because the task cannot throw it.
		List<SimpleTreeTable> views = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			SimpleTreeTable view = new SimpleTreeTable(null, name);
			view.setPerspective(Application.instance().getCurrentPerspective());
			ListNode node = new ListNode("browser");
			node.setAttribute("browserview", "default");
			try {
				view.configure(node);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// The caller's setUp edits a copy of the configured default, which is then passed to
			// show.
			BrowserConfig config = view.getDefaultConfiguration().getConfigCopy();
			setUp.accept(config);
			view.show(EntityHandle.createHandle(entities), config, true);
			views.add(view);
		});
		// Returns the table itself, the frame field of the view.
		return views.get(0).frame;
	}

	private static List<String> titles(JIDETable table) throws Exception {
		List<String> titles = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			// Column 0 of every row as text, read on the event thread; in a group table the header
			// rows are included.
			for (int row = 0; row < table.getRowCount(); row++) {
				titles.add(String.valueOf(table.getValueAt(row, 0)));
			}
		});
		return titles;
	}
}
