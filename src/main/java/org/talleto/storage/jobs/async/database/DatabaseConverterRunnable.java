/*
 * Runs pending asynchronous database converters while holding the HA init lock. The lock is
 * acquired first. getDbVersions then computes the SEQ_ASYNC converters still due for this server,
 * those are executed toward the target version, and the lock is released in a finally block. Any
 * failure surfaces as DbConverterRuntimeException.
 */
package org.talleto.storage.jobs.async.database;

import com.google.common.annotations.VisibleForTesting;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.locks.service.HaInitLock;
import org.talleto.storage.db.version.ArtifactoryDBVersion;
import org.talleto.util.CollectionUtils;
import org.talleto.version.CompoundVersionDetails;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbConverterRuntimeException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.util.DbConverterUtil;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * Executes the async database converters.
 */

@Slf4j
public class DatabaseConverterRunnable implements Runnable {

    private final ArtifactoryHome artifactoryHome;
    private final CompoundVersionDetails targetVersion;
    private final JdbcHelper jdbcHelper;
    private final HaInitLock haInitLock;

    public static final String ARTIFACTORY_ASYNC_CONVERTER_LOCK_KEY = "artifactory_async_converter";

    public DatabaseConverterRunnable(ArtifactoryHome artifactoryHome, CompoundVersionDetails targetVersion,
                                     JdbcHelper jdbcHelper, HaInitLock haInitLock) {
        this.artifactoryHome = artifactoryHome;
        this.targetVersion = targetVersion;
        this.jdbcHelper = jdbcHelper;
        this.haInitLock = haInitLock;
    }

    @Override
    public void run() {
        log.info("Starting Async converter thread.");

        // If the lock cannot be acquired, the thread exits without running converters and without
        // entering the try, so nothing is released.
        if (!haInitLock.acquire()) {
            return;
        }

        DbType dbType = artifactoryHome.getDBProperties().getDbType();
        try {
            List<DbVersion> dbVersions = getDbVersions(dbType, jdbcHelper);
            // This early return still passes through the finally block below.
            if (CollectionUtils.isNullOrEmpty(dbVersions)) {
                log.info("No async database converters were scheduled to run.");
                return;
            }

            log.info("Found {} database convertors to run.", dbVersions.size());
            DbConverterUtil.executeConverters(new DbDetails(dbType, jdbcHelper), dbVersions,
                    targetVersion.getVersionName(), artifactoryHome.getServerId());

            log.info("Async database conversion completed.");
        } catch (Exception e) {
            // A DbConverterRuntimeException from getDbVersions is wrapped again here, so its cause
            // sits one level deeper.
            throw new DbConverterRuntimeException(e.getMessage(), e);
        } finally {
            // Release depends only on HA being configured, and reaching this point already implies
            // that acquire succeeded.
            if (artifactoryHome.isHaConfigured()) {
                haInitLock.release();
            }
        }
    }

    @VisibleForTesting
    List<DbVersion> getDbVersions(DbType dbType, JdbcHelper jdbcHelper) {
        List<DbVersion> dbVersions;
        try {
            // Candidates are ArtifactoryDBVersion's SEQ_ASYNC converters; DbConverterUtil chooses
            // among them for this server id, with an empty DbVersion array as its third argument.
            dbVersions = DbConverterUtil
                    .calculateDbVersionsForExecution(new DbDetails(dbType, jdbcHelper), artifactoryHome.getServerId(),
                            new DbVersion[]{}, ArtifactoryDBVersion.get(ConverterExecutionType.SEQ_ASYNC));
        } catch (DbConverterExecutionException | SQLException e) {
            // Checked failures become unchecked so that run handles them like any other exception.
            throw new DbConverterRuntimeException("Error during dbVersions calculations", e);
        }
        return dbVersions;
    }
}
