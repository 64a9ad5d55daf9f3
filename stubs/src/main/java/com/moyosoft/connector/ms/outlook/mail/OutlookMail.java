/*
 * Stand-in for the Outlook connector's com.moyosoft.connector.ms.outlook.mail.OutlookMail
 * (Windows/COM only, not to be had here), written from its caller OutlookHandler: a mail being
 * composed. display() writes it as an unsent RFC 822 draft (multipart/mixed, the body as text, the
 * attachments base64-encoded) into the outbox folder and opens the draft with the desktop's mail
 * program when there is one; nothing is sent.
 */
package com.moyosoft.connector.ms.outlook.mail;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import com.moyosoft.connector.ms.outlook.item.OutlookItem;

public class OutlookMail extends OutlookItem {

	private final File folder;
	private final Recipients recipients = new Recipients(this);
	private final Attachments attachments = new Attachments();
	private String to;
	private String cc;
	private String subject;
	private String body;

	public OutlookMail(File folder) {
		this.folder = folder;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCC() {
		return cc;
	}

	public void setCC(String cc) {
		this.cc = cc;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Recipients getRecipients() {
		return recipients;
	}

	public Attachments getAttachments() {
		return attachments;
	}

	/**
	 * Writes the draft and opens it; the draft file is kept in the outbox folder.
	 */
	@Override
	public void display() {
		File draft;
		try {
			draft = writeDraft();
		} catch (IOException e) {
			throw new UncheckedIOException("cannot write mail draft", e);
		}
		if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			try {
				Desktop.getDesktop().open(draft);
			} catch (IOException | RuntimeException e) {
				// no program for drafts: the draft stays in the outbox
			}
		}
	}

	private File writeDraft() throws IOException {
		String boundary = "----=_Part_" + UUID.randomUUID();
		File file = new File(folder, "mail-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".eml");
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			StringBuilder head = new StringBuilder();
			head.append("X-Unsent: 1\r\n");
			head.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())).append("\r\n");
			head.append("To: ").append(value(to)).append("\r\n");
			if (cc != null && !cc.trim().isEmpty()) {
				head.append("Cc: ").append(cc.trim()).append("\r\n");
			}
			head.append("Subject: ").append(encodeWord(value(subject))).append("\r\n");
			head.append("MIME-Version: 1.0\r\n");
			head.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Type: text/plain; charset=UTF-8\r\n");
			head.append("Content-Transfer-Encoding: base64\r\n\r\n");
			head.append(base64(value(body).getBytes(StandardCharsets.UTF_8))).append("\r\n");
			out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
			for (File attachment : attachments.getFiles()) {
				String type = Files.probeContentType(attachment.toPath());
				StringBuilder part = new StringBuilder();
				part.append("--").append(boundary).append("\r\n");
				part.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("; name=\"")
						.append(encodeWord(attachment.getName())).append("\"\r\n");
				part.append("Content-Transfer-Encoding: base64\r\n");
				part.append("Content-Disposition: attachment; filename=\"").append(encodeWord(attachment.getName())).append("\"\r\n\r\n");
				part.append(base64(Files.readAllBytes(attachment.toPath()))).append("\r\n");
				out.write(part.toString().getBytes(StandardCharsets.US_ASCII));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		}
		return file;
	}

	private static String value(String text) {
		return text == null ? "" : text;
	}

	private static String base64(byte[] bytes) {
		return Base64.getMimeEncoder().encodeToString(bytes);
	}

	/**
	 * Text that is not plain ASCII becomes an RFC 2047 encoded word.
	 */
	private static String encodeWord(String text) {
		for (char c : text.toCharArray()) {
			if (c < 32 || c > 126) {
				return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
			}
		}
		return text;
	}
}
