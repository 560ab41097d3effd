/*
 * Implements cluster-wide locks as rows of the distributed_locks table, keyed by category and lock
 * key, on a data source this instance owns. acquireLock polls for the row, tries to insert it when
 * absent, and backs off between tries. A successful insert is also recorded in heldLocks, the
 * in-memory map read by isLockedByMe, the stuck-thread sweep and the locking-map queries. The
 * unlock methods delete rows and drop the matching map entries, so map and table agree only for
 * locks taken and freed through this instance.
 */
package org.talleto.storage.db.locks.service;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.dao.locks.LockInfo;
import org.talleto.storage.db.init.CommonDataSourceFactory;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;

/**
 * Cluster locks as rows of table {@code distributed_locks}: the row of (category, key) is the lock, its holder is
 * the owner and the thread that inserted it. Works on its own small pool in auto-commit, so a lock is seen by every
 * node as soon as it is taken, also inside a caller's transaction and before the context exists.
 */
@Slf4j
@Service
public class DbLocksServiceImpl implements JFrogTableBasedDbLocksService {

    /**
     * Column order matters: the INSERT parameters follow it, and
     * getLockInfoFromDbByCategoryAndLockKey reads the SELECT's columns by position.
     */
    private static final String COLUMNS = "category, lock_key, owner, owner_thread, owner_thread_name, acquire_time";
    private static final String INSERT = "INSERT INTO distributed_locks (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)";
    private static final String SELECT = "SELECT " + COLUMNS + " FROM distributed_locks WHERE category = ? AND lock_key = ?";
    private static final String DELETE = "DELETE FROM distributed_locks WHERE category = ? AND lock_key = ?";
    private static final String DELETE_BY_OWNER = DELETE + " AND owner = ?";
    /**
     * The back-off starts at 10 ms and doubles up to the cap: 10, 20, 40, 80, 160, 320, 640, 1000,
     * 1000 ms.
     */
    private static final long INITIAL_SLEEP_MILLIS = 10;
    private static final long MAX_SLEEP_MILLIS = 1000;

    /**
     * Key of heldLocks; as a record it compares category and key by value in equals and hashCode.
     */
    private record LockName(String category, String key) {
    }

    private final ArtifactoryJdbcHelper jdbcHelper;
    /**
     * The locks taken through this instance.
     */
    private final Map<LockName, LockInfo> heldLocks = new ConcurrentHashMap<>();

    public DbLocksServiceImpl(ArtifactoryDbProperties dbProperties) {
        this.jdbcHelper = new ArtifactoryJdbcHelper(CommonDataSourceFactory.createDataSource(dbProperties, true));
    }

