// Stand-in for the maker's library class org.jfrog.converter.DbConverterResult.
package org.jfrog.converter;

import org.jfrog.converter.model.ConverterApplyStatus;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DbConverterResult {
    private ConverterApplyStatus status;
    private Exception exception;
}
