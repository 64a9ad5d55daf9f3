package com.valrotra.client.simpletree;

/**
 * Notified when the content of a {@link JIDETable} has changed and stayed unchanged for a while.
 */
public interface IContentChangeListener {

	/**
	 * @param oldContent the content that was reported last
	 * @param newContent the current content of the table
	 */
	public void contentChanged(JIDETableContent[] oldContent, JIDETableContent[] newContent);
}
