/*
 * Runs the synchronous (SEQ_SYNC) database conversions as part of an upgrade. convert takes the
 * database type from the home's DB properties and the JdbcHelper from the given DbDetails.
 * DbConverterUtil then gets the sync versions already applied for the source version, the list
 * from getDbVersions, the target version name and the server id. isInterested limits this to
 * upgrades from an older, non-current source, and subclasses narrow the set of versions by
 * overriding getDbVersions.
 */
package org.talleto.storage.db;

import jakarta.annotation.Nullable;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.converter.ArtifactoryConverterAdapter;
import org.talleto.storage.db.util.ArtifactoryDbUtils;
import org.talleto.storage.db.version.ArtifactoryDBVersion;
import org.talleto.version.CompoundVersionDetails;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbConverterRuntimeException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.util.DbConverterUtil;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

@Slf4j
public class DatabaseConverterAdapter implements ArtifactoryConverterAdapter {

    private final ArtifactoryHome artifactoryHome;
    private final DbDetails dbDetails;

    public DatabaseConverterAdapter(ArtifactoryHome artifactoryHome, DbDetails dbDetails) {
        this.artifactoryHome = artifactoryHome;
        this.dbDetails = dbDetails;
    }

    @Override
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
        ArtifactoryDbProperties dbProperties = artifactoryHome.getDBProperties();
        JdbcHelper jdbcHelper = dbDetails.getJdbcHelper();
        DbType dbType = dbProperties.getDbType();
        try {
            // Builds a new DbDetails from the type in the properties and the helper from the
            // stored dbDetails, rather than passing the stored one.
            DbConverterUtil.calculateAndExecute(new DbDetails(dbType, jdbcHelper),
                    ArtifactoryDBVersion.getAlreadyApplied(source, ConverterExecutionType.SEQ_SYNC),
                    getDbVersions(), target.getVersionName(), artifactoryHome.getServerId());
        } catch (DbConverterExecutionException | SQLException e) {
            // Keeps the cause but exposes it as an unchecked exception.
            throw new DbConverterRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isInterested(@Nullable CompoundVersionDetails source, CompoundVersionDetails target) {
        // A null source gives false, as does a current source or one not before the target; only
        // an older, non-current source gives true.
        return source != null && !source.isCurrent() && source.before(target);
    }

    public void revert() {

    }

    @Override
    public void backup() {

    }

    public void clean() {

    }

    @Override
    public void assertConversionPrecondition(ArtifactoryHome home, CompoundVersionDetails fromVersion,
            CompoundVersionDetails toVersion) {
        // Checks the stored dbDetails against the stored home; the home and version parameters are
        // not used.
        ArtifactoryDbUtils.verifyDbDetails(dbDetails, artifactoryHome);
    }

    /**
     * Hook for subclasses; the default is the full SEQ_SYNC list.
     */
    protected DbVersion[] getDbVersions() {
        return ArtifactoryDBVersion.get(ConverterExecutionType.SEQ_SYNC);
    }
}
