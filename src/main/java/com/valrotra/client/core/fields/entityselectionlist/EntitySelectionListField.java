/*
 * Dialog field that wraps an EntitySelectionList. createComponent builds the list from this
 * attribute's configuration node, loads member types from its type entries, sets single or
 * multiple selection from the attribute type, and reports list changes to the dialog. setValue
 * turns a list of ValidValueObjects or Entities into sorted or unsorted list values, and getValue
 * reads them back. getState and restoreState carry the value and flags through a SimpleValueState.
 * Every other method uses the list, so createComponent must run first.
 */
package com.valrotra.client.core.fields.entityselectionlist;

import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.CheckboxSelectionListField;
import com.valrotra.client.gui.dialog.fields.FieldState;
import com.valrotra.client.gui.dialog.fields.SimpleValueState;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;

import org.apache.log4j.Logger;

public class EntitySelectionListField extends AttributeField implements IFocusOwner {
    
    private static final String NODE_MEMBERTYPES = "membertypes";
    private static final String CHILD_TYPE = "type";
    private static final String ATTRIBUTE_OVERLAYICON = "overlayicon";
    private static final String ATTRIBUTE_ICON = "icon";
    private static final String ATTRIBUTE_TOOLTIP = "tooltip";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_DISPLAY = "display";
    
    private static Logger log = Logger.getLogger(EntitySelectionListField.class);
    
    private EntitySelectionList component;

    /**
     * Optional plugin settings; the initial values apply when they are not configured.
     */
    @CommandPlugin(required = false)
    Boolean linkButtonEnabled = true;
    
    @CommandPlugin(required = false)
    String linkButtonIcon = "EntitySelectionField.linkbutton.icon";

    @CommandPlugin(required = false)
    String queryCommand = "EntitySelectionListQuery";

    @Override
    public JComponent getComponent() {
	return component;
    }

	@CommandPlugin(required = false)
	public Boolean queryButtonInTextField = true;

    @Override
    public void createComponent(Translations translations, IView parentView, IGuiContext context) {
	super.createComponent(translations, parentView, context);

	// The local settings come from this attribute's node and are shared by the list and its member
	// types.
	ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
	component = new EntitySelectionList(context, local, queryCommand, this, queryButtonInTextField, linkButtonEnabled, linkButtonIcon);
	component.setUISettingsProvider(uiSettingsProvider);
	
	setupMemberTypes(context, local, translations);

	setupSelectionMode();
	
	setupModifiedListener();
    }

    /**
     * Runs only if the node has a membertypes child. Each type's name is used as is, while
     * tooltip, display, icon and overlayicon are translated when present, else null. With no type
     * children, the list stays null and is still passed on.
     */
    private void setupMemberTypes(IGuiContext context, ILocal local, Translations translations) {
	List<EntitySelectionListMemberType> memberTypeList = null;
	
	if (attributeComponent.getNode().hasChild(NODE_MEMBERTYPES)) {
	    CfgNode types[] = attributeComponent.getNode().get(NODE_MEMBERTYPES).getChildren(CHILD_TYPE);
	    
	    if (types.length > 0) {
		memberTypeList = new ArrayList(types.length);
		for (CfgNode type : types) {
		    
		    String typeName = type.getAttribute(ATTRIBUTE_NAME);
		    
		    String tooltip = type.hasAttribute(ATTRIBUTE_TOOLTIP) ? 
			    translations.translate(type.getAttribute(ATTRIBUTE_TOOLTIP)) : null;
			    
		    String display = type.hasAttribute(ATTRIBUTE_DISPLAY) ? 
			    translations.translate(type.getAttribute(ATTRIBUTE_DISPLAY)) : null;
			    
		    String icon = type.hasAttribute(ATTRIBUTE_ICON) ? 
			    translations.translate(type.getAttribute(ATTRIBUTE_ICON)) : null;
		    
		    String overlayicon = type.hasAttribute(ATTRIBUTE_OVERLAYICON) ? 
			    translations.translate(type.getAttribute(ATTRIBUTE_OVERLAYICON)) : null;
			    
		    EntitySelectionListMemberType memberType = 
			    new EntitySelectionListMemberType(typeName, display, tooltip, icon, overlayicon);
		    
		    memberTypeList.add(memberType);
		}
	    }
	    component.setMemberTypes(context, local, memberTypeList);
	}
    }

