// Stand-in for the maker's library class org.jfrog.converter.DbConverter.
package org.jfrog.converter;

import org.jfrog.converter.model.ChangeLogContext;

public interface DbConverter {

    String description();

    /**
     * Runs the conversion on the context's connection; failures are reported in the result.
     */
    DbConverterResult convert(ChangeLogContext context);
}
