/*
 * Carries a BlobAttribute's bytes as Base64 text. marshal encodes the data into value, and
 * unmarshal decodes value back into a new BlobAttribute.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.BlobAttribute;
import com.valrotra.tools.StringUtils;

public class RBlobAttribute implements IRUnmarshallable {
	String _t = "BlobAttribute";
	String value;
	/**
	 * The content-type accessors read and write the _t tag field, whose default is
	 * "BlobAttribute".
	 */
	public String getContentType() {
		return _t;
	}
	public void setContentType(String _t) {
		this._t = _t;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	public static RBlobAttribute marshal(BlobAttribute blob) {
		RBlobAttribute result = new RBlobAttribute();
		result.setValue(StringUtils.encodeBase64(blob.getData()));
		return result;
	}
	
	public BlobAttribute unmarshal() {
		return new BlobAttribute(StringUtils.decodeBase64(value));
	}
	
	
	
	
	
}
