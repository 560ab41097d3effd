/*
 * Schedules the asynchronous (SEQ_ASYNC) database conversions to run on a background thread
 * instead of running them inside the upgrade. convert fetches the JdbcHelper bean and builds a
 * single-thread scheduler. It schedules one DatabaseConverterRunnable with the home, the target
 * version, that helper and a polling HA init lock, after the delay from getMinutesDelay, and then
 * shuts the scheduler down. isInterested always answers true, so this adapter takes part in every
 * conversion. getDbVersions works out which async versions are still to be run for this server.
 */
package org.talleto.storage.db;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.converter.ArtifactoryConverterAdapter;
import org.talleto.converter.ConverterPreconditionException;
import org.talleto.storage.db.locks.service.HaInitLock;
import org.talleto.storage.db.locks.service.HaInitLockFactory;
import org.talleto.storage.db.locks.service.HaInitLockType;
import org.talleto.storage.db.version.ArtifactoryDBVersion;
import org.talleto.storage.jobs.async.database.DatabaseConverterRunnable;
import org.talleto.util.AolUtils;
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
public class AsyncDatabaseConverterAdapter implements ArtifactoryConverterAdapter {

    private final ArtifactoryHome artifactoryHome;

    public AsyncDatabaseConverterAdapter(ArtifactoryHome artifactoryHome) {
        this.artifactoryHome = artifactoryHome;
    }

    @Override
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
        JdbcHelper jdbcHelper = ContextHelper.get().beanForType(JdbcHelper.class);
        ScheduledExecutorService executorService = getScheduledExecutorService();

        try {
            executorService.schedule(new DatabaseConverterRunnable(artifactoryHome, target, jdbcHelper,
                    getAsyncConversionLock()), getMinutesDelay(), TimeUnit.MINUTES);
            // shutdown only stops new tasks; the pool from Executors.newScheduledThreadPool keeps
            // already scheduled delayed tasks by default, so the converter still runs after the
            // delay and the thread can then end.
            executorService.shutdown();
        } catch (Exception e) {
            log.error("An error occurred: {}.", e.getMessage());
            log.debug("An error occurred", e);
        }
    }

    /**
     * Returns the list of async {@link DbVersion}s that are to be executed.
     *
     * @param dbType Type of the database
     */
    @VisibleForTesting
    List<DbVersion> getDbVersions(DbType dbType, JdbcHelper jdbcHelper) {
        try {
            return DbConverterUtil.calculateDbVersionsForExecution(new DbDetails(dbType, jdbcHelper),
                    artifactoryHome.getServerId(), new DbVersion[0],
                    ArtifactoryDBVersion.get(ConverterExecutionType.SEQ_ASYNC));
        } catch (DbConverterExecutionException | SQLException e) {
            // Wraps both checked exceptions in the unchecked DbConverterRuntimeException, so
            // callers need not declare them.
            throw new DbConverterRuntimeException("Error during dbVersions calculations", e);
        }
    }

    int getMinutesDelay() {
        // The delay stays 0, meaning immediate execution, unless both the AOL check and the delay
        // flag are true.
        int minForDelay = 0;
        if (AolUtils.isAol() && ConstantValues.delayDbAsyncConvertorsExecution.getBoolean()) {
            // The upper bound is exclusive, so the delay is 1 to 99 minutes; for example, a draw
            // of 37 schedules the run 37 minutes after convert.
            minForDelay = RandomUtils.nextInt(1, 100);
            log.info("Async converter will run in {} minutes", minForDelay);
        }
        return minForDelay;
    }

    @NonNull
    protected ScheduledExecutorService getScheduledExecutorService() {
        return Executors.newScheduledThreadPool(1);
    }

    @Override
    public boolean isInterested(@Nullable CompoundVersionDetails source, CompoundVersionDetails target) {
        return true;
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
            CompoundVersionDetails toVersion) throws ConverterPreconditionException {
        // Checks the home given to the constructor, not the home parameter.
        if (artifactoryHome == null) {
            throw new ConverterPreconditionException("Artifactory home is missing");
        }
        if (artifactoryHome.getDBProperties() == null) {
            throw new ConverterPreconditionException("DbProperties is missing");
        }
    }

    private HaInitLock getAsyncConversionLock() {
        // The lock is named artifactory_async_converter, uses polling, and its supplier always
        // returns true.
        return HaInitLockFactory.createLock("artifactory_async_converter", HaInitLockType.POLLING, () -> true);
    }
}
