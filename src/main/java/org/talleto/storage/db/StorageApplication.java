package org.talleto.storage.db;

import java.io.File;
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

import org.jfrog.storage.JFrogDataSource;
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
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.init.CommonDataSourceFactory;

/**
 * The start of the storage layer: binds the home folder, brings the database schema up to date, creates every bean
 * and sets the background services going. Callers then reach the services through {@link ContextHelper}.
 */
@Slf4j
public class StorageApplication {

    static final String BASE_SCHEMA = "schema/postgresql.sql";

    public static void main(String[] args) {
        start(new File(args.length > 0 ? args[0] : "home"));
    }

    /**
     * Starts the program on the home folder and returns its running context; a shutdown hook closes it.
     */
    public static AnnotationConfigApplicationContext start(File homeDir) {
        ArtifactoryHome home = ArtifactoryHome.bind(homeDir);
        JFrogDataSource dataSource = CommonDataSourceFactory.createDataSource(home.getDBProperties(), false);
        try {
            if (isEmptyDatabase(dataSource)) {
                log.info("Empty database: creating the schema");
                new ResourceDatabasePopulator(new ClassPathResource(BASE_SCHEMA)).execute(dataSource);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot prepare the database schema", e);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("dataSource", dataSource);
        context.getBeanFactory().registerSingleton("artifactoryHome", home);
        context.getEnvironment().getPropertySources().addLast(new MapPropertySource("constantValues",
                Arrays.stream(ConstantValues.values())
                        .collect(Collectors.toMap(ConstantValues::getPropertyName, c -> (Object) c.getString()))));
        context.register(StorageConfiguration.class);
        ContextHelper.bind(context);
        context.refresh();
        context.registerShutdownHook();
        context.getBeansOfType(ContextCreationListener.class).values().forEach(ContextCreationListener::onContextCreated);
        log.info("Storage layer started on {}", homeDir.getAbsolutePath());
        return context;
    }

    static boolean isEmptyDatabase(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema()")) {
            rs.next();
            return rs.getLong(1) == 0;
        }
    }

    @Configuration
    @ComponentScan("org.talleto.storage.db")
    @EnableScheduling
    @EnableTransactionManagement
    static class StorageConfiguration {

        @Bean
        ArtifactoryDbProperties artifactoryDbProperties(ArtifactoryHome home) {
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
            return new DataSourceTransactionManager(dataSource);
        }

        /**
         * The central configuration (only the DB lock setting of it), from the settings.
         */
        @Bean
        CentralConfigService centralConfigService() {
            return () -> new CentralConfigDescriptor(ConstantValues.dbLockForceNativeInAutoMode.getBoolean());
        }

        @Bean
        AddonsManager addonsManager() {
            return new AddonsManager(new SingleNodeHaCommonAddon());
        }
    }
}
