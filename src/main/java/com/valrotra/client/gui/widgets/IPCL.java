/*
 * Declares the contract for a PCL that ties together a command list, a parameter field and a
 * command button, and also listens for command state changes and customizes context menus. The
 * component parts are attached through setters that may throw CfgException, and init configures
 * the whole from a CfgNode. Parameter text can be read as it is, or through a transformer and
 * validator, with validation messages collected in a StringBuffer and shown by
 * showValidationMessage. The string constants name configuration keys and an icon path.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.ICommandStateListener;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public interface IPCL extends ICommandStateListener, ContextMenu.ICustomizer
{
	/**
	 * Literal placeholder token; keeping it as a constant makes every match use the same text.
	 */
	public static final String COMMAND_PARAMETER_PLACEHOLDER = "${command.parameter}";

	/**
	 * Both constants hold the same string, so the key name and its default value coincide.
	 */
	public static final String HISTORYNAME        = "historyname";
	public static final String DEFAULT_HISTORYNAME = "historyname";

	public static final String TRANSFORMER        = "transformer";
	public static final String VALIDATOR          = "validator";
	public static final String FIELD_HELP          = "fieldHelp";
	public static final String HISTORY          = "history";
	public static final String EXTENDED_ELEMENT   = "extended";
	public static final String CLEAR_ON_SELECTION_CHANGE   = "clearOnSelectionChange";
	public static final String DISABLE_IF_PARAMETER_FIELD_EMPTY	= "disableIfParameterFieldEmpty";

	public static final String HELP_ELEMENT       = "help";

	public static final String EMPTY_ICON         = "icons/16x16/empty.png";

	public static final String USE_COMMAND_ICON   = "useCommandIcon";

	public static final String SHOW_ICON          = "showIcon";


	public void              setCommandList(PCLCommandList pCommandList) throws CfgException;
	public void              setCommandParameter(PCLCommandParameter pParameter) throws CfgException;
	public void              setCommandButton(PCLCommandButton pButton) throws CfgException;
	public void              buttonClicked();
	public void              updateButtonState();
	public PCLCommandButton  getCommandButton();
	public PCLCommandList    getCommandList();
	public PCLCommandParameter getCommandParameter();
	public void              dismiss();
	public void init(CfgNode node) throws CfgException;
	public IDialogInfo getDialogInfo ();
	public String            getParameterText();
	public void              updateParameterField();
	public void              updateButtonDisplay();
	public PCLEntry          getCurrentEntry();
	/**
	 * pMessage is a caller-owned buffer, the same kind IValidator.validate writes into.
	 */
	public String            getParameterText(ITransformer pTransformer, boolean pValidate, IValidator pValidator, StringBuffer pMessage);
	public void              showValidationMessage(StringBuffer pMessage);
	/**
	 * Builds a Command from a parameter node and the parameter value given as text.
	 */
	public Command           createParametrizedCommand(CfgNode pParameterNode, String pParameterValue);

	public ITransformer getTransformer(ITransformer pDefault);
	public IValidator getValidator(IValidator pDefault);
	public ITransformer getTransformer(ITransformer pDefault, ITransformer pFallback);
	public IValidator getValidator(IValidator pDefault, IValidator pFallback);
	public void add(AttributeField pField, boolean pIsReadOnly);
	public FormComponent.DefaultTypeProvider getDefaultTypeProvider();
}
