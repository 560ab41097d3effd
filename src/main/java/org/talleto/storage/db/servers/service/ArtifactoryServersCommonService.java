package org.talleto.storage.db.servers.service;

import java.util.List;

import org.springframework.stereotype.Service;
import org.talleto.version.ArtifactoryServiceVersionProvider;

/**
 * The server nodes of the cluster. Stand-in for the host program's server registry: this node is the only one it
 * knows, and it runs the newest release this storage layer knows.
 */
@Service
public class ArtifactoryServersCommonService {

    public List<ArtifactoryServer> getAllArtifactoryServers() {
        ArtifactoryServiceVersionProvider[] known = ArtifactoryServiceVersionProvider.values();
        return List.of(new ArtifactoryServer(known[known.length - 1].get().getVersion()));
    }
}
