/*
 * Starts the client once for all tests, takes its login perspective, and checks forms, views and
 * controls built through the same factories the client itself uses. form() turns an XML dialog
 * description into a FormComponent and then builds the FormPanel on the event dispatch thread,
 * with the login view as its context and action listener. create() builds a view from XML through
 * the perspective's view factory, also on that thread. Swing work runs inside
 * EventQueue.invokeAndWait, so the assertions on the test thread see its finished result. Work
 * that completes later, such as a folder listing or a popup menu, is polled until a deadline.
 */
package com.valrotra.client.gui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.core.fields.TriStateCheckBox;
import com.valrotra.client.core.fields.TriStateField;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.FormActionListener;
import com.valrotra.client.gui.dialog.FormPanel;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.ShortDateField;
import com.valrotra.client.gui.dialog.fields.TextAreaField;
import com.valrotra.client.gui.dialog.fields.TextFieldField;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.tools.DateField;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.tools.TimeField;
import com.valrotra.client.kernel.AttributeTypeConfiguration;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.XMLDecoderTool;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A form with text, text area, tri-state and date fields, the file browser view listing a folder
 * and the image view of ShowWorkflowImage, built by the started client the way its login view and
 * perspectives build them.
 */
class FormAndFileBrowserViewTest
{
	/**
	 * Entity type used both to load and to build every form made by form().
	 */
	static final EntityType ROOT = EntityType.getInstance("CORE", "Root");
	/**
	 * Login perspective of the started client, set in startClient; the tests take their context
	 * views and the view factory from it.
	 */
	static IPerspective perspective;

	@BeforeAll
	static void startClient() throws Exception
	{
		// Must run before the perspective is read, because the frame that provides the perspective
		// comes from the started application.
		ClientFixture.start(null);
		perspective = Application.instance().getFrame().getLoginPerspective();
	}

	@AfterAll
	static void stopClient() throws Exception
	{
		// Stops the client that startClient started, after every test has run.
		ClientFixture.stop();
	}

	/**
	 * Wraps the given attribute elements in a single dialog column, loads them into a
	 * FormComponent with an empty Dialog, and returns the panel built from that component.
	 */
	static FormPanel form(String attributes) throws Exception
	{
		CfgNode node = CfgTools.fromString("<dialog><column>" + attributes + "</column></dialog>");
		FormComponent form = new FormComponent(node);
		form.load(node, ROOT, new Dialog(), false, null);
		// The login view builds its form the same way, and serves as its context and listener.
		IView context = perspective.get(new ViewDescription("login", "[any]"));
		// A one-element array carries the panel out of the lambda, because a lambda cannot assign
		// a local variable.
		FormPanel[] panel = new FormPanel[1];
		// invokeAndWait blocks until the panel has been built, so the return below never reads an
		// empty slot.
		EventQueue.invokeAndWait(() -> panel[0] = FormPanel.get(context, form, node, ROOT, new Dialog(), false,
			new AttributeTypeConfiguration(Application.getConfiguration()), (FormActionListener) context, ResourceLoader.getInstance(), Translations.getTranslator()));
		return panel[0];
	}

