package com.valrotra.datamodel;

/**
 * An identifier of some type, written as { "type": ..., "value": ... }; the service documentation
 * describes parameters of this type in that form.
 */
public class IdentifierAttribute {
}
