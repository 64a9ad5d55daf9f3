/*
 * Combines a command list, a parameter text field, a command button and any attribute fields
 * registered through add into one command launcher. The configuration sets the three parts through
 * the setters before init; init registers this object as a command state listener and refreshes
 * the button and parameter field, and dismiss undoes the registration and forgets the fields. A
 * button click ends editing, validates the attribute fields and the transformed parameter text,
 * and fills the selected entry's command node with that text. It then builds the command, writes
 * each filled field's value into the command's "preset" parameter, and executes it. The inner
 * DialogInfo is what the attribute fields call back into for validation, focus-loss handling and
 * current values.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.FieldHistoryStore;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandConfiguration;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.StatusHidePolicy;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class PCLImpl implements IPCL
{
   private static Logger log = Logger.getLogger(PCLImpl.class);
   private PCLCommandList commandList;
   private PCLCommandParameter parameterText;
   private PCLCommandButton button;
   private IDialogInfo info;
   /**
    * Held weakly, so this object does not keep its view alive; getView reads it back at click time
    * to reach the perspective and request focus.
    */
   private WeakReference<IView> view;
   /**
    * At most one field per attribute key, because add rejects a second one; HashMap order is
    * unspecified, so validation, dialog building and preset writing visit fields in no fixed
    * order.
    */
   private HashMap<AttributeKey, AttributeField> fields = new HashMap<AttributeKey, AttributeField>();
   /**
    * Per field, whether an action reported through DialogInfo.actionPerformed runs buttonClicked;
    * filled only by add, in step with fields.
    */
   private HashMap<IValueField, Boolean> actionIsButtonClick = new HashMap<IValueField, Boolean>();

   public PCLImpl(IView view)
   {
      super();
      setView(view);
   }

   /**
    * Static, so every instance shares one provider that asks the server client for the attribute
    * type of a given entity type and key.
    */
   private static final FormComponent.DefaultTypeProvider TYPE_PROVIDER = new FormComponent.DefaultTypeProvider()
   {
      @Override
      public AttributeType getAttributeType(EntityType type, AttributeKey key)
      {
         return ServerApi.getClient().getAttributeType(type, key);
      }
   };

   @Override
   public FormComponent.DefaultTypeProvider getDefaultTypeProvider()
   {
      return TYPE_PROVIDER;
   }

   private void setView(IView view)
   {
      this.view = new WeakReference<>(view);
   }

   /**
    * The single IDialogInfo given to the fields; its methods read this PCLImpl's fields and values
    * and route field events into validation and the button click.
    */
   private class DialogInfo implements IDialogInfo
   {
      @Override
      public void actionPerformed(IValueField field)
      {
         // The containsKey check keeps a field that was never added from unboxing a null Boolean,
         // which would throw.
         if (actionIsButtonClick.containsKey(field) && actionIsButtonClick.get(field))
            buttonClicked();
      }

      @Override
      public boolean hasLinkAction(AttributeField field)
      {
         return false; // not implemented, TODO:FIXME
      }

      @Override
      public void linkActionPerformed(AttributeField field)
      {
         throw (new IllegalAccessError("Not Implemented")); // not implemented, raises error to notify the calling party
      }

      @Override
      public void disableAllFields()
      {
         log.debug("disableAllFields");
      }

      @Override
      public Job getJob()
      {
         return null; // not implemented, TODO:FIXME
      }

      @Override
      public void error(String message)
      {
         // The status message is tied to getJob() and uses the JOB_REMOVED hide policy.
         Application.instance().getStatusContext().error(message, getJob(), StatusHidePolicy.JOB_REMOVED);
      }

      @Override
      public void focusLost(IValueField field)
      {
         // Focus-lost validators run first; then, for attribute components only, the value may be
         // remembered and the field fully validated with marking.
         PCLImpl.this.validate(field.getFieldComponent().getOnFocusLostValidators(), field, this);
         if (field.getFieldComponent() instanceof AttributeComponent)
         {
            AttributeComponent component = (AttributeComponent)field.getFieldComponent();
            if (component.isRememberLastValue())
            {
               // The stored snapshot holds both the value and the image the field currently shows,
               // under the key and the component's remember name.
               Attribute snapshot = new Attribute(component.getAttributeKey(), field.getValue());
               snapshot.setImage(field.getImage());
               FieldHistoryStore.getInstance().storeObject(component.getAttributeKey(), component.getRememberLastValueName(), snapshot);
            }
            if (component.isValidateOnFocusLost())
               AbstractFormPanel.validateValueField(field, this, true, Translations.getTranslator());
         }
      }

      @Override
      public IValueField getButtonField(String name)
      {
         log.debug("getButtonField ::: " + name);
         return null; // not implemented, TODO:FIXME
      }

      @Override
      public List<IValueField> getButtonFields()
      {
         log.debug("getButtonFields");
         return null; // not implemented, TODO:FIXME
      }

      @Override
      public String getClientLanguage()
      {
         return Application.instance().getLanguage();
      }

      @Override
      public Future getComboboxItems(EntityType entityType, IDialogInfo info, AttributeKey key, String getAllListValues, IValueField field)
      {
         log.debug("getComboboxItem ::: " + entityType + " ::: " + info + " ::: " + key + " ::: " + getAllListValues);
         return null; // not implemented, TODO:FIXME
      }

      @Override
      public ComponentFactory getComponentFactory()
      {
         return Application.getComponentFactory();
      }

      @Override
      public Dialog getDialog()
      {
         // Built fresh from the fields on every call, so it always reflects their current values.
         return PCLImpl.this.getDialogValues();
      }

      @Override
      public EntityType getEntityType()
      {
         return EntityType.NULL_TYPE; // no type
      }

      @Override
      public String getListCommand()
      {
         return null; // not implemented, TODO:FIXME
      }

      @Override
      public ResourceLoader getResourceLoader()
      {
         return ResourceLoader.getInstance();
      }

      @Override
      public EntityHandle getSelectedHandle()
      {
         return null; // not implemented, TODO:FIXME
      }

      @Override
      public IValueField getValueField(AttributeKey key)
      {
         // Returns null for a key that has no field registered through add.
         return fields.get(key);
      }
      
      @Override
      public void performAction(String command, boolean validate, Component source)
      {
         log.debug("debug ::: " + command + " ::: " + validate + " ::: " + source);
         // not implemented, TODO:FIXME
      }

      @Override
      public boolean validateField(IValueField field, Object value, boolean markInvalidField)
      {
         log.debug("validateField ::: " + field + " ::: " + value + " ::: " + markInvalidField);
         return AbstractFormPanel.validateValueField(field, this, markInvalidField, Translations.getTranslator());
      }

      @Override
      public void valueModified(IValueField field)
      {
         // The old error flag is cleared before the on-modified validators run, so only a
         // validator of this edit can set it again.
         field.setModified(true);
         field.setValidationError(false);
         PCLImpl.this.validate(field.getFieldComponent().getOnModifiedValidators(), field, this);
      }
   }

   @Override
   public IDialogInfo getDialogInfo()
   {
      // Created lazily once, so every field and validateDialog share the same DialogInfo.
      if (info == null)
         info = new DialogInfo();
      return info;
   }

   /**
    * Three passes: clear every error flag so stale errors from an earlier click do not count,
    * validate each field with marking, then treat any field still flagged as invalid. Putting "&&
    * valid" last means every field is validated even after one fails; with fields A valid and B
    * invalid, valid goes true, then false, and stays false.
    */
   protected boolean validateDialog()
   {
      List<IValueField> validateFields = new ArrayList<>();
      for (AttributeKey key : fields.keySet())
      {
         IValueField field = fields.get(key);
         field.setValidationError(false);
         validateFields.add(field);
      }
      boolean valid = true;
      IDialogInfo dialog = getDialogInfo();
      for (IValueField field : validateFields)
      {
         valid = dialog.validateField(field, field.getValue(), true) && valid;
      }
      for (IValueField field : validateFields)
      {
         // Also catches a field whose validator returned true but set the error flag.
         valid = (field.isValidationError() ? false : true) && valid;
      }
      // Focus is requested for each invalid field in turn, in map order.
      if (!valid)
         for (IValueField field : validateFields)
         {
            if (field.isValidationError())
               focusField(field);
         }
      return valid;
   }

   /**
    * Called by buttonClicked before the fields are validated and read.
    */
   protected void stopEditing()
   {
      for (AttributeField attributeField : fields.values())
         attributeField.stopEditing();
   }

   /**
    * One Attribute per field, carrying both value and image; the pretty print is built only when
    * debug logging is on.
    */
   protected Dialog getDialogValues()
   {
      Dialog dialog = new Dialog();
      for (AttributeKey key : fields.keySet())
      {
         IValueField value = fields.get(key);
         Attribute attribute = new Attribute(key, value.getValue());
         attribute.setImage(value.getImage());
         dialog.addAttribute(attribute);
      }
      if (log.isDebugEnabled())
         log.debug(dialog.prettyPrint());
      return dialog;
   }

   /**
    * Validators run in array order and report through the field and info; nothing is returned, so
    * results show only as field state.
    */
   protected void validate(IValueFieldValidator[] validators, IValueField field, IDialogInfo info)
   {
      for (IValueFieldValidator validator : validators)
      {
         validator.validate(field, info);
      }
   }

   protected void focusField(IValueField field)
   {
      ViewUtils.requestFocus(field.getComponent());
   }

   //---------------------------------------------------------------------------
   // interface IPCL

   @Override
   public void init(CfgNode node) throws CfgException
   {
      CommandFactory.addStateListener(this);
      // Each part must have been set before init; the update calls below use the button and
      // parameter field, so these checks come first, and each missing part raises a CfgException
      // naming its element.
      if (this.button == null)
         throw (new CfgException(node, "Missing <commandbutton>"));
      if (this.parameterText == null)
         throw (new CfgException(node, "Missing <commandparameter>"));
      if (this.commandList == null)
         throw (new CfgException(node, "Missing <commandlist>"));
      updateButtonState();
      updateButtonDisplay();
      updateParameterField();
   }

   @Override
   public void dismiss()
   {
      // Stops command state callbacks and drops every registered field and its click flag.
      CommandFactory.removeStateListener(this);
      fields.clear();
      actionIsButtonClick.clear();
   }

   @Override
   public void updateCommandStates()
   {
      updateButtonState();
   }

   @Override
   public PCLEntry getCurrentEntry()
   {
      // Falls back to EMPTY_ENTRY, so callers never receive null.
      if ((this.commandList != null) && (this.commandList.getSelectedItem() != null))
         return this.commandList.getSelectedItem();
      return PCLEntry.EMPTY_ENTRY;
   }

   @Override
   public void updateButtonState()
   {
      // Enabled only when the current entry has a command, that command is available, and the
      // parameter rule below passes; any Throwable along the way disables the button.
      try
      {
         Command command = getCurrentEntry().getCommand();

         if (command == null)
         {
            this.button.setEnabled(false);
            return;
         }

         // make sure that this entry's command is available
         if (!command.isAvailable())
         {
            this.button.setEnabled(false);
            return;
         }

         // Example: with disableIfParameterFieldEmpty set and text "  ", the trimmed text is ""
         // and the button is disabled; without that flag the text does not matter.
         this.button.setEnabled(!this.button.isDisableIfParameterFieldEmpty() || !getParameterText().isEmpty());
      }
      catch (Throwable e)
      {
         // something must have gone wrong, disable the button
         log.error("Error updating button state, button will be disabled", e);
         this.button.setEnabled(false);
      }
   }

   @Override
   public String getParameterText()
   {
      // No transformer, no write-back and no validator, so this returns the trimmed text and never
      // null.
      return getParameterText(null, false, null, null);
   }

   @Override
   public String getParameterText(ITransformer transformer, boolean showTransformedText, IValidator validator, StringBuffer validationMessageBuffer)
   {
      // A null text is treated as "".
      String initialText = (parameterText.getText() == null) ? "" : parameterText.getText().trim();
      String transformedText = (transformer == null) ? initialText : transformer.transform(initialText);

      // The transformed text is written back before validation, so the field shows exactly what
      // was validated.
      if (showTransformedText)
         parameterText.setText(transformedText);

      // This is the only path that returns null; the validator may append its reason to the
      // buffer, and the field is flagged.
      if (validator != null && !validator.validate(transformedText, validationMessageBuffer))
      {
         this.parameterText.setValidationError();
         return null;
      }
      return transformedText;
   }

   @Override
   public void setCommandList(PCLCommandList commandList) throws CfgException
   {
      // Each part may be set once; a second element of the same kind fails configuration with a
      // CfgException.
      if (this.commandList != null)
         throw (new CfgException("<commandlist> already contained"));
      this.commandList = commandList;
   }

   @Override
   public void setCommandParameter(PCLCommandParameter commandParameter) throws CfgException
   {
      if (this.parameterText != null)
         throw (new CfgException("<commandparameter> already contained"));
      this.parameterText = commandParameter;
   }

   @Override
   public void setCommandButton(PCLCommandButton commandButton) throws CfgException
   {
      if (this.button != null)
         throw (new CfgException("<commandbutton> already contained"));
      this.button = commandButton;
   }

   @Override
   public PCLCommandButton getCommandButton()
   {
      return this.button;
   }

   @Override
   public PCLCommandList getCommandList()
   {
      return this.commandList;
   }

   @Override
   public PCLCommandParameter getCommandParameter()
   {
      return this.parameterText;
   }

   @Override
   public void updateButtonDisplay()
   {
      Command command = getCurrentEntry().getCommand();

      // Without a command the button shows its error icon and a fixed tooltip.
      if (command == null)
      {
         this.button.setIcon(this.button.getErrorIcon());
         this.button.setToolTipText("No command set");
      }
      else
      {
         CommandConfiguration config = command.getConfiguration();

         if (button.isShowIcon())
            this.button.setIcon(!button.isUseCommandIcon() ? this.button.getDefaultIcon() : config.getIcon(this.button.getFont()));
         else
            this.button.setIcon(null);

         // The tooltip comes from the description, or from the display text when there is no
         // description.
         this.button.setToolTipText(ComponentFactory.getCleanToolTip((config.getDescription() == null) ? config.getDisplay() : config.getDescription()));
      }
   }

   @Override
   public void updateParameterField()
   {
      // if clearOnSelectionChange is set we clear the parameterField
      parameterText.setText((parameterText.isClearOnSelectionChange()) ? "" : parameterText.getText());
      PCLEntry entry = getCurrentEntry();
      // Field help follows the current entry, which is EMPTY_ENTRY when nothing is selected.
      parameterText.configureFieldHelp(entry);
   }

   @Override
   public void buttonClicked()
   {
      // A disabled button only moves focus to the parameter field; nothing is validated or run.
      if (!button.getComponent().isEnabled())
      {
         parameterText.getComponent().requestFocus();
         return;
      }
      // Editing ends before any value is read, and the attribute fields are validated before the
      // parameter text, so both sets of errors are marked in one click. A failing parameter text
      // returns first with its message, and an invalid dialog stops afterwards.
      stopEditing();
      boolean valid = validateDialog();
      PCLEntry entry = this.commandList.getSelectedItem();
      StringBuffer validationMessageBuffer = new StringBuffer();
      // An entry's own transformer and validator take precedence over the parameter field's.
      ITransformer transformer = getTransformer(entry.getTransformer());
      IValidator validator = getValidator(entry.getValidator());
      String content = getParameterText(transformer, true, validator, validationMessageBuffer);
      if (content == null)
      {
         showValidationMessage(validationMessageBuffer);
         ViewUtils.requestFocus(getView(), parameterText.getComponent());
         return;
      }
      if (!valid)
         return;
      // A null command node or a null command from the loader ends the click silently.
      Command command = createParametrizedCommand(entry.getCommandNode(), content);
      if (command == null)
         return;
      // pass a reference to the textfield to the command via a parameter
      command.getParameter().setParameter("textfield", parameterText.getComponent());
      command.execute();
   }

   @Override
   public void showValidationMessage(StringBuffer validationMessageBuffer)
   {
      // A message that is blank after trimming is not shown.
      String validationMessage = validationMessageBuffer.toString().trim();
      if (!validationMessage.isEmpty())
         Application.instance().getStatusContext().error(validationMessage);
   }

   @Override
   public Command createParametrizedCommand(CfgNode commandNode, String content)
   {
      if (commandNode == null)
         return null;
      // Works on a copy, so the entry's stored node keeps its "${command.parameter}" placeholder
      // for the next click; the copy has the trimmed, transformed text filled in.
      CfgNode filledNode = commandNode.copy(null);
      filledNode.fillAttributeReplacements("${command.parameter}", content);
      // The command is loaded for the view's current perspective name.
      Command command = CommandElementLoader.getCommand(filledNode, false, getView().getPerspective().getPerspectiveName());
      return customize(command, commandNode);
   }

   @Override
   public Command customize(Command command)
   {
      // Uses the command's own configuration node as the context for configuration errors.
      return customize(command, command.getConfiguration().getCfgNode());
   }

   /**
    * Fails with a CfgRuntimeException if the command's "preset" parameter is not a configuration
    * node or lists one key twice. Otherwise each field that has a value replaces any preset for
    * its key. Example: preset K with default "x" and field K holding "y" leaves one child for K
    * with default "y"; fields without a value keep their existing preset.
    */
   private Command customize(Command command, CfgNode commandNode)
   {
      CfgNode presetsNode = getPresetNode(command);
      if (presetsNode == null)
         throw new CfgRuntimeException(commandNode, "Preset parameter does not contain configuration data");
      HashMap<AttributeKey, CfgNode> presets = getPresets(presetsNode);
      if (presets == null)
         throw new CfgRuntimeException(commandNode, "Preset parameter contains duplicate entries");

      for (AttributeKey presetKey : fields.keySet())
      {
         AttributeField presetField = fields.get(presetKey);
         if (!presetField.hasValue())
         {
            log.info("skipping field for " + presetKey + ", it has no value");
            continue;
         }
         CfgNode presetNode = getPresetNode(presetField);
         if (presets.containsKey(presetKey))
            presetsNode.removeChild(presets.get(presetKey));
         // Keeps the map in step with the children just changed.
         presets.put(presetKey, presetNode);
         presetsNode.addChild(presetNode);
      }
      return command;
   }

   private CfgNode getPresetNode(AttributeField presetField)
   {
      CfgNode presetNode = presetField.getAttributeComponent().getAttributeKey().createNode("attribute");
      // String concatenation turns the value into its string form for the "default" attribute.
      presetNode.setAttribute("default", "" + presetField.getValue());
      return presetNode;
   }

   /**
    * Maps each child node to its attribute key and returns null at the first key seen twice, which
    * customize reports as duplicate entries.
    */
   private HashMap<AttributeKey, CfgNode> getPresets(CfgNode presetsNode)
   {
      HashMap<AttributeKey, CfgNode> presets = new HashMap<>();
      Collection<CfgNode> attributeNodes = presetsNode.getChildren();
      for (Object attributeNode : attributeNodes)
      {
         CfgNode presetNode = (CfgNode)attributeNode;
         AttributeKey presetKey = AttributeKey.getAttributeKey(presetNode);
         if (presets.containsKey(presetKey))
            return null;
         presets.put(presetKey, presetNode);
      }
      return presets;
   }

   private CfgNode getPresetNode(Command command)
   {
      // A CfgNode is used as is; if the parameter is absent, a new "preset" list node is created
      // and stored on the command so later calls reuse it; any other type yields null.
      Object presetParam = command.getParameter().getParameter("preset");
      CfgNode presetNode = null;
      if (presetParam instanceof CfgNode)
         presetNode = (CfgNode)presetParam;
      else if (presetParam == null)
      {
         presetNode = new ListNode("parameter");
         presetNode.setAttribute("name", "preset");
         command.getParameter().setParameter("preset", presetNode);
      }
      return presetNode;
   }

   private IView getView()
   {
      return view.get();
   }

   // -------------------------------------------------------------------------------------------------
   // Transformer and Validator 

   @Override
   public ITransformer getTransformer(ITransformer specificTransformer)
   {
      // Precedence, highest first: a specific transformer, then the parameter field's; the
      // two-argument form below puts the entry's in between.
      return (specificTransformer != null) ? specificTransformer : parameterText.getTransformer();
   }

   @Override
   public IValidator getValidator(IValidator specificValidator)
   {
      return (specificValidator != null) ? specificValidator : parameterText.getValidator();
   }

   @Override
   public ITransformer getTransformer(ITransformer entryTransformer, ITransformer specificTransformer)
   {
      // Example: with no specific transformer but an entry transformer, the entry's wins over the
      // field default.
      return (specificTransformer != null) ? specificTransformer : getTransformer(entryTransformer);
   }

   @Override
   public IValidator getValidator(IValidator entryValidator, IValidator specificValidator)
   {
      return (specificValidator != null) ? specificValidator : getValidator(entryValidator);
   }

   @Override
   public void add(AttributeField field, boolean actionIsButtonClick)
   {
      AttributeKey key = field.getAttributeComponent().getAttributeKey();
      // Adding a second field for the same key throws IllegalArgumentException and leaves both
      // maps unchanged.
      if (fields.containsKey(key))
         throw new IllegalArgumentException("Field for " + key + " already contained");
      fields.put(key, field);
      this.actionIsButtonClick.put(field, actionIsButtonClick);
      log.info("added " + field);
   }
}
