/*
 * Unchecked exception signalling a failed database conversion step, built from a message and
 * optionally an underlying cause.
 */
package org.talleto.storage.db.conversion;

public class DbConversionException extends RuntimeException {
    public DbConversionException(String message, Exception e) {
        super(message, e);
    }

    public DbConversionException(String message) {
        super(message);
    }
}
