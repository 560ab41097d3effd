// Stand-in for the maker's library class org.jfrog.converter.DbConverterRuntimeException.
package org.jfrog.converter;

public class DbConverterRuntimeException extends RuntimeException {

    public DbConverterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
