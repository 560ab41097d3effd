/*
 * Minimum PostgreSQL versions, compared against the server's server_version_num value by the
 * PostgreSQL suspendable converter.
 */
package org.talleto.storage.db.version.converter.validconversion;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jfrog.storage.DbType;

@RequiredArgsConstructor
@Getter
public enum ValidPsqlConversionVersion {
    PSQL_10(DbType.POSTGRESQL, 100000), VALID_VERSION(DbType.POSTGRESQL, 0);

    private final DbType dbType;
    private final long dbVersion;
}
