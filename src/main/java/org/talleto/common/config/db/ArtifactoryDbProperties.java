package org.talleto.common.config.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import org.jfrog.storage.DbProperties;
import org.jfrog.storage.DbType;

/**
 * The database settings of the home folder: {@code etc/db.properties} with {@code type}, {@code url},
 * {@code username} and {@code password}.
 */
public class ArtifactoryDbProperties extends DbProperties {

    private String allowNonPg;

    public ArtifactoryDbProperties(DbType dbType, String connectionUrl, String username, String password) {
        super(dbType, connectionUrl, username, password);
    }

    public static ArtifactoryDbProperties load(File dbPropertiesFile) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(dbPropertiesFile.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read database settings " + dbPropertiesFile, e);
        }
        ArtifactoryDbProperties dbProperties = new ArtifactoryDbProperties(
                DbType.valueOf(properties.getProperty("type", "postgresql").trim().toUpperCase(Locale.ROOT)),
                properties.getProperty("url").trim(), properties.getProperty("username"),
                properties.getProperty("password"));
        dbProperties.allowNonPg = properties.getProperty("allowNonPostgresql");
        return dbProperties;
    }

    /**
     * Setting {@code allowNonPostgresql}: whether another database than PostgreSQL may be used; empty when unset.
     */
    public Optional<Boolean> allowNonPgFlag() {
        return Optional.ofNullable(allowNonPg).map(value -> Boolean.parseBoolean(value.trim()));
    }
}
