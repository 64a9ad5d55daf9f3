/*
 * Lets the user pick a client scaling preset or a custom font offset, and stores the choice as new
 * scaling data, kept apart from the active scaling data. With reset set, performAction stores the
 * default preset for the current base font size and shows no dialog. Otherwise it opens a dialog
 * preset with the active values under a "current-" prefix and the new values unprefixed. It then
 * fills the scaling-type list on the Swing thread. okButtonPressed reads the unprefixed fields
 * back into a ScalingData. ChangeHandler and the clear button both go through
 * handleScalingTypeChange, which copies the chosen preset's font offset into the resize field.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.ScalingData;
import com.valrotra.client.gui.ScalingDataType;
import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.HistoryComboBox;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.translator.Translations;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * set client size
 *
 */
public class SetClientSizes extends DefaultExecutable
{
    private static final Logger log = Logger.getLogger( SetClientSizes.class );

    /**
     * Same text as the "advanced" attribute name that getScalingDataType reads as a literal.
     */
    public static final String ADVANCED = "advanced";

    /**
     * Optional setting that starts false; when true, performAction stores default scaling and
     * returns before any dialog.
     */
    @CommandPlugin( required = false )
    private Boolean reset = false;
    /**
     * Optional setting that starts true; it gates the restart hint in both the reset path and
     * okButtonPressed.
     */
    @CommandPlugin( required = false )
    private Boolean showHint = true;

    @Override
    public void performAction(Command command, final CommandContext context)
        throws CommandException
    {
        final IGuiManager manager = Application.instance().getGuiManager();
        // Presets are resolved against this base font size, so the same preset type can yield
        // different data on different setups.
        final int baseFontSize = manager.getBaseFontSize();
        if (reset) {
            //DELETE SCALE SETTINGS
            ScalingData scalingData = ScalingData.get( ScalingDataType.DEFAULT, baseFontSize );
            // setNewScalingData reports whether the stored value changed; the restart hint is
            // shown only then, so resetting an already-default setting shows nothing.
            boolean changed = GuiSettings.setNewScalingData( scalingData );
            // The command is finished before the hint dialog, so the hint appears after the
            // command has ended.
            context.commandFinished();

            if(changed && showHint) {
                OptionDialog.showInfo(
                                                   Translations.get( "command.SetClientSizes.restart.title" ),
                                                   Translations.get( "command.SetClientSizes.restart.message" ));
            }
            return;
        } 
        
        // Development builds load a separate dialog definition, e.g. path "x" becomes
        // "x_development".
        if(Application.isDevelopment()) {
            context.getCommandConfiguration().setDialogPath(context.getCommandConfiguration().getDialogPath() + "_development");
        }
        Dialog preset = new Dialog();
        // The "current-" attributes show the active values next to the editable ones;
        // okButtonPressed and the change handlers read only the unprefixed names.
        addAttributes(preset, "current-", GuiSettings.getActiveScalingData());
        addAttributes(preset, "", GuiSettings.getNewScalingData());
        if(log.isDebugEnabled()) {
            log.debug("current scaling data ::: " + GuiSettings.getActiveScalingData());
            log.debug("new scaling data ::: " + GuiSettings.getNewScalingData());
            log.debug("preset\n" + preset.prettyPrint());
        }
        showDialogWithoutEntity( command, context, null, preset );
        // Waiting lets the dialog be built before the runnable looks up its form view and fields.
        SwingThreadRunner.waitForSwingUpdate();
        SwingThreadRunner.invokeLater( new Runnable()
        {

            @Override
            public void run()
            {
                //UPDATE THE VALID VALUE LIST FOR TYPE
                IForm formView = context.getFormView( false );
                // The first field of this group carries the attribute type whose valid values are
                // replaced below.
                AbstractFormPanel.ValueFields valueField = formView.getDialogValueField( AttributeKey.getInstance( "client-scaling-type", "CORE" ) );
                // The insertion order is the order the five choices appear in the list.
                List<ValidValueObject> vvos = new LinkedList<ValidValueObject>();
                vvos.add( createValidValueObject( ScalingDataType.DEFAULT ));
                vvos.add( createValidValueObject( ScalingDataType.MEDIUM ));
                vvos.add( createValidValueObject( ScalingDataType.LARGE ) );
                vvos.add( createValidValueObject( ScalingDataType.XLARGE ));
                vvos.add( createValidValueObject( ScalingDataType.CUSTOM ));
                ValidValueObject[] validValueObjects = vvos.toArray( new ValidValueObject[0] );
                valueField.getFirst().getAttributeType().setValidValues( validValueObjects );
                JComponent component = valueField.getFirst().getComponent();
                // For a HistoryComboBox the preferred row count is set to the list length, five
                // here.
                if(component instanceof HistoryComboBox) {
                    HistoryComboBox historyComboBox = (HistoryComboBox)component;
                    historyComboBox.setPreferredRowCount( validValueObjects.length );
                }
            }
        } );
    }
    /**
     * The label is the translation of "command.SetClientSizes.type." plus the type's textual form,
     * and the value is that textual form, which handleScalingTypeChange casts back to String and
     * resolves with ScalingDataType.get.
     */
    private static ValidValueObject createValidValueObject(ScalingDataType type) {
        return new ValidValueObject( Translations.get( "command.SetClientSizes.type." + type.getTextual() ), type.getTextual() );
    }
    
