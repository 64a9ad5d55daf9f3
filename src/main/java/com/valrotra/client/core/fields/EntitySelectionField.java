/*
 * Holds a reference to an entity chosen through an EntitySelection component, which receives the
 * configured query command. The optional plugin-configured fields are read while createComponent
 * builds the component, so they take effect only if set before it runs. When the field is
 * read-only and the dialog has a link action for it, the text behaves as a link: a left click or
 * the optional link button fires the action, and hovering shows the text bold in a link colour.
 * setValue accepts a client ID string, which a command resolves, a ValidValueObject or a
 * ClientIDAttribute. getState and restoreState carry the value and the field flags.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.FieldState;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.client.gui.dialog.fields.SimpleValueState;
import com.valrotra.client.gui.dialog.model.FieldComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class EntitySelectionField extends AttributeField implements IFocusOwner {
    private static Logger log = Logger.getLogger(EntitySelectionField.class);

	private EntitySelection component;

    /**
     * Font and disabled colour that the history text returns to after a hover; captured by
     * updateDefaultFontSettings.
     */
    Font defaultFont;
    Color defaultDisabledColor;

    @CommandPlugin(required = false)
    String entityIcon = null;

	@CommandPlugin(required = false)
	String queryCommand = "EntitySelectionListQuery";

	@CommandPlugin(required = false)
	Boolean enableHover = true;

	/**
	 * Holds button child nodes, each with a name, description, icon and onaction validators; null
	 * means no extra buttons.
	 */
	@CommandPlugin(required = false)
	CfgNode buttons;
	
	@CommandPlugin(required = false)
	Boolean linkButtonEnabled = true;
	
	@CommandPlugin(required = false)
	String linkButtonIcon = "EntitySelectionField.linkbutton.icon";
	
	@CommandPlugin(required = false)
	String resolveIDCommand = "ResolveID";

    /**
     * Read from the client-link-color-enabled setting; when true, a read-only linked field keeps
     * the link colour even without the mouse over it.
     */
    private boolean linkColorEnabled;
	private Color linkHooverColor;

    private boolean darkTheme;

	public JComponent getComponent() {
		return component.getField();
	}

	public JComponent getLayoutComponent() {
		return component;
	}
	
	public void createComponent(Translations translations, IView parentView, final IGuiContext guiContext) {
        super.createComponent(translations, parentView, guiContext);

        // Look-and-feel settings for this field's configuration node, used for the dark-theme
        // check and the link hover colour.
        ILocal local = guiContext.getManager().loadLocal(attributeComponent.getNode());

		component = new EntitySelection(guiContext, local, queryCommand, this);
        component.setEntityIcon(entityIcon);
        component.setUISettingsProvider(uiSettingsProvider);

        darkTheme = ComponentFactory.checkAndSetDarkTheme(component, guiContext, local, "input");

		// Runs after darkTheme is set, because the button icons are loaded for that theme.
		addAdditionalButtons();

        // Without an initialised Application, link colouring stays off.
        if(Application.isInitialized()) {
            linkColorEnabled = Application.instance().getSetting("client-link-color-enabled","false").equalsIgnoreCase("true");
        }
        linkHooverColor = GuiGetter.getColor(guiContext, local, "treetable-linkselectionforeground");
        
		component.setButtonsVisibleOnMouseOver(enableHover);
		component.addEntitySelectionListener(new EntitySelection.IEntitySelectionListener() {

			public void newValidValueObject(ValidValueObject value) {
				// Any newly chosen value is reported to the dialog as a modification of this
				// field.
				dialog.valueModified(EntitySelectionField.this);
			}
		});

		//We need to update default settings
        updateDefaultFontSettings();

        component.getHistoryField().addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent e) {
            	// Only a left click on a read-only field with a link action fires it, and only
            	// when the value is a ValidValueObject.
            	if (!getAttributeType().isEditable() &&
            	    e.getButton() == MouseEvent.BUTTON1 &&
            		dialog.hasLinkAction(EntitySelectionField.this)) {
            		if( getValue() instanceof ValidValueObject) {
            			dialog.linkActionPerformed(EntitySelectionField.this);	
            		}
            	}
            }    
        	
        	@Override
			public void mouseEntered(MouseEvent e) {
        		if (!getAttributeType().isEditable() && dialog.hasLinkAction(EntitySelectionField.this)) {
	        		component.getHistoryField().setDisabledTextColor(linkHooverColor);
	        		component.getHistoryField().setFont(defaultFont.deriveFont(Font.BOLD));
        		}
			} 
    		
        	@Override
			public void mouseExited(MouseEvent e) {
        		if (!getAttributeType().isEditable() && dialog.hasLinkAction(EntitySelectionField.this)) {
        			// With link colouring on, the link colour stays after the mouse leaves, and
        			// only the bold font is undone.
        			if(!linkColorEnabled) {
        				component.getHistoryField().setDisabledTextColor(defaultDisabledColor);
        			}
	        		component.getHistoryField().setFont(defaultFont);
        		}
			} 
        });
	}

	private void addAdditionalButtons() {
		if(linkButtonEnabled && dialog.hasLinkAction(this )) {
			JButton infoButton = new JButton();
			infoButton.setToolTipText(Translations.get(Translations.get("EntitySelectionField.linkbutton.description")));
			infoButton.setText("");
			infoButton.setIcon(ResourceLoader.getInstance().loadImageIcon(Translations.get(linkButtonIcon), Application.instance().getDefaultFontIconSize(), darkTheme));
			infoButton.setFocusable(false);
			infoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if(dialog.hasLinkAction(EntitySelectionField.this) && getValue() instanceof ValidValueObject) {
						dialog.linkActionPerformed(EntitySelectionField.this);
                    }
				}
			});
			component.addButton(infoButton);
		}

		// Without a buttons node, only the link button, if enabled, is added.
		if (buttons == null)
			return;
		for (CfgNode buttonNode : buttons.getChildren("button")) {
			JButton button = new JButton();
			button.setToolTipText(Translations.get(buttonNode.getAttribute("description", "")));
			button.setText(Translations.get(buttonNode.getAttribute("name", "")));
			button.setIcon(ResourceLoader.getInstance().loadImageIcon(buttonNode.getAttribute("icon", ""), button.getFont(), darkTheme));
			button.setFocusable(false);
			// Validators under each button's onaction are loaded once here and run in order on
			// every click of that button.
			final IValueFieldValidator[] validators = FieldComponent.loadValidators(buttonNode, "onaction");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					for (IValueFieldValidator validator : validators) {
						validator.validate(EntitySelectionField.this, dialog);
					}
				}
			});
			component.addButton(button);
		}
	}

    public Object getValue() {
		return component.getValue();
	}
	
	public void setValue( Attribute attr ) {
		Object val = attr.getValue();
		if(val instanceof String) {
            String gotName = (String) val;
            // An empty ID string leaves the current value untouched.
            if ("".equals(gotName)) {
                return;
            }
			// Look up ID
			Command resolveID = CommandFactory.getInstance().get(resolveIDCommand);
			resolveID.getParameter().setParameter("clientID", gotName);
			resolveID.getParameter().setParameter("entityselection", component);
			resolveID.execute();
		} else if(val instanceof ValidValueObject) {
			component.setValue((ValidValueObject) val);
		} else if(val instanceof ClientIDAttribute) {
			ClientIDAttribute clientIDAttr = (ClientIDAttribute) val;
            String display;
			// The shown text prefers the attribute's displayed value and falls back to the raw
			// client ID.
			if(attr.hasDisplayedValue()) {
                display = attr.getDisplayedValue();
            } else {
                display = clientIDAttr.getValue();
            }
			component.setValue(new ValidValueObject(display,clientIDAttr, attr.getImage()));
		}
	}

	public void clear() {
		component.clear();
	}

	public Color getComponentBackgroundColor() {
		return component.getBackground();
	}
	
	public void setComponentBackgroundColor(Color color) {
		// With a UI settings provider, the colour goes through it; doSetComponentBackgroundColor
		// is the direct path.
		if(uiSettingsProvider != null) {
			uiSettingsProvider.setComponentBackground(color);
		} else {
			doSetComponentBackgroundColor(color);
		}
	}

	public void setEditable(boolean flag) {
		getAttributeType().setEditable(flag);
        component.setEditable(flag);
        // A read-only field with a link action keeps the link colour when link colouring is on;
        // every other case goes back to the default disabled colour.
        if(!flag && dialog.hasLinkAction(EntitySelectionField.this) && linkColorEnabled) {
    		component.getHistoryField().setDisabledTextColor(linkHooverColor);
        } else {
        	component.getHistoryField().setDisabledTextColor(defaultDisabledColor);
        }
		if(uiSettingsProvider != null) {
			// The provider records the component background after the editable change.
			uiSettingsProvider.storeComponentBackground(component.getBackground());
		}
	}

	public void setEnabled(boolean flag) {
		getAttributeType().setEnabled(flag);
		component.setEnabled(flag);
	}

	public boolean validate(IDialogInfo dialogInfo) {
		// A required field needs a value. An optional field fails only when text was typed but no
		// entity resolved from it: text "abc" with a null value gives false, and empty text gives
		// true.
		if (getAttributeType().isRequired()) {
			return getValue() != null;
		} else {
			if (!((HistoryJText) component.getField()).getText().equals("")) {
				if (getValue() == null) {
					return false;
				} else {
					return true;
				}
			}
			return true;

		}
	}

	public void restoreState(FieldState fieldState, boolean restoreState) {
		SimpleValueState vState = (SimpleValueState) fieldState;
    	// The stored value and displayed text are wrapped in an Attribute, so the usual setValue
    	// branches apply.
    	Attribute attr = new Attribute(vState.getValue());
    	attr.setDisplayedValue(vState.getDisplayedValue());
        setValue(attr);
        // Editable, enabled and required are restored only on request, while the validation and
        // modified flags are always restored.
        if(restoreState) {
        	restoreExtended(vState.isEditable(), vState.isEnabled(), vState.isRequired());
        }
        setValidationError(vState.isValidationError());
        setModified(vState.isModified());
	}

	public FieldState getState() {
		return new SimpleValueState(isValidationError(), isModified(),
			     getAttributeType().isEditable(), getAttributeType().isEnabled(),
			     getAttributeType().isRequired(), getValue());
	}

	public void stopEditing() {
		component.stopEditing();
	}
	
    public ImageAttribute getImage() {
    	// No image when nothing is selected.
    	if(component.getValue()==null) {
    		return null;
    	} else {
			return component.getValue().getImage();
    	}
    }

	public boolean indicateFocus() {
		// Focus indication follows whether the text field is enabled.
		return (((HistoryJText) component.getComponent()).isEnabled());
	}

	public boolean ownsFocus() {
		return ((HistoryJText) component.getComponent()).isFocusOwner();
	}

    /**
     * Applies the colour to both the superclass state and the component;
     * setComponentBackgroundColor calls this directly when there is no provider.
     */
    public void doSetComponentBackgroundColor(Color color) {
        super.setComponentBackgroundColor(color);
        component.setBackground(color);
    }

    public void updateDefaultFontSettings() {
        defaultFont = component.getHistoryField().getFont();
        defaultDisabledColor = component.getHistoryField().getDisabledTextColor();
    }

	public void configureForTableEditor() {
		component.setSkipSelectAllOnFocusGained();
	}

}
