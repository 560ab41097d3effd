// Stand-in for the maker's library class org.jfrog.storage.concurrency.NativeDbDatasourceConfig.
package org.jfrog.storage.concurrency;

import org.jfrog.storage.DbProperties;

/**
 * Settings of the native lock provider: the database, the sleeps between lock attempts and the size of its own
 * connection pool (one connection per held lock).
 */
public record NativeDbDatasourceConfig(DbProperties dbProperties, long initialSleepMillis, long maxSleepMillis,
                                       int poolSize) {
}
