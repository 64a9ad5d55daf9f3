/*
 * Opens the column chooser dialog over the application's main frame for the IColumnChooserManager
 * passed as "manager". The available and default chooser modes are read from the command's
 * parameters and handed to the dialog.
 */
package com.valrotra.client.simpletree.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tabletools.IColumnChooserManager;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.simpletree.AlternativChooseColumnsDialog;
import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

public class ShowColumnChooser extends DefaultExecutable
{
   private static Logger log = Logger.getLogger(ShowColumnChooser.class);
   
   @Override
   public void performAction(Command cmd, CommandContext context)
         throws CommandException
   {
      IColumnChooserManager manager = (IColumnChooserManager) context.getCommandParameter().getParameter("manager");
      // Both mode parameters default to null when absent and are passed to the dialog unchanged.
      String availableChooserModes = context.getParameter("availableChooserModes", null); 
      String defaultChooserMode = context.getParameter("defaultChooserMode", null);
      AlternativChooseColumnsDialog dia = new AlternativChooseColumnsDialog(Application.instance().getFrame(), manager, availableChooserModes, defaultChooserMode);
      dia.show();
      
      context.commandFinished();
   }
   
}
