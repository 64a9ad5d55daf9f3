/*
 * Builds a login form from the configuration node "commands/login/<dialog name>/dialog" and turns
 * its input into a "Login" command when an OK action arrives through performAction. configure
 * reads the role-filter flags and the dialog name, then calls initSettings and init in that order,
 * so subclass settings exist before createContent runs. Role combobox entries come from the
 * application's role manager and can be narrowed to roles accessible in the "perspective" setting.
 * changeTranslation reloads translations when the chosen language changes, rebuilds the form,
 * restores its state and re-translates role names. formPanel is shared by most methods and is null
 * before init and after dismiss.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.gui.DesktopFrame;
import com.valrotra.client.gui.IRole;
import com.valrotra.client.gui.IRoleManager;
import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.FormActionListener;
import com.valrotra.client.gui.dialog.FormPanel;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.help.HelpManager;
import com.valrotra.client.kernel.AttributeTypeConfiguration;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * This view creates a form containing the input fields to perform a login. It also implements various methods to support the FormActionListener interface.
 *
 */
public abstract class AbstractLoginView extends AbstractSimpleView implements ILoginView, FormActionListener
{
    private static final Logger log = Logger.getLogger(AbstractLoginView.class);

    /**
     * Picks the path segment used in init; configure overwrites it from the "client-login-dialog"
     * setting, which also defaults to "login".
     */
    private String loginDialogName = "login";

    /**
     * Last language applied by changeTranslation, used to skip repeated reloads; it starts null,
     * so the first non-blank language is always applied.
     */
    private String currentLanguage;

    /**
     * When true, role entries are limited to roles accessible in the "perspective" setting; read
     * in configure with a default of true.
     */
    private boolean filterRoles;
    /**
     * When filtering by perspective leaves no roles, true makes getRoleFieldEntries return the
     * unfiltered list instead of an empty one.
     */
    private boolean allRolesOnEmptyFilterResult;

    /**
     * Replaced on every init call and set to null by dismiss.
     */
    protected FormPanel formPanel;

    protected AbstractLoginView(ViewDescription description)
    {
        super(description);
    }

    protected AbstractLoginView(LayoutManager layout, ViewDescription description)
    {
        super(layout, description);
    }

    protected AbstractLoginView(IView parent, ViewDescription description)
    {
        super(parent, description);
    }

    protected AbstractLoginView(IView parent, LayoutManager layout, ViewDescription description)
    {
        super(parent, layout, description);
    }

    /**
     * Subclass hook called by configure after the flags and dialog name are read and before the
     * form is built.
     */
    protected abstract void initSettings(CfgNode node);

    /**
     * Builds the panel placed in the centre of the content; if it throws, init logs the error and
     * shows the bare form component instead.
     */
    protected abstract JPanel createContent() throws CfgException;

    @Override
    public void configure(CfgNode node) throws CfgException
    {
        super.configure(node);
        // Outline views stop here, so no form is built and formPanel stays null.
        if (isOutline())
        {
            return;
        }
        filterRoles = Getter.getBooleanAttribute(node, "filterRoles", true);
        allRolesOnEmptyFilterResult = Getter.getBooleanAttribute(node, "allRolesOnEmptyFilterResult", true);
        loginDialogName = Application.instance().getSetting("client-login-dialog", "login");

        initSettings(node);
        // Passing true makes the first build also apply the translation and fire the form's
        // onInit.
        init(node, true);
    }

    protected Command getLoginCommand()
    {
        // May be null when the form has no Role field.
        String rolename = getRoleValue();
        Command c = CommandFactory.getInstance().get("Login");
        CommandParameter params = c.getParameter();
        params.setParameter("login", getLoginValue());
        params.setParameter("passwd", getPasswordValue());
        params.setParameter("role", rolename);
        // getLanguageValue throws a RuntimeException for a blank language, so no command is
        // returned in that case.
        params.setParameter("language", getLanguageValue());
        if (formPanel != null)
        {
            // Role and Language travel as separate parameters, so they are taken out of the dialog
            // values sent along.
            Dialog d = formPanel.getDialogValues();
            d.removeAttribute(AttributeKey.getInstance("Role", "CORE"));
            d.removeAttribute(AttributeKey.getInstance("Language", "CORE"));

            // make sure not to leave any other password values in the dialog values
            for (Attribute attribute : d.getAttributeList())
            {
                // Lower-casing with Locale.ENGLISH keeps the match independent of the default
                // locale, so names such as "OldPassword" or "PASSWORD2" are both removed.
                if (attribute.getName().toLowerCase(Locale.ENGLISH).contains("password"))
                {
                    d.removeAttribute(attribute.getKey());
                }
            }

            params.setParameter("dialog", d);
        }

        return c;
    }

