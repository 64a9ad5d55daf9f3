/*
 * Widget wrapping a single attribute input field, built from the mandatory "attribute" child of
 * its configuration, with a clear button added beside it. An anonymous dialog-info object stands
 * in for a whole form: it routes focus-lost and modification events to the field's validators,
 * stores the last value when the attribute asks for it, and answers most other queries with null
 * or no-ops. The widget registers as a perspective history listener in configure and unregisters
 * in dismiss. When its own perspective becomes the newest history entry, it applies the
 * attribute's default value either once or on each activation, depending on initOnEachActivate.
 */
package com.valrotra.client.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.FieldHistoryStore;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.AddonButtonPanel;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.AbstractWidget;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.StatusHidePolicy;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class PresetField extends AbstractWidget implements PerspectiveManager.HistoryListener {
	private static final Logger log = Logger.getLogger(PresetField.class);
	/**
	 * Minimal dialog context for the single field; its callbacks read attributeField, which is
	 * only assigned in configure, so they must not fire before then.
	 */
	private IDialogInfo dialogInfo = new IDialogInfo() {

		@Override
		public void actionPerformed(IValueField field) {
		}

		@Override
		public void performAction(String action, boolean waitUntilDone, Component component) {
		}

		@Override
		public Dialog getDialog() {
			return null;
		}

		public Job getJob() {
			return null;
		}

		@Override
		public EntityHandle getSelectedHandle() {
			return null;
		}

		@Override
		public void error(String text) {
			// Reports through the application status context; getJob here always returns null.
			Application.instance().getStatusContext().error(text, getJob(), StatusHidePolicy.JOB_REMOVED);
		}

		@Override
		public void focusLost(IValueField field) {
			// Runs the focus-lost validators first, then optionally remembers the value under the
			// configured name, then optionally runs full validation with the error-throwing flag
			// set to true.
			validate(attributeField.getFieldComponent().getOnFocusLostValidators(), attributeField, this);
			if (attributeField.getFieldComponent() instanceof AttributeComponent) {
				AttributeComponent attr = (AttributeComponent) attributeField.getFieldComponent();
				// store attribute automatically if configured
				if (attr.isRememberLastValue()) {
					Attribute lastValue = new Attribute(attr.getAttributeKey(), attributeField.getValue());
					lastValue.setImage(attributeField.getImage());
					FieldHistoryStore.getInstance().storeObject(attr.getAttributeKey(), attr.getRememberLastValueName(), lastValue);
				}
				if (attr.isValidateOnFocusLost()) {
					AbstractFormPanel.validateValueField(attributeField, this, true, Translations.getTranslator());
				}
			}
		}

		@Override
		public void valueModified(IValueField field) {
			// Clears any earlier validation error before rerunning the on-modified validators, so
			// an error from before the edit is not kept.
			attributeField.setModified(true);
			attributeField.setValidationError(false);
			validate(attributeField.getFieldComponent().getOnModifiedValidators(), attributeField, this);
		}

		@Override
		public boolean hasLinkAction(AttributeField attribute) {
			return false;
		}

		@Override
		public void linkActionPerformed(AttributeField attribute) {
		}

		public boolean validateField(IValueField field, Object value, boolean throwErrors) {
			return AbstractFormPanel.validateValueField(field, this, throwErrors, Translations.getTranslator());
		}

		public Future getComboboxItems(EntityType entityType, final IDialogInfo dialogInfo, AttributeKey attribute,
				String listCommand, IValueField parentField) {
			return null;
		}

		public String getListCommand() {
			return null;
		}

		public ComponentFactory getComponentFactory() {
			return Application.getComponentFactory();
		}

		public void disableAllFields() {
			attributeField.setEnabled(false);
		}

		@Override
		public EntityType getEntityType() {
			return EntityType.NULL_TYPE;
		}

		@Override
		public IValueField getValueField(AttributeKey attribute) {
			// Every key maps to the one field, since this context holds nothing else.
			return attributeField;
		}

		public IValueField getButtonField(String command) {
			return null;
		}

		public List<IValueField> getButtonFields() {
			return null;
		}

		public ResourceLoader getResourceLoader() {
			return ResourceLoader.getInstance();
		}

		protected void validate(IValueFieldValidator[] validators, IValueField field, IDialogInfo info) {
			for (IValueFieldValidator validator : validators) {
				validator.validate(field, info);
			}
		}

		public String getClientLanguage() {
			return Application.instance().getLanguage();
		}
	};

	private static final String BUNDLE_CLEARICON = "presetfieldwidget.clearicon";
	private static final String DEFAULT_CLEARICON = "presetfieldwidget.DEFAULT_CLEARICON.icon";

	/**
	 * Optional plugin parameter passed to GuiTools.getIcon together with the bundle key and
	 * default icon key.
	 */
	@CommandPlugin(required = false)
	public String clearIcon = null;

	/**
	 * When false, the default value is applied only on the first activation of the perspective.
	 */
	@CommandPlugin(required = false)
	public Boolean initOnEachActivate = false;
	/**
	 * Written into the attribute node as a parameter unless the node already sets one.
	 */
	@CommandPlugin(required = false)
	public Boolean selectTextOnFocusGained = true;

	private AddonButtonPanel actionTextField;
	private AttributeField attributeField;
	/**
	 * Set once the default value has been applied; guards against repeat initialisation.
	 */
	private boolean initialized = false;
	private String perspectiveName;
	/**
	 * Original attribute node, kept unmodified and read for its "default" attribute in
	 * historyUpdated.
	 */
	private CfgNode attributeNode;
	/**
	 * Returns a new node with changed/added parameter <code>selectTextOnFocusGained</code> if not exist,
	 * else returns parameter <code>attributeNode</code> without changes.
	 * 
	 * @param attributeNode The original node, can't be modified.
	 * @return The new node with changed/added parameter <code>selectTextOnFocusGained</code> or
	 *         parameter <code>attributeNode</code> without changes if error occurs or the parameter
	 *         <code>selectTextOnFocusGained</code> already exists in the node.
	 */
	private CfgNode getNodeForAttributeField(CfgNode attributeNode) {
		boolean hasParameter = false;
		// An explicit parameter named selectTextOnFocusGained in the configuration takes
		// precedence over the widget's own setting.
		for (Iterator<CfgNode> iter = attributeNode.getChildrenByKey("parameter").iterator(); iter.hasNext();) {
			CfgNode p = iter.next();
			if ("selectTextOnFocusGained".equals(p.getAttribute("name", null))) {
				hasParameter = true;
				break;
			}
		}
		if (hasParameter) {
			return attributeNode;
		}
		else {
			try {
				// Works on a copy so the caller's configuration node stays unchanged; any failure
				// while copying or adding falls back to the original node.
				final CfgNode node = (CfgNode) attributeNode.copy(null, true);
				final ListNode selectTextOnFocusGainedNode = new ListNode("parameter");
				selectTextOnFocusGainedNode.setAttribute("name", "selectTextOnFocusGained");
				// Example: with the default true, the added child is a parameter with name
				// selectTextOnFocusGained and value "true".
				selectTextOnFocusGainedNode.setAttribute("value", Boolean.toString(selectTextOnFocusGained));
				node.addChild(selectTextOnFocusGainedNode);
				return node;
			}
			catch (Throwable t) {
				log.warn("Unable to adjust attribute node, using original node", t);
				return attributeNode;
			}
		}
	}

	public void configure(IView view, CfgNode config) throws CfgException {
		// The attribute child is mandatory; configuration fails without it.
		if (!config.hasChild("attribute"))
			throw new CfgException(config, "Missing <attribute> child attributeNode");
		// Remembered so historyUpdated can tell when this widget's own perspective is active.
		this.perspectiveName = view.getPerspective().getPerspectiveName();
		attributeNode = config.getChild("attribute");
		final CfgNode attributeNodeForField = getNodeForAttributeField(attributeNode);
		AttributeComponent component = new AttributeComponent(attributeNodeForField);
		EntityType dialogType = EntityType.getInstance("common", "Root");
		// Loads the component against the common Root entity type with an empty dialog, fetching
		// attribute types from the server through TYPE_PROVIDER.
		component.load(attributeNodeForField, dialogType, new Dialog(), false, TYPE_PROVIDER);
		attributeField = Application.getComponentFactory().createAttributeField(component, false, false, dialogInfo, view, view);
		boolean darkmode;
		// Reuses the field's layout component when it already is a button panel; otherwise wraps
		// it in a new one so the clear button can be added. Dark theme is detected on whichever of
		// the two is inspected.
		if ( attributeField.getLayoutComponent() instanceof AddonButtonPanel ) {
        	actionTextField = (AddonButtonPanel) attributeField.getLayoutComponent();
        	darkmode = ComponentFactory.isDarkTheme(actionTextField.getComponent());
		} else {
			actionTextField = new AddonButtonPanel(attributeField.getLayoutComponent(), view, view.getLocal());
			darkmode = ComponentFactory.isDarkTheme(attributeField.getLayoutComponent());
		}
		final ImageIcon clearIconImage = GuiTools.getIcon(clearIcon, BUNDLE_CLEARICON, DEFAULT_CLEARICON, actionTextField.getFont(), darkmode);
        JButton clearButton = new JButton(clearIconImage);
        clearButton.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        clearButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// Sets an empty attribute and then triggers the focus-lost handling, so validators
        		// and remember-last-value storage both see the cleared value.
        		attributeField.setValue(new Attribute(""));
        		dialogInfo.focusLost(attributeField);
        	}
        });
        actionTextField.addButton(clearButton);
		// Paired with the removal in dismiss.
		Application.instance().getPerspectiveManager().addHistoryListener(this);
	}

	@Override
	public void dismiss() {
		Application.instance().getPerspectiveManager().removeHistoryListener(this);
		super.dismiss();
	}

	public Object getValue() {
		return attributeField.getValue();
	}

	public AttributeField getAttributeField() {
		return attributeField;
	}

	public JComponent getComponent() {
		return actionTextField;
	}

	@Override
	public void historyUpdated() {
		IPerspective[] perspectives = Application.instance().getPerspectiveManager().getHistory();
		if (perspectives == null || perspectives.length == 0)
			return;
		// Reacts only when this widget's perspective is the newest history entry, at index 0.
		if (perspectives[0].getPerspectiveName().equals(perspectiveName)) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Example: with initOnEachActivate false, the default is applied on the first
					// activation and skipped afterwards; with true, it is reapplied every time.
					if (initialized && !initOnEachActivate) {
						return;
					}
					initialized = true;
					// Without a "default" attribute the field keeps its current value, yet the
					// widget still counts as initialized.
					if (attributeNode.hasAttribute("default")) {
						AttributeComponent component = (AttributeComponent) attributeField.getAttributeComponent();
						EntityType rootType = EntityType.getInstance("common", "Root");
						Attribute value = FormConfiguration.getDefaultValue(rootType, component.getAttributeKey(), attributeNode, component.getAttributeType());
						attributeField.setValue(value);
					}
				}
			};
			// Waits for pending Swing updates, then schedules the initialisation as a delayed run
			// instead of executing it inline.
			SwingThreadRunner.waitForSwingUpdate();
			SwingThreadRunner.invokeDelayed(runnable);
		}
	}

	/**
	 * Type provider for loading attribute type infos from the server.
	 */
	private final static FormComponent.DefaultTypeProvider TYPE_PROVIDER = new FormComponent.DefaultTypeProvider() {
		@Override
		public AttributeType getAttributeType(EntityType dialogType, AttributeKey key) {
			// Each lookup is a call to the server through the client API.
			return ServerApi.getClient().getAttributeType(dialogType, key);
		}
	};
}
