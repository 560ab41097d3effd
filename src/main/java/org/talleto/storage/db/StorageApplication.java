/*
 * Prepares the database before any Spring bean exists, then builds the context on top of it. A
 * plain pooled data source and JdbcHelper do the schema work. An empty database gets the base
 * script and a version log marking each DB version skipped. A used database has its stored version
 * read, then passes through the locking and database converters. Only then is the context created,
 * with the same data source and home registered as singletons and the constants as properties.
 * After refresh, creation listeners are notified, and last the asynchronous converter runs with
 * the source version computed before any schema change.
 */
package org.talleto.storage.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbSchemaVersionLogDao;
import org.jfrog.converter.model.ConverterApplyStatus;
import org.jfrog.converter.model.SchemaVersionLog;
import org.jfrog.storage.JFrogDataSource;
import org.jfrog.storage.JdbcHelper;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.SingleNodeHaCommonAddon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.converter.ArtifactoryConverterAdapter;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.fs.dao.ConfigHistoryDao;
import org.talleto.storage.db.fs.dao.VersionHistoryDao;
import org.talleto.storage.db.init.CommonDataSourceFactory;
import org.talleto.storage.db.version.ArtifactoryDBVersion;
import org.talleto.version.ArtifactoryServiceVersion;
import org.talleto.version.ArtifactoryServiceVersionProvider;
import org.talleto.version.CompoundVersionDetails;

/**
 * The start of the storage layer: binds the home folder, brings the database schema up to date, creates every bean
 * and sets the background services going. Callers then reach the services through {@link ContextHelper}.
 */
@Slf4j
public class StorageApplication {

    /**
     * Read from the classpath and run only when isEmptyDatabase finds no tables;
     * recordNewInstallation then logs every DB version as skipped, so this script alone must give
     * the running version's schema.
     */
    static final String BASE_SCHEMA = "schema/postgresql.sql";

    public static void main(String[] args) {
        // The first argument names the home folder; with no arguments a folder called home,
        // relative to the working directory, is used.
        start(new File(args.length > 0 ? args[0] : "home"));
    }

