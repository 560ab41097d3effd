package org.talleto.storage.db.monitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.home.ArtifactoryHome;

/**
 * Node-local filesystem marker tracking the boot lifecycle of a node. Lives at
 * {@code /storage/dirty.<node-id>.flag}. A marker still present from a previous run indicates
 * that run did not shut down cleanly.
 */
@Slf4j
final class DirtyShutdownMarker {

    /**
     * Absolute path, independent of the Artifactory home directory.
     */
    private static final String DIR = "/storage";
    private static final String PREFIX = "dirty.";
    private static final String SUFFIX = ".flag";

    private DirtyShutdownMarker() {}

    /**
     * Returns a {@link File} handle for the current node's marker. Does not create the file.
     * Returns {@code null} if the node-id cannot be resolved.
     */
    static File getMarkerForCurrentNode() {
        try {
            // The node id in the file name keeps markers of different HA nodes apart when they
            // share the directory.
            String nodeId = ArtifactoryHome.get().getHaAwareHostId();
            return new File(DIR, PREFIX + nodeId + SUFFIX);
        } catch (Exception e) {
            log.warn("Cannot resolve dirty-shutdown marker path", e);
            return null;
        }
    }

    /**
     * Attempts to create the marker file atomically (via {@link File#createNewFile()}).
     * Returns {@code true} if the file was actually created by this call; {@code false} if it
     * already existed, the handle is {@code null} or creation failed.
     */
    static boolean createIfAbsent(File markerFile) {
        if (markerFile == null) {
            return false;
        }
        try {
            // createNewFile checks and creates in one step. A false result means a marker was left
            // behind, which is how an unclean previous run shows up.
            return markerFile.createNewFile();
        } catch (IOException e) {
            log.warn("Cannot create dirty-shutdown marker: {}", markerFile.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Deletes the marker file if it exists.
     */
    static void deleteIfExists(File markerFile) {
        if (markerFile == null) {
            return;
        }
        try {
            // A missing file is not an error, so deleting twice is harmless.
            Files.deleteIfExists(markerFile.toPath());
        } catch (IOException e) {
            log.warn("Cannot delete dirty-shutdown marker: {}", markerFile.getAbsolutePath(), e);
        }
    }
}
