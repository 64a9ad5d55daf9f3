package com.valrotra.datamodel;

import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * Binary value of an attribute, e.g. an image or a workflow definition.
 */
public class BlobAttribute implements Serializable {

	private static final long serialVersionUID = -4519180307212360548L;

	private byte[] data;

	/**
	 * Leaves data null, so convertToIcon returns null.
	 */
	public BlobAttribute() {
	}

	public BlobAttribute(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The data read as an image; null if there is no data.
	 */
	public ImageIcon convertToIcon() {
		if (data == null) {
			return null;
		}
		// Data that is not an image still gives an icon, whose load status reports the failure.
		return new ImageIcon(data);
	}
}