    /**
     * Perform the actual initialization. This initializes the form and positions all UI elements and also executes the command code.
     *
     * @param node
     *            The node describing the view
     * @param executeOnInit
     *            whether to update the translation and fire the form's onInit afterwards
     */
    public void init(CfgNode node, boolean executeOnInit)
    {
        // build the login form from the configured login dialog
        CfgNode loginNode = Application.getConfiguration().get("commands/login/" + loginDialogName + "/dialog");
        FormComponent form = new FormComponent(loginNode);
        // The form is loaded against the CORE Root entity type with an empty Dialog, so no values
        // are preset from an entity.
        form.load(loginNode, EntityType.getInstance("CORE", "Root"), new Dialog(), false, null);
        // Registers this view as the form's action listener, which routes performAction,
        // getComboboxItems and the other callbacks below back here.
        formPanel = FormPanel.get(this, form, loginNode, EntityType.getInstance("CORE", "Root"), new Dialog(), false,
                new AttributeTypeConfiguration(Application.getConfiguration()), this, ResourceLoader.getInstance(), Translations.getTranslator());

        // position content
        getContent().removeAll();
        try
        {
            getContent().add(createContent(), BorderLayout.CENTER);
        }
        catch (Exception e)
        {
            // Add default content (i.e. form).
            log.error("Error creating content", e);
            getContent().add(formPanel.getFormComponent());
        }

        // The login view shows with the empty perspective.
        setPerspective(PerspectiveManager.getEmptyPerspective());

        getContent().validate();
        formPanel.requestInitialFocus();

        if (executeOnInit)
        {
            // Runs after the current Swing work; changeTranslation calls init with false, so this
            // does not schedule itself again.
            SwingThreadRunner.invokeDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    changeTranslation();
                    formPanel.fireOnInit();

                }
            });
        }
    }

    protected int getWidth()
    {
        try
        {
            // Reads "dialogWidth" from the view node, defaulting to 300; a non-numeric value is
            // logged and also gives 300.
            return Getter.getIntAttribute(getCfgNode(), "dialogWidth", 300);
        }
        catch (NumberFormatException e)
        {
            log.error("Error accessing dialogWidth, using default.", e);
            return 300;
        }
    }

    @Override
    public void dismiss()
    {
        // Runs the dismiss handlers while formPanel still exists, so they can read form values.
        executeOnDismiss();
        if (formPanel != null)
        {
            // Release any resources
            formPanel = null;
        }
        super.dismiss();
    }

    @Override
    public void setInputFocus()
    {
        formPanel.requestInitialFocus();
    }

    @Override
    public void clear()
    {
        // Empties only the first Password field, then returns focus to the form.
        formPanel.get(AttributeKey.getInstance("Password", "CORE")).getFirst().clear();
        setInputFocus();
    }

    @Override
    public String getLoginValue()
    {
        // Reads the current CORE Username value.
        return formPanel.getDialogValues().getAttribute("Username", "CORE").getValue().toString();
    }

    @Override
    public String getPasswordValue()
    {
        return formPanel.getDialogValues().getAttribute("Password", "CORE").getValue().toString();
    }

    public String getRoleValue()
    {
        // No Role field means no role.
        if (formPanel.getDialogInfo().getValueField(AttributeKey.getInstance("Role", "CORE")) == null)
        {
            return null;
        }
        Object o = formPanel.getDialogInfo().getValueField(AttributeKey.getInstance("Role", "CORE")).getValue();
        // Combobox values may be ValidValueObject wrappers; their inner value is the role name.
        if (o instanceof ValidValueObject)
        {
            o = ((ValidValueObject)o).getValue();
        }
        if (o != null)
        {
            return o.toString();
        }
        else
        {
            return null;
        }
    }

    @Override
    public IValueField getValueField(AttributeKey key)
    {
        return formPanel.getDialogInfo().getValueField(key);
    }

    @Override
    public Dialog getDialogValues()
    {
        if (formPanel != null)
        {
            return formPanel.getDialogValues();
        }
        else
        {
            return null;
        }
    }

    @Override
    public void valueModified(IValueField field)
    {
    }

    @Override
    public void actionPerformed(IValueField field)
    {
    }

    @Override
    public void focusLost(IValueField field)
    {
    }

    @Override
    public void performAction(String method, Component source, FormPanel formInfo)
    {
        // A translation change also re-enables the form buttons.
        if (method.equals("changeTranslation"))
        {
            changeTranslation();
            formInfo.enableButtons(true);
        }

        // Both OK variants build the login command from the current form values and execute it.
        if (method.equals("okButtonPressed") || method.equals("okAndCloneButtonPressed"))
        {
            Command login = getLoginCommand();
            login.execute();
        }
    }

    @Override
    public Future getComboboxItems(EntityType entityType, IDialogInfo info, AttributeKey key)
    {
        // The Role field gets its entries at once through an already finished Future; every other
        // key gets a type with no valid values set.
        if (key.getName().equals("Role"))
        {
            Future f = new Future();
            AttributeType type = new AttributeType("temp");
            type.setValidValues(getRoleFieldEntries());
            f.commandFinished(type);
            return f;
        }
        else
        {
            Future f = new Future();
            f.commandFinished(new AttributeType("temp"));
            return f;
        }
    }

    @Override
    public void validateField(IValueField field, Object value)
    {
    }

    @Override
    public void customizeScriptEnvironment(Map<String, Object> map)
    {
        // Exposes this view to form scripts under the name "view".
        map.put("view", this);
    }

    @Override
    public void loginPerformed()
    {
        // save some of the settings for faster logins later on
        Application.instance().setLocalSetting("last-login", this.getLoginValue());
        // getLanguageValue throws if the language is blank, in which case the language setting is
        // not stored.
        Application.instance().setLocalSetting("language", this.getLanguageValue());
    }

    @Override
    public String getLanguageValue()
    {
        Object o = formPanel.getDialogInfo().getValueField(AttributeKey.getInstance("Language", "CORE")).getValue();
        if (o instanceof ValidValueObject)
        {
            o = ((ValidValueObject)o).getValue();
        }
        // A blank or whitespace-only value counts as missing.
        if (o != null && !o.toString().trim().isEmpty())
        {
            return o.toString();
        }
        else
        {
            throw new RuntimeException("Language field not filled. Please enter a value for 'Language'");
        }
    }

    @Override
    public void setFieldsEnabled(boolean enable)
    {
        formPanel.enableButtons(enable);
        if (enable)
        {
            // Re-enabling the fields also empties the first Password field.
            formPanel.get(AttributeKey.getInstance("Password", "CORE")).getFirst().clear();
        }
    }

    public void changeTranslation()
    {
        // Captured before init replaces formPanel, then restored onto the new panel after the
        // rebuild.
        AbstractFormPanel.FormPanelState m = formPanel.getState();
        String language;
        try
        {
            // A missing language leaves everything unchanged.
            language = getLanguageValue();
        }
        catch (RuntimeException e)
        {
            return;
        }
        if (language == null)
        {
            return;
        }
        // Selecting the same language again does nothing.
        if (language.equals(currentLanguage))
        {
            return;
        }
        currentLanguage = language;

        Application.initTranslationBundle(language, null);

        // Init to have correct dialog translation in help.
        HelpManager.getHelp().reset();
        // Resetting and reconfiguring help makes it show the dialogs in the new language.
        HelpManager.getHelp().configure();

        setDisplay(null);
        // Rebuilds the form with the new translations; false prevents another deferred
        // changeTranslation call.
        init(getCfgNode(), false);
        formPanel.restoreState(m);

        // Update desktop title
        updateDesktopTitle();

        // Role names are re-translated after the rebuild because their display texts depend on the
        // language.
        updateRoleDisplay();

        // Change language of command factory.
        try
        {
            // Failures are only logged so the UI refresh below still runs.
            Application.instance().resetCommandFactoryForLanguageChange();

        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        // UI cleanup
        getContent().revalidate();
        getContent().repaint();
    }

    private void updateDesktopTitle()
    {
        DesktopFrame desktopFrame = Application.instance().getFrame();
        if (desktopFrame != null)
        {
            desktopFrame.updateLoginDisplay();
        }
    }

    private void updateRoleDisplay()
    {
        AttributeKey roleKey = AttributeKey.getInstance("Role", "CORE");
        AbstractFormPanel.ValueFields valueFields = formPanel.get(roleKey);
        // Forms without a Role field need no update.
        if (valueFields == null)
        {
            return;
        }
        Iterator<IValueField> iterator = valueFields.iterator();
        ValidValueObject valueObjects[] = getRoleFieldEntries();
        while (iterator.hasNext())
        {
            IValueField field = iterator.next();
            Object value = field.getValue();
            if (value != null)
            {
                for (ValidValueObject roleObject : valueObjects)
                {
                    // Field values are compared with role names; for example a value "admin"
                    // matching the role named "admin" is replaced by an attribute carrying that
                    // role's freshly translated entry.
                    if (value.equals(roleObject.getValue()))
                    {
                        Attribute attribute = new Attribute(roleKey, roleObject);
                        field.setValue(attribute);
                    }
                }
            }
        }
    }

    /**
     * sets up the context without docking.
     */
    @Override
    protected void initContext() throws CfgException
    {
        super.initContext();
        // Login views cannot be docked; the init mode, side and index are set to fixed values.
        context.disableAllDocking();
        context.setInitMode(4);
        context.setInitSide(1);
        context.setInitIndex(0);
    }

    private ValidValueObject getRoleEntry(String role)
    {
        if (role == null)
        {
            return null;
        }

        ValidValueObject[] objects = getRoleFieldEntries();
        for (ValidValueObject v : objects)
        {
            // Matches on the role name, not the translated display text.
            if (v.getValue().equals(role))
            {
                return v;
            }
        }

        return null;
    }

    public void setDefaultRole(AttributeField roleField)
    {
        Application application = Application.instance();
        boolean hasConfiguredRole = application.getConfiguredRole() != null;
        String currentRole = roleField.getValue() == null ? null : roleField.getValue().toString();
        // Without a configured role, a value that already names a listed role is kept.
        if (!hasConfiguredRole && getRoleEntry(currentRole) != null)
        {
            return;
        }

        // Otherwise the application's role name decides the choice.
        String role = application.getRolename(true);

        ValidValueObject roleObject = getRoleEntry(role);
        if (roleObject != null)
        {
            log.debug("setDefaultRole ::: using role: " + roleObject.getValue());
            roleField.setValue(new Attribute(roleObject));
            adjustDisplayAfterSetDefaultRole();
        }
        else
        {
            // An unknown role falls back to the first entry; for example "guest" with entries
            // admin and user selects admin.
            ValidValueObject[] valueObjects = getRoleFieldEntries();
            if (valueObjects.length != 0)
            {
                log.debug("setDefaultRole ::: role is not set/ok: " + role + ", using first configured instead.");
                roleField.setValue(new Attribute(valueObjects[0]));
            }
            else
            {
                log.debug("setDefaultRole ::: role is not set/ok: " + role + ", no alternative found.");
            }
            // Runs in both fallback cases, even when no entries exist.
            adjustDisplayAfterSetDefaultRole();
        }
    }

    private void adjustDisplayAfterSetDefaultRole()
    {
        // Lets pending Swing updates finish before changeTranslation, which itself returns early
        // if the language is unchanged.
        SwingThreadRunner.waitForSwingUpdate();
        changeTranslation();
    }

    protected ValidValueObject[] getRoleFieldEntries()
    {
        return getRoleFieldEntries(filterRoles);
    }

    /**
     * @param filterRoles
     *            flag for filter
     * @return list of valid role entries in the ValidValueObject format.
     */
    protected ValidValueObject[] getRoleFieldEntries(boolean filterRoles)
    {
        // An empty or blank "perspective" setting turns filtering off even when filterRoles is
        // true.
        String perspective = Application.instance().getSetting("perspective", "").trim();
        boolean checkPerspective = filterRoles && !perspective.isEmpty();
        IRoleManager roleManager = Application.getRoleManager();
        IRole[] roles = roleManager.getRoles();

        List<ValidValueObject> results = new ArrayList<>();
        for (IRole role : roles)
        {
            // Roles not accessible in the perspective are left out.
            if (checkPerspective && !role.isAccessible(perspective))
            {
                continue;
            }
            results.add(getValidValueObjectFromRole(role));
        }

        if (results.isEmpty() && checkPerspective)
        {
            if (allRolesOnEmptyFilterResult)
            {
                log.info("No matching roles found for perspective " + perspective + ", using all roles.");
                // The recursive call passes false, so checkPerspective is false there and the
                // recursion stops after one level.
                return getRoleFieldEntries(false);
            }
            // With the fallback disabled an empty array is returned.
            log.warn("No matching roles found for perspective " + perspective + ".");
        }

        return results.toArray(new ValidValueObject[0]);
    }

    private ValidValueObject getValidValueObjectFromRole(IRole role)
    {
        // The display text is translated while the value stays the role name, which getRoleValue
        // and getRoleEntry compare against.
        String display = getTranslations().translate(role.getDisplay());
        String value = role.getName();

        String iconPath = getIconPath(role);

        // An icon is attached only when getIconPath found a non-empty path.
        return iconPath.isEmpty() ? new ValidValueObject(display, value) : new ValidValueObject(display, value, new ImageAttribute(iconPath));
    }

    private String getIconPath(IRole role)
    {
        // Get role icon, else get default of configured role, else get default of application.

        String roleIconPath = role.getIconPath().trim();
        // The role's own icon wins.
        if (!roleIconPath.isEmpty())
        {
            return roleIconPath;
        }

        String desktopIconPath = role.getDesktopIconPath();
        // Next comes the role's desktop icon, if set and not blank.
        if ((desktopIconPath != null) && !desktopIconPath.trim().isEmpty())
        {
            return desktopIconPath.trim();
        }

        String iconPath = Application.instance().getDesktopIconPath();
        // Last comes the application's desktop icon; an empty string means no icon.
        return iconPath == null ? "" : iconPath.trim();
    }

}
