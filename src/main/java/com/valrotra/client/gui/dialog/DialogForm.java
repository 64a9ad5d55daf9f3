/*
 * Builds and drives a data-entry form for one entity type inside a parent view, and executes the
 * form's command when the user triggers an action. The layout step installs a drop handler that
 * runs configured commands on dropped entities, then lays out the fields. The inner FormInfo class
 * is the callback object the fields and the running command use: it validates on modification,
 * focus loss and actions, and copies values between fields through the "propagateTo"
 * configuration. Buttons are disabled while a command runs and re-enabled when it reports
 * completion. The propagation switches are static, so they are shared by every form in the
 * process.
 */
package com.valrotra.client.gui.dialog;

import com.veltaren.client.gui.dialog.TabChangeListener;
import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandListener;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.StatusHidePolicy;
import com.valrotra.client.kernel.dnd.EntitySelectionTransferable;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TooManyListenersException;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class DialogForm extends AbstractFormPanel {

	private static Logger log = Logger.getLogger(DialogForm.class);
   
	private IView parentView = null;
	private Command formCommand;
	private String listCommand;
	private EntityHandle selectedEntity;
	private CommandContext context;
	private EntityType type;
	private boolean actionPerformedEnabled = false;
	/**
	 * Pixels added to the preferred height of each tab panel; 0 keeps the default panel from the
	 * superclass.
	 */
	private int heightAdjust = 0;

	public EntityHandle getSelectedEntity() {
		return selectedEntity;
	}
	
	public void setSelectedEntity(EntityHandle selectedEntity) {
		this.selectedEntity = selectedEntity;
	}

	public Command getFormCommand() {
		return formCommand;
	}

	public CommandContext getFormContext() {
		return context;
	}

	public void layoutDialogForm(FormComponent layout, Dialog dialogConfiguration) {
		layoutDialogForm(layout, dialogConfiguration, null);
	}

	/**
	 * to overwrite the transfer Handler use the parameter other
	 * @param layout
	 * @param dialogConfiguration
	 * @param other
	 */
	public void layoutDialogForm(FormComponent layout, Dialog dialogConfiguration, EntityTransferHandler other) {
		// The panel must exist before the transfer handler is attached to it, and the form is laid
		// out only after drag and drop is wired.
		ILocal local = getGuiContext().getManager().loadLocal(layout.getNode());
		createFormComponentPanel(getGuiContext(), local);
		if(other==null) {
			// The default handler accepts drops only: exporting yields no selection, and cleanup
			// does nothing.
			other = new EntityTransferHandler(getParentView()) {
				@Override
				protected EntitySelection exportSelection(JComponent c) {
					return null;
				}
				@Override
				protected void importSelection(JComponent comp, EntitySelectionTransferable selection, Point point) {
					// On-drop commands are looked up from the form's configuration node, the type
					// of the dropped entity and the current perspective name.
					Command[] commands = CommandElementLoader.getOnDropCommands(getFormModel().getNode(), null, selection.getSelection(parentView.getPerspective()).getSelection().getEntity().getType(), parentView.getPerspective().getPerspectiveName());
					// With no configured commands the generic "FillForm" command is cloned and run
					// with the dropped selection as its source; otherwise each configured command
					// runs in array order.
					if(commands==null || commands.length==0) {
						Command c = CommandFactory.getInstance().get("FillForm").cloneCommand(false);
						c.getParameter().setSourceHandles(selection.getSelection(parentView.getPerspective()));
						c.getConfiguration().setTargetDescription(parentView.getDescription());
						c.execute();
					} else {
						for(Command c: commands) {
							c.getParameter().setSourceHandles(selection.getSelection(parentView.getPerspective()));
							c.getConfiguration().setTargetDescription(parentView.getDescription());
							c.execute();
						}
					}
				}
				@Override
				protected void cleanup(JComponent c, boolean remove) {}
			};
		}
		getFormComponent().setTransferHandler(other);
		// The handler is also registered as a listener on the existing drop target; if that target
		// rejects another listener, the error is logged and layout still proceeds.
		try {
			getFormComponent().getDropTarget().addDropTargetListener(other);
		} catch (TooManyListenersException e1) {
			log.error(e1);
		}
		
		layoutForm(layout, dialogConfiguration);
	}
	
	@Override
	public void enableButtons(boolean b) {
		// The superclass enables or disables every button first; the loop below then applies the
		// exceptions for this form's command.
		super.enableButtons(b);
		List<IValueField> panelButtonList=getButtonFields();
		for(IValueField buttonField: panelButtonList) {
			IFieldComponent buttonComponent = buttonField.getFieldComponent();
			// The Cancel button is found by comparing the component name with the translated word
			// "Cancel", so it stays usable while the other buttons are disabled if the command is
			// cancelable.
			if(buttonComponent.getName().equals(Translations.getTranslator().translate("Cancel"))) {
				if(formCommand.getConfiguration().isCancelable()) {
					buttonField.setEditable(true);
				}
			}
			// Buttons whose action starts with "apply" are turned off whenever the command's
			// parameters say apply is disabled, even when b is true.
			if(buttonComponent.getAction()!=null && buttonComponent.getAction().startsWith("apply")) {
				if(CommandTools.applyButtonsDisabled(formCommand.getParameter())) {
					buttonField.setEditable(false);
				}
			}
		}
	}
	
	public DialogForm(final IView parentView, 
			  Command command, 
			  CommandContext context, 
			  EntityType type, 
			  EntityHandle sourceEntity, 
			  String getListCommand,
			  boolean forInfo,
			  Translations translations) {
		// The parent view supplies the localisation context, so it must not be null.
		super(parentView, parentView.getLocal(), forInfo, translations);

		this.context = context;
		this.type = type;
		listCommand = getListCommand;
		this.parentView = parentView;
		formCommand = command;
		// Action validators run only once this flag is set; it is never cleared in this class.
		actionPerformedEnabled = true;
		selectedEntity = sourceEntity;

		// Whether fields are editable comes from the "form-editing-enabled" setting, defaulting to
		// true.
		boolean editingEnabled = GuiGetter.getBoolean(getGuiContext(), Application.getLocal(), "form-editing-enabled", true);
		editHandler = new DefaultEditHandler(editingEnabled);
	}

	@Override
	protected JPanel createTabPanel(TabComponent componentTree, ILocal local) {
		// When an adjustment is set, the panel reports its normal preferred height plus the
		// adjustment, floored at zero; for example 200 with -50 gives 150, and 200 with -300 gives
		// 0.
		if(heightAdjust==0) {
			return super.createTabPanel(componentTree, local);
		} else {
			JPanel tabPanel = new JPanel() {
				@Override
				public Dimension getPreferredSize() {
					Dimension dimension = super.getPreferredSize();
					dimension.height = Math.max(0, dimension.height + heightAdjust);
					return dimension;
				}
			};
			ComponentFactory.PANEL.configure(tabPanel, getGuiContext(), local);
			return tabPanel;
		}
	}
	
	public void setFormEntity(EntityHandle entity, EntityType type) {
		if( log.isDebugEnabled() )
			log.debug( " --------------setFormEntity start ----------------"); //$NON-NLS-1$

		// The type is updated even when the entity is null, and nothing else changes in that case.
		this.type = type;
		
		if( entity == null )
			return;

		Iterator<Attribute> attributes = entity.getEntity().getAttributeIterator();

		// Every attribute of the entity is written into every field bound to its key and marked
		// modified, whether or not the value changed.
		while( attributes.hasNext() ) {
			Attribute attribute = attributes.next();
			if( hasAttributeField( attribute.getKey() ) ) {
				Iterator<IValueField> valueFields = get( attribute.getKey() ).iterator();
				while( valueFields.hasNext() ) {
					IValueField field = valueFields.next();
					field.setValue( attribute );
					field.setModified( true );
				}
			}			
		}
	}

	public void close() {
		stopEditing();
	}
	
	@Override
	public ChangeListener initTabListener(CfgNode node, JTabbedPane tabbedPane, int sel) {
		return new TabChangeListener(this, node, tabbedPane, sel, parentView.getDescription() );
	}

	@Override
	IDialogProvider getDialogProvider() {
		return this;
	}

	@Override
	protected Attribute getEntityAttribute(AttributeKey key) {
		// Returns null when no entity is selected or the handle holds no entity, so callers see
		// "no value" instead of a failure.
		return selectedEntity != null && selectedEntity.getEntity() != null ? selectedEntity.getEntity().getAttribute(key) : null;
	}
	
	@Override
	public IDialogInfo getDialogInfo() {
		return new FormInfo();
	}
	
	public String getListCommand() {
		return listCommand;
	}

	@Override
	public IView getParentView() {
		return parentView;
	}
	
	@Override
	public ComponentFactory getComponentFactory() {
		return Application.getComponentFactory();
	}

	public void setAdjustTabPanelPreferredHeight(int heightAdjust) {
		this.heightAdjust = heightAdjust;
	}
	
	/**
	 * Callback object handed to fields and to the form command; it reads the outer form's state
	 * and is registered as the command's listener, so commandFinished is called when the command
	 * ends.
	 */
	public class FormInfo implements IDialogInfo, CommandListener {

		/**
		 * Component that had focus when the last action started; focus is given back to it after
		 * the command finishes.
		 */
		Component focusOwner;
		
		@Override
		public Dialog getDialog() {
			return getDialogValues();
		}

		@Override
		public EntityHandle getSelectedHandle() {
			if( selectedEntity == null )
				return null;
			return selectedEntity;
		}

		@Override
		public String getListCommand() {
			return DialogForm.this.listCommand;
		}

		@Override
		public EntityType getEntityType() {
			return type;
		}

		@Override
		public void performAction(String method, boolean validate, Component source ) {
			// A null method means the default action: the default button is clicked, if there is
			// one. An empty method does nothing.
			if (method == null) {
				if (getDefaultButton() != null) {
					getDefaultButton().doClick();
				}
				return;
			}

			if (method.equals("")) { //$NON-NLS-1$
				return;
			}
			
			// Buttons are disabled and pending edits committed before validation, so the validated
			// values are the ones the command sees.
			enableButtons(false);
			stopEditing();
			
			boolean valOK = true;
			if (validate) {
				valOK = validateDialog(true, true);
			}

			focusOwner = FocusManager.getCurrentManager().getFocusOwner();
			
			// On success the buttons stay disabled until commandFinished; on a failed validation
			// they are re-enabled at once.
			if (valOK) {
				getFormContext().setCommandSource(source);
				getFormCommand().execute(method, getFormContext(), false, this );
			} else
				enableButtons(true);
		}

		@Override
		public void error(String message) {
			Application.instance().getStatusContext().error(message, getJob(), StatusHidePolicy.JOB_REMOVED);
		}

		@Override
		public Future getComboboxItems(EntityType type, IDialogInfo info, AttributeKey attributeKey, String getAllListValues, IValueField valueField) {
			return getComboBoxCommand( type, info, attributeKey, info.getSelectedHandle(), getAllListValues, DialogForm.this, valueField, formCommand ).execute();
		}

		@Override
		public ResourceLoader getResourceLoader() {
			return ResourceLoader.getInstance();
		}

		/**
		 * Guards against re-entry: setting values on target fields during propagation fires
		 * valueModified again, and those nested calls return early.
		 */
		private boolean inValueModified = false;
		@Override
		public void valueModified(IValueField field) {
			
			if( inValueModified ) {
				if( debugPropagation() && log.isDebugEnabled() ) {
			   		log.log(getLogLevel(), "ignoring value modified on " + DialogForm.toString(field) + " to prevent recursion :::" + //$NON-NLS-1$ //$NON-NLS-2$
						" swing thread=" + SwingUtilities.isEventDispatchThread() + //$NON-NLS-1$
						" ::: " + Thread.currentThread()); //$NON-NLS-1$
				}
				return;
			}
			
			// Changes caused by filling in presets are ignored here; propagation for them is
			// handled by propagateValueAfterSetDialogPresets.
			if(DialogForm.this.inSetDialogPresets) {
				if( debugPropagation() && log.isDebugEnabled() ) {
			   		log.log(getLogLevel(), "ignoring value modified on " + DialogForm.toString(field) + " :::" + //$NON-NLS-1$ //$NON-NLS-2$
						" in setDialogPresets = " + DialogForm.this.inSetDialogPresets + //$NON-NLS-1$
						" ::: swing thread=" + SwingUtilities.isEventDispatchThread() + //$NON-NLS-1$
						" ::: " + Thread.currentThread()); //$NON-NLS-1$
				}
				return;
			}

			// The field is marked modified and its error cleared before validators run, so a
			// validator can set the error again.
			field.setModified(true);
			field.setValidationError(false);
			validate(field.getFieldComponent().getOnModifiedValidators(), field, this);
			getFormModel().getOnModifiedValidator().validate(field, this);
			updateConditions(field);
			
			// Propagation happens only when globally allowed, outside info-only forms, and for
			// attribute-backed fields.
			if( allowPropagation && !isForInfo() && field instanceof AttributeField) {
				
				try {
					inValueModified = true;
				
					AttributeField source = (AttributeField) field;
					AttributeComponent component = source.getAttributeComponent();
					CfgNode node = component.getParameter("propagateTo"); //$NON-NLS-1$
					try {
						if( node != null ) {
							CfgNode[] targetNodes = node.getChildren("attribute"); //$NON-NLS-1$
							// Each "attribute" child of the propagateTo node names a target key; a
							// converter is used only when the key differs and a converterClass is
							// configured.
							for( CfgNode targetNode: targetNodes ) {
								AttributeKey targetKey = AttributeKey.getAttributeKey(targetNode);
								propagateChange(source, targetKey, true, getConverter(component.getAttributeKey(), targetKey, targetNode) ); 
							}
						}
						// After the configured targets, the value is also copied to other fields
						// showing the same key.
						propagateChange(source, component.getAttributeKey(), true,  null );
					} catch(Exception e) {
						log.error("Error progagating change in " + DialogForm.toString(field), e); //$NON-NLS-1$
					}
					
				} finally {
					// Reset in finally so a failure during propagation cannot leave later
					// modifications ignored.
					inValueModified = false;
				}
			}
		}

		@Override
		public void actionPerformed(IValueField valueField) {
			if(actionPerformedEnabled) {
				validate(valueField.getFieldComponent().getOnActionValidators(), valueField, this);
			}
		}
		
		@Override
		public boolean hasLinkAction(AttributeField field) {
			// The browser configuration for this type with the "link" kind decides link actions;
			// without one, no field has a link.
			BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(getType(), "*", "link"); //$NON-NLS-1$ //$NON-NLS-2$
			if(browserConfig == null) {
				return false;
			}
			// Any link command for the field's key with the "*" value pattern counts as a link
			// action.
			Command[] linkActions = browserConfig.getOnLinkClick(parentView.getPerspective().getPerspectiveName(), field.getAttributeComponent().getAttributeKey(), "*"); //$NON-NLS-1$
			return linkActions.length > 0;
		}

		@Override
		public void linkActionPerformed(AttributeField field) {
			BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(getType(), "*", "link"); //$NON-NLS-1$ //$NON-NLS-2$
			if(browserConfig == null){
				return;
			}
			// Unlike hasLinkAction, commands are looked up with the field's actual value in string
			// form.
			Command[] linkActions = browserConfig.getOnLinkClick(parentView.getPerspective().getPerspectiveName(), field.getAttributeComponent().getAttributeKey(), ""+field.getValue()); //$NON-NLS-1$
			for(Command cmd : linkActions){
				EntityHandle entityHandle = getSelectedHandle();
				// When the clicked value wraps a client ID, a minimal entity with that ID and a
				// "DisplayedName" attribute replaces the selected entity as the command target.
				if(field.getValue() instanceof ValidValueObject) {
					ValidValueObject clickedValue = (ValidValueObject) field.getValue();
					if(clickedValue.getValue() instanceof ClientIDAttribute) {
						ClientIDAttribute id = (ClientIDAttribute) clickedValue.getValue();
						Entity e = new Entity();
						e.setID(id);
						e.addAttribute("DisplayedName", clickedValue.getDisplayedValue()); //$NON-NLS-1$
						entityHandle = new EntityHandle(e);
					}
				} 
				// Each command gets the clicked value, the field and the parent view as named
				// parameters.
				CommandParameter cmdParameter = cmd.getParameter(entityHandle);
				cmdParameter.setParameter("linkValue", field.getValue()); //$NON-NLS-1$
				cmdParameter.setParameter("linkField", field); //$NON-NLS-1$
				cmdParameter.setParameter("linkView", parentView); //$NON-NLS-1$
				cmd.execute();
			}	
		}

		@Override
		public void focusLost( IValueField field) {
			validate(field.getFieldComponent().getOnFocusLostValidators(), field, this);
			if(field.getFieldComponent() instanceof AttributeComponent ) {
				AttributeComponent ac = (AttributeComponent)field.getFieldComponent();
				if(ac.isRememberLastValue()) {

					// The current value and image are stored under the key and the configured
					// remember name, so the field can be prefilled later.
					Attribute snapshot = new Attribute(ac.getAttributeKey(), field.getValue());
					snapshot.setImage(field.getImage());

					FieldHistoryStore.getInstance().storeObject(ac.getAttributeKey(), ac.getRememberLastValueName(), snapshot);
				
				}
	
				// Fields configured to validate on focus loss are validated with error display,
				// focused again and the tab states refreshed.
				if(ac.isValidateOnFocusLost()){
					validateValueField(field, this, true, Translations.getTranslator());
					focusField(field,true,false);
					updateTabs();
				}
			}
		}
		
		@Override
		public boolean validateField(IValueField field, Object value, boolean displayError) {
			return validateValueField(field, this, displayError, getTranslations());
		}
		
		@Override
		public IValueField getValueField(AttributeKey key) {
			ValueFields fields = get(key);
			// Only the first of several fields sharing a key is returned; null when no field has
			// that key.
			return fields == null ? null : fields.getFirst();
		}
		
		@Override
		public IValueField getButtonField(String name) {
			return DialogForm.this.getButtonField(name);
		}

		@Override
		public List<IValueField> getButtonFields() {
			return DialogForm.this.getButtonFields();
		}

		@Override
		public String getClientLanguage() {
			return Application.instance().getLanguage();
		}
		
		@Override
		public void commandFinished(Throwable error) {
			// Runs after the command completes, whatever the error; focus is restored later on the
			// Swing thread so it happens after pending UI events.
			enableButtons(true);
			stopEditing();	
			
			SwingThreadRunner.invokeLater(new Runnable() {
				@Override
				public void run() {
					ViewUtils.requestFocus(parentView, focusOwner);
				}
			});
			
		}
		
		@Override
		public void disableAllFields() {
			DialogForm.this.disableAllFields();
		}

		@Override
		public Job getJob() {
			// Null when the form has no command.
			return formCommand != null ? formCommand.getCommandContext().getJob() : null;
		}
		
		@Override
		public ComponentFactory getComponentFactory() {
			return DialogForm.this.getComponentFactory();
		}
	}

	@Override
	public EntityType getType() {
		return type;
	}

	public static Command getComboBoxCommand(EntityType type, IDialogInfo info, AttributeKey attributeKey, EntityHandle selectedEntity, String getAllListValues, DialogForm form, IValueField valueField, Command owner) {
		
		// The default list command is "GetListValues" for the type's system and type name.
		Command c = CommandFactory.getInstance().get( "GetListValues", type.getSystem(), type.getType(), "" ); //$NON-NLS-1$ //$NON-NLS-2$
		// A field may name its own list command through the "getListValuesCommand" parameter; only
		// the first command loaded from that node is used, and an empty result keeps the default.
		if(valueField != null && valueField.getComponent() != null) {
			Object commandConfigObject = valueField.getFieldComponent().getParameterObject("getListValuesCommand"); //$NON-NLS-1$
			if(commandConfigObject != null && commandConfigObject instanceof CfgNode) {
				Command[] cmdArray = CommandElementLoader.loadCommands((CfgNode)commandConfigObject,Application.instance().getCurrentPerspectiveName(), "command"); //$NON-NLS-1$
				if(cmdArray.length > 0 ) {
					c = cmdArray[0];
				}
			}
		}
		CommandParameter parameter = c.getParameter( selectedEntity );
		// Linking the job to the owner's job ties the list request to the form command that
		// triggered it.
		if( owner != null )
			c.getCommandContext().getJob().setOwningJob(owner.getCommandContext().getJob());
		parameter.setParameter( "getListCommand", info.getListCommand() ); //$NON-NLS-1$
		parameter.setParameter( "dialogValues", info.getDialog() ); //$NON-NLS-1$
		parameter.setParameter( "dialogForm", form ); //$NON-NLS-1$
		parameter.setParameter( "attributeKey", attributeKey ); //$NON-NLS-1$
		// The "GetAllListValues" parameter is set only when a value is given, so a null leaves any
		// existing parameter unchanged.
		if( getAllListValues != null )
			parameter.setParameter( "GetAllListValues", getAllListValues ); //$NON-NLS-1$
		
		return c;
	}	

	public void fillForm( EntityHandle entity ) {
		// The entity must not be null; unlike setFormEntity, there is no null check here.
		Iterator<Attribute> attributes = entity.getEntity().getAttributeIterator();

		while( attributes.hasNext() ) {
			Attribute attribute = attributes.next();
			if( hasAttributeField( attribute.getKey() ) ) {
				Iterator<IValueField> valueFields = get( attribute.getKey() ).iterator();
				while( valueFields.hasNext() ) {
					IValueField field = valueFields.next();
					// only editable fields whose value differs are updated
					if(field.getAttributeType().isEditable()){
						if(field.getValue() == null || ! field.getValue().equals( attribute.getValue() ) ) {
							field.setValue( attribute );
							field.setModified( true );				
						}
					}
				}
			}			
		}
	}
	
	public boolean isModified()
	{
		// True when the collected dialog values report any modification.
		return getDialogValues().isDialogModified();
	}
	
	/**
	 * Static switches shared by every form: allowPropagation enables copying between fields,
	 * propagateToMissingFields writes values for keys with no field straight into the dialog
	 * values, and debugPropagation turns on trace logging.
	 */
	private static boolean allowPropagation = false;
	private static boolean propagateToMissingFields = false;
	private static boolean debugPropagation = false;
	
	public static void setAllowPropagation(boolean allowPropagation) {
		DialogForm.allowPropagation = allowPropagation;
	}

	public static void setPropagateToMissingFields(boolean propagateToMissingFields) {
		DialogForm.propagateToMissingFields = propagateToMissingFields;
	}

	public static void setDebugPropagation(boolean debugPropagation) {
		DialogForm.debugPropagation = debugPropagation;
	}

	public static boolean isAllowPropagation() {
		return allowPropagation;
	}
	
	public static boolean isPropagateToMissingFields() {
		return propagateToMissingFields;
	}

	public static boolean isDebugPropagation() {
		return debugPropagation;
	}

	@Override
	protected void storeAttributeField(AttributeComponent element, IValueField valueField, boolean isMultiHistory) {    
		// The class-wide allowPropagation flag is passed as the third argument in place of the
		// caller's isMultiHistory value.
		super.storeAttributeField(element, valueField, allowPropagation);
	}

	private Priority getLogLevel() {
		// Trace messages go out at DEBUG when debug logging is on and at INFO otherwise, so they
		// still appear when only propagation debugging is enabled.
		return log.isDebugEnabled() ? Priority.DEBUG : Priority.INFO;
	}
	
	/**
	 * Builds a log label such as "AttributeField@123[key] = value", using the short class name,
	 * the hash code, the attribute key when known, and the current value.
	 */
	private static String toString(IValueField field) {
		if(field==null) {
			return null;
		}
		
		if(field instanceof AttributeField) {
			AttributeField attributeField = (AttributeField)field;
			return 
				StringUtils.getLastComponent(field.getClass().getName(),".")+ "@" + attributeField.hashCode() +  //$NON-NLS-1$ //$NON-NLS-2$
				"[" + attributeField.getAttributeComponent().getAttributeKey() + "]" + " = " + field.getValue(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return StringUtils.getLastComponent(field.getClass().getName(),".") + "@" + Integer.valueOf(field.hashCode()) + " = " + field.getValue(); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private static boolean debugPropagation() {
		// Tracing needs the flag plus either development mode or debug logging.
		return debugPropagation && (Application.isDevelopment() || log.isDebugEnabled());
	}

   
	/**
	 * Copies the source value to every field bound to targetKey other than the source, converting
	 * it first when a converter is given; a field is set only when its value differs from the new
	 * value.
	 */
	private void propagateChange( AttributeField source, AttributeKey targetKey, boolean propagateToSameKey, IAttributePropagationConverter converter ) {
	   
	   	AttributeKey sourceKey = source.getAttributeComponent().getAttributeKey();
		ValueFields valueFields = get(targetKey);
		// With no field for the key, the value is either dropped (only logged) or, when
		// propagateToMissingFields is set, converted without a target field and stored as a dialog
		// attribute.
		if(valueFields == null) {
			if( !propagateToMissingFields ) {
		   		if(debugPropagation()) {
		   			log.log(getLogLevel(), "  (no field found) unable to propagate " + toString(source) + " to " + targetKey); //$NON-NLS-1$ //$NON-NLS-2$
		   		}
			} else {
		   		if(debugPropagation()) {
		   			log.log(getLogLevel(), " ==> propagating " + toString(source) + " to " + targetKey + " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		   		}
		  		Object value = AttributeField.getValue(source);
		 		if( converter != null ) {
					Object convertedValue = converter.convert(getDialogInfo(), source, value, targetKey, null);
			   		if( debugPropagation() )
			   			log.log(getLogLevel(), " ==> converted value before propagation from " + value + " to " + convertedValue);  //$NON-NLS-1$//$NON-NLS-2$
					value = convertedValue;
		 		}
				Attribute attribute = new Attribute(targetKey, value);
				setDialogAttribute(targetKey, attribute);
			}
			return;
		}
		
		Iterator<IValueField> iterator = valueFields.iterator();
		
     	while( iterator.hasNext() ) {
     		IValueField f = iterator.next();
     		
			AttributeField targetField = null;
			if(f instanceof AttributeField) {
				targetField = (AttributeField)f;
			}
    		
     		// The source is skipped so a field never overwrites itself.
     		if( f == source )
     			continue;
     		Object value = AttributeField.getValue(source);
     		if( converter != null ) {
     			Object convertedValue = converter.convert(getDialogInfo(), source, value, targetKey, targetField);
     			log.log(getLogLevel(), " ==> converting value before propagation from " + value + " to " + convertedValue);  //$NON-NLS-1$//$NON-NLS-2$
				value = convertedValue;
     		}
     		
     		// Attribute fields are compared through their valid value, other fields through their
     		// raw value.
     		Object v = targetField == null ? f.getValue() : AttributeField.getValidValue(targetField);
     		
     		// When same-key propagation is off and the keys match, every field is skipped;
     		// propagateValueAfterSetDialogPresets uses this so presets never copy a field onto its
     		// own key.
     		if( propagateToSameKey == false && sourceKey.equals(targetKey)) {
		   		if(debugPropagation() && log.isDebugEnabled()) {
		   			log.log(getLogLevel(), "  (same key) skipping propagation of " + toString(source) + " to " + toString(f)); //$NON-NLS-1$ //$NON-NLS-2$
		   		}
     			continue;
     		}
     		// Objects.equals treats two nulls as equal, so a null source does not overwrite a null
     		// target.
     		if(!Objects.equals(value, v)) {
		   		if(debugPropagation()) {
		   			log.log(getLogLevel(), " ==> propagating " + toString(source) + " to " + toString(f));  //$NON-NLS-1$//$NON-NLS-2$
		   		}
		   		f.setValue(new Attribute(targetKey, value),true );
			    f.setModified( true );
     		} else {
		   		if(debugPropagation() && log.isDebugEnabled()) {
		   			log.log(getLogLevel(), "  (value already set) skipping propagation of " + toString(source) + " to " + toString(f)); //$NON-NLS-1$ //$NON-NLS-2$
		   		}
     		}
     	}
    }
   
	private IAttributePropagationConverter getConverter( AttributeKey sourceKey, AttributeKey targetKey, CfgNode propagationNode ) { 
		// No converter is needed when both keys are the same.
		if( Objects.equals(sourceKey, targetKey) )
			return null;
		
		String className = propagationNode.getAttribute("converterClass",null); //$NON-NLS-1$
		if( className == null )
			return null;
		
		// The class is loaded by name and created with its no-argument constructor; any failure is
		// logged and the value then propagates unconverted.
		try {
			Class<IAttributePropagationConverter> converterClass = ResourceLoader.getInstance().classForName(className);
			return converterClass.newInstance();
		} catch(Throwable e) {
			log.error("Unable to create converter from " + propagationNode, e); //$NON-NLS-1$
		}
		return null;
		
	}

	@Override
	protected void propagateValueAfterSetDialogPresets(List<AttributeField> fieldsToPropagate) {
		
   		if(debugPropagation()) {
	   		log.log(getLogLevel(), "propagateValueAfterSetDialogPresets " + //$NON-NLS-1$
					" ::: in setDialogPresets = " + DialogForm.this.inSetDialogPresets +  //$NON-NLS-1$
					" ::: swing thread=" + SwingUtilities.isEventDispatchThread() + //$NON-NLS-1$ //$NON-NLS-2$
					" ::: " + Thread.currentThread()); //$NON-NLS-1$
   		}

		// Only fields whose component has "propagateAfterSetDialogPresets" set to true propagate,
		// and only to their configured targets, without the same-key pass done in valueModified.
		for(AttributeField source: fieldsToPropagate) {
			AttributeComponent component = source.getAttributeComponent();
			CfgNode node = component.getParameter("propagateTo"); //$NON-NLS-1$
			try {
				if( node != null ) {
					if( component.getBooleanParameter("propagateAfterSetDialogPresets", false) ) { //$NON-NLS-1$
						CfgNode[] targetNodes = node.getChildren("attribute"); //$NON-NLS-1$
						for( CfgNode targetNode: targetNodes ) {
							AttributeKey targetKey = AttributeKey.getAttributeKey(targetNode);
							propagateChange(source, targetKey, false, getConverter(component.getAttributeKey(), targetKey, targetNode) ); 
						}
					} else {
				   		if(debugPropagation() && log.isDebugEnabled()) {
				   			log.log(getLogLevel(), "  (propagateAfterSetDialogPresets=false) skipping propagation of " + toString(source)); //$NON-NLS-1$
				   		}
					}
				}
			} catch(Exception e) {
				log.error("Error progagating change in " + toString(source), e); //$NON-NLS-1$
			}
		}
	}

}
