/*
 * performAction opens the ReportTimeSheet dialog for the selected entities, and okButtonPressed
 * then asks for a target folder and writes the files. For each selected sheet, the server supplies
 * the valid ProjectName values under the current dialog values, and one PDF is created per value,
 * so a sheet with three valid project names yields three files. The same Dialog object is reused
 * throughout.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ValidValueObject;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Saves the selected time sheets as PDFs into a chosen folder.
 */
public class SaveAsPDF extends DefaultExecutable
{

    @Override
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        showDialogWithEntity(command, context, "ReportTimeSheet");
    }

    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException
    {
        try
        {
            RememberDirectoryFileChooser chooser = new RememberDirectoryFileChooser(context, "");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Any return other than 0 (JFileChooser.APPROVE_OPTION), such as cancel or an error,
            // cancels the command before any file is written.
            if ( 0 != chooser.showSaveDialog( Application.instance().getFrame() ) )
            {
                context.commandCanceled();
                return;
            }
            File outFolder = chooser.getSelectedFile();
            
            Dialog d = context.getDialogValues();
            
            for ( EntityHandle entityHandle : context.getEntityHandles() )
            {
                
                // one PDF per valid project name of the sheet
                AttributeType type = ServerApi.getClient().getAttributeListValues("ReportTimeSheet", AttributeKey.getInstance("ProjectName", "BASE"), entityHandle.getEntity().getType(), entityHandle.getEntity().getID(), d);
                for( ValidValueObject validValueObject : type.getValidValues() )
                {
                    d.setAttribute( "ProjectName", "BASE", validValueObject.getDisplayedValue() );
                    // The file name is built after ProjectName is set, from the entity and the
                    // updated dialog.
                    CreatePDF.generatePdf( entityHandle.getEntity(), d, new File( outFolder, CreatePDF.buildSheetFileName( entityHandle.getEntity(), d )), "ReportTimeSheet" );
                }
            }
            // The chosen folder becomes the command's result.
            context.closeDialogAndFinish(outFolder);
        }
        catch ( Exception e )
        {
            // Any exception, whether from the file chooser, the server lookup or PDF generation,
            // is wrapped in a CommandException. Files already written stay in the folder.
            throw new CommandException( e );
        }
    }
}