    /**
     * Starts the program on the home folder and returns its running context; a shutdown hook closes it.
     */
    public static AnnotationConfigApplicationContext start(File homeDir) {
        ArtifactoryHome home = ArtifactoryHome.bind(homeDir);
        // Built with the main pool size, outside Spring, so the schema can be prepared first; the
        // same object later becomes the dataSource singleton.
        JFrogDataSource dataSource = CommonDataSourceFactory.createDataSource(home.getDBProperties(), false);
        JdbcHelper jdbcHelper = new JdbcHelper(dataSource);
        CompoundVersionDetails running = CompoundVersionDetails.running();
        CompoundVersionDetails source;
        try {
            if (isEmptyDatabase(dataSource)) {
                log.info("Empty database: creating the schema");
                new ResourceDatabasePopulator(new ClassPathResource(BASE_SCHEMA)).execute(dataSource);
                // A fresh install has no source version, so the asynchronous converter later
                // receives null as its source.
                source = null;
                recordNewInstallation(home, jdbcHelper, running);
            } else {
                // Null when db_properties has no row or its version string does not resolve; the
                // converters below then get null as the source.
                source = storedVersion(jdbcHelper);
                DbDetails dbDetails = new DbDetails(home.getDBProperties().getDbType(), jdbcHelper);
                // The locking converter runs before the database converter, and both finish before
                // any bean is created.
                convert(new LockingDBConverterAdapter(home, dbDetails), home, source, running);
                convert(new DatabaseConverterAdapter(home, dbDetails), home, source, running);
                // The stored version is rewritten only after both conversions succeed and only
                // when it is older. For example, stored 7.1 with running 7.2 stores 7.2, while
                // equal versions, or a null source, leave db_properties as it is.
                if (source != null && source.before(running)) {
                    storeVersion(home, jdbcHelper, running);
                }
            }
        } catch (SQLException | IOException e) {
            // A failed schema step ends startup here, before any context exists.
            throw new IllegalStateException("Cannot prepare the database schema", e);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registered before refresh so configuration methods can take them as parameters, as
        // artifactoryDbProperties takes the home and transactionManager takes the data source.
        context.getBeanFactory().registerSingleton("dataSource", dataSource);
        context.getBeanFactory().registerSingleton("artifactoryHome", home);
        // Each constant becomes a property under its property name, with its string value, added
        // last so it has the lowest precedence. A duplicate property name or a null value makes
        // toMap throw, failing startup.
        context.getEnvironment().getPropertySources().addLast(new MapPropertySource("constantValues",
                Arrays.stream(ConstantValues.values())
                        .collect(Collectors.toMap(ConstantValues::getPropertyName, c -> c.getString()))));
        context.register(StorageConfiguration.class);
        // Bound before refresh, so the context it holds is not yet refreshed at this point.
        ContextHelper.bind(context);
        context.refresh();
        context.registerShutdownHook();
        // Listeners run only after refresh has created every singleton; an exception from one
        // stops the ones after it and propagates out of start.
        context.getBeansOfType(ContextCreationListener.class).values().forEach(ContextCreationListener::onContextCreated);
        // The asynchronous conversion runs only once the context is up and the listeners have run.
        convert(new AsyncDatabaseConverterAdapter(home), home, source, running);
        log.info("Storage layer started on {}", homeDir.getAbsolutePath());
        return context;
    }

    /**
     * Runs the conversion if the adapter is interested in the move from the source version to the running one.
     */
    static void convert(ArtifactoryConverterAdapter adapter, ArtifactoryHome home, CompoundVersionDetails source,
            CompoundVersionDetails running) {
        // The precondition is asserted even when the adapter is not interested, so it can stop
        // startup regardless.
        adapter.assertConversionPrecondition(home, source, running);
        if (adapter.isInterested(source, running)) {
            // The backup is taken before the conversion changes anything.
            adapter.backup();
            adapter.convert(source, running);
        }
    }

    /**
     * A new database has the schema of the running version: every DB version is recorded as not to be run.
     */
    static void recordNewInstallation(ArtifactoryHome home, JdbcHelper jdbcHelper, CompoundVersionDetails running)
            throws SQLException, IOException {
        DbSchemaVersionLogDao logDao = new DbSchemaVersionLogDao(jdbcHelper, home.getDBProperties().getDbType());
        for (ArtifactoryDBVersion version : ArtifactoryDBVersion.values()) {
            // One SKIPPED row per DB version, tagged with the running version name and this
            // server's id.
            logDao.insert(new SchemaVersionLog(version.version(), ConverterApplyStatus.SKIPPED,
                    running.getVersionName(), home.getServerId()), null);
        }
        // Then db_properties and the histories get the running version, as after an upgrade.
        storeVersion(home, jdbcHelper, running);
    }

    /**
     * The version the database was last used with, or null when none is stored.
     */
    static CompoundVersionDetails storedVersion(JdbcHelper jdbcHelper) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT artifactory_version FROM db_properties")) {
            // Only the first row is read. A string that the provider maps to null is handled the
            // same as a missing row.
            ArtifactoryServiceVersion version = rs.next() ? ArtifactoryServiceVersionProvider.get(rs.getString(1)) : null;
            return version == null ? null : new CompoundVersionDetails(version);
        }
    }

    /**
     * Stores the running version and adds it to the version history, with the configuration stored now.
     */
    static void storeVersion(ArtifactoryHome home, JdbcHelper jdbcHelper, CompoundVersionDetails running)
            throws SQLException, IOException {
        // Deleting before inserting keeps db_properties at a single row, which storedVersion
        // relies on by reading only the first.
        jdbcHelper.executeUpdate("DELETE FROM db_properties");
        jdbcHelper.executeUpdate("INSERT INTO db_properties (artifactory_version) VALUES (?)",
                running.getVersionName());
        ConfigHistoryDao configHistoryDao = new ConfigHistoryDao(jdbcHelper);
        // When no configuration could be saved, an empty entry with the logback file is stored
        // instead, so the version row below still has a configuration.
        if (!configHistoryDao.saveConfigHistory(home)) {
            // No configuration is stored yet: the version refers to an empty one.
            configHistoryDao.insert("", "", home.getLogbackFile());
        }
        // The running version name is passed as both arguments.
        new VersionHistoryDao(jdbcHelper, home).insert(running.getVersionName(), running.getVersionName());
    }

    static boolean isEmptyDatabase(DataSource dataSource) throws SQLException {
        // Counts only tables in the connection's current schema; tables in other schemas do not
        // make the database non-empty.
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema()")) {
            // count(*) returns exactly one row, so next() is not checked.
            rs.next();
            return rs.getLong(1) == 0;
        }
    }

    /**
     * Scans org.talleto.storage.db, so the DAOs and services in that package become beans, and
     * turns on scheduled methods and transactional proxies.
     */
    @Configuration
    @ComponentScan("org.talleto.storage.db")
    @EnableScheduling
    @EnableTransactionManagement
    static class StorageConfiguration {

        @Bean
        ArtifactoryDbProperties artifactoryDbProperties(ArtifactoryHome home) {
            // Taken from the registered home, so beans such as DbServiceImpl see the same
            // properties that built the data source.
            return home.getDBProperties();
        }

        @Bean
        MeterRegistry meterRegistry() {
            SimpleMeterRegistry registry = new SimpleMeterRegistry();
            // Cache metrics are published to the global registry; the program's registry receives them too.
            Metrics.addRegistry(registry);
            return registry;
        }

        @Bean
        DataSourceTransactionManager transactionManager(JFrogDataSource dataSource) {
            // Manages transactions on the same data source used for the schema work.
            return new DataSourceTransactionManager(dataSource);
        }

        /**
         * The central configuration (only the DB lock setting of it), from the settings.
         */
        @Bean
        CentralConfigService centralConfigService() {
            // The descriptor is built anew on each call, from the constant's value at that moment.
            return () -> new CentralConfigDescriptor(ConstantValues.dbLockForceNativeInAutoMode.getBoolean());
        }

        @Bean
        AddonsManager addonsManager() {
            return new AddonsManager(new SingleNodeHaCommonAddon());
        }
    }
}
