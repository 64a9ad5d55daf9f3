/*
 * Checked exception carrying only a message describing a failed validation.
 */
package com.valrotra.datamodel;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
