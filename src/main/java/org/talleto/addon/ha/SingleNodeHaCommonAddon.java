package org.talleto.addon.ha;

import lombok.extern.slf4j.Slf4j;

/**
 * The HA add-on of a server that runs as one node: there is no peer to tell.
 */
@Slf4j
public class SingleNodeHaCommonAddon implements HaCommonAddon {

    @Override
    public void propagateTransparentRepoCacheChange(String repoKey) {
        log.debug("Single node: no peer to notify of the transparent repo change of {}", repoKey == null ? "all keys" : repoKey);
    }
}
