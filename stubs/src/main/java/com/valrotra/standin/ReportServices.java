/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

/**
 * PDFs: EAService.generatePdf turns the client's XML with its XSL stylesheet into text and the
 * text into a PDF on the file server; Report.generateReport lists the objects of the type that
 * match the report form, Report.generateItemReport the values of one object and the objects
 * related to it. The report form (getDialogValues|Report) has the attributes of the type, none
 * required.
 */
public class ReportServices implements ServiceHandler
{
	private static final int LINES_A_PAGE = 45;

	@Override
	public void register(ServiceRegistry r)
	{
		r.add("EAService.generatePdf", this::generatePdf); //$NON-NLS-1$
		r.add("EAService.getDialogValues|Report", this::reportForm); //$NON-NLS-1$
		r.add("Report.generateReport", this::generateReport); //$NON-NLS-1$
		r.add("Report.generateItemReport", this::generateItemReport); //$NON-NLS-1$
	}

	/**
	 * Type service, parameters: XML, XSL stylesheet, file name, file server. The stylesheet's text
	 * output, first line as title, as PDF on the file server.
	 */
	private Result generatePdf(ServiceRequest request) throws IOException
	{
		StringWriter text = new StringWriter();
		try
		{
			TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(request.getString(1))))
					.transform(new StreamSource(new StringReader(request.getString(0))), new StreamResult(text));
		}
		catch (TransformerException e)
		{
			throw new AdapterException("PDF generation failed: " + e.getMessage(), Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		List<String> lines = new ArrayList<>(List.of(text.toString().trim().split("\r?\n"))); //$NON-NLS-1$
		String title = lines.remove(0);
		return new FileListResult(served(request, request.getString(2), pdf(title, lines, null), request.find(FileServerInfo.class)));
	}

	/**
	 * Parameters: command, ID or null, dialog. The attributes of the type as report form, the
	 * object's values when an ID is given; none of them required, the report takes what is given.
	 */
	private Result reportForm(ServiceRequest request)
	{
		ClientIDAttribute id = request.get(1, ClientIDAttribute.class);
		Dialog form = FormServices.buildForm(request, request.getType(), "Report", id == null ? null : request.getStore().find(id), request.getDialog()); //$NON-NLS-1$
		for (Attribute attribute : form.getAttributeList())
		{
			if (form.getDialogType(attribute.getKey()) != null)
			{
				form.getDialogType(attribute.getKey()).setRequired(false);
			}
		}
		return new DialogResult(form);
	}

	/**
	 * Type service, parameter: the report form. One line an object of the type that matches the
	 * form's values.
	 */
	private Result generateReport(ServiceRequest request) throws IOException
	{
		Store store = request.getStore();
		Map<String, Object> criteria = ObjectServices.criteria(request, request.getType(), request.getDialog());
		List<String> lines = new ArrayList<>();
		for (Store.StoredObject o : store.query(request.getType(), o -> Values.matches(o, criteria)))
		{
			lines.add(store.getDisplay(o) + "   (" + o.type.getType() + " " + o.id + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		int count = lines.size();
		lines.add(""); //$NON-NLS-1$
		lines.add(count + " objects, " + request.getUser()); //$NON-NLS-1$
		return new ObjectResult(pdf("Report " + request.getType().getType(), lines, null)); //$NON-NLS-1$
	}

	/**
	 * Object service, parameter: the report form. The object's values, those of the form as they
	 * were entered, then the objects related to it by role.
	 */
	private Result generateItemReport(ServiceRequest request) throws IOException
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(request.getId());
		Map<String, Object> entered = request.getValues(request.getDialog(), o.type, false);
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, Object> value : o.values.entrySet())
		{
			Object shown = entered.containsKey(value.getKey()) ? entered.get(value.getKey()) : value.getValue();
			lines.add(value.getKey() + ": " + (shown == null ? "" : Values.text(shown))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		lines.add(""); //$NON-NLS-1$
		for (Store.StoredRelation r : store.getRelations(o, null, null))
		{
			Store.StoredObject other = r.left == o ? r.right : r.left;
			lines.add(store.roleSeenFrom(r, o) + ": " + store.getDisplay(other)); //$NON-NLS-1$
		}
		return new ObjectResult(pdf("Report " + store.getDisplay(o), lines, null)); //$NON-NLS-1$
	}

	/**
	 * Content put on the file server, as the client fetches it with its secret.
	 */
	static TransferableFile served(ServiceRequest request, String name, byte[] data, FileServerInfo fileServer)
	{
		TransferableFile file = new TransferableFile(name);
		file.setFileSecret(request.getStore().putFile(name, data, System.currentTimeMillis()));
		file.setFileSize(data.length);
		file.setChecksum(StandinServer.checksum(FileServices.MD5, data));
		file.setFileServer(fileServer);
		return file;
	}

	/**
	 * A PDF with the title on its first page and the lines below it, as many pages as they need,
	 * and, when given, an image below the last line.
	 */
	static byte[] pdf(String title, List<String> lines, byte[] image) throws IOException
	{
		try (PDDocument document = new PDDocument())
		{
			int line = 0;
			PDPage page;
			PDPageContentStream content;
			float y;
			do
			{
				page = new PDPage();
				document.addPage(page);
				content = new PDPageContentStream(document, page);
				content.beginText();
				y = page.getMediaBox().getHeight() - 60;
				content.moveTextPositionByAmount(50, y);
				if (line == 0)
				{
					content.setFont(PDType1Font.HELVETICA_BOLD, 14);
					content.drawString(title);
					content.moveTextPositionByAmount(0, -10);
					y -= 10;
				}
				content.setFont(PDType1Font.HELVETICA, 10);
				for (int end = Math.min(lines.size(), line + LINES_A_PAGE); line < end; line++)
				{
					content.moveTextPositionByAmount(0, -14);
					content.drawString(lines.get(line));
					y -= 14;
				}
				content.endText();
				if (line < lines.size())
				{
					content.close();
				}
			}
			while (line < lines.size());
			BufferedImage picture = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
			if (picture != null)
			{
				float height = Math.min(80, picture.getHeight());
				float width = picture.getWidth() * height / picture.getHeight();
				content.drawXObject(new PDPixelMap(document, picture), 50, y - 40 - height, width, height);
			}
			content.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
		catch (org.apache.pdfbox.exceptions.COSVisitorException e)
		{
			throw new IOException(e);
		}
	}
}
