/*
 * Unchecked exception that carries a message together with the underlying cause.
 */
package org.talleto.storage.db.security.service;

public class VersioningCacheException extends RuntimeException {

    public VersioningCacheException(String message, Throwable cause){
        super(message, cause);
    }
}
