/*
 * Shows one entity or dialog as a form inside a view, swapping forms through a card layout whose
 * fixed "EMPTY" card is visible whenever nothing is displayed. configure builds the card panel and
 * a drop handler that runs an "Info" command for a dropped entity, and registers the view for
 * entity changes; dismiss unregisters it. show either updates the current form in place, when the
 * context asks for reuse and the type matches, or loads a form component from the command's dialog
 * configuration and passes it to updateFormPanel. updateFormPanel builds a new DialogForm, closes
 * the old one and queues the card swap on the Swing thread. Server notifications for the shown
 * entity are copied into the form, and removal of that entity clears the view; the handle and form
 * fields hold the state all these paths share.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.tools.FlexibleCardLayout;
import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.DisplayGetter;
import com.valrotra.client.gui.dialog.TabDisplayGetterRegistry;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.tools.AnimationSupport;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.dnd.EntitySelectionTransferable;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

class InfoView extends AbstractSimpleView implements IInfoView, IEntityListener, ISelectionHolder, IAutoResizeDataProvider
{
	private static Logger log = Logger.getLogger(InfoView.class);

	// card name of the empty panel
	private static final String EMPTY = "EMPTY";

	/**
	 * Entity currently shown, or null; it is also null when only a dialog was shown, so
	 * getRootSelection then returns an empty selection.
	 */
	private EntityHandle handle;
	/**
	 * Form currently displayed, or null when the view is empty; replaced in updateFormPanel and
	 * closed and nulled in cleanVariables.
	 */
	private DialogForm form;
	/**
	 * Its string value is the card name under which updateFormPanel adds each new form component.
	 */
	private static int uniqueName = 0;
	/**
	 * Set by updatePersonalizedIndicator and read by annotateDisplay to mark the title.
	 */
	private boolean personalized = false;

	/**
	 * Built in configure and also handed to layoutDialogForm, so drops onto the form's fields
	 * reach importSelection.
	 */
	EntityTransferHandler handler;
	/**
	 * Chosen from the "adjustDisplay" attribute (default "off") and used for the view's name and
	 * icons.
	 */
	private DisplayGetter[] tabDisplayGetters;
	private JPanel emptyPanel;
	private JPanel cardPanel;

	/**
	 * Read afresh from the "reuseForm" context parameter on each entity or dialog show; only the
	 * reuse check reads it.
	 */
	boolean reuseInfoForm = false;
	
	/**
	 * Stays null for outline views because configure returns before creating it, hence the null
	 * checks in updateFormPanel.
	 */
	private AutoResizeSupport autoResizeSupport = null;

	@Override
	public void configure(final CfgNode node) throws CfgException
	{
		super.configure(node);
		// Outline views get no panels, handler or listener; dismiss checks isOutline again so it
		// does not touch them.
		if (isOutline())
			return;
		cardPanel = ComponentFactory.PANEL.create(this, getLocal());
		emptyPanel = ComponentFactory.PANEL.create(this, getLocal());
		emptyPanel.addMouseListener(getViewBackgroundMouseHandler());
		// Lowercasing with Locale.ENGLISH keeps, for example, "ON" becoming "on" whatever the
		// default locale is.
		tabDisplayGetters = TabDisplayGetterRegistry.getTabDisplayGetters(node.getAttribute("adjustDisplay", "off").toLowerCase(Locale.ENGLISH));
		handler = new EntityTransferHandler(this)
		{

			@Override
			protected EntitySelection exportSelection(JComponent c)
			{
				// Returning no selection means this handler contributes nothing when a drag starts
				// here; only drops are handled.
				return null;
			}

			@Override
			protected void importSelection(JComponent comp, EntitySelectionTransferable selection, Point point)
			{
            // The drop is resolved in this view's perspective, and the Info command is looked up
            // by the dropped entity's type and the perspective name, with this view's description
            // as its target.
            EntityHandle selected = selection.getSelection(getPerspective()).getSelection();
            Command c = CommandFactory.getInstance().get("Info", selected.getEntity().getType(),
                     getPerspective().getPerspectiveName());
            c.getParameter(selected);
            c.getConfiguration().setTargetDescription(getDescription());
            c.execute();
			}

			@Override
			protected void cleanup(JComponent c, boolean remove)
			{
			}
		};

		getContent().setTransferHandler(handler);
		// Removed again in dismiss for non-outline views.
		ServerApi.getClient().addEntityChangedListener(InfoView.this);

		getContent().add(cardPanel, BorderLayout.CENTER);
		FlexibleCardLayout cardLayout = AnimationSupport.createFlexibleCardLayout(node,true);
		cardPanel.setLayout(cardLayout);
		// The empty card is added first and never removed by removeAllExceptEmpty, so any
		// component count above one means a form card is present.
		cardPanel.add(emptyPanel, EMPTY);
		getCardLayout().show(cardPanel, EMPTY);
		
		// add the auto resize support
		autoResizeSupport = AutoResizeSupport.create(this, context.getUiNode());
	  
		if (GuiSettings.isDockingAdjustTabbedWhenTabDocked())
		{
			// paint the view decoration background behind the content and the empty panel
			Color color = GuiGetter.getColor(this, getLocal(), "view-decoration-background");  
			getContent().setBackground(color);
			getContent().setOpaque(true);
			emptyPanel.setBackground(color);
			emptyPanel.setOpaque(true);
		}
	}

	public InfoView(String name)
	{
		this(null, name);
	}

	public InfoView(IView parent, String name)
	{
		super(parent, new ViewDescription("info", name));
	}

	@Override
	public void show(
		final Command cmd,
		final CommandContext context,
		final EntityHandle entityHandle,
		final Dialog dialog)
	{
		handle = entityHandle;
		// clean dialog
		if (entityHandle == null && dialog == null)
		{
			clean();
			updateCommandBar();
			return;
		}
		EntityType formType;
		// An entity's type takes precedence over the dialog's type.
		if (entityHandle != null)
		{
			formType = entityHandle.getEntity().getType();
		}
		else
		{
			formType = dialog.getType();
		}
		reuseInfoForm = Boolean.parseBoolean(context.getParameter("reuseForm","false"));
		// Reuse needs all three: the flag, an existing form and an equal type; with reuseForm=true
		// and the same type, no new form is built.
		final boolean reuseFlag = reuseInfoForm && form != null && form.getType().equals(formType);
		if (reuseFlag)
		{
			// reuse the existing info form when requested and the types match
			SwingThreadRunner.invokeLater(new Runnable()
			{
				public void run()
				{
					// The form is checked again because clean may null it before this queued task
					// runs.
					if (form==null)
						return;
					
					form.setSelectedEntity(entityHandle);
					form.setHandleAttributes(entityHandle);
					form.setDialogPresets(dialog);
					getContent().revalidate();
					getContent().repaint();
					updateCommandBar();
				}
			});
			return;
		}
		
		// The form layout comes from the command's dialog path, and attribute types are fetched
		// from the server client for each key.
		CfgNode node = Application.instance().getTypeConfigurationLoader().getFormConfiguration(cmd.getDialogPath()).getDialogNode();
		final FormComponent formComponent = new FormComponent(node, cmd.getDialogPath());
		formComponent.load(node, formType, dialog, true , new FormComponent.DefaultTypeProvider() {
			@Override
			public AttributeType getAttributeType(com.valrotra.datamodel.EntityType entityType, AttributeKey key)
			{
				AttributeType attrType = ServerApi.getClient().getAttributeType(entityType, key);
				return attrType;
			}
		});
		
		updateFormPanel(formComponent, context, entityHandle, formType, dialog, cmd);
		updateCommandBar();
	}

	@Override
	public void show(
		final Command cmd,
		final CommandContext context,
		final EntityHandle entityHandle,
		final FormComponent form,
		final Dialog dialog)
	{
		handle = entityHandle;
		// Here a null entity clears the view even when a dialog is passed.
		if (entityHandle == null)
		{
			clean();
		}
		else
		{
			updateFormPanel(form, context, entityHandle, entityHandle.getEntity().getType(), dialog, cmd);
		}
		updateCommandBar();
	}

	@Override
	public void setAttribute(Attribute attribute)
	{
		if (form != null)
		{
			form.setDialogAttributeValue(attribute);
		}
	}

	@Override
	public boolean hasAttribute(AttributeKey key)
	{
		return form != null && form.hasAttributeField(key);
	}

	@Override
	public AbstractFormPanel.ValueFields getAttributes(AttributeKey key)
	{
		if (form != null)
		{
			return form.get(key);
		}
		return null;
	}

	@Override
	public Dialog getDialog()
	{
		if (form != null)
		{
			return form.getDialogValues();
		}
		// Callers get an empty Dialog rather than null when no form is shown.
		return new Dialog();
	}

	/**
	 * Synchronized with clean so that the form field is not swapped and cleared at the same time.
	 */
	private synchronized void updateFormPanel(
		FormComponent dialogComponent,
		CommandContext context,
		EntityHandle entity,
		EntityType formType,
		Dialog dialog,
		Command command)
	{
		if (autoResizeSupport != null)
		{
			autoResizeSupport.storeCurrentSize(this);
		}
		
		final DialogForm newForm = new DialogForm(this, command, context, formType, entity, null, true, Translations.getTranslator());
		newForm.layoutDialogForm(dialogComponent, dialog, handler);
		if (newForm.getFormModel() != null && newForm.getFormModel().getNode() != null)
		{
			// The view's under-construction flag follows the form configuration's
			// "underConstruction" attribute and falls back to false when the form has no model or
			// node.
			this.context.setUnderConstruction(Getter.getBooleanAttribute(newForm.getFormModel().getNode(), "underConstruction", false));
		}
		else
		{
			this.context.setUnderConstruction(false);
		}
		newForm.setHandleAttributes(entity);
		newForm.setDialogPresets(dialog);
		// The old component is captured before cleanVariables nulls form, so the queued task can
		// still remove its card.
		final JComponent oldComponent = (form == null) ? null : form.getFormComponent();
		final JComponent newComponent = newForm.getFormComponent();
		newForm.fireOnInit();
		final String compID = "" + (uniqueName);
		SwingThreadRunner.invokeLater(new Runnable(){
			@Override
			public void run()
			{
				// The new card is added and shown before the old card is removed.
				getCardLayout().add(cardPanel, newComponent, compID);
				getCardLayout().show(cardPanel, compID);
				if (oldComponent != null)
				{
					getCardLayout().remove(cardPanel, oldComponent);
				}
				getCardLayout().bufferedRun(new Runnable() 
				{
					@Override
					public void run()
					{
						// Title, personalization mark and icons are refreshed from the new form
						// inside the run handed to the card layout.
						updatePersonalizedIndicator(newForm);
						boolean darkTheme = ComponentFactory.isDarkTheme(emptyPanel);
						setIcon(TabDisplayGetterRegistry.getIcon(newForm, tabDisplayGetters, darkTheme));
						setSmallIcon(TabDisplayGetterRegistry.getSmallIcon(newForm, tabDisplayGetters, darkTheme));
					}
				});
				newForm.selectFirstTabIfAny();
			}
		});

		// cleanVariables clears and closes the old form and sets form to null; only after that is
		// the new form stored.
		cleanVariables();
		form = newForm;
		updatePresentation();
		
		if (autoResizeSupport != null)
		{
			// Auto-resize runs after form is assigned because getPreferredSize reads the current
			// form.
			autoResizeSupport.autoResize(this, this);
		}
		
	}

	private FlexibleCardLayout getCardLayout()
	{
		FlexibleCardLayout cardLayout = (FlexibleCardLayout) cardPanel.getLayout();
		return cardLayout;
	}

	@Override
	public synchronized void clean()
	{
		cleanVariables();
		cleanContent();
		context.setUnderConstruction(false);
		handle = null;
		updateCommandBar();
		updateParentDisplay();
	}

	private void cleanVariables()
	{
		// The null checks inside the lock repeat the outer one; the form is cleared before it is
		// closed.
		if (form != null)
		{
			synchronized (form)
			{
				if (form != null)
				{
					form.clearAllFields();
				}
				if (form != null)
				{
					form.close();
				}
				form = null;
				updatePresentation();
			}
		}
	}

	private void cleanContent()
	{
		updatePersonalizedIndicator(null);
		setIcon(null);
		setSmallIcon(null);
		removeAllExceptEmpty();
		getContent().revalidate();
		getContent().repaint();
	}

	private void removeAllExceptEmpty()
	{
		// Runs on the Swing thread: the empty card is shown first, then every other card is
		// removed.
		SwingThreadRunner.invokeLater(new Runnable()
		{
         @Override
         public void run()
         {
            getCardLayout().show(cardPanel, EMPTY);
            Component[] components = cardPanel.getComponents();
            // getComponents returns an array, so removing cards inside the loop does not disturb
            // the iteration.
            for (Component component : components)
            {
               if (component != emptyPanel)
               {
                  getCardLayout().remove(cardPanel, component);
               }
            }
         }
		});
	}

	@Override
   public void stateChanged(final Entity entities[])
	{
		// The command bar is always refreshed; form fields change only for entities whose id
		// matches the shown one, so with three entities of which one matches, just that one is
		// applied.
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				updateCommandBar();
				if (handle == null)
					return;
				if (form == null)
					return;
				for (Entity entity : entities)
				{
					if (entity.equalsId(handle.getEntity()))
						form.setAttributes(entity);
				}
			}
		});
	}

	@Override
	public void structureChanged(Entity entity[])
	{
		stateChanged(entity);
	}

	@Override
	public void entityRemoved(Entity entity)
	{
		// Only removal of the shown entity clears the view; clean runs on the caller's thread.
		if (handle != null && entity.equalsId(handle.getEntity()))
			clean();
	}

	@Override
	public void dismiss()
	{
		executeOnDismiss();
		if (!isOutline())
		{
			getCardLayout().dismiss();
		}
		if (!isOutline())
		{
			ServerApi.getClient().removeEntityChangedListener(this);
		}
		super.dismiss();
	}

	@Override
	public void clearContent(EntitySelection newSelection, EntitySelection oldSelection)
	{
		super.clearContent(newSelection, oldSelection);
		clean();
	}

	@Override
	public DialogForm getDialogForm()
	{
		return form;
	}

	@Override
	public void updatePersonalizedIndicator(DialogForm form)
	{
		// A null form gives false, and the name is then taken from the display getters with no
		// form.
		personalized = form != null && form.isPersonalized();
		setDisplay(TabDisplayGetterRegistry.getName(form, tabDisplayGetters));
	}

	@Override
	protected String annotateDisplay(String newDisplay)
	{
		// For example "Customer" becomes "Customer*" when the form is personalized.
		return personalized ? newDisplay + "*" : newDisplay;
	}

	@Override
	public EntitySelection getSelection()
	{
		return getRootSelection();
	}

	@Override
	public EntitySelection getRootSelection()
	{
		// Both selections contain only the shown entity, or nothing when no entity is shown.
		return handle == null ? new EntitySelection() : new EntitySelection(handle);
	}

	@Override
	public String getContentHash()
	{
		// Hashes the configuration node created from the form model; null when no form is shown.
		return form == null ? null : CfgTools.createHash(form.getFormModel().createNode());
	}

	@Override
	public Dimension getPreferredSize() 
	{
		return form == null ? null : form.getFormComponent().getPreferredSize();
	}
	
	@Override
	protected boolean isUpdateContentBorder()
	{
		return true;
	}

	@Override
	protected void updateContentBorder()
	{
		if (GuiSettings.isDockingAdjustTabbedWhenTabDocked())
		{
			// Tabs count as displayed only with a form card beside the empty card, a current form,
			// and that form showing tabs.
			boolean displaysTabs = (cardPanel.getComponentCount() > 1) && (form != null) && (form.displaysTabs());
			ViewUtils.updateBorderAccordingToDockingState(this, displaysTabs, form == null ? null
				: form.getTabbedPane(), cardPanel);
		}
	}

	@Override
	protected Color getTopBackground(boolean docking, boolean hasTopIconbar, boolean hasDockingOffset, boolean isContainedInTabbed)
	{
		// Inside a tabbed container with no top icon bar and a form without tabs, the top area
		// takes the form component's background.
		if (isContainedInTabbed && !hasTopIconbar && (form != null) && (!form.displaysTabs()))
		{	
			return form.getFormComponent().getBackground();
		}
		return super.getTopBackground(docking, hasTopIconbar, hasDockingOffset, isContainedInTabbed);
	}

}
