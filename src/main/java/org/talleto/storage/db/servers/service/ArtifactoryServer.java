package org.talleto.storage.db.servers.service;

import lombok.Value;

/**
 * A server node of the cluster.
 */
@Value
public class ArtifactoryServer {
    String artifactoryVersion;
}