	/**
	 * Creates a view the way a perspective does, from its configuration node.
	 */
	static IView create(String xml) throws Exception
	{
		CfgNode node = CfgTools.fromString(xml);
		IView[] view = new IView[1];
		// Checked exceptions from the factory are rewrapped because a Runnable cannot throw them;
		// invokeAndWait then passes the failure to the test wrapped in an
		// InvocationTargetException.
		EventQueue.invokeAndWait(() -> {
			try
			{
				view[0] = perspective.getViewFactory().get(perspective, null, node);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		return view[0];
	}

	/**
	 * Returns the value field that the panel holds for a CORE attribute of this name; callers cast
	 * it or set it.
	 */
	static IValueField field(FormPanel panel, String name)
	{
		return panel.getDialogInfo().getValueField(AttributeKey.getInstance(name, "CORE"));
	}

	@Test
	void formShowsTextTextAreaTriStateAndDateFields() throws Exception
	{
		// Title and Description have no data type override, and their elements differ only by
		// rows='3', yet the asserts expect a plain text field for Title and a text area for
		// Description.
		FormPanel panel = form("<attribute name='Title' system='CORE' editable='true'/>"
			+ "<attribute name='Description' system='CORE' editable='true' rows='3'/>"
			+ "<attribute name='Internal' system='CORE' editable='true' overrideDataType='tristate'/>"
			+ "<attribute name='DueDate' system='CORE' editable='true' overrideDataType='date'/>"
			+ "<attribute name='Year' system='CORE' editable='true' overrideDataType='integer'/>");
		assertInstanceOf(TextFieldField.class, field(panel, "Title"));
		assertInstanceOf(TextAreaField.class, field(panel, "Description"));
		assertInstanceOf(TriStateField.class, field(panel, "Internal"));
		assertInstanceOf(ShortDateField.class, field(panel, "DueDate"));

		// Date(0) is the epoch instant; the date field's value is checked by wrapping it in an
		// Attribute and reading it back as a date.
		Date due = new Date(0);
		// Values are set on the dispatch thread; getDialogValues below then runs on the test
		// thread after invokeAndWait has returned.
		EventQueue.invokeAndWait(() -> {
			field(panel, "Title").setValue(new Attribute("Printer jams"));
			field(panel, "Description").setValue(new Attribute("First line\nsecond line"));
			field(panel, "Internal").setValue(new Attribute(Boolean.TRUE));
			field(panel, "DueDate").setValue(new Attribute(due));
			field(panel, "Year").setValue(new Attribute(Integer.valueOf(2026)));
		});
		Dialog values = panel.getDialogValues();
		assertEquals("Printer jams", values.getAttribute(AttributeKey.getInstance("Title", "CORE")).getValue());
		assertEquals("First line\nsecond line", values.getAttribute(AttributeKey.getInstance("Description", "CORE")).getValue());
		assertEquals(Boolean.TRUE, values.getAttribute(AttributeKey.getInstance("Internal", "CORE")).getValue());
		assertEquals(due, new Attribute(field(panel, "DueDate").getValue()).getDateValue());
		// A whole number is shown without grouping and read back from what is shown.
		assertEquals("2026", ((TextFieldField) field(panel, "Year")).getTextField().getText());
		// Year is set from Integer 2026 and must come back from the dialog values as the number
		// 2026, even though it is read from the text shown.
		assertEquals(2026, values.getAttribute(AttributeKey.getInstance("Year", "CORE")).getValue());
	}

	@Test
	void savedFormConfigurationKeepsTheDefaultValuesOfItsFields() throws Exception
	{
		CfgNode node = CfgTools.fromString("<dialog><column><attribute name='Language' system='CORE' default='en'/>"
			+ "<attribute name='Year' system='CORE'/></column></dialog>");
		// The second attribute's default is an XMLDecoderTool-encoded object, set on the parsed
		// node so that the encoded text is not written into the XML literal above.
		node.getChild("column").getChildren("attribute")[1].setAttribute("defaultObject", XMLDecoderTool.toXmlString(2026));
		FormComponent form = new FormComponent(node);
		form.load(node, ROOT, new Dialog(), false, null);
		// what "Edit form configuration..." shows and stores
		CfgNode saved = CfgTools.fromString(CfgTools.toString(form.createNode()));
		// The saved node nests the fields under tab, row, group and column, although the input had
		// only a column, so createNode adds the missing levels.
		CfgNode[] fields = saved.getChild("tab").getChild("row").getChild("group").getChild("column").getChildren("attribute");
		assertEquals("en", fields[0].getAttribute("default"));
		// The encoded default must decode back to the Integer itself, not only to its text.
		assertEquals(2026, XMLDecoderTool.fromXmlString(fields[1].getAttribute("defaultObject")));
	}

	@Test
	void typedDayBeyondTheMonthIsInvalidAndNotRolledOver() throws Exception
	{
		// Takes the date combo out of the field and then its text editor; the editor's input
		// verifier is called by hand below instead of on a focus change.
		DateField date = (DateField) field(form("<attribute name='DueDate' system='CORE' editable='true' overrideDataType='date'/>"), "DueDate").getComponent();
		JTextComponent text = (JTextComponent) date.getEditor().getEditorComponent();
		EventQueue.invokeAndWait(() -> {
			// Day 31 does not exist in February 2030; a lenient parse would roll it past the 28
			// days of February by 3 days to 03/03/2030, which is the text the last assert rules
			// out.
			text.setText("31/02/2030");
			text.getInputVerifier().verify(text);
		});
		assertFalse(date.isValidDate(false));
		assertNotEquals("03/03/2030", text.getText());
	}

	@Test
	void emptyOptionalTimeIsValidAndEnterSendsTheTypedTime() throws Exception
	{
		IView context = perspective.get(new ViewDescription("login", "[any]"));
		List<Object> sent = new ArrayList<Object>();
		TimeField[] time = new TimeField[1];
		EventQueue.invokeAndWait(() -> {
			// A time combo built by the component factory for the login view; the Time property
			// listener records every value it announces.
			time[0] = ComponentFactory.COMBO.createForTime(context, context.getLocal());
			time[0].addPropertyChangeListener("Time", e -> sent.add(e.getNewValue()));
			// reading the empty field leaves the placeholder mask in it
			time[0].getTime();
		});
		// The empty field, still holding the mask that getTime left in it, must count as valid.
		assertTrue(time[0].isValidTime(false));
		JTextComponent text = (JTextComponent) time[0].getEditor().getEditorComponent();
		EventQueue.invokeAndWait(() -> {
			text.setText("09:30");
			// Enter is fired through the editor's own key binding, looked up in its input map and
			// action map, so the action the field registered for Enter runs.
			text.getActionMap().get(text.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)))
				.actionPerformed(new ActionEvent(text, ActionEvent.ACTION_PERFORMED, ""));
		});
		// Exactly one Time change must be announced; formatting with HH:mm ignores the date part
		// of the Date that was sent.
		assertEquals(1, sent.size());
		assertEquals("09:30", new SimpleDateFormat("HH:mm").format((Date) sent.get(0)));
	}

	@Test
	void triStateClicksGoFromUnknownToNoToYesAndBack() throws Exception
	{
		IValueField internal = field(form("<attribute name='Internal' system='CORE' editable='true' overrideDataType='tristate'/>"), "Internal");
		List<Object> values = new ArrayList<Object>();
		EventQueue.invokeAndWait(() -> {
			// clear puts the box into its unknown state first, so three clicks record FALSE, TRUE
			// and then null as the box goes back to unknown.
			internal.clear();
			for (int i = 0; i < 3; i++)
			{
				((TriStateCheckBox) internal.getComponent()).doClick();
				values.add(internal.getValue());
			}
		});
		assertEquals(Arrays.asList(Boolean.FALSE, Boolean.TRUE, null), values);
	}

	@Test
	void fileBrowserListsFolderDirectoriesFirst() throws Exception
	{
		// Two files created out of name order and one subdirectory whose name sorts last, so the
		// order of the listing is not the order in which they were created.
		File folder = Files.createTempDirectory("listed").toFile();
		Files.writeString(new File(folder, "b.txt").toPath(), "b");
		Files.writeString(new File(folder, "A.txt").toPath(), "a");
		new File(folder, "zsub").mkdir();
		FileBrowser view = (FileBrowser) create("<filebrowser name='files' directory='" + folder + "'/>");
		// The table model fills later, so the test polls for three rows for up to 10 seconds and
		// then reads whatever rows it finds.
		long end = System.currentTimeMillis() + 10000;
		while (view.tableModel.getRowCount() < 3 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		List<String> names = new ArrayList<String>();
		for (int row = 0; row < view.tableModel.getRowCount(); row++)
		{
			names.add(view.tableModel.getDiskObject(row).getFile().getName());
		}
		// The directory must come first despite its name, followed by A.txt and then b.txt.
		assertEquals(Arrays.asList("zsub", "A.txt", "b.txt"), names);
		assertTrue(view.tableModel.getDiskObject(0).getFile().isDirectory());
	}

	@Test
	void rightPressOnATabShowsItsViewMenu() throws Exception
	{
		IView view = create("<tabbed name='tabs'><form name='first' display='First'/></tabbed>");
		// A visible, packed frame lays the tabs out, so getBoundsAt returns a real rectangle to
		// aim the press at.
		JFrame frame = new JFrame();
		try
		{
			EventQueue.invokeAndWait(() -> {
				frame.add(view.getContent());
				frame.pack();
				frame.setVisible(true);
			});
			EventQueue.invokeAndWait(() -> {
				JTabbedPane tabs = (JTabbedPane) view.getContent().getComponent(0);
				Rectangle tab = tabs.getBoundsAt(0);
				// A right-button press at the centre of the first tab, marked as a popup trigger
				// by the true argument.
				tabs.dispatchEvent(new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
					tab.x + tab.width / 2, tab.y + tab.height / 2, 1, true, MouseEvent.BUTTON3));
			});
			// The menu may open after this event, so the selected menu path is polled for up to 5
			// seconds; a non-empty path means some menu is selected.
			long end = System.currentTimeMillis() + 5000;
			while (MenuSelectionManager.defaultManager().getSelectedPath().length == 0 && System.currentTimeMillis() < end)
			{
				Thread.sleep(50);
			}
			assertTrue(MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
		}
		finally
		{
			// Runs even when the assert fails: it clears the menu selection and disposes the frame
			// on the dispatch thread, so later tests start with no menu selected.
			EventQueue.invokeAndWait(() -> {
				MenuSelectionManager.defaultManager().clearSelectedPath();
				frame.dispose();
			});
		}
	}

	@Test
	void imageViewShowsWorkflowImageUntilCleared() throws Exception
	{
		// A 30 by 20 RGB image encoded as PNG bytes; only the width of the icon is checked after
		// display.
		BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		IFxImageView view = (IFxImageView) create("<fximageview name='workflow'/>");
		view.setImage(png.toByteArray(), null, null);
		// The empty task waits until everything queued on the dispatch thread before it has run,
		// so any update that setImage queued is finished before the label is read.
		EventQueue.invokeAndWait(() -> { });
		JLabel label = (JLabel) ((JScrollPane) view.getContent().getComponent(0)).getViewport().getView();
		assertEquals(30, label.getIcon().getIconWidth());
		view.clear();
		EventQueue.invokeAndWait(() -> { });
		// After clear, the same label instance must have no icon.
		assertNull(label.getIcon());
	}

	@Test
	void buttonClickedInAMenuKeepsItsActionAndLaterClicksAreNotFromTheMenu() throws Exception
	{
		IView context = perspective.get(new ViewDescription("login", "[any]"));
		List<Object> clicks = new ArrayList<Object>();
		HoverButton[] button = new HoverButton[1];
		EventQueue.invokeAndWait(() -> {
			button[0] = new HoverButton(context, context.getLocal());
			button[0].setAction(new AbstractAction("Go")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					clicks.add(button[0].isClickedInPopup());
				}
			});
			// A mouse release delivered through the menu element path must run the action with
			// isClickedInPopup TRUE; the plain doClick(0) after it must report FALSE.
			button[0].processMouseEvent(new MouseEvent(button[0], MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false),
				new MenuElement[0], MenuSelectionManager.defaultManager());
			button[0].doClick(0);
		});
		assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE), clicks);
		// setAction also makes the action's name the button text.
		assertEquals("Go", button[0].getText());
	}

	@Test
	void selectionAmongNoItemsIsConfirmedAsEmpty() throws Exception
	{
		// Runs with the options list shown and with it hidden; getSelection returns only once the
		// dialog is closed, so it runs in a separate task.
		for (boolean optionsVisible : new boolean[] {true, false})
		{
			CompletableFuture<List<String>> chosen = CompletableFuture.supplyAsync(() -> OptionDialog.getSelection("Pick", "Nothing to pick",
				optionsVisible, true, new ArrayList<String>(), s -> s, new ArrayList<String>(), true));
			// Polls for a showing OptionDialog that has an OK button; if the task has already
			// finished, join rethrows its failure at once instead of waiting until the deadline.
			AbstractButton ok = ClientFixture.waitFor(() -> {
				if (chosen.isDone())
				{
					chosen.join();
				}
				for (Window window : Window.getWindows())
				{
					AbstractButton found = window instanceof OptionDialog && window.isShowing() ? button(window, Translations.get("OK")) : null;
					if (found != null)
					{
						return found;
					}
				}
				return null;
			});
			// Clicking OK with no items must complete the task with an empty list within 10
			// seconds.
			EventQueue.invokeAndWait(ok::doClick);
			assertEquals(Collections.emptyList(), chosen.get(10, TimeUnit.SECONDS));
		}
	}

	/**
	 * Searches the component tree depth first for the first button whose text matches exactly, and
	 * returns null when no button matches.
	 */
	static AbstractButton button(Container container, String text)
	{
		for (Component child : container.getComponents())
		{
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
			{
				return (AbstractButton) child;
			}
			AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	@Test
	void unregisteredViewTagIsSkippedAndTheNextViewsAreConfigured() throws Exception
	{
		ViewDefinitionManager manager = new ViewDefinitionManager(ResourceLoader.getInstance());
		// The unregistered nosuchview tag must not stop the configuration; the tabbed definition
		// after it is still read, and its display element with direct='true' is expected to make
		// it show in the menu.
		manager.configure(CfgTools.fromString("<views><view tag='nosuchview'/>"
			+ "<view tag='tabbed'><display name='Tabs' direct='true'/></view></views>"));
		assertTrue(manager.get("tabbed").isShowInMenu());
	}
}
