/*
 * Unchecked failure type; the storage services here wrap each caught SQLException in it with a
 * message and the original as cause.
 */
package org.talleto.storage;

/**
 * Unchecked failure of a storage operation.
 */
public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