    private void setupSelectionMode() {
	if (attributeComponent.getAttributeType().isMultiSelection()) {
	    component.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	} else {
	    component.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
    }
    
    /**
     * While eventsDisabled is set, list changes are not reported to the dialog.
     */
    private void setupModifiedListener() {
	component.addValueModifiedListener(
		    new EntitySelectionList.ValueModifiedListener() {
			@Override
			public void valueModified(ListDataEvent e) {
			    if (eventsDisabled) {
				return;
			    }
			    dialog.valueModified(EntitySelectionListField.this);
			}
		    });
    }

    @Override
    public Object getValue() {
	return component.getValues();
    }

    /**
     * A null value leaves the current list untouched rather than clearing it. Elements that are
     * not ValidValueObjects are cast to Entity and wrapped with their display text, so any other
     * element type fails the cast.
     */
    @Override
    public void setValue(Attribute attribute) {
	Object value = attribute.getValue();
	if (value == null) {
	    return;
	}

	List<ValidValueObject> list = (List<ValidValueObject>) value;

	List<ValidValueObject> model = new ArrayList<ValidValueObject>();
	for (Object obj : list) {

	    if (log.isDebugEnabled()) {
		log.debug(obj);
	    }

	    if (obj instanceof ValidValueObject) {
		model.add((ValidValueObject) obj);
	    } else {
		Entity e = (Entity) obj;
		model.add(new ValidValueObject(e.getDisplay(), e));
	    }
	}

	// The result is copied because sortValidValues may return a fixed-size Arrays.asList view.
	component.setValues(new ArrayList<ValidValueObject>(sortValidValues(model)));
    }
    
    /**
     * Sorting goes through an array because the shared sorter works in place on arrays. Unsorted
     * fields get the same list back.
     */
    private List<ValidValueObject> sortValidValues(List<ValidValueObject> list) {
	
	if (getAttributeComponent().isSortField()) {
	    ValidValueObject[] sortKeyArray = list.toArray(new ValidValueObject[0]);
	    CheckboxSelectionListField.sortValidValues(sortKeyArray);
	    list = (List<ValidValueObject>) Arrays.asList(sortKeyArray);
	}
	return list;
    }

    public void clear() {
	component.clear();
    }
    
    public Color getComponentBackgroundColor() {
	return component.getBackground();
    }

    /**
     * Goes through the settings provider when one is set. doSetComponentBackgroundColor reaches
     * the superclass behaviour directly, bypassing this override.
     */
    @Override
    public void setComponentBackgroundColor(Color color) {
	if (uiSettingsProvider != null) {
	    uiSettingsProvider.setComponentBackground(color);
	} else {
	    doSetComponentBackgroundColor(color);
	}
    }

    /**
     * Both the attribute type flag and the list are updated, so getState reports what the list
     * shows.
     */
    public void setEditable(boolean editable) {
	getAttributeType().setEditable(editable);
	component.setEditable(editable);
    }

    @Override
    public void setEnabled(boolean enabled) {
	getAttributeType().setEnabled(enabled);
	component.setEnabled(enabled);
    }

    /**
     * A required field is valid only with at least one value; a field that is not required is
     * always valid.
     */
    public boolean validate(IDialogInfo form) {
	if (getAttributeType().isRequired()) {
	    return !((List) getValue()).isEmpty();
	}
	return true;
    }

    /**
     * The saved value is rebuilt into an Attribute and passed through setValue. Editable, enabled
     * and required are restored only on extended restore. Validation and modified flags are set
     * last.
     */
    @Override
    public void restoreState(FieldState state, boolean extendedRestore) {
	SimpleValueState simpleState = (SimpleValueState) state;

	Attribute attribute = new Attribute(simpleState.getValue());
	attribute.setDisplayedValue(simpleState.getDisplayedValue());

	setValue(attribute);

	if (extendedRestore) {
	    restoreExtended(simpleState.isEditable(), simpleState.isEnabled(), simpleState.isRequired());
	}

	setValidationError(simpleState.isValidationError());
	setModified(simpleState.isModified());
    }

    /**
     * Captures the same fields that restoreState reads back.
     */
    public FieldState getState() {
	return new SimpleValueState(isValidationError(),
		isModified(), getAttributeType().isEditable(), getAttributeType().isEnabled(),
		getAttributeType().isRequired(), getValue());
    }
    
    @Override
    public void addFocusListener(FocusListener listener) {
	super.addFocusListener(listener);
    }

    /**
     * Also true for any component nested inside the list.
     */
    @Override
    public boolean containsComponent(Container comp) {
	if (super.containsComponent(comp)) {
	    return true;
	}
	return component.isAncestorOf(comp);
    }

    @Override
    public void stopEditing() {
	super.stopEditing();
	component.stopEditing();
    }
    
    public boolean indicateFocus() {
	return getComponent().isEnabled();
    }
    
    public boolean ownsFocus() {
	return component.ownsFocus();
    }
    
    public void doSetComponentBackgroundColor(Color color) {
	super.setComponentBackgroundColor(color);
    }
}
