/*
 * Drives the running client end to end through its commands and its Swing components. Each test
 * gets commands by name from CommandFactory and runs them, then finds the dialogs, fields and
 * buttons they open by walking the showing windows, and acts on them on the event dispatch thread.
 * All tests share one session, started once by start with the admin login and closed by stop, so
 * the current perspective, stored form configurations and profile settings carry over from one
 * test to the next; several tests switch perspective or log in again first. Waiting goes through
 * waitFor, which is handed lambdas that return null while the expected state is absent and the
 * awaited value once it appears. The helpers at the end cover the repeated steps: opening a
 * profile form, pressing buttons, typing into history fields, logging in again and reading the
 * docking layout.
 */
package com.valrotra.client.commands;

import static com.valrotra.client.ClientFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.docking.DockingManager;
import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.core.commands.genericformexport.MultiselectionAttributeChooser;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.ScalingData;
import com.valrotra.client.gui.ScalingDataType;
import com.valrotra.client.gui.ViewsMenu;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.HistoryComboBox;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.tools.AttributeChooser;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.TableAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Perspectives, layouts and the client size, personal and edited forms, the form export wizard,
 * preferences and profiles and the field helpers of forms, run from the shipped configuration
 * against the stand-in.
 */
class ViewsFormsProfilesTest {

	/**
	 * Field that the form configuration test removes from the user profile form and later gets
	 * back; the regex in that test matches this attribute name.
	 */
	static final AttributeKey EDIT_FOLDER = AttributeKey.getInstance("ProfileSetting.DefaultEditFolder.linux", "CORE");
	/**
	 * Field that openProfileForm waits for on the user profile forms, and whose value the
	 * preferences test sets to 70 and reads back after a new login.
	 */
	static final AttributeKey MAX_ITEMS = AttributeKey.getInstance("ProfileSetting.Dialog.maxItems", "CORE");

	/**
	 * The property is set before ClientFixture.start, so the client already runs with the
	 * temporary preferences root when it starts.
	 */
	@BeforeAll
	static void start() throws Exception {
		// local preferences go to a directory of the test, not to the user's
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		// The same admin account is used again by relogin.
		ClientFixture.start("admin");
	}

	/**
	 * Closes the shared session once, after every test of the class has run.
	 */
	@AfterAll
	static void stop() throws Exception {
		ClientFixture.stop();
	}

