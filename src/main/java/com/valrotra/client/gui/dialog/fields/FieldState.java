package com.valrotra.client.gui.dialog.fields;

/**
 * A read-only state of an attribute field; can be captured and restored by a dialog.
 */
public interface FieldState {}
