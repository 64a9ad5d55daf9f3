package com.valrotra.datamodel;

import java.io.Serializable;

/**
 * An identifier of some type, written as { "type": ..., "value": ... }.
 */
public class IdentifierAttribute implements Serializable {

	private static final long serialVersionUID = 8306547461306221702L;

	private String type;
	private String value;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
