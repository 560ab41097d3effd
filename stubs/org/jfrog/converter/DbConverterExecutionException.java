// Stand-in for the maker's library class org.jfrog.converter.DbConverterExecutionException.
package org.jfrog.converter;

public class DbConverterExecutionException extends Exception {

    public DbConverterExecutionException(String message) {
        super(message);
    }

    public DbConverterExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbConverterExecutionException(DbVersion dbVersion, Exception cause) {
        super("Converter " + dbVersion.version() + " failed: " + cause.getMessage(), cause);
    }
}