    /**
     * Used for both the active and the new data; the prefix picks which set of four attributes is
     * written.
     */
    private static void addAttributes(Dialog preset, String prefix, ScalingData activeScalingData) {
        ScalingDataType type = activeScalingData.getScalingDataType();
        // The type is stored as a ValidValueObject, so it carries the same value as an entry built
        // by createValidValueObject.
        preset.addAttribute( new Attribute(prefix + "client-scaling-type", "CORE", createValidValueObject(type) ) );
        preset.addAttribute( new Attribute(prefix + "client-default-font-size", "CORE", Integer.toString( activeScalingData.getBaseFontSize()) ) );
        preset.addAttribute( new Attribute(prefix + "client-default-font-resize", "CORE",Integer.toString( activeScalingData.getThemeFontSizeOffset() )) );
        
        preset.addAttribute(  new Attribute(prefix + "client-font-resize", "CORE", Integer.toString( activeScalingData.getFontSizeOffset() )) );
    }

    @Override
    public void okButtonPressed(Command command, CommandContext context)
        throws CommandException
    {
        final IGuiManager manager = Application.instance().getGuiManager();
        final int baseFontSize = manager.getBaseFontSize();

        // The dialog values are read before the dialog is closed further down.
        Dialog dialog = context.getDialogValues();
        ScalingDataType type = getScalingDataType( dialog );

        ScalingData data;
        // Custom data keeps the base font size and the theme default resize and takes only the
        // offset from the user; an empty or missing resize field gives offset 0.
        if (type == ScalingDataType.CUSTOM) {
            Integer newResize = getFontResize( dialog );
            data = new ScalingData(ScalingDataType.CUSTOM, baseFontSize, manager.getThemeDefaultResize(), newResize == null ? 0 : newResize.intValue());
        } else {
            // Preset types take all their values from ScalingData.get, so a resize the user typed
            // is ignored unless the type is CUSTOM.
            data = ScalingData.get( type, baseFontSize );
        }

        boolean changed = GuiSettings.setNewScalingData(data);

        context.closeDialogAndFinish( null );

        if (changed && showHint ) {
            OptionDialog.showInfo( Translations.get( "command.SetClientSizes.restart.title" ),
                            Translations.get( "command.SetClientSizes.restart.message" ) );
        } 
    }

    /**
     * Returns null when the attribute is missing, null or blank; any other text goes to
     * Integer.parseInt, which throws NumberFormatException for non-numeric input such as "abc".
     */
    private Integer getFontResize( Dialog dialog )
    {
        Integer newResize = null;
        Attribute resizeAttribute = dialog.getAttribute( "client-font-resize", "CORE" );
        if (resizeAttribute != null) {
            String stringValue = resizeAttribute.getStringValue();
            if (stringValue != null && !stringValue.trim().isEmpty()) {
                newResize = Integer.parseInt( stringValue );
            }
        }
        return newResize;
    }

    /**
     * An "advanced" value of exactly "true" forces CUSTOM. Otherwise the string form of the
     * scaling-type value is resolved, and a missing scaling-type attribute also gives CUSTOM.
     */
    private ScalingDataType getScalingDataType( Dialog dialog )
    {
        ScalingDataType type;
        Attribute advancedAttribute = dialog.getAttribute( "advanced", "CORE" );
        Attribute scalingTypeAttribute = dialog.getAttribute( "client-scaling-type", "CORE" );

        if (advancedAttribute != null && "true".equals( advancedAttribute.getStringValue() )) {
            type = ScalingDataType.CUSTOM;
        } else {
            if (scalingTypeAttribute != null) {
                type = ScalingDataType.get( "" +scalingTypeAttribute.getValue() );
            } else {
                // WHAT TO DO ???
                type = ScalingDataType.CUSTOM;
            }
        }
        return type;
    }

    @Override
    public void clearButtonPressed(Command command, CommandContext context)
    {
        // The dialog info gives the live field, so setting it updates the open form rather than
        // the preset.
        AttributeKey key = AttributeKey.getInstance( "client-scaling-type", "CORE" );
        IDialogInfo info = context.getDialogForm().getDialogInfo();
        IValueField valueField = info.getValueField( key );
        // When the dialog has no scaling-type field, clear does nothing.
        if (valueField != null) {
            valueField.setValue( new Attribute(key, createValidValueObject(ScalingDataType.DEFAULT )));
            handleScalingTypeChange( valueField, info );
        }
    }
    /**
     * Public, with a public no-arg constructor; scalingTypeChanged forwards to the same update
     * that the clear button uses.
     */
    public static class ChangeHandler {


        public ChangeHandler()
        {
        }

        public void scalingTypeChanged(IValueField scalingTypeField, IDialogInfo info) {
            handleScalingTypeChange( scalingTypeField, info );
        }

        public void resizeChanged(IValueField field, IDialogInfo info) {
        }
    }

    /**
     * @param scalingTypeField
     * @param info update resize if scaling type is changed
     */
    private static void handleScalingTypeChange( IValueField scalingTypeField, IDialogInfo info )
    {
        // Assumes the field holds a ValidValueObject whose value is a String textual type, as
        // built by createValidValueObject.
        String value = (String)((ValidValueObject)scalingTypeField.getValue()).getValue();

        int baseFontSize = Application.instance().getGuiManager().getBaseFontSize();
        // The resize field gets the preset's own offset for the current base font size, so
        // choosing MEDIUM shows ScalingData.get(MEDIUM, base).getFontSizeOffset().
        ScalingData scalingData = ScalingData.get( ScalingDataType.get(value), baseFontSize );
        int fontSizeOffset = scalingData.getFontSizeOffset();
        AttributeKey fontResizeKey = AttributeKey.getInstance( "client-font-resize","CORE" );
        IValueField valueField = info.getValueField( fontResizeKey );
        // The resize field is optional; without it only the type changes.
        if( valueField != null){
            valueField.setValue( new Attribute(fontResizeKey, Integer.toString( fontSizeOffset )) );
        }

    }
}
