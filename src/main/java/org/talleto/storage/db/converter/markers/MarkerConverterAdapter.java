/*
 * Runs database marker migrations during an upgrade by walking each MarkerConverterVersion
 * constant and, within it, each converter it returns, invoking those whose isInterested check
 * accepts the source and target versions. All invoked converters share one JdbcHelper taken from
 * the DbDetails given at construction. The adapter engages only for a non-null, non-current source
 * version.
 */
package org.talleto.storage.db.converter.markers;

import jakarta.annotation.Nullable;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.converter.ArtifactoryConverterAdapter;
import org.talleto.storage.db.converter.markers.version.MarkerConverterVersion;
import org.talleto.storage.db.converter.markers.version.MarkerMigrationConverter;
import org.talleto.storage.db.util.ArtifactoryDbUtils;
import org.talleto.version.CompoundVersionDetails;
import org.jfrog.converter.DbDetails;
import org.jfrog.storage.JdbcHelper;

public class MarkerConverterAdapter implements ArtifactoryConverterAdapter {

    private ArtifactoryHome artifactoryHome;
    private DbDetails dbDetails;

    public MarkerConverterAdapter(ArtifactoryHome artifactoryHome, DbDetails dbDetails) {
        this.artifactoryHome = artifactoryHome;
        this.dbDetails = dbDetails;
    }

    @Override
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
        JdbcHelper jdbcHelper = dbDetails.getJdbcHelper();
        // Converters run in enum declaration order, then in the order getConverters returns them
        // within each version.
        for (MarkerConverterVersion markerConverterVersion : MarkerConverterVersion.values()) {
            for (MarkerMigrationConverter migrationConverter : markerConverterVersion.getConverters()) {
                // Each converter filters on the versions itself, so one upgrade can run several
                // converters or none.
                if (migrationConverter.isInterested(source, target)) {
                    migrationConverter.convert(artifactoryHome, jdbcHelper);
                }
            }
        }
    }

    @Override
    public boolean isInterested(@Nullable CompoundVersionDetails source, CompoundVersionDetails target) {
        // Only run when upgrading from an existing, non-current version
        return source !=null && !source.isCurrent();
    }

    public void revert() {
    }

    @Override
    public void backup() {
        //Nothing
    }

    public void clean() {
        //Nothing
    }

    @Override
    public void assertConversionPrecondition(ArtifactoryHome home, CompoundVersionDetails fromVersion, CompoundVersionDetails toVersion) {
        // Verification uses the stored dbDetails and the constructor's home, not the home
        // argument.
        ArtifactoryDbUtils.verifyDbDetails(dbDetails, this.artifactoryHome);
    }
}
