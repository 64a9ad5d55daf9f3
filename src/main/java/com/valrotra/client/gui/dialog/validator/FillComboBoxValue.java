/*
 * Selects a history combo box field's value automatically when its list of valid values has
 * exactly one entry. fill asks the dialog for the field's items as a Future and runs a Filler
 * command with that Future. The Filler reads the attribute type from the Future and either sets
 * the single value on the Swing thread and marks the field modified, or logs that no unique entry
 * exists. In both cases it reports the command as finished.
 */
package com.valrotra.client.gui.dialog.validator;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.HistoryComboBoxField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.Executable;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Skript to automatically select the only value as a ComboBox selection if there is only one
 */
public class FillComboBoxValue {
    private static Logger log = Logger.getLogger(FillComboBoxValue.class);
	
	/**
	 * Any field other than a HistoryComboBoxField is rejected with a CommandException rather than
	 * ignored.
	 */
	public void fill(final IValueField field, IDialogInfo dialog) throws CommandException, AbortException {
		if(field instanceof HistoryComboBoxField)
		{
			HistoryComboBoxField attributeField = (HistoryComboBoxField)field;
			// The request uses the dialog's entity type, the field's attribute key and the
			// component's GetAllListValues parameter with a null default. The Future is only read
			// later, in Filler.performAction.
			Future result = dialog.getComboboxItems(dialog.getEntityType(), dialog, attributeField.getAttributeComponent().getAttributeKey(), attributeField.getFieldComponent().getParameter("GetAllListValues", null), attributeField);
  		    AttributeComponent comp = (AttributeComponent)attributeField.getFieldComponent();
            // The command is named from the translation key text.FillComboBoxValue.command, and
            // execute starts the Filler that consumes the result.
            CommandFactory.createCommand(Translations.get("text.FillComboBoxValue.command"), new Filler(attributeField,result)).execute();
			return;
		}
		else
			throw new CommandException("Target for FillComboBoxValue skript is not a HistoryComboBoxField");
	}
	/**
	 * Executable holding the target field and the pending item request. isAvailable and
	 * isShowWaitCursor always return true, and argument validation failures are reported as not
	 * handled.
	 */
	public static class Filler implements Executable {
        private HistoryComboBoxField attributeField;
        private Future result;
        public Filler(HistoryComboBoxField attributeField, Future result) {
            this.attributeField = attributeField;
            this.result = result;
        }

        /* (non-Javadoc)
         * @see Executable#isAvailable(Command, CommandContext)
         */
        public boolean isAvailable(Command command, CommandContext context) {
            return true;
        }

        /* (non-Javadoc)
         * @see Executable#performAction(Command, CommandContext)
         */
        public void performAction(Command command, CommandContext context) throws CommandException {
            // The Future's value is cast to AttributeType, and its valid values decide whether a
            // selection is made.
            AttributeType type = (AttributeType)result.getValue();
            final ValidValueObject[]  values = type.getValidValues();
            // Only a non-null array with exactly one entry leads to a selection. With null, zero,
            // or two or more values, the field is left unchanged and an info line names the
            // attribute key.
            if (values!=null && values.length==1) {
                // The value and the modified flag are set in a Runnable queued through
                // SwingThreadRunner, so the field is changed on the Swing thread.
                // setModified(true) makes the automatic choice count as a user change.
                SwingThreadRunner.invokeLater(new Runnable(){
                    public void run() {
                        attributeField.setValue(
                            new Attribute(values[0]));
                        attributeField.setModified(true);
                    }
                });
            }
            else
            {
                log.info("FillComboBoxValue: No unique entry found for "+attributeField.getAttributeComponent().getAttributeKey());
            }
            // commandFinished is reached on both branches, so the command ends whether or not a
            // value was chosen.
            context.commandFinished();
        }

        /* (non-Javadoc)
         * @see Executable#isShowWaitCursor(CommandContext, String)
         */
        public boolean isShowWaitCursor(CommandContext context, String actionName) {
            return true;
        }

        /* (non-Javadoc)
         * @see Executable#onAbortExternal(Command, CommandContext)
         */
        public void onAbortExternal(Command command, CommandContext context) {
            
        }

        /**
         * @see com.valrotra.client.kernel.Executable#handleArgumentValidationFailed(com.valrotra.client.kernel.CommandContext,
         *      com.valrotra.client.webservice.ArgumentValidationFailed)
         */
        public boolean handleArgumentValidationFailed(CommandContext context, ArgumentValidationFailed argumentValidationFailed) {
            // not handled
            return false;
        }
    }
}
