package org.talleto.storage.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.config.db.ArtifactoryDbProperties;

/**
 * Starts the program once per test JVM on a fresh test database beside the one of the shipped settings, and gives
 * the tests its beans as callers reach them.
 */
public abstract class StorageTestBase {

    protected static final File HOME = new File("target/test-home");
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startProgram() throws Exception {
        if (context == null) {
            // Settings of the monitors that the tests watch.
            System.setProperty("artifactory.metrics.enabled", "true");
            System.setProperty("artifactory.query-monitor.large-results.enabled", "true");
            System.setProperty("artifactory.query-monitor.large-results.rows-threshold", "50");
            createTestDatabase();
            context = StorageApplication.start(HOME);
        }
    }

    /**
     * Stops the program and starts it again on the same home and database.
     */
    protected static AnnotationConfigApplicationContext restart() {
        context.close();
        context = StorageApplication.start(HOME);
        return context;
    }

    protected static <T> T bean(Class<T> type) {
        return ContextHelper.get().beanForType(type);
    }

    protected static AnnotationConfigApplicationContext context() {
        return context;
    }

    private static void createTestDatabase() throws IOException, SQLException {
        ArtifactoryDbProperties shipped = ArtifactoryDbProperties.load(new File("home/etc/db.properties"));
        String shippedDb = shipped.getConnectionUrl().substring(shipped.getConnectionUrl().lastIndexOf('/') + 1);
        // One database per work folder, so that two checkouts can run their tests at once.
        String testDb = (shippedDb + "_test_" + new File("").getAbsoluteFile().getName())
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        try (Connection connection = DriverManager.getConnection(shipped.getConnectionUrl(), shipped.getUsername(),
                shipped.getPassword()); Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + testDb + " WITH (FORCE)");
            statement.execute("CREATE DATABASE " + testDb);
        }
        File etc = new File(HOME, "etc");
        etc.mkdirs();
        String url = shipped.getConnectionUrl().substring(0, shipped.getConnectionUrl().lastIndexOf('/') + 1) + testDb;
        Files.writeString(new File(etc, "db.properties").toPath(), "type=postgresql\nurl=" + url + "\nusername="
                + shipped.getUsername() + "\npassword=" + shipped.getPassword() + "\n");
    }
}
