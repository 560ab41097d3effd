package org.talleto.converter;

/**
 * Thrown when a converter cannot run because something it needs is missing.
 */
public class ConverterPreconditionException extends RuntimeException {

    public ConverterPreconditionException(String message) {
        super(message);
    }
}
