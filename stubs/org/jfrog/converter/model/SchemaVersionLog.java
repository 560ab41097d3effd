// Stand-in for the maker's library class org.jfrog.converter.model.SchemaVersionLog.
package org.jfrog.converter.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A row of the converter log.
 */
@Data
@AllArgsConstructor
public class SchemaVersionLog {
    private String version;
    private ConverterApplyStatus status;
    private String productVersion;
    private String serverId;
}
