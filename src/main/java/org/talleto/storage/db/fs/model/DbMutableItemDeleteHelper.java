package org.talleto.storage.db.fs.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.MoreExecutors;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.storage.fs.VfsException;
import org.talleto.storage.fs.service.FileService;
import org.talleto.storage.fs.service.NodeMetaInfoService;
import org.talleto.storage.fs.service.PropertiesService;
import org.talleto.storage.fs.service.StatsService;
import org.talleto.storage.fs.service.WatchesService;
import org.jfrog.common.ExecutionUtils;
import org.jfrog.common.ExecutionUtils.RetryOptions;
import org.jfrog.common.RetryException;
import org.springframework.stereotype.Component;

/**
 * Helper class to abstract away the extra work needed to safely delete a mutable item
 *
 */
@Slf4j
@Component
public class DbMutableItemDeleteHelper {

    /**
     * Removes watches, properties and node meta info first, then stats and the node itself under a
     * write lock with retries. Any failure reaches the caller as a VfsException.
     */
    public void deleteItem(long id) {
        try {
            // Delete properties, watches and nodeMetaInfo before the nodes
            getWatchesService().deleteWatches(id);
            getPropertiesService().deleteProperties(id);
            getNodeMetaInfoService().deleteMetaInfo(id);

            // Delete the stats and the node under a write lock, retrying on failure
            RetryOptions retryOptions = RetryOptions.builder()
                    .numberOfRetries(3)
                    .failedLog("Delete item has failed due to: ${ERROR}. Not trying again")
                    .build();
            // Each attempt takes and releases its own lock, so a retry never holds an earlier
            // attempt's lock. Wrapping every exception, including a failure to lock, in
            // RetryException makes it count toward the three retries. The direct executor runs on
            // the calling thread, so get() blocks until the retries end.
            ExecutionUtils.retry(() -> {
                try (AutoCloseable lockNode = lockNodeForWrite(id)) {
                    getStatsService().deleteStats(id);
                    getFileService().deleteItem(id);
                } catch (Exception e) {
                    throw new RetryException("Failed to delete item with id '" + id + "': " + e.getMessage(), e);
                }
                return null;
            }, retryOptions, MoreExecutors.newDirectExecutorService()).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new VfsException("Delete operation interrupted for item id " + id, e);
        } catch (ExecutionException e) {
            log.error("Failed to delete item with id '{}'", id, e);
            // The full cause is logged above; the thrown exception keeps only its message.
            throw new VfsException(e.getMessage());
        }
    }

    /**
     * Locks the specified node for writing operation. A no-op lock is returned when locking for select before
     * deleting from nodes is disabled.
     *
     * @return A lock on the specified node, or a no-op lock
     */
    private AutoCloseable lockNodeForWrite(long id) throws SQLException {
        // The no-op lambda lets callers use try-with-resources the same way whether locking is on
        // or off.
        return ConstantValues.lockForSelectBeforeDeletingFromNodesEnabled.getBoolean() ?
                getFileService().lockNodeForWrite(id) :
                () -> {};
    }

    /**
     * Beans are looked up from the context on every call rather than injected, so tests can
     * override these getters.
     */
    @VisibleForTesting
    FileService getFileService() {
        return ContextHelper.get().beanForType(FileService.class);
    }

    @VisibleForTesting
    PropertiesService getPropertiesService() {
        return ContextHelper.get().beanForType(PropertiesService.class);
    }

    @VisibleForTesting
    WatchesService getWatchesService() {
        return ContextHelper.get().beanForType(WatchesService.class);
    }

    @VisibleForTesting
    StatsService getStatsService() {
        return ContextHelper.get().beanForType("statsServiceImpl", StatsService.class);
    }

    @VisibleForTesting
    NodeMetaInfoService getNodeMetaInfoService() {
        return ContextHelper.get().beanForType(NodeMetaInfoService.class);
    }
}
