/*
 * okButtonPressed writes one PDF per source handle into a timesheets folder under the
 * application's view directory and collects each sheet's WeekOfYear. It sorts the weeks and passes
 * the files and weeks to sendPDFFiles. sendPDFFiles builds a translated subject that names the
 * calendar weeks and hands it, with the files and an empty recipient, cc and body, to
 * OutlookHandler.createMail.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates one or more PDFs from the selected time sheets and adds them as attachments to an email.
 */
public class SendPDF extends DefaultExecutable
{

    @Override
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        showDialogWithEntity( command, context, "ReportTimeSheet" );
        
    }

    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException
    {
        List<File> files = new ArrayList<>();
        List<Integer> calendarWeeks = new ArrayList<>();
        // The folder and any missing parent folders are created on first use.
        File pdfDir = new File( Application.instance().getViewDirectory(), "timesheets" );
        if ( !pdfDir.exists() )
            pdfDir.mkdirs();
        for ( EntityHandle handle : context.getCommandParameter().getSourceHandles() )
        {
            Entity entity = handle.getEntity();
            try
            {
                // Handles come from the command parameter's source handles rather than
                // getEntityHandles. An IOException for one sheet stops the loop and is rethrown
                // with its message.
                files.add( CreatePDF.generatePdf( entity, context.getDialogValues(), new File( pdfDir, CreatePDF.buildSheetFileName(entity, context.getDialogValues()) ), "ReportTimeSheet" ) );
            }
            catch ( IOException e )
            {
                throw new CommandException( e.getMessage(), e );
            }
            // The cast requires the sheet's BASE WeekOfYear attribute to hold an Integer.
            calendarWeeks.add( (Integer) entity.getAttribute( "WeekOfYear", "BASE" ).getValue() );
        }
        // Weeks are sorted so the subject lists them in ascending order, while the files keep
        // source-handle order.
        Collections.sort( calendarWeeks );
        // one mail with all generated PDFs attached
        sendPDFFiles( files.toArray( new File[ 0 ] ), calendarWeeks.toArray( new Integer[ 0 ] ) );
        context.commandFinished();
    }

    public static void sendPDFFiles( File[] files, Integer[] calendarWeeks ) throws CommandException
    {
        String to = "";
        String cc = "";
        String subject = Translations.get( "text.timesheet.subject.prefix" );
        for ( int i = 0; i < calendarWeeks.length; i++ )
        {
            subject += " " + Translations.get( "text.timesheet.subject.calendarweek" ) + " " + calendarWeeks[ i ];
            // For weeks [3, 5, 7], i=0 adds ",", i=1 adds the "and" text and i=2 adds "." at the
            // end. With a single week only "." is added, and with none the subject is just the
            // prefix.
            if ( i <= calendarWeeks.length - 3 )
                subject += ",";
            // write the "and" second last
            if ( i == calendarWeeks.length - 2 )
                subject += " " + Translations.get( "text.timesheet.subject.and" );
            if ( i == calendarWeeks.length - 1 )
                subject += ".";
        }
        String body = "";
        OutlookHandler.getInstance().createMail( to, cc, subject, body, files );
    }
}
