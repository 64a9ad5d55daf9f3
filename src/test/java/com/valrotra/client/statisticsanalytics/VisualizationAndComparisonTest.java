/*
 * Runs search, visualisation and structure comparison commands of the User perspective in one
 * client shared by the class, then reads their views back. Issues are created with a title and a
 * status. The pie checks reduce the visualisation view to a map from each status to its object
 * count, read from the first visualisation component that has a handler. The comparison test
 * builds two structures from relations and records, for each row of the comparison browser,
 * whether it is marked changed.
 */
package com.valrotra.client.statisticsanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.gui.tools.StructureComparisonTools;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.statisticsanalytics.techniques.IVisualizationTechnique;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The visualisation of a browser's objects, the search-and-visualise command sequence and the
 * structure comparison, through the commands of the shipped configuration against the stand-in.
 */
class VisualizationAndComparisonTest {

	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");

	@BeforeAll
	static void startClient() throws Exception {
		ClientFixture.start("user");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	void visualisationShowsOnePartPerStatusWithItsCount() throws Exception {
		// Two New, one Open and one Closed issue, all matched by the search for pump and by no
		// other test's titles.
		issue("pump 1", "New");
		issue("pump 2", "New");
		issue("pump 3", "Open");
		issue("pump 4", "Closed");
		Command search = command("FullTextQuery", "BASE", "Root");
		search.getParameter().setParameter("searchFor", "pump");
		ClientFixture.run(search);
		// The visualisation runs on the search results, as the expected counts show.
		ClientFixture.run(command("StartVisualization", "", ""));
		assertEquals(Map.of("New", 2, "Open", 1, "Closed", 1), pieParts());
	}

	@Test
	void searchAndVisualizeRunsTheSearchBeforeTheVisualisation() throws Exception {
		issue("valve 1", "Resolved");
		issue("valve 2", "Open");
		Command sequence = command("SearchAndVisualize", "", "");
		sequence.getParameter().setParameter("searchFor", "valve");
		ClientFixture.run(sequence);
		// Only the two valve issues appear, so the search ran and filled the view before the
		// visualisation read it.
		assertEquals(Map.of("Resolved", 1, "Open", 1), pieParts());
	}

	@Test
	void comparisonOfStructuresDifferingInOneChildMarksOnlyThatRow() throws Exception {
		// Both assemblies share part 1, and each has its own part 2 differing only in status.
		Entity left = issue("left assembly", "New");
		Entity right = issue("right assembly", "Open");
		Entity shared = issue("part 1", "New");
		ClientFixture.relate(left, shared);
		ClientFixture.relate(right, shared);
		ClientFixture.relate(left, issue("part 2", "New"));
		ClientFixture.relate(right, issue("part 2", "Closed"));
		Command one = command("CompareStructure", "BASE", "Issue");
		one.getMultiSelectionParameter(new EntitySelection(new EntityHandle[] { new EntityHandle(left) }));
		// With one entity selected the command fails; its reason is in the cause of the
		// FailedException.
		assertEquals("exactly 2 entities must be selected", assertThrows(FailedException.class, () -> ClientFixture.run(one)).getCause().getMessage());
		// the visualisation closed, the browser is alone in the centre as after the start
		IView visu = Application.instance().getCurrentPerspective().get(new ViewDescription("visu", "visualization"));
		// Hidden by key on the event thread, through the docking manager of the view's frame.
		EventQueue.invokeAndWait(() -> visu.getDockableFrame().getDockingManager().hideFrame(visu.getDockableFrame().getKey()));
		Command compare = command("CompareStructure", "BASE", "Issue");
		compare.getMultiSelectionParameter(new EntitySelection(new EntityHandle[] { new EntityHandle(left), new EntityHandle(right) }));
		ClientFixture.run(compare);
		IBrowser browser = (IBrowser) Application.instance().getCurrentPerspective().get(new ViewDescription("browser", "comparison"));
		Map<String, Boolean> changed = new LinkedHashMap<>();
		rows(browser.getEntityModel().getRoot(), changed);
		assertEquals(Map.of("right assembly", false, "part 1", false, "part 2", true), changed);
		assertTrue(browser.getContent().isShowing() && browser.getContent().getWidth() > 0, "comparison view on screen");
	}

	/**
	 * The command as the menus of the User perspective have it.
	 */
	static Command command(String name, String system, String type) {
		// The lookup key is the command name, system and type, plus the User perspective.
		return CommandFactory.getInstance().get(name, system, type, "User");
	}

	static Entity issue(String title, String status) throws Exception {
		return ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", title).setAttribute("Status", "BASE", status)).getValue();
	}

	/**
	 * Depth first over the children, keyed by display text, so a later row with the same text
	 * replaces an earlier one; the node passed in is not recorded.
	 */
	static void rows(EntityTreeNode node, Map<String, Boolean> changed) {
		for (int i = 0; i < node.getChildCount(); i++) {
			EntityTreeNode child = (EntityTreeNode) node.getChildAt(i);
			changed.put(child.getEntityHandle().getEntity().getDisplay(), StructureComparisonTools.isChanged(child));
			rows(child, changed);
		}
	}

	/**
	 * The parts of the pie the visualisation view shows: the objects per value.
	 */
	static Map<Object, Integer> pieParts() {
		// Cast because the pie checks need the content of the visualisation view.
		VisualizationView view = (VisualizationView) Application.instance().getCurrentPerspective().get(new ViewDescription("visu", "visualization"));
		IVisualizationTechnique pie = technique(view.getContent());
		Map<Object, Integer> parts = new LinkedHashMap<>();
		// The first entry of the mapped angle data holds one aggregation per value, whose size is
		// the number of objects with that value, such as New with 2 in the first test.
		for (AggregationInfo info : pie.getHandler().getManager().getData().<Double, MappedAttributeData<Double>>getMappedData("angle").get(0)
				.getAggregationInfos()) {
			parts.put(info.getValue(), info.getSize());
		}
		return parts;
	}

	static IVisualizationTechnique technique(Component component) {
		// A technique without a handler is skipped, and the depth-first search goes on into its
		// children.
		if (component instanceof IVisualizationTechnique && ((IVisualizationTechnique) component).getHandler() != null) {
			return (IVisualizationTechnique) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				IVisualizationTechnique found = technique(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
