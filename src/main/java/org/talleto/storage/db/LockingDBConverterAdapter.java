/*
 * Runs the same synchronous conversion as its parent, but only for versions whose converter is a
 * LockingDBSqlConverter.
 */
package org.talleto.storage.db;

import java.util.Arrays;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.version.converter.LockingDBSqlConverter;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbVersion;

public class LockingDBConverterAdapter extends DatabaseConverterAdapter {

    public LockingDBConverterAdapter(ArtifactoryHome artifactoryHome, DbDetails dbDetails) {
        super(artifactoryHome, dbDetails);
    }

    @Override
    protected DbVersion[] getDbVersions() {
        // Filters the parent's list, keeping its order; the result is empty if no converter
        // matches.
        return Arrays.stream(super.getDbVersions())
                .filter(dbVersion -> dbVersion.converter() instanceof LockingDBSqlConverter)
                .toArray(DbVersion[]::new);
    }

}
