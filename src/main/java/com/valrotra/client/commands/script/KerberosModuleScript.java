/*
 * Sets up a login dialog for single sign-on by deciding whether the operating-system user should
 * be used instead of typed credentials. enablePassword first runs preparePwdField, which clears
 * the password and enables or disables the username and password fields through enableField. After
 * a Swing update wait, it either fills the username from system properties or focuses the password
 * field. The decision in useActiveOsUser lets the application-wide OS-credentials setting override
 * the dialog's SSO attribute.
 */
package com.valrotra.client.commands.script;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.ComponentProperty;
import com.valrotra.client.gui.dialog.model.IComponentProperties;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.configuration.CfgRuntimeException;

import org.apache.log4j.Logger;

public class KerberosModuleScript {
    private static Logger log = Logger.getLogger(KerberosModuleScript.class);

    public void enablePassword(IValueField field, IDialogInfo dialog) throws CfgRuntimeException {
        preparePwdField(field, dialog);
        // The field state changes from preparePwdField come first, then this wait, before the
        // value or focus is set below.
        SwingThreadRunner.waitForSwingUpdate();
        boolean useActiveOsUser;
        Dialog loginDialog = dialog.getDialog();
        try {
            // Any exception while deciding is rethrown as a CfgRuntimeException.
            useActiveOsUser = useActiveOsUser(loginDialog);
        } catch (Exception e) {
            throw new CfgRuntimeException();
        }

        if (useActiveOsUser) {
            IValueField userName = dialog.getValueField(AttributeKey.getInstance("Username", "CORE"));
            // A set Kerberos principal property takes precedence; only when it is absent does the
            // OS login name from user.name fill the username.
            String uid = System.getProperty("sun.security.krb5.principal");
            if (null == uid) {
                uid = System.getProperty("user.name");
            }
            userName.setValue(new Attribute(uid));
        } else {
            IValueField password = dialog.getValueField(AttributeKey.getInstance("Password", "CORE"));
            // Focus moves to the password field only when the user must type credentials.
            password.getComponentForFocus().requestFocusInWindow();
        }

    }
    
    /**
     * The application setting wins: when it is on, the result is true even if the dialog attribute
     * says otherwise, with a warning. Otherwise the attribute's string goes through
     * Boolean.valueOf, so only "true" in any case gives true; "yes" gives false. With neither
     * setting, the result is false.
     */
    public static boolean useActiveOsUser(Dialog loginDialog) {
    	boolean useActiveOsUser;
    	AttributeKey ssoKey = AttributeKey.getInstance("UseActiveOsUser", "SSO");
		if (Application.useOSCredentials()) {
    		if (loginDialog.hasAttribute(ssoKey)) {
    			log.warn(ssoKey + "Attribute in login dialog will have no effect due to Application Parameter use_os_credentials");
    		}
			useActiveOsUser = true;
		} else if (loginDialog.getAttribute(ssoKey) != null) {
			useActiveOsUser = Boolean.valueOf(loginDialog.getAttribute(ssoKey).getStringValue());
		} else {
			log.warn("useActiveOsUser: 'UseActiveOsUser' attribute not found in the login form and no 'use_os_credentials' set, using default 'false'");
			useActiveOsUser = false;
		}
    	return useActiveOsUser;
    }

    public void preparePwdField(IValueField field, IDialogInfo dialogInfo) {
        boolean useActiveOsUser;
        Dialog loginDialog = dialogInfo.getDialog();
        try {
            useActiveOsUser = useActiveOsUser(loginDialog);
        } catch (Exception e) {
            throw new CfgRuntimeException();
        }
        IValueField pwdField = dialogInfo.getValueField(AttributeKey.getInstance("Password", "CORE"));
        IValueField userName = dialogInfo.getValueField(AttributeKey.getInstance("Username", "CORE"));

        // The password is cleared whichever mode is chosen.
        pwdField.clear();
        enableField(pwdField, !useActiveOsUser);
        enableField(userName, !useActiveOsUser);
    }

    /**
     * The same flag is written both to the component properties, which are then stored back with
     * setProperties, and to the attribute type, so the two stay in step.
     */
    public void enableField(final IValueField field, final boolean state) {
        IFieldComponent fieldComponent = field.getFieldComponent();

        IComponentProperties properties = fieldComponent.getProperties();
        properties.set(ComponentProperty.EDITABLE, state);
        properties.set(ComponentProperty.ENABLED, state);
        properties.set(ComponentProperty.REQUIRED, state);
        fieldComponent.setProperties(properties);

        fieldComponent.getAttributeType().setRequired(state);
        fieldComponent.getAttributeType().setEnabled(state);
        fieldComponent.getAttributeType().setEditable(state);

    }
}
