package com.veltaren.client.gui.dialog;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that holds at most the given number of characters; inserted text is cut so that the
 * limit is kept.
 */
public class LimitedLengthDocument extends PlainDocument
{
	private final int maxLength;

	public LimitedLengthDocument(int maxLength)
	{
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
	{
		if (text == null)
		{
			return;
		}
		// Free characters left; e.g. a limit of 10 with 7 held leaves 3, so a pasted 5-character
		// text is cut to its first 3.
		int room = maxLength - getLength();
		// A full document, or a limit of zero or less, drops the text.
		if (room <= 0)
		{
			return;
		}
		super.insertString(offset, text.length() > room ? text.substring(0, room) : text, attributes);
	}
}