    @Override
    public void acquireLock(String category, String key, String owner, long timeout, TimeUnit timeUnit)
            throws TimeoutException {
        long threadId = Thread.currentThread().getId();
        // The deadline uses the monotonic nano clock, so wall-clock changes neither stretch nor
        // cut the wait.
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        long sleep = INITIAL_SLEEP_MILLIS;
        while (true) {
            Optional<LockInfo> holder = getLockInfoFromDbByCategoryAndLockKey(category, key);
            // The free check and the insert are separate steps, so another node can insert in
            // between; insert then returns false, and the loop waits and tries again.
            if (holder.isEmpty()) {
                LockInfo lock = new LockInfo(category, key, owner, threadId,
                        StringUtils.left(Thread.currentThread().getName(), 64), System.currentTimeMillis());
                if (insert(lock)) {
                    heldLocks.put(new LockName(category, key), lock);
                    return;
                }
            } else if (holder.get().getOwner().equals(owner) && holder.get().getOwnerThread() == threadId) {
                throw new UnsupportedReentrantLockException();
            }
            // Example: timeout 1 s, 300 ms left, next sleep 640 ms; it sleeps 300 ms, tries once
            // more, and if the row is still taken the remaining time is now at most 0 and it times
            // out.
            long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remaining <= 0) {
                // The message names the current holder, or 'another owner' when the row was gone
                // at the check but the insert still lost.
                throw new TimeoutException("Timed out after %d %s waiting for lock '%s:%s' held by '%s'".formatted(
                        timeout, timeUnit, category, key, holder.map(LockInfo::getOwner).orElse("another owner")));
            }
            try {
                Thread.sleep(Math.min(sleep, remaining));
            } catch (InterruptedException e) {
                // The interrupt flag is restored before reporting, so callers further up still see
                // the interrupt.
                Thread.currentThread().interrupt();
                throw new TimeoutException("Interrupted while waiting for lock '%s:%s'".formatted(category, key));
            }
            sleep = Math.min(sleep * 2, MAX_SLEEP_MILLIS);
        }
    }

    @Override
    public boolean isLocked(String category, String key) {
        return getLockInfoFromDbByCategoryAndLockKey(category, key).isPresent();
    }

    @Override
    public boolean isLockedByMe(String category, String key) {
        LockInfo held = heldLocks.get(new LockName(category, key));
        // All three must hold: this instance took the lock, on the calling thread, and the row now
        // in the table equals that LockInfo; a row deleted and retaken elsewhere fails the last
        // test.
        return held != null && held.getOwnerThread() == Thread.currentThread().getId()
                && getLockInfoFromDbByCategoryAndLockKey(category, key).filter(held::equals).isPresent();
    }

    @Override
    public boolean unlock(String category, String key, String owner) {
        // The delete matches the owner too; zero rows means no row or another owner's row, and the
        // local map is then left unchanged.
        if (update(DELETE_BY_OWNER, category, key, owner) == 0) {
            log.warn("Lock '{}:{}' is not held by '{}'; not unlocked", category, key, owner);
            return false;
        }
        heldLocks.remove(new LockName(category, key));
        return true;
    }

    @Override
    public boolean forceUnlock(String category, String key) {
        // The local entry is dropped before the delete, so it is gone even if the delete throws.
        heldLocks.remove(new LockName(category, key));
        return update(DELETE, category, key) > 0;
    }

    @Override
    public void forceRemoveLocks(Set<LockInfo> locks, boolean removeCachedOnly) {
        for (LockInfo lock : locks) {
            heldLocks.remove(new LockName(lock.getCategory(), lock.getLockKey()));
            if (!removeCachedOnly) {
                // Deleting by owner keeps the row when a different owner has taken the lock since.
                update(DELETE_BY_OWNER, lock.getCategory(), lock.getLockKey(), lock.getOwner());
            }
        }
    }

    @Override
    public void forceUnlockAllStuck() {
        // Ids of all live threads in this JVM; an entry whose thread id is missing belongs to a
        // thread that has ended.
        Set<Long> runningThreads = Thread.getAllStackTraces().keySet().stream().map(Thread::getId)
                .collect(Collectors.toSet());
        // Removing entries of a ConcurrentHashMap inside its own forEach is allowed and does not
        // throw.
        heldLocks.forEach((name, lock) -> {
            if (!runningThreads.contains(lock.getOwnerThread())) {
                log.warn("Releasing lock '{}:{}' of thread '{}', which no longer runs", name.category(), name.key(),
                        lock.getOwnerThreadName());
                forceRemoveLocks(Set.of(lock), false);
            }
        });
    }

    @Override
    public int lockingMapSize(String category) {
        return lockingMapKeySet(category).size();
    }

    @Override
    public Set<String> lockingMapKeySet(String category) {
        // Only the local map is read, so this counts locks taken through this instance, not every
        // row of the category.
        return heldLocks.keySet().stream().filter(name -> name.category().equals(category)).map(LockName::key)
                .collect(Collectors.toSet());
    }

    @Override
    public void releaseAllLocksByOwnerExcludingKeys(String owner, Set<String> excludedLockKeys) {
        if (excludedLockKeys.isEmpty()) {
            // Without exclusions the NOT IN clause is left out, since an empty IN list is not
            // valid SQL.
            update("DELETE FROM distributed_locks WHERE owner = ?", owner);
        } else {
            update("DELETE FROM distributed_locks WHERE owner = ? AND lock_key NOT IN (#)", owner, excludedLockKeys);
        }
        // The map is trimmed by the same rule as the delete: this owner's locks whose key is not
        // excluded, across every category.
        heldLocks.values().removeIf(lock -> lock.getOwner().equals(owner)
                && !excludedLockKeys.contains(lock.getLockKey()));
    }

    @Override
    public Optional<LockInfo> getLockInfoFromDbByCategoryAndLockKey(String category, String lockKey) {
        // Try-with-resources closes the result set; only the first row for the (category,
        // lock_key) pair is read.
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT, category, lockKey)) {
            if (!rs.next()) {
                return Optional.empty();
            }
            return Optional.of(new LockInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4),
                    rs.getString(5), rs.getLong(6)));
        } catch (SQLException e) {
            throw new StorageException("Cannot read lock '" + category + ":" + lockKey + "'", e);
        }
    }

    /**
     * Closes the own pool when the context closes.
     */
    @PreDestroy
    public void close() throws IOException {
        jdbcHelper.close();
    }

    /**
     * @return false when the row exists already (taken by another holder meanwhile)
     */
    private boolean insert(LockInfo lock) {
        try {
            return jdbcHelper.executeUpdate(INSERT, lock.getCategory(), lock.getLockKey(), lock.getOwner(),
                    lock.getOwnerThread(), lock.getOwnerThreadName(), lock.getAcquireTime()) == 1;
        } catch (SQLException e) {
            // A duplicate-key error means another holder inserted the row first, so it counts as a
            // lost race, not a failure.
            if (BaseDao.isUniqueConstraintViolation(e)) {
                return false;
            }
            throw new StorageException("Cannot take lock '" + lock.getCategory() + ":" + lock.getLockKey() + "'", e);
        }
    }

    private int update(String sql, Object... params) {
        try {
            return jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Lock update failed: " + sql, e);
        }
    }
}
