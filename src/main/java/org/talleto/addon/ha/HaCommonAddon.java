package org.talleto.addon.ha;

/**
 * What the high-availability add-on does for the storage layer: tell the peer nodes of a cluster about changes.
 */
public interface HaCommonAddon {

    /**
     * Tells the peers that the transparent state of a repository changed.
     *
     * @param repoKey the changed key, or null when several changed (the peers reload all keys)
     */
    void propagateTransparentRepoCacheChange(String repoKey);
}
