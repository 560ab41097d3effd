/*
 * Mutable Lombok @Data bean; Lombok generates accessors, equals, hashCode and toString.
 */
package org.talleto.storage.db.aql.sql.builder.query.aql;

import lombok.Data;

@Data
public class TransitiveMetadata {

    private int transitiveDepth;

    private boolean isTransitive = false;

    private String baseRepoName;
}