	/**
	 * Checks the return to the last perspective, then stores, resets, reloads and deletes a
	 * docking layout, then picks a client size and restores the default size.
	 */
	@Test
	void switchingBackKeepsTheViewsAndAStoredLayoutLoadsAfterLogin() throws Exception {
		// The form view is taken from the Administrator perspective so that its visibility can be
		// checked after switching away and back.
		switchTo("Administrator");
		IPerspective admin = Application.instance().getCurrentPerspective();
		IView form = admin.get(new ViewDescription("form", "form"));
		switchTo("User");
		assertFalse(form.getContent().isShowing());
		// The perspective and the showing state are polled through waitFor, not checked right
		// after the run.
		ClientFixture.run(CommandFactory.getInstance().get("ChangeToLastPerspective"));
		assertEquals(admin, waitFor(() -> admin == Application.instance().getCurrentPerspective() ? admin : null));
		assertTrue(waitFor(() -> form.getContent().isShowing() ? Boolean.TRUE : null));

		// the file browser is moved beside the form and the layout stored
		DockingManager docking = Application.instance().getDesktop().getDockingManager();
		// The files view is docked against the form's frame by its key; the side argument is
		// passed unchanged to moveFrame.
		String files = admin.get(new ViewDescription("filebrowser", "files")).getDockableFrame().getKey();
		EventQueue.invokeAndWait(() -> docking.moveFrame(files, form.getDockableFrame().getKey(), 4));
		// The layout is serialized before storing it. After the reset it must differ, which shows
		// that the equality after the new login comes from the stored layout and not from the
		// state left on screen.
		String moved = layout();
		ClientFixture.run(CommandFactory.getInstance().get("StorePerspectiveLayout"));
		ClientFixture.run(CommandFactory.getInstance().get("ResetPerspectiveLayout"));
		assertNotEquals(moved, layout());

		// The stored layout is applied once the Administrator perspective is shown again, so the
		// check polls until the serialized layout matches.
		relogin();
		switchTo("Administrator");
		assertEquals(moved, waitFor(() -> moved.equals(layout()) ? moved : null));
		// After the delete the server holds no PerspectiveLayout profile entries, so later tests
		// start from the default layout.
		ClientFixture.run(CommandFactory.getInstance().get("DeletePerspectiveLayout"));
		assertEquals(0, ServerApi.getClient().getCurrentConfigurationProfile("PerspectiveLayout").length);

		// View > Client size...: a size picked from the list is kept for the next start
		AttributeKey size = AttributeKey.getInstance("client-scaling-type", "CORE");
		// The client size command takes an empty system and type.
		IForm sizes = openProfileForm("SetClientSizes", "", "", size);
		HistoryComboBox list = (HistoryComboBox) sizes.getDialogValueField(size).getFirst().getComponent();
		EventQueue.invokeAndWait(list::showPopup);
		// The list is filled when its popup opens, so the test waits for all five entries before
		// reading them.
		waitFor(() -> list.getItemCount() == 5 ? list : null);
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < list.getItemCount(); i++) {
			offered.add(String.valueOf(list.getItemAt(i)));
		}
		assertEquals(List.of("Default", "Medium", "Large", "Extra large", "Custom"), offered);
		EventQueue.invokeAndWait(() -> {
			// Index 2 is "Large" in the offered order asserted above.
			list.setSelectedIndex(2);
			list.hidePopup();
		});
		pressIn(sizes.getContent(), "OK");
		// the hint that the size takes effect at the next start
		press("OK");
		// The new scaling data is read back from GuiSettings and polled until the picked type
		// appears.
		assertEquals(ScalingDataType.LARGE, waitFor(() -> GuiSettings.getNewScalingData().getScalingDataType() == ScalingDataType.LARGE ? ScalingDataType.LARGE : null));
		IForm stored = openProfileForm("SetClientSizes", "", "", size);
		// The reopened form shows the stored choice as a ValidValueObject whose value is the lower
		// case "large".
		assertEquals("large", ((ValidValueObject<?>) stored.getDialogValueField(size).getFirst().getValue()).getValue());
		// the form's Default button puts back the default size and its font size change
		IValueField resize = stored.getDialogValueField(AttributeKey.getInstance("client-font-resize", "CORE")).getFirst();
		// The Large size has set a font size change other than "0"; Default must put back "0".
		assertNotEquals("0", resize.getValue());
		pressIn(stored.getContent(), "Default");
		assertEquals("0", waitFor(() -> "0".equals(resize.getValue()) ? "0" : null));
		pressIn(stored.getContent(), "Cancel");
	}

	/**
	 * ChangePerspective run without a perspective parameter shows a chooser. Confirming it with no
	 * entry picked aborts the command, which shows as an AbortException from the future's
	 * getValue.
	 */
	@Test
	void perspectiveChooserConfirmedWithNothingPickedCancels() throws Exception {
		Future<?> change = CommandFactory.getInstance().get("ChangePerspective").execute();
		press("OK");
		assertThrows(AbortException.class, change::getValue);
	}

	/**
	 * Removes a field through the configuration editor and checks it stays gone after a new login.
	 * Then it puts back the shown text, hides the field to store a personal form, and finally
	 * restores the default form.
	 */
	@Test
	void editedConfigurationAndHiddenFieldStayAfterLoginUntilTheDefaultFormIsRestored() throws Exception {
		// the form's "Edit form configuration...": the form's text less one field
		IForm view = openProfileForm("UpdateUserProfile", "CORE", "UserProfile", MAX_ITEMS);
		// The regex matches a self-closing attribute element of that name with any other
		// attributes, with the dots escaped so they match literally. replaceFirst removes only its
		// first occurrence. The unchanged text is kept in shipped to be written back later.
		String shipped = editFormConfiguration(view, text -> text.replaceFirst("<attribute name=\"ProfileSetting\\.DefaultEditFolder\\.linux\"[^>]*/>", ""));
		// view is assigned again further down, so the lambda needs this copy, which is never
		// reassigned.
		IForm edited = view;
		// The condition is inverted: waitFor returns the form once the field is gone.
		assertNotNull(waitFor(() -> edited.getDialogForm().hasAttributeField(EDIT_FOLDER) ? null : edited));
		relogin();
		view = openProfileForm("UpdateUserProfile", "CORE", "UserProfile", MAX_ITEMS);
		assertFalse(view.getDialogForm().hasAttributeField(EDIT_FOLDER));
		// Writes back the text as first shown, whatever the editor shows now.
		editFormConfiguration(view, text -> shipped);
		DialogForm form = view.getDialogForm();
		assertNotNull(waitFor(() -> form.hasAttributeField(EDIT_FOLDER) ? form : null));

		EventQueue.invokeAndWait(() -> {
			// as the form's "Hide field" entry does
			IFieldComponent field = form.get(EDIT_FOLDER).getFirst().getFieldComponent();
			field.getContainer().remove(field);
		});
		// The form's current content becomes the stored configuration. The test then waits until
		// the form counts as personalized and exactly one Form profile entry exists on the server.
		EditFormCommand.reloadAndStoreConfig(form);
		assertNotNull(waitFor(() -> form.isPersonalized() && !form.hasAttributeField(EDIT_FOLDER) ? form : null));
		waitFor(() -> ServerApi.getClient().getCurrentConfigurationProfile("Form").length == 1 ? form : null);

		relogin();
		view = openProfileForm("UpdateUserProfile", "CORE", "UserProfile", MAX_ITEMS);
		assertFalse(view.getDialogForm().hasAttributeField(EDIT_FOLDER));

		// from the form's popup menu, which names the form as target
		Command restore = CommandFactory.getInstance().get("RestoreDefaultForm");
		restore.getConfiguration().setTargetDescription(view.getDescription());
		ClientFixture.run(restore);
		// Another copy that is never reassigned, for the lambda below.
		IForm restored = view;
		assertNotNull(waitFor(() -> restored.getDialogForm().hasAttributeField(EDIT_FOLDER) ? restored : null));
		// Returns the count only once it is 0, so the wait ends when the stored Form entry has
		// been removed.
		assertEquals(0, waitFor(() -> {
			int n = ServerApi.getClient().getCurrentConfigurationProfile("Form").length;
			return n == 0 ? n : null;
		}));
	}

	/**
	 * Runs the create-form wizard from the root type of BASE, picks the Issue type in its tree and
	 * writes the result to a file in a new temporary directory.
	 */
	@Test
	void wizardWritesTheCreateFormOfTheChosenType() throws Exception {
		File target = new File(Files.createTempDirectory("forms").toFile(), "base_issue.xml");
		Future wizard = CommandFactory.getInstance().get("GenericCreateWizzard", "BASE", "Root", null).execute();
		JTree types = waitFor(() -> find(JTree.class));
		EventQueue.invokeAndWait(() -> {
			// JTree.getRowCount counts only visible rows, so the "Issue (Issue)" row must be shown
			// without expanding anything. If several rows matched, the last one would stay
			// selected.
			for (int row = 0; row < types.getRowCount(); row++) {
				if (types.getPathForRow(row).getLastPathComponent().toString().equals("Issue (Issue)")) {
					types.setSelectionRow(row);
				}
			}
		});
		// OK confirms the type; the file chooser that follows asks where to write the form.
		press("OK");
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class));
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		// getValue blocks until the wizard ends, so the file is complete before it is read.
		wizard.getValue();
		String written = Files.readString(target.toPath());
		assertTrue(written.contains("<dialog name=\"Create\""));
		assertTrue(written.contains("name=\"Title\""));
	}

	/**
	 * Runs on the event dispatch thread because both choosers are Swing components built directly
	 * here. Each starts at Issue in BASE, and switching its system list to CORE must move its
	 * current type to the root element of CORE.
	 */
	@Test
	void typeChoosersStartAtTheRootOfTheSystemSwitchedTo() throws Exception {
		EventQueue.invokeAndWait(() -> {
			MultiselectionAttributeChooser chooser = new MultiselectionAttributeChooser("BASE", ServerApi.getClient());
			chooser.showType(EntityType.getInstance("BASE", "Issue"));
			((JComboBox<?>) chooser.getSystemComponent()).setSelectedItem("CORE");
			// The root name is read from the server's meta model, not written into the test, so
			// the check follows the configuration.
			String root = ServerApi.getClient().getMetaModel("CORE").getRootElement().getName();
			assertEquals(EntityType.getInstance("CORE", root), chooser.getCurrentType());
			// the type chooser of Query and New object... does the same
			AttributeChooser typeChooser = new AttributeChooser("BASE", ServerApi.getClient());
			typeChooser.showType(EntityType.getInstance("BASE", "Issue"));
			((JComboBox<?>) typeChooser.getSystemComponent()).setSelectedItem("CORE");
			assertEquals(EntityType.getInstance("CORE", root), typeChooser.getCurrentType());
		});
	}

	@Test
	void wizardSavesTheFormsOfAClassListIntoANewFolder() throws Exception {
		// The class list file holds the system name and the type name on separate lines; the
		// folder "new" does not exist yet when it is chosen.
		File dir = Files.createTempDirectory("forms").toFile();
		File classes = new File(dir, "classes.txt");
		Files.writeString(classes.toPath(), "BASE\nIssue\n");
		File folder = new File(dir, "new");
		// The wizard asks in turn for the class list file, two confirmations, the target folder
		// and a last confirmation, which matches the order of the presses below.
		Future wizard = CommandFactory.getInstance().get("GenericWizzard").execute();
		JFileChooser open = waitFor(() -> find(JFileChooser.class));
		EventQueue.invokeAndWait(() -> {
			open.setSelectedFile(classes);
			open.approveSelection();
		});
		press("OK");
		press("OK");
		JFileChooser save = waitFor(() -> find(JFileChooser.class));
		EventQueue.invokeAndWait(() -> {
			save.setSelectedFile(folder);
			save.approveSelection();
		});
		press("OK");
		wizard.getValue();
		// The wizard must have created the folder and written at least one file into it.
		assertTrue(folder.isDirectory() && folder.list().length > 0);
	}

	/**
	 * Covers a local preference, a stored profile value, repeated configuration reloads with two
	 * client sizes, and the preferred role deciding the perspective after a new login.
	 */
	@Test
	void preferenceProfileSettingAndPreferredRoleAreKeptAndTheProfileReloads() throws Exception {
		Future preferences = CommandFactory.getInstance().get("EditPreferences").execute();
		// The first text component in the preferences dialog is taken as the history size field,
		// so this depends on the dialog's component order.
		JTextComponent historySize = waitFor(() -> find(JTextComponent.class));
		EventQueue.invokeAndWait(() -> historySize.setText("33"));
		press("OK");
		preferences.getValue();
		// The value is read from the ecenter/client preferences node under the key
		// browser-history-size.
		assertEquals("33", java.util.prefs.Preferences.userRoot().node("ecenter").node("client").get("browser-history-size", null));

		IForm view = openProfileForm("UpdateUserProfile", "CORE", "UserProfile", MAX_ITEMS);
		// The form command is taken before OK so that its result can be awaited afterwards.
		Command update = view.getDialogForm().getFormCommand();
		EventQueue.invokeAndWait(() -> ((JTextComponent) view.getDialogValueField(MAX_ITEMS).getFirst().getComponent()).setText("70"));
		pressIn(view.getContent(), "OK");
		// stored before the logout, which aborts the commands still running
		update.getCommandContext().getResult().getValue();

		// Tools > Configuration profile... > OK stores the settings and reloads the configuration;
		// a client size other than Default keeps its font sizes over the reloads, the last one
		// takes back the Default size
		int base = Application.instance().getGuiManager().getBaseFontSize();
		List<List<Integer>> sizes = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			GuiSettings.setNewScalingData(ScalingData.get(i < 4 ? ScalingDataType.MEDIUM : ScalingDataType.DEFAULT, base));
			IForm profile = openProfileForm("ChangeConfigurationProfile", "CORE", "UserProfile", MAX_ITEMS);
			// The reload replaces the perspective manager, so the old one is kept to notice when a
			// new one is in place.
			Object perspectives = Application.instance().getPerspectiveManager();
			pressIn(profile.getContent(), "OK");
			waitFor(() -> Application.instance().getPerspectiveManager() != perspectives ? perspectives : null);
			// A message that is still null or ends in "started" means the reload is still running;
			// only a finished message ends the wait, and it must report success.
			assertEquals("Reload configuration done", waitFor(() -> {
				String message = statusMessage("Reload configuration");
				return message == null || message.endsWith("started") ? null : message;
			}));
			// Each round records the default font size and the size of UIManager's Tree.font.
			sizes.add(List.of(Application.instance().getGuiManager().getDefaultFont().getSize(), UIManager.getFont("Tree.font").getSize()));
		}
		// The four Medium rounds must give equal pairs, and the Default round a smaller default
		// font; the list is printed if that fails.
		assertEquals(Collections.nCopies(4, sizes.get(0)), sizes.subList(0, 4));
		assertTrue(sizes.get(0).get(0) > sizes.get(4).get(0), sizes.toString());

		// Tools > Personal data...: the preferred role decides the perspective of the next login
		pickPreferredRole("User");
		relogin();
		// The 70 stored before the reloads comes back as a runtime parameter of the new session.
		assertEquals("70", Application.instance().getRuntimeParameter("ProfileSetting.Dialog.maxItems"));
		assertEquals("User", Application.instance().getCurrentPerspectiveName());
		// Sets the role back so that later logins in other tests open the Administrator
		// perspective again.
		pickPreferredRole("Administrator");
	}

	/**
	 * Stores a profile with a new last and first name, checks that both values are suggested when
	 * the form is opened again, then clears the input history.
	 */
	@Test
	void autoSuggestCompletesAPrefixAndClearedInputHistoryIsNoLongerOffered() throws Exception {
		AttributeKey firstName = AttributeKey.getInstance("FirstName", "BASE");
		AttributeKey lastName = AttributeKey.getInstance("LastName", "BASE");
		IForm view = openProfileForm("ChangeUserProfile", "BASE", "BaseUser", lastName);
		DialogForm form = view.getDialogForm();
		EventQueue.invokeAndWait(() -> {
			((JTextComponent) form.get(lastName).getFirst().getComponent()).setText("Adminson");
			JTextComponent given = (JTextComponent) form.get(firstName).getFirst().getComponent();
			given.setText("Quentin");
			// leaving the field keeps the value in the input history
			for (FocusListener listener : given.getFocusListeners()) {
				// Focus is never moved; each focus listener gets a made-up FOCUS_LOST event
				// directly.
				listener.focusLost(new FocusEvent(given, FocusEvent.FOCUS_LOST));
			}
		});
		pressIn(view.getContent(), "OK");
		// the changed profile comes back as session parameters
		waitFor(() -> "Adminson".equals(Application.instance().getClientSessionData().getSessionParameter("${LastName}", null)) ? Boolean.TRUE : null);
		IForm next = openProfileForm("ChangeUserProfile", "BASE", "BaseUser", lastName);
		// the last name is suggested by the server, the first name from the input history
		HistoryJText text = type(next, lastName, "Adm");
		assertEquals("Adminson", String.valueOf(waitFor(() -> {
			Object[] values = text.getHistoryAddon().getValues();
			return values != null && values.length > 0 ? ((ValidValueObject<?>) values[0]).getValue() : null;
		})));
		HistoryJText first = type(next, firstName, "Q");
		// The history offers exactly one value, the first name entered above.
		assertEquals(List.of("Quentin"), Arrays.asList(first.getHistoryAddon().getValues()));
		EventQueue.invokeAndWait(() -> first.setText(""));

		// Tools > Clear input history: the next form offers no old values
		ClientFixture.run(CommandFactory.getInstance().get("ClearHistory"));
		IForm cleared = openProfileForm("ChangeUserProfile", "BASE", "BaseUser", lastName);
		// After ClearHistory the same prefix brings back an empty array of values.
		assertEquals(0, type(cleared, firstName, "Q").getHistoryAddon().getValues().length);
		pressIn(cleared.getContent(), "Cancel");
	}

	@Test
	void aRequiredListWithoutASelectionFailsValidation() throws Exception {
		AttributeKey key = AttributeKey.getInstance("PreferredIrisRole", "BASE");
		IForm view = openProfileForm("ChangeUserProfile", "BASE", "BaseUser", key);
		IValueField role = view.getDialogValueField(key).getFirst();
		// The field is made required and not editable, with nothing selected, so that
		// validateField must report it as invalid.
		role.getAttributeType().setRequired(true);
		EventQueue.invokeAndWait(() -> {
			role.setEditable(false);
			((JComboBox<?>) role.getComponent()).setSelectedItem(null);
		});
		assertFalse(view.getDialogForm().getDialogInfo().validateField(role, role.getValue(), false));
		pressIn(view.getContent(), "Cancel");
	}

	/**
	 * At factor 1.5 each number is scaled: 4dlu gives 6dlu, 10px gives 15px and 2dlu gives 3dlu.
	 * The preemptive timeout fails the test after ten seconds instead of letting the call block
	 * it.
	 */
	@Test
	void aLargerClientSizeScalesEveryNumberOfALayoutPart() {
		assertEquals("max(6dlu;15px), 3dlu",
				assertTimeoutPreemptively(Duration.ofSeconds(10), () -> ComponentFactory.scaleFormSpec(1.5, "max(4dlu;10px), 2dlu")));
	}

	/**
	 * The fraction is formatted with the translator's locale, so its decimal separator is the one
	 * the parser expects, for example "1.5" in English. "2" parses to 2, while the fraction must
	 * raise a ParseException for both int and long.
	 */
	@Test
	void aWholeNumberWithADecimalPatternRefusesAFraction() throws Exception {
		AttributeType type = new AttributeType("Count");
		type.setDecimalPattern("0.##");
		String fraction = new DecimalFormat("0.##", new DecimalFormatSymbols(Translations.getTranslator().getLocale())).format(1.5);
		assertEquals(2, AttributeValueConverter.parseIntegerString("2", type));
		assertThrows(ParseException.class, () -> AttributeValueConverter.parseIntegerString(fraction, type));
		assertThrows(ParseException.class, () -> AttributeValueConverter.parseLongString(fraction, type));
	}

	/**
	 * Each user-counter call returns the next number padded with zeros to the given length, 1 then
	 * 2 giving "0001" and "0002". type-counter keeps its own count for BASE Issue, starting at
	 * "01". Plain text comes back unchanged, and global-counter makes the command fail.
	 */
	@Test
	void generatedDefaultValuesCountPerUserAndTypeAndArePadded() throws Exception {
		assertEquals("0001", generate("user-counter:length=4"));
		assertEquals("0002", generate("user-counter:length=4"));
		assertEquals("01", generate("type-counter:system=BASE;type=Issue;length=2"));
		assertEquals("fixed", generate("fixed"));
		assertThrows(FailedException.class, () -> generate("global-counter"));
		// the form of a saved query numbers the user's queries
		AttributeKey name = AttributeKey.getInstance("Name", "CORE");
		// The expected name of a saved query is padded to five digits.
		assertEquals("00003", openProfileForm("SaveQuery", "CORE", "ConfigItem", name).getDialogValueField(name).getFirst().getValue());
	}

	/**
	 * Fills a new issue form by dropping an existing issue on it, checks that a checklist cell
	 * offers the values of its column, and picks an assignee through the selection query.
	 */
	@Test
	void issueFormIsFilledByADropListsTheValuesOfAColumnAndPicksTheAssignee() throws Exception {
		switchTo("User");
		// The dropped issue carries "half" in its Done column, which the cell editor below must
		// offer.
		TableAttribute done = new TableAttribute(new String[] { "Step", "Done" });
		done.addRow(List.of("plug in", "half"));
		EntityType issue = EntityType.getInstance("BASE", "Issue");
		Entity dropped = ServerApi.getClient().create(issue, new Dialog().setAttribute("Title", "BASE", "dropped").setAttribute("Checklist", "BASE", done)).getValue();
		AttributeKey title = AttributeKey.getInstance("Title", "BASE");
		IForm form = issueForm(CommandFactory.getInstance().get("Create", "BASE", "Issue", null), title);
		// The form answers the drop with commands, each run in turn to copy values from the
		// dropped issue.
		for (Command fill : form.getOnDropCommands(new EntitySelection(EntityHandle.createHandle(dropped)))) {
			ClientFixture.run(fill);
		}
		assertEquals("dropped", form.getDialogValueField(title).getFirst().getValue());

		IValueField checklist = form.getDialogValueField(AttributeKey.getInstance("Checklist", "BASE")).getFirst();
		TableAttribute mine = new TableAttribute(new String[] { "Step", "Done" });
		// A mutable list, unlike the List.of row above, because this row is shown in an editable
		// table.
		mine.addRow(new ArrayList<>(List.of("check", "")));
		EventQueue.invokeAndWait(() -> checklist.setValue(new Attribute(mine)));
		JTable table = find(checklist.getComponent(), JTable.class);
		// Editing row 0, column 1 (Done) puts a HistoryComboBox editor into the table, which is
		// then found as its child.
		EventQueue.invokeAndWait(() -> table.editCellAt(0, 1));
		HistoryComboBox cell = find(table, HistoryComboBox.class);
		EventQueue.invokeAndWait(cell::showPopup);
		assertEquals("half", String.valueOf(waitFor(() -> cell.getItemCount() > 0 ? cell.getItemAt(0) : null)));

		// the Assignee is picked in the floating view of the entity selection query
		IValueField assignee = form.getDialogValueField(AttributeKey.getInstance("Assignee", "BASE")).getFirst();
		// Written with its full name so as not to clash with the kernel EntitySelection imported
		// above. The search button opens the query form and browser of the selection in the
		// current perspective.
		EventQueue.invokeAndWait(((com.valrotra.client.core.fields.EntitySelection) assignee.getLayoutComponent()).getSearchButton()::doClick);
		IPerspective user = Application.instance().getCurrentPerspective();
		IForm query = (IForm) user.get(new ViewDescription("form", "select.form-0"));
		pressIn(query.getContent(), "OK");
		IBrowser found = (IBrowser) user.get(new ViewDescription("browser", "select.browser"));
		// Waits until the browser lists more than one entity and picks the second one, index 1.
		EntityHandle picked = waitFor(() -> found.getEntityModel().getAllHandles().size() > 1 ? found.getEntityModel().getAllHandles().get(1) : null);
		EventQueue.invokeAndWait(() -> found.setSelection(picked, false));
		pressIn(user.get(new ViewDescription("buttonbar", "select.buttonbar")).getContent(), "OK");
		// The assignee's value becomes a ValidValueObject whose value is the ID of the picked
		// entity.
		assertEquals(picked.getEntity().getID(), waitFor(() -> assignee.getValue() == null ? null : ((ValidValueObject<?>) assignee.getValue()).getValue()));
		pressIn(form.getContent(), "Cancel");
	}

	/**
	 * The row brings a Note column, index 2, besides Step and Done; its cells must not be
	 * editable.
	 */
	@Test
	void aChecklistColumnTheFormDoesNotConfigureStaysReadOnly() throws Exception {
		switchTo("User");
		AttributeKey key = AttributeKey.getInstance("Checklist", "BASE");
		Command create = CommandFactory.getInstance().get("Create", "BASE", "Issue", null);
		IForm form = issueForm(create, key);
		IValueField checklist = form.getDialogValueField(key).getFirst();
		TableAttribute noted = new TableAttribute(new String[] { "Step", "Done", "Note" });
		noted.addRow(new ArrayList<>(List.of("check", "", "by hand")));
		EventQueue.invokeAndWait(() -> checklist.setValue(new Attribute(noted)));
		JTable table = find(checklist.getComponent(), JTable.class);
		boolean[] editable = { true };
		EventQueue.invokeAndWait(() -> editable[0] = table.isCellEditable(0, 2));
		assertFalse(editable[0]);
		pressIn(form.getContent(), "Cancel");
		// Waits until the Create command has ended after Cancel, before the method returns.
		waitFor(() -> create.getCommandContext().getResult().isRunning() ? null : create);
	}

	/**
	 * Shows the views that start hidden so the menu is disabled. It then hides and shows the
	 * history view and expects both changes of the menu's enabled state on the event dispatch
	 * thread. At the end it hides those views again.
	 */
	@Test
	void hidingAViewEnablesTheHiddenViewsMenuOnTheSwingThread() throws Exception {
		switchTo("User");
		IPerspective user = Application.instance().getCurrentPerspective();
		ViewsMenu menu = waitFor(() -> find(Application.instance().getFrame().getJMenuBar(), ViewsMenu.class));
		// the views hidden at the start are shown, so hiding one enables the menu
		Collection<IView> hidden = ViewUtils.getHiddenViewsForViewsMenu(user).getViews();
		EventQueue.invokeAndWait(() -> hidden.forEach(v -> v.getDockableFrame().getDockingManager().showFrame(v.getDockableFrame().getKey())));
		waitFor(() -> menu.isEnabled() ? null : menu);
		// A copy-on-write list, because the listener adds from the Swing thread while the test
		// reads from its own thread.
		List<Boolean> onSwingThread = new CopyOnWriteArrayList<>();
		menu.addPropertyChangeListener("enabled", e -> onSwingThread.add(EventQueue.isDispatchThread()));
		IView history = user.get(new ViewDescription("history", "history"));
		DockingManager docking = history.getDockableFrame().getDockingManager();
		EventQueue.invokeAndWait(() -> docking.hideFrame(history.getDockableFrame().getKey()));
		// Waits for the first change before showing the frame again, so the two changes are
		// recorded one after the other.
		waitFor(() -> onSwingThread.isEmpty() ? null : onSwingThread);
		EventQueue.invokeAndWait(() -> docking.showFrame(history.getDockableFrame().getKey()));
		assertEquals(List.of(true, true), waitFor(() -> onSwingThread.size() < 2 ? null : onSwingThread));
		EventQueue.invokeAndWait(() -> hidden.forEach(v -> v.getDockableFrame().getDockingManager().hideFrame(v.getDockableFrame().getKey())));
	}

	/**
	 * Runs GenerateDefaultValue with the given input and returns the command's result; a failing
	 * input surfaces from ClientFixture.run.
	 */
	private static Object generate(String input) throws Exception {
		Command command = CommandFactory.getInstance().get("GenerateDefaultValue");
		command.getParameter().setParameter("input", input);
		return ClientFixture.run(command);
	}

	// --- helpers ---------------------------------------------------------------------------------

	/** Starts the issue's Create command and returns its form once it shows the field. */
	private static IForm issueForm(Command create, AttributeKey field) throws Exception {
		create.getParameter(null);
		create.execute();
		// Accepts only a form view whose form command is named Create and that already shows the
		// field.
		return waitFor(() -> {
			IForm f = create.getCommandContext().getFormView(false);
			return f != null && f.getDialogForm() != null && f.getDialogForm().getFormCommand().getCommandKey().getCommandName().equals("Create")
					&& f.getDialogForm().hasAttributeField(field) ? f : null;
		});
	}

	/**
	 * Types the text into the field as a user would: the last key released starts the
	 * suggestion.
	 */
	private static HistoryJText type(IForm view, AttributeKey key, String text) throws Exception {
		HistoryJText field = (HistoryJText) view.getDialogForm().get(key).getFirst().getComponent();
		EventQueue.invokeAndWait(() -> {
			field.setText(text);
			// Takes the last character, so the text must not be empty or charAt fails. The key
			// code comes from getExtendedKeyCodeForChar, and the event is dispatched straight to
			// the field.
			char last = text.charAt(text.length() - 1);
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.getExtendedKeyCodeForChar(last), last));
		});
		return field;
	}

	/**
	 * Runs the form's "Edit form configuration...", changes the shown text, presses OK and closes
	 * the editor; answers the text shown.
	 */
	private static String editFormConfiguration(IForm view, UnaryOperator<String> change) throws Exception {
		Command edit = CommandFactory.getInstance().get("EditFormConfiguration");
		edit.getConfiguration().setTargetDescription(view.getDescription());
		edit.execute();
		// An empty text component means the configuration has not loaded yet, so the wait goes on
		// until text is shown.
		JTextComponent text = waitFor(() -> {
			JTextComponent t = find(JTextComponent.class);
			return t != null && !t.getText().isEmpty() ? t : null;
		});
		String shown = text.getText();
		EventQueue.invokeAndWait(() -> text.setText(change.apply(shown)));
		press("OK");
		// the editor stays open after OK
		waitFor(() -> edit.getCommandContext().getResult().isRunning() ? null : edit);
		press("Cancel");
		return shown;
	}

	/** Picks the role from the list of Tools > Personal data... and stores it with OK. */
	private static void pickPreferredRole(String role) throws Exception {
		AttributeKey key = AttributeKey.getInstance("PreferredIrisRole", "BASE");
		IForm view = openProfileForm("ChangeUserProfile", "BASE", "BaseUser", key);
		HistoryComboBox roles = (HistoryComboBox) view.getDialogValueField(key).getFirst().getComponent();
		// the roles are asked for when the list opens
		EventQueue.invokeAndWait(roles::showPopup);
		// The loop runs only while the list holds more than one item, so a list still showing just
		// the current value is waited past until the roles arrive. The lambda returns the index of
		// the matching label, or null to keep waiting.
		int index = waitFor(() -> {
			for (int i = 0; i < roles.getItemCount() && roles.getItemCount() > 1; i++) {
				if (role.equals(String.valueOf(roles.getItemAt(i)))) {
					return i;
				}
			}
			return null;
		});
		EventQueue.invokeAndWait(() -> {
			roles.setSelectedIndex(index);
			roles.hidePopup();
		});
		Command change = view.getDialogForm().getFormCommand();
		pressIn(view.getContent(), "OK");
		// Blocks until the change command's result is ready, so the role is stored before the
		// caller logs out.
		change.getCommandContext().getResult().getValue();
	}

	/**
	 * The last message of the status log that starts with the prefix, or null, also while the
	 * reload clears the log that is read.
	 */
	private static String statusMessage(String prefix) {
		// Every message is scanned and the last match kept. A RuntimeException while the log is
		// read counts as no message yet, and the caller polls again.
		String last = null;
		try {
			for (String message : ClientFixture.statusMessages()) {
				if (message.startsWith(prefix)) {
					last = message;
				}
			}
		} catch (RuntimeException cleared) {
			return null;
		}
		return last;
	}

	private static void switchTo(String perspective) throws Exception {
		Command change = CommandFactory.getInstance().get("ChangePerspective");
		// The perspective is passed as a parameter, so no chooser is shown; the wait ends when the
		// current perspective name matches.
		change.getParameter().setParameter("perspective", perspective);
		ClientFixture.run(change);
		waitFor(() -> perspective.equals(Application.instance().getCurrentPerspectiveName()) ? perspective : null);
	}

	private static void relogin() throws Exception {
		// Logs out and logs in again with the admin account and English language, then waits until
		// a perspective is current.
		ClientFixture.run(CommandFactory.getInstance().get("Logout"));
		Command login = CommandFactory.getInstance().get("Login");
		login.getParameter().setParameter("login", "admin");
		login.getParameter().setParameter("passwd", "admin");
		login.getParameter().setParameter("language", "en");
		login.execute().getValue();
		waitFor(() -> Application.instance().getCurrentPerspective());
		// The empty task runs after the events already queued, so the Swing work the login queued
		// has been handled before the method returns.
		EventQueue.invokeAndWait(() -> { });
	}

	/**
	 * Serializes the current docking layout on the event dispatch thread. The IOException is
	 * wrapped because the Runnable cannot throw it, and the bytes are turned into text with the
	 * platform charset.
	 */
	private static String layout() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EventQueue.invokeAndWait(() -> {
			try {
				Application.instance().getDesktop().getDockingManager().saveLayoutTo(out);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		});
		return out.toString();
	}

	/** Runs the profile command of the Tools menu and waits until its form shows the field. */
	private static IForm openProfileForm(String name, String system, String type, AttributeKey field) throws Exception {
		// The wait compares the form command by identity with this command, so a form still open
		// from an earlier command of the same name is not taken.
		Command command = CommandFactory.getInstance().get(name, system, type, null);
		command.execute();
		return waitFor(() -> {
			IForm form = command.getCommandContext().getFormView(false);
			return form != null && form.getDialogForm() != null && form.getDialogForm().hasAttributeField(field)
					&& form.getDialogForm().getFormCommand() == command ? form : null;
		});
	}

	/**
	 * Searches every showing window except the main frame, that is, the dialogs, and clicks the
	 * first button found with that text.
	 */
	private static void press(String text) throws Exception {
		AbstractButton button = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window != Application.instance().getFrame()) {
					AbstractButton found = button(window, text);
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		});
		EventQueue.invokeAndWait(button::doClick);
	}

	/**
	 * Same as press, but searches only inside the given container, for buttons on a view within
	 * the main frame.
	 */
	private static void pressIn(Container container, String text) throws Exception {
		AbstractButton button = waitFor(() -> button(container, text));
		EventQueue.invokeAndWait(button::doClick);
	}

	/**
	 * Searches depth first in component order. A button counts only if it is showing, so a hidden
	 * button with the same text is skipped.
	 */
	private static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing()) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first component of the class in a window other than the main frame. */
	private static <T> T find(Class<T> type) {
		// Skips windows that are not showing as well as the main frame, and returns null while no
		// dialog holds a component of the class.
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window != Application.instance().getFrame()) {
				T found = find(window, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Searches depth first without checking whether components are showing; the container itself
	 * is never matched, only what it holds.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}
