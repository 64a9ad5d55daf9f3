/*
 * Produces a PDF report for the entity in the command context and opens it on the client.
 * performAction loads an XSL stylesheet and builds report XML from the entity handle and the
 * dialog node of the command's form configuration. generateAndOpenPdf then sends the XML,
 * stylesheet, file name and file-server info to the server's EAService.generatePdf type service.
 * It downloads the returned files into a temp view file and launches that file. Both static
 * helpers take a CommandContext, which they use for the stylesheet parameter and for the download.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.XmlGenerator;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public final class GeneratePdf extends DefaultExecutable {

    /**
     * Log4j logging
     */
    private static Logger log = Logger.getLogger(GeneratePdf.class);

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        // The context parameter 'stylesheet' can override this default. If the resource is
        // missing, a CommandException is thrown before any server call.
        String style = loadStylesheet(context, "report/entity.xsl");
        String filename = "report.pdf";

        String xml = null;

        try {
            // Report XML is built from the form's dialog node. Any failure is logged and rethrown
            // as a CommandException, so no PDF request is made.
            CfgNode dialogNode = Application.instance().getTypeConfigurationLoader().getFormConfiguration(command.getDialogPath()).getDialogNode();
            xml = new XmlGenerator().createEntityReportXML(context.getEntityHandle(), dialogNode, true);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new CommandException(ex);
        }

        generateAndOpenPdf(xml, style, filename, context);

        // Completion is signalled only after the PDF has been downloaded and launched; an
        // exception from generateAndOpenPdf skips it.
        context.commandFinished();
    }

    /**
     * Generate a PDF from a XML string using <code>style</code> as XSL stylesheet.
     *
     * @param xml
     * @param style
     * @param filename
     * @param context
     * @throws CommandException
     */
    public static void generateAndOpenPdf(String xml, String style, String filename, CommandContext context)
            throws CommandException {

        FileListResult files = null;

        files = (FileListResult) ServerApi.getClient().callTypeService(FileListResult.class,
                "EAService.generatePdf", CommonModelTypes.CORE_ROOT_TYPE,
                new Object[]{xml, style, filename, ServerApi.getClient().getFileServerInfo()});

        // An empty file list from the server means generation failed, so the method stops before
        // creating a temp file.
        if (files.getValue().length < 1) {
            throw new CommandException("PDF generation failed (no result files).");
        }

        File destination = null;

        try {
            // The temp file is created from the requested file name, for example report.pdf, and
            // receives the downloaded content before it is launched.
            destination = Application.instance().createTempViewFile(filename);
        } catch (IOException ex) {
            throw new CommandException("Unable to create temp file");
        }

        View.downloadViewFileFromFileServer(files, destination, context);
        View.launchApplication(destination);
    }

    /**
     * Return the content of a stylesheet.
     *
     * @return
     */
    public static String loadStylesheet(CommandContext context, String defaultStylesheet) throws CommandException {
        // The context parameter 'stylesheet' takes precedence over the caller's default, and
        // ResourceLoader resolves the chosen name to a URL.
        String stylesheetName = context.getParameter("stylesheet", defaultStylesheet);

        URL url;

        try {
            url = ResourceLoader.getInstance().getResourceUrl(stylesheetName);
        } catch (MalformedURLException e1) {
            throw new CommandException("Missing resource " + stylesheetName);
        }

        // A null URL, a malformed URL and each I/O failure are all reported with the same 'Missing
        // resource' message.
        if (url == null) {
            throw new CommandException("Missing resource " + stylesheetName);
        }

        StringWriter writer = new StringWriter();
        Reader reader = null;

        try {
            // No charset is given to InputStreamReader, so the platform default encoding decodes
            // the stylesheet.
            reader = new InputStreamReader(url.openStream());
        } catch (IOException e1) {
            throw new CommandException("Missing resource " + stylesheetName);
        }

        int b;

        try {
            // Copies one character at a time until read returns -1 at the end of the stream.
            while ((b = reader.read()) >= 0) {
                writer.write(b);
            }
        } catch (IOException e1) {
            throw new CommandException("Missing resource " + stylesheetName);
        }
        return writer.toString();
    }
}
