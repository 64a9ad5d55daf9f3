/*
 * Serves as a base for commands that act on the dialog form shown in a view, and holds static
 * helpers that change how forms are configured. Availability hinges on finding a DialogForm.
 * getTargetView takes the context's target view or, failing that, the view of the active docked
 * frame if it is a form container. replaceFormConfiguration swaps the form's "dialog" node in the
 * application configuration tree and reverts any stored customization. It then reloads the form
 * later on the Swing thread and puts the old node back if that reload throws. Other helpers store
 * the current layout as a form configuration, or add and remove single values in the form's
 * "Default Presets" dialog.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.FormConfig;
import com.valrotra.client.configuration.TypeConfigurationLoader;
import com.valrotra.client.gui.DesktopFrame;
import com.valrotra.client.gui.dialog.AbstractFormPanel.FormPanelState;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.IDialogFormContainer;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.RootNode;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

import org.apache.log4j.Logger;

public abstract class EditFormCommand extends DefaultExecutable
{
   private static Logger log = Logger.getLogger(EditFormCommand.class);

   @Override
   public boolean isAvailable(Command command, CommandContext context)
   {
      // Subclasses are offered only when a dialog form can be found at the time of the check.
      return super.isAvailable(command, context) &&
            this.getDialogForm(command, context) != null;
   }

   /**
    * Without an explicit target view, this walks the chain application, frame, docking manager and
    * active frame, returning null at the first missing link, including before the application is
    * initialized. The view found is used only if it implements IDialogFormContainer.
    */
   protected IDialogFormContainer getTargetView(CommandContext context)
   {
      if ( !context.hasTargetView() )
      {
         if ( !Application.isInitialized() )
         {
            return null;
         }
         DesktopFrame desktopFrame = Application.instance().getFrame();
         if ( desktopFrame == null )
         {
            return null;
         }
         DockingManager dockingManager = desktopFrame.getDockingManager();
         if ( dockingManager == null )
         {
            return null;
         }
         DockableFrame dockableFrame = dockingManager.getActiveFrame();
         if ( dockableFrame == null )
         {
            return null;
         }
         IView view = DockableViewManager.get( dockableFrame );
         return (IDialogFormContainer) (view instanceof IDialogFormContainer ? view : null);
      }
      else
      {
         return context.getTargetView( IDialogFormContainer.class, false );
      }
   }

   /**
    * Builds a fresh FormComponent from the node under the old form's name and loads it with the
    * dialog form's type, preset dialog and info flag, resolving attribute types through the server
    * client. It then reloads through the private overload.
    */
   protected static FormPanelState reloadForm(DialogForm dialogForm,
         CfgNode newNode,
         FormComponent form,
         FormPanelState oldState)
   {
      FormComponent formComponent = new FormComponent(newNode, form.getName());
      formComponent.load( newNode,
            dialogForm.getType(),
            dialogForm.getPresetDialog(),
            dialogForm.isForInfo(),
            new FormComponent.DefaultTypeProvider()
      {
         @Override
         public AttributeType getAttributeType(EntityType entityType, AttributeKey attributeKey)
         {
            return ServerApi.getClient().getAttributeType(entityType, attributeKey);
         }
      });

      return reloadForm( dialogForm, formComponent, oldState );
   }

   /**
    * The state to restore is the given oldState or, if that is null, the form's state read before
    * reloading. The state used is returned so that a caller can apply it again in a later reload.
    */
   private static FormPanelState reloadForm( DialogForm dialogForm,
         FormComponent formComponent,
         FormPanelState oldState )
   {
      FormPanelState state = null;
      if ( oldState != null )
      {
         state = oldState;
      }
      else
      {
         state = dialogForm.getState();
      }
      dialogForm.reloadForm(formComponent);
      dialogForm.restoreState(state);
      return state;
   }

   protected static void reloadForm(DialogForm dialogForm, FormComponent form)
   {
      reloadForm(dialogForm, form, dialogForm.getState());
   }

   protected DialogForm getDialogForm( Command command,
         CommandContext context )
   {
      IDialogFormContainer view = this.getTargetView( context );
      if ( view == null )
      {
         return null;
      }
      DialogForm dForm = view.getDialogForm();
      if ( dForm == null)
      {
         return null;
      }
      else
      {
         return dForm;
      }
   }

   /**
    * Schedules a reload of the form on the Swing thread and, without waiting for it, builds a
    * configuration node from the current form model. The old hash is that of the stored "dialog"
    * child. It stays the empty string when there is no such node or the lookup throws, and that
    * error is only debug-logged. The resulting FormConfig is set in the type configuration loader
    * and then sent through the StoreFormConfiguration command with action "store".
    */
   public static void reloadAndStoreConfig(final IDialogProvider dialogProvider)
   {
      SwingThreadRunner.invokeLater(new Runnable()
      {
         public void run()
         {
            dialogProvider.reloadForm(null);
         }
      });

      FormComponent form = dialogProvider.getFormModel();
      CfgNode newCfg = form.createNode();

      // the dialog config may not be present in the config node if there is no dialog saved on the server
      // lets try to get the dialog node
      String oldHash = "";
      try
      {
         CfgNode confFormNode = Getter.getNodeForPath( Application.getConfiguration(), form.getName() ).getChild( "dialog" );
         if( confFormNode != null )
         {
         oldHash = CfgTools.createHash( confFormNode );
         }
      }
      catch ( Throwable t )
      {
         log.debug( t, t );
      }
      FormConfig formConfig = new FormConfig( newCfg, oldHash, form.getName() );

      Application.instance().getTypeConfigurationLoader().setFormConfiguration( formConfig );

      Command stf = CommandFactory.getInstance().get( "StoreFormConfiguration" );
      stf.getParameter().setParameter("formConfig", formConfig);
      stf.getParameter().setParameter("action", "store");
      stf.execute();
   }

   /**
    * Copies the dialog's current value, displayed value and image into a new attribute marked as
    * modified, adds it to the form's saved "Default Presets" dialog, saves that dialog and reloads
    * the form defaults. Configuration and command errors are only logged, so the caller never sees
    * a failure.
    */
   public static void storeValueAsDefault( IDialogProvider dialogProvider, AttributeComponent attribute )
   {
      Attribute attr = dialogProvider.getDialogValues().getAttribute( attribute.getAttributeKey() );
      Attribute newAttr = new Attribute( attr.getKey(), attr.getValue() );
      newAttr.setDisplayedValue( attr.getDisplayedValue() );
      newAttr.setImage( attr.getImage() );
      newAttr.setModified( true );
      try
      {
         Dialog dialog = SaveQuery.getDialog( "Default Presets", dialogProvider.getFormModel().getName() );
         dialog.addAttribute( newAttr );

         SaveQuery.saveDialog( "Default Presets", dialogProvider.getFormModel().getName(), dialog );
         Application.instance().getTypeConfigurationLoader().reloadFormDefaults();
      }
      catch ( CfgException e )
      {
         log.error(e.getMessage(), e);
      }
      catch ( CommandException e )
      {
         log.error(e.getMessage(), e);
      }
   }

   /**
    * Removes the attribute by key from the saved "Default Presets" dialog, saves it and reloads
    * the defaults. The value field in the open dialog is cleared only after those steps succeed.
    */
   public static void removeDefault( IDialogProvider dialogProvider, AttributeComponent attribute )
   {
      Attribute attr = dialogProvider.getDialogValues().getAttribute( attribute.getAttributeKey() );
      try
      {
         Dialog dialog = SaveQuery.getDialog( "Default Presets", dialogProvider.getFormModel().getName() );
         dialog.removeAttribute( attr.getKey() );
         SaveQuery.saveDialog( "Default Presets", dialogProvider.getFormModel().getName(), dialog );
         Application.instance().getTypeConfigurationLoader().reloadFormDefaults();
         dialogProvider.getDialogInfo().getValueField( attr.getKey() ).clear();
      }
      catch ( CfgException e )
      {
         log.error(e.getMessage(), e);
      }
      catch ( CommandException e )
      {
         log.error(e.getMessage(), e);
      }
   }

   /**
    * Both nodes must exist; otherwise the command is cancelled with a message and nothing changes.
    * The customization flag is read before restoreFormConfiguration so that the fallback knows
    * whether to put it back. The tree swap happens at once, but the reload runs later, and
    * commandFinished is called before it, so a reload failure never fails the command.
    */
   protected void replaceFormConfiguration( CommandContext context,
         final DialogForm dialogForm,
         final CfgNode newNode )
   {
      final FormComponent form = dialogForm.getFormModel();

      final CfgNode oldNode = getNode( Application.getConfiguration(), form );
      if ( oldNode == null )
      {
         context.setResultMessage( "No current node for dialog found" );
         context.commandCanceled();
         return;
      }
      if ( newNode == null )
      {
         context.setResultMessage( "No new node for dialog found" );
         context.commandCanceled();
         return;
      }

      final boolean wasCustomized;
      final String path = form.getName();
      final TypeConfigurationLoader loader = Application.instance().getTypeConfigurationLoader();

      wasCustomized = loader.hasFormConfiguration( path );
      loader.restoreFormConfiguration( path );

      replaceNode( oldNode, newNode );

      final IDialogFormContainer view = this.getTargetView( context );

      SwingThreadRunner.invokeLater( new Runnable()
      {
         public void run()
         {
            // oldState starts as null, so the first reload captures the form's current state. The
            // returned state is reused by the fallback reload, so the user's entries are restored
            // in both attempts.
            FormPanelState oldState = null;
            try
            {
               oldState = reloadForm( dialogForm, newNode, form, oldState );
               view.updatePersonalizedIndicator( dialogForm );
            }
            catch ( Exception e )
            {
               log.error( "Error during reload, restoring old form", e );

               // A customization is restored only if one existed, as a FormConfig of the old node
               // with a freshly computed hash. After that the nodes are swapped back and the old
               // node is reloaded.
               if ( wasCustomized )
               {
                  FormConfig formConfig = new FormConfig( oldNode, CfgTools.createHash( oldNode ), path );
                  loader.setFormConfiguration( formConfig );
               }
               replaceNode( newNode, oldNode );

               reloadForm( dialogForm, oldNode, form, oldState );
               view.updatePersonalizedIndicator( dialogForm );
            }
         }
      });
      context.commandFinished();
   }
   /**
    * newNode is first detached from any current parent so that it does not sit in two places. It
    * then replaces oldNode under oldNode's parent, so oldNode must have a parent.
    */
   private static void replaceNode( CfgNode oldNode, CfgNode newNode )
   {
      CfgNode parent = oldNode.getParent();
      if( newNode.getParent() != null )
      {
         newNode.getParent().removeChild( newNode );
      }
      parent.removeChild( oldNode );
      parent.addChild( newNode );
   }

   /**
    * A lookup error is logged and yields null, the same result as a missing "dialog" child, so
    * callers need to check only for null.
    */
   protected static CfgNode getNode( RootNode fromWhichNode, FormComponent form )
   {
      CfgNode node = null;
      try
      {
         node = Getter.getNodeForPath( fromWhichNode, form.getName() ).getChild("dialog");
      }
      catch (Throwable t)
      {
         log.error( "Error accessing node for " + form.getName(), t);
      }
      return node;
   }
}
