/*
 * Hosts one DialogForm at a time inside a docked view panel and keeps the view's title, icon,
 * border and size in step with it. setDialogForm must run on the Swing thread. It asks the user
 * before displacing a modal form, aborts the current form's command, swaps the panel content and
 * refreshes the presentation. close clears the same state later, on the Swing thread. The
 * modalLock flag shared by setModal, removeModal and abortCommandExternal gates every replacement.
 * initDialogForm, setFormEntity, setFormPresets and the field setters call the current DialogForm
 * without a null check, so they need one to be set.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.DisplayGetter;
import com.valrotra.client.gui.dialog.TabDisplayGetterRegistry;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.widgets.SelectionIndicator;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockableFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class Form extends AbstractSimpleView implements IForm, IAutoResizeDataProvider {

	private static Logger log = Logger.getLogger(Form.class);

	/**
	 * boolean configuration flag that defines whether the form shall be closed after successful execution of the command.
	 */
	public static final String CLOSE_ON_OK = "closeOnOk";

	/**
	 * <code>true</code> iff the form is locked by a command.
	 * <p>
	 * A modal lock prevents any displayed form in this view to be replaced by any other form.
	 */
	boolean modalLock = false;

	/**
	 * Holds the current form's component in its center; it is emptied on close and on every form
	 * switch.
	 */
	private JComponent dialogPanel = new JPanel(new BorderLayout());

	/**
	 * The form currently shown, or null; it is replaced only through setDialogForm and cleared by
	 * close.
	 */
	private DialogForm dialogForm;

	/**
	 * When true, the docking frame is hidden on the view's first activation and on each close.
	 */
	private boolean autoHide = false;

	/**
	 * Chosen in configure from the adjustDisplay attribute; decides the tab name and icon derived
	 * from the form.
	 */
	private DisplayGetter[] tabDisplayGetters = null;

	/**
	 * Cached by updatePersonalizedIndicator so that annotateDisplay can append a star.
	 */
	private boolean personalized = false;

	private boolean closeOnOk = false;

	/**
	 * Null until configure runs and stays null for outline views, which is why every resize call
	 * checks it.
	 */
	private AutoResizeSupport autoResizeSupport = null;

	public Form(String name) {
		this(null, name);
	}

	public Form(IView parent, String name) {
		super(parent, new ViewDescription("form", name));
	}

	@Override
	public EntityType getType() {
		return dialogForm.getType();
	}

	@Override
	public void configure(CfgNode node) throws CfgException {
		super.configure(node);
		// Outline views stop here, leaving the panel detached and autoResizeSupport null.
		if (isOutline()) return;
		closeOnOk = Getter.getBooleanAttribute(node, CLOSE_ON_OK, closeOnOk);
		// Lower-casing with the English locale keeps the registry lookup independent of the user's
		// default locale; the attribute defaults to dialog.
		tabDisplayGetters = TabDisplayGetterRegistry.getTabDisplayGetters(node.getAttribute("adjustDisplay", "dialog").toLowerCase(Locale.ENGLISH));
		autoHide = Getter.getBooleanAttribute(node, "autoHide", false);
		ComponentFactory.PANEL.configure(dialogPanel, this, getLocal());
		// With tab-adjusted docking, the view and the panel share the decoration background and
		// are made opaque so that the background actually paints.
		if (GuiSettings.isDockingAdjustTabbedWhenTabDocked()) {
			Color color = GuiGetter.getColor(this, getLocal(), "view-decoration-background");
			getContent().setBackground(color);
			getContent().setOpaque(true);
			dialogPanel.setBackground(color);
			dialogPanel.setOpaque(true);
		}

		getContent().add(dialogPanel, BorderLayout.CENTER);
		dialogPanel.addMouseListener(getViewBackgroundMouseHandler());

		autoResizeSupport = AutoResizeSupport.create(this, context.getUiNode());

	}

	/**
	 * Builds a ready-to-show form for a command. The command's dialog path selects the configured
	 * dialog node, the FormComponent loads it with the preset values and resolves attribute types
	 * through the server client, and the DialogForm lays it out with the same preset. The result
	 * is not attached to any view.
	 */
	public static DialogForm generateDialogForm(IView parent, Command command, CommandContext context, EntityType type, Dialog preset, EntityHandle selectedEntity) {
		String dialogPath = command.getDialogPath();
		CfgNode dialogNode = Application.instance().getTypeConfigurationLoader().getFormConfiguration(dialogPath).getDialogNode();

		FormComponent form = new FormComponent(dialogNode, dialogPath);
		form.load(dialogNode, type, preset, false, new FormComponent.DefaultTypeProvider() {

			@Override
			public AttributeType getAttributeType(EntityType type, AttributeKey key) {
				return ServerApi.getClient().getAttributeType(type, key);
			}
		});

		DialogForm newDialogform = new DialogForm(parent, command, context, type, selectedEntity, command.getCommandKey().getCommandName(),
				false, Translations.getTranslator());
		newDialogform.layoutDialogForm(form, preset);

		return newDialogform;
	}

	@Override
	public void setDialogForm(final DialogForm form) throws CommandException {
		setDialogForm(form, true);
	}

	@Override
	public void setDialogForm(final DialogForm form, boolean activateForm) throws CommandException {
		// Stored before any check, so even a rejected switch records the current size.
		if (autoResizeSupport != null) {
			autoResizeSupport.storeCurrentSize(this);
		}

		if (!SwingUtilities.isEventDispatchThread()) {
			throw new CommandException("setDialogForm should only be invoked from swing thread");
		}
		// Shows a confirmation when a modal command holds the form; refusing throws and leaves the
		// current form in place. Accepting clears the lock, so the abortCommandExternal call below
		// aborts without asking again.
		if (!removeModal()) throw new CommandException(Translations.get("forms.exception.finishCurrentCommand"));

		if (dialogForm != null) abortCommandExternal();
		// The enclosing floating view and this view are brought up only for a new form whose
		// command does not disable forced showing; passing null just empties the view.
		if (form != null && !form.getFormContext().getCommandConfiguration().isForceShowFormDisabled()) {
			if (log.isDebugEnabled()) log.debug((form.getFormCommand() + " ::: show " + this + " in " + getPerspective()));
			IFloatingView floatingView = ViewUtils.getEnclosingFloatingView(this);
			if (floatingView != null) {
				floatingView.show(floatingView.getDescription());
			}
			getPerspective().show(getDescription());
		}

		dialogForm = form;
		// The underConstruction flag comes from the new form model's node and falls back to false
		// when there is no form, model or node.
		if (form != null && form.getFormModel() != null && form.getFormModel().getNode() != null) {
			context.setUnderConstruction(Getter.getBooleanAttribute(form.getFormModel().getNode(), "underConstruction", false));
		} else {
			context.setUnderConstruction(false);
		}
		// Must follow the assignment above, because updatePersonalizedIndicator reads the command
		// from the field.
		updatePersonalizedIndicator(form);
		boolean darkTheme = ComponentFactory.isDarkTheme(dialogPanel);
		Icon icon = TabDisplayGetterRegistry.getIcon(dialogForm, tabDisplayGetters, darkTheme);
		// Falls back to the small icon when no large one is registered; the chosen icon is then
		// used for both sizes.
		if (icon == null) icon = TabDisplayGetterRegistry.getSmallIcon(dialogForm, tabDisplayGetters, darkTheme);
		setIcon(icon);
		setSmallIcon(icon);
		dialogPanel.removeAll();
		if (dialogForm != null) {
			dialogForm.getFormContext().setDialogForm(dialogForm);
			dialogPanel.add(dialogForm.getFormComponent(), BorderLayout.CENTER);
		}
		dialogPanel.doLayout();
		dialogPanel.revalidate();
		dialogPanel.repaint();
		// The docking frame is repainted and, when requested, activated; views without a dockable
		// frame skip this.
		if (context.hasDockableFrame()) {
			DockableFrame frame = getDockableFrame();
			frame.repaint();
			if (activateForm) {
				frame.getDockingManager().activateFrame(frame.getKey());
			}
		}
		if (activateForm) {
			// Focus is requested later, and only if a form is still set at that point, since close
			// may have cleared it in the meantime.
			SwingThreadRunner.invokeDelayed(new Runnable () {
				@Override
				public void run() {
					if (dialogForm != null) {
						dialogForm.requestInitialFocus();
					}
				}
			});
		}

		//update the presentation (e.g. border)
		updatePresentation();

		// Runs after the new content is laid out, so the resize works from the new panel content.
		autoResize();
	}

	public void autoResize() {
		if (autoResizeSupport != null) {
			autoResizeSupport.autoResize(this, this);
		}
	}

	@Override
	public boolean isModal() {
		return modalLock;
	}

	@Override
	public void setModal(boolean modal) {
		modalLock = modal;
	}

	@Override
	public void overwriteDialog(final com.valrotra.datamodel.Dialog dialog) {
		if (dialogForm != null) dialogForm.overwriteDialogValues(dialog);
	}

	@Override
	public void initDialogForm() {
		dialogForm.fireOnInit();
	}

	@Override
	public void setFormEntity(EntityHandle entity, EntityType type) {
		dialogForm.setFormEntity(entity, type);
	}

	@Override
	public void setFormPresets(final com.valrotra.datamodel.Dialog dialog) {
		dialogForm.setDialogPresets(dialog);
	}

	@Override
	public void setFormPresets(com.valrotra.datamodel.Dialog dialog, boolean keepModified) {
		dialogForm.setDialogPresets(dialog, keepModified);
	}

	/**
	 * Set field to attribute value. If attribute parameter is null, nothing happens.
	 */
	@Override
	public void setDialogField(final Attribute attribute) {
		if (attribute == null) {
			return;
		}
		dialogForm.setDialogAttributeValue(attribute);
	}

	/**
	 * Set field to value. If key parameter is null, nothing happens.
	 */
	@Override
	public void setDialogAttributeValue(AttributeKey key, Object value) {
		if (key == null) {
			return;
		}
		dialogForm.setDialogAttributeValue(key, value);
	}

	/**
	 * Returns null if the key is null.
	 */
	@Override
	public AbstractFormPanel.ValueFields getDialogValueField(AttributeKey key) {
		if (key == null) {
			return null;
		}

		return dialogForm.get(key);
	}

	@Override
	public void close(final boolean hideEnclosingFloating) {
		// The UI reset is queued on the Swing thread while the hiding below runs at once, so the
		// frame may be hidden before the form content is cleared.
		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Clearing the lock here means a later setDialogForm will not prompt.
				setModal(false);
				if (dialogForm != null) dialogForm.close();
				dialogForm = null;
				//set underConstruction false
				context.setUnderConstruction(false);
				updatePersonalizedIndicator(null);
				setIcon(null);
				setSmallIcon(null);
				dialogPanel.removeAll();
				updatePresentation();
				getContent().revalidate();
				getContent().repaint();

				if (context.hasDockableFrame()) {
					getDockableFrame().repaint();
				}
			}
		});

		// With autoHide, the frame hides on every close regardless of hideEnclosingFloating.
		if (autoHide && !isHidden()) hideFrame();

		// Only when asked are the floating docking frame and any enclosing floating view hidden
		// too.
		if (!hideEnclosingFloating) return;
		if(isFloating() && getDockableFrame() != null) {
			DockableFrame frame = getDockableFrame();
			frame.getDockingManager().hideFrame(frame.getKey());
		}
		IFloatingView floatingView = ViewUtils.getEnclosingFloatingView(this);
		if (floatingView != null) floatingView.hide();
	}

	/**
	 * @return the current values of the display dialog.
	 */
	@Override
	public com.valrotra.datamodel.Dialog getDialogValues() {
		// With no form, an empty Dialog is returned rather than null.
		if (dialogForm == null) return new com.valrotra.datamodel.Dialog();
		return dialogForm.getDialogValues();
	}

	@Override
	public synchronized void executeOnActivate() {
		if (isOutline()) return;
		// An autoHide view hides itself on its first activation, before the superclass activation
		// runs.
		if (isFirstActivate() && autoHide && !isHidden()) hideFrame();
		super.executeOnActivate();
	}

	private void hideFrame() {
		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
			public void run() {
				DockableFrame frame = getDockableFrame();
				frame.getDockingManager().hideFrame(frame.getKey());
			}
		});
	}

	@Override
	public boolean hasAttributeField(AttributeKey key) {
		return (dialogForm != null && dialogForm.hasAttributeField(key));
	}

	@Override
	public boolean isFieldEditable(AttributeKey key) {
		return (dialogForm != null && dialogForm.isFieldEditable(key));
	}

	@Override
	public void abortCommandExternal() {
		if (dialogForm == null) return;
		// Signals the abort only when the modal lock is released, either because none was held or
		// because the user confirmed; a refused confirmation leaves the command running.
		if (removeModal()) dialogForm.getFormContext().commandAbortExternal();
	}

	@Override
	public boolean isCloseOnOk() {
		return closeOnOk;
	}

	private boolean isHidden() {
		return (context.hasDockableFrame() && getDockableFrame().isHidden());
	}

	public Command getDialogFormCommand() {
		return dialogForm.getFormCommand();
	}

	@Override
	public DialogForm getDialogForm() {
		return dialogForm;
	}

	/**
	 * Returns true and clears the lock when the form is not modal. When it is modal, a yes/no
	 * dialog defaults to no and treats closing as no; only no returns false, which keeps the lock.
	 */
	private boolean removeModal() {
		if (isModal()) {
			OptionDialog optionDialog = new OptionDialog(getContent(), Translations.get("command.ClearForm.formInModalUsage.title"),
					Translations.get("command.ClearForm.cancelModalCommand.confirm"), 3);
			OptionDialog.Button yes = new OptionDialog.Button(Translations.get("Yes"), Boolean.TRUE);
			OptionDialog.Button no = new OptionDialog.Button(Translations.get("No"), Boolean.TRUE);
			optionDialog.setOptions(new OptionDialog.Button[] { yes, no } );
			optionDialog.setInitialOption(no);
			optionDialog.setCloseOption(no);
			optionDialog.showCentered();
			if (optionDialog.getOption() == no) return false;
		}
		setModal(false);
		return true;
	}

	@Override
	public void updatePersonalizedIndicator(DialogForm dialogForm) {
		// Uses the passed form for the star flag and the base name, but the field's form for the
		// command, so both must refer to the same form.
		personalized = dialogForm != null && dialogForm.isPersonalized();
		String display = TabDisplayGetterRegistry.getName(dialogForm, tabDisplayGetters);
		// A selection summary is added only when the global setting allows it, the command
		// requires a selection and its displaySelectionInFormName parameter is not false.
		if (Application.instance().getBooleanSetting("show-form-selection-indicator", true) &&
				dialogForm != null && getDialogFormCommand() != null &&
				getDialogFormCommand().getConfiguration().isSelectionRequired() &&
				getDialogFormCommand().getParameter().getBooleanParameter("displaySelectionInFormName", true)) {
			String selectedItemDisplay = "";
			if (getDialogFormCommand().getCommandContext().getExecutable() instanceof AbstractMultiObjectExecutable executeable) {
				// Multi-object commands that use one dialog for all objects list every handle from
				// their strategy; otherwise the command's own selection is shown.
				if (executeable.getExecutionStrategy().isSingleDialogForAll()) {
					selectedItemDisplay = SelectionIndicator.getSelectionDisplay(new EntitySelection(executeable.getExecutionStrategy().getAllHandles()));
				} else {
					selectedItemDisplay = SelectionIndicator.getSelectionDisplay(getDialogFormCommand().getCommandContext().getCommandParameter().getSelection());
				}
			} else {
				selectedItemDisplay = SelectionIndicator.getSelectionDisplay(getDialogFormCommand().getCommandContext().getCommandParameter().getSelection());
			}
			// Example: a registered name Edit with selection summary X gives Edit: X. Without a
			// registered name, the configured display is tried, and if that is blank the summary
			// alone is used.
			if (display != null) {
				display = display + ": " + selectedItemDisplay;
			} else {
				String configured = getConfiguredDisplay(cfgNode);
				if (configured != null && !configured.trim().isEmpty()) {
					display = configured + ": " + selectedItemDisplay;
				} else {
					display = selectedItemDisplay;
				}
			}
		}

		setDisplay(display);
	}

	@Override
	protected String annotateDisplay(String newDisplay) {
		// Marks a personalized form by appending an asterisk, so Edit becomes Edit*.
		if (personalized) newDisplay += "*";
		return newDisplay;
	}

	@Override
	public Command[] getOnDropCommands(EntitySelection selection) {
		Command[] onDropCommands = super.getOnDropCommands(selection);
		// When nothing else handles a drop, a clone of FillForm is offered, with the dropped
		// selection as its source and this view as its target.
		if (onDropCommands.length == 0) {
			Command clone = CommandFactory.getInstance().get("FillForm").cloneCommand(false);
			clone.getParameter().setSourceHandles(selection);
			clone.getConfiguration().setTargetDescription(getDescription());
			return new Command[] { clone };
		} else {
			return onDropCommands;
		}
	}

	/**
	 * Hash of the last set dialogform model content.
	 */
	@Override
	public String getContentHash() {
		if (dialogForm == null) return null;
		// Returns null when no form is shown.
		return CfgTools.createHash(dialogForm.getFormModel().createNode());
	}

	@Override
	public Dimension getPreferredSize() {
		return dialogPanel.getPreferredSize();
	}

	@Override
	public void clearContent(EntitySelection newSelection, EntitySelection oldSelection) {
		super.clearContent(newSelection, oldSelection);
		// Passing false keeps enclosing floating views visible.
		close(false);
	}

	@Override
	protected boolean isUpdateContentBorder() {
		return true;
	}

	@Override
	protected void updateContentBorder() {
		// Borders are adjusted only in tab-adjusted docking mode; the tabbed pane passed on is
		// null when no form is shown.
		if (!GuiSettings.isDockingAdjustTabbedWhenTabDocked()) return;

		boolean displaysTabs = displayTabs();
		ViewUtils.updateBorderAccordingToDockingState(this, displaysTabs, dialogForm == null ? null : dialogForm.getTabbedPane(), dialogPanel);
	}

	protected boolean displayTabs() {
		return dialogForm != null && dialogForm.displaysTabs();
	}

	@Override
	protected Color getTopBackground(boolean docking, boolean hasTopIconbar, boolean hasDockingOffset, boolean isContainedInTabbed) {
		// Inside a tabbed container without a top icon bar, a form that shows no tabs lends its
		// own background so that the top area matches it.
		if (isContainedInTabbed && !hasTopIconbar && (dialogForm != null && !dialogForm.displaysTabs())) return dialogForm.getFormComponent().getBackground();
		return super.getTopBackground(docking, hasTopIconbar, hasDockingOffset, isContainedInTabbed);
	}

}
