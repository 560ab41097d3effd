/*
 * Picks, on each acquireLock call, between the native and the table-based DB lock services and
 * forwards the call to the one it picked. Native wins when the central config forces it in auto
 * mode, or when every registered server runs a version at or after the native service's supported
 * version; otherwise table-based is used. The choice is kept in dbLocksService, which starts as
 * table-based. Through Lombok's @Delegate that field also receives every DbLocksService method not
 * listed in ExcludedMethods, so those calls go to whichever service the most recent acquireLock
 * picked.
 */
package org.talleto.storage.db.locks.service;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.version.ArtifactoryServiceVersion;
import org.talleto.version.ArtifactoryServiceVersionProvider;
import org.jfrog.common.config.diff.DataDiff;

@Slf4j
class AutoDbLocksService implements DbLocksService {
    private final NativeDbLocksService nativeDbLocksService;
    private final JFrogTableBasedDbLocksService tableBasedDbLocksService;
    private final ArtifactoryServersCommonService artifactoryServersCommonService;
    private final CentralConfigService centralConfigService;
    /**
     * Reassigned only inside acquireLock; the delegated methods read whatever value it holds at
     * the time of the call.
     */
    @Delegate(excludes = ExcludedMethods.class)
    private DbLocksService dbLocksService;

    public AutoDbLocksService(JFrogTableBasedDbLocksService tableBasedDbLocksService, NativeDbLocksService nativeDbLocksService, ArtifactoryServersCommonService artifactoryServersCommonService, CentralConfigService centralConfigService) {
        this.nativeDbLocksService = nativeDbLocksService;
        this.tableBasedDbLocksService = tableBasedDbLocksService;
        this.artifactoryServersCommonService = artifactoryServersCommonService;
        this.dbLocksService = tableBasedDbLocksService; // Default to table based
        this.centralConfigService = centralConfigService;
    }

    @Override
    public void acquireLock(String category, String key, String owner, long timeout, TimeUnit timeUnit) throws TimeoutException {
        // Both criteria are checked again on every call, including a scan of all servers. If a
        // server with an older version joins, the next acquire therefore switches back to
        // table-based.
        if (isForceNativeInAutoMode() || checkIfAllServersSupportNative()) {
            // Compares references, so the switch is logged and assigned only when the choice
            // actually changes.
            if (dbLocksService != nativeDbLocksService) {
                log.info("Criteria for native DB locks met. All servers support native locks: '{}', force native in auto mode: '{}'. Switching.",
                        checkIfAllServersSupportNative(), isForceNativeInAutoMode());
                dbLocksService = nativeDbLocksService;
            }
        } else {
            if (dbLocksService != tableBasedDbLocksService) {
                log.info("Criteria for native DB locks not met. Falling back to table based mechanism.");
                dbLocksService = tableBasedDbLocksService;
            }
        }
        dbLocksService.acquireLock(category, key, owner, timeout, timeUnit);
    }

    private boolean isForceNativeInAutoMode() {
        return centralConfigService.getDescriptor().isForceNativeDbLocksMechanismInAutoMode();
    }

    /**
     * Returns true for an empty server list, because allMatch on an empty stream is true. A server
     * whose version, or the supported version itself, cannot be resolved by the provider counts as
     * not supporting native locks.
     */
    private boolean checkIfAllServersSupportNative() {
        return artifactoryServersCommonService.getAllArtifactoryServers()
                .stream()
                .allMatch(artifactoryServer -> {
                    ArtifactoryServiceVersion serviceVersion = ArtifactoryServiceVersionProvider.get(artifactoryServer.getArtifactoryVersion());
                    ArtifactoryServiceVersion supportedVersion = ArtifactoryServiceVersionProvider.get(nativeDbLocksService.getSupportedVersion());
                    if (serviceVersion == null || supportedVersion == null) {
                        return false;
                    }
                    return serviceVersion.afterOrEqual(supportedVersion);
                });
    }

    /**
     * Methods listed here are left out of Lombok's generated delegation. acquireLock is
     * implemented above; the rest are not forwarded to the chosen service.
     */
    private interface ExcludedMethods {
        void acquireLock(String category, String key, String owner, long timeout, TimeUnit timeUnit) throws TimeoutException;

        void init();

        void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> diffs);

        void destroy();

        boolean isInterested();

        void convert();
    }
}
