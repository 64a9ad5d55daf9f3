/*
 * Transfer form of an ImageAttribute carrying an icon resource name and/or image bytes as Base64
 * text. marshalImageAttribute encodes the bytes, and unmarshal hands the text back to
 * setBase64ImageData.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.ImageAttribute;

import java.util.Base64;

public class RImageAttribute implements IRUnmarshallable {

	String _t = "ImageAttribute";

	String imageData;

	private String iconResource;

	/**
	 * attribute must be non-null. Each part is copied only when present, so absent parts stay
	 * null.
	 */
	public static RImageAttribute  marshalImageAttribute(ImageAttribute attribute )
	{

		RImageAttribute imageAttribute = new RImageAttribute(  );
		if ( attribute.getIconResource() != null ) imageAttribute.setIconResource( attribute.getIconResource() );
		// The bytes are Base64-encoded to fit in JSON text; for example, bytes 0x01 0x02 0x03
		// become "AQID".
		if ( attribute.getImageData() != null ) imageAttribute.setImageData( Base64.getEncoder().encodeToString( attribute.getImageData() ) );

		return imageAttribute;
	}

	public String getImageData() { return imageData; }
	public void setImageData(String imageData) { this.imageData = imageData; }
	
	public String getIconResource() { return iconResource; }
	public void setIconResource( String iconResource ) { this.iconResource = iconResource; }
	
	public String getContentType(){ return _t; }
	public void setContentType( String _t ){ this._t = _t; }
	
	@Override
	public ImageAttribute unmarshal() {
		ImageAttribute attribute = new ImageAttribute();
		if ( iconResource != null) attribute.setIconResource( iconResource );
		if ( imageData != null) attribute.setBase64ImageData( imageData );
		return attribute;
	}
}
