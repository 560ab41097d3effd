package org.talleto.common.home;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;

/**
 * The home folder of this server node: settings under {@code etc/}, working files under {@code var/}.
 * One node, HA off unless {@code artifactory.ha.configured} is true.
 */
public class ArtifactoryHome {

    private static volatile ArtifactoryHome instance;

    private final File homeDir;
    private final ArtifactoryDbProperties dbProperties;

    public ArtifactoryHome(File homeDir) {
        this.homeDir = homeDir;
        this.dbProperties = ArtifactoryDbProperties.load(new File(homeDir, "etc/db.properties"));
    }

    public static ArtifactoryHome bind(File homeDir) {
        instance = new ArtifactoryHome(homeDir);
        return instance;
    }

    public static ArtifactoryHome get() {
        if (instance == null) {
            throw new IllegalStateException("Home folder is not bound");
        }
        return instance;
    }

    public File getVarDir() {
        return new File(homeDir, "var");
    }

    public ArtifactoryDbProperties getDBProperties() {
        return dbProperties;
    }

    public String getServerId() {
        return System.getProperty("artifactory.node.id", "node1");
    }

    public String getHaAwareHostId() {
        return getServerId();
    }

    public boolean isHaConfigured() {
        return ConstantValues.haConfigured.getBoolean();
    }

    public File getReleaseInitLockMarker() {
        return new File(getVarDir(), ".release.init.lock");
    }

    public static boolean isBound() {
        return instance != null;
    }

    /**
     * The HA settings of this node; null while HA is off.
     */
    public HaNodeProperties getHaNodeProperties() {
        return isHaConfigured() ? new HaNodeProperties(getServerId()) : null;
    }

    /**
     * The logging configuration text, {@code etc/logback.xml}; empty when the home has none.
     */
    public String getLogbackFile() {
        File logback = new File(homeDir, "etc/logback.xml");
        try {
            return logback.isFile() ? Files.readString(logback.toPath()) : "";
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + logback, e);
        }
    }
}
